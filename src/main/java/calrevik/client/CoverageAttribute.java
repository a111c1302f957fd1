package calrevik.client;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import calrevik.util.ResourceBundle;

/**
 * This class represents a keyword, formed by two parts: the text of the word
 * itself and the coverage of this keyword in the current catalog.
 */

public class CoverageAttribute implements SelectionAttribute, Cloneable {

	private String name = null;

	private int coverage = 0;

	/**
	 * Creates a new coverage attribute with the given name and coverage.
	 * 
	 * @param name name of the keyword.
	 * 
	 * @param coverage coverage of the keyword.
	 */

	public CoverageAttribute(String name, int coverage) {
		this.name = name;
		this.coverage = coverage;
	}

	/**
	 * Creates a new coverage with coverage initialized to zero.
	 * 
	 * @param name name of the keyword.
	 */

	public CoverageAttribute(String name) {
		this.name = name;
	}

	/**
	 * Creates a new coverage reading it from the stream.
	 * 
	 * @param in stream with the attribute.
	 * 
	 * @exception IOException if stream read errors happened.
	 */

	CoverageAttribute(DataInput in) throws IOException {
		// All fields come from the stream through readFrom.
		readFrom(in);
	}

	/**
	 * Gets the name of the attribute.
	 * 
	 * @return the name of the attribute.
	 */

	public String getName() {
		return name;
	}

	/**
	 * Changes the name of the attribute.
	 * 
	 * @param name new name of the attribute.
	 */

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Gets the coverage of the attribute.
	 * 
	 * @return the coverage of the attribute.
	 */

	public int getCoverage() {
		return coverage;
	}

	/**
	 * Changes the coverage of the attribute.
	 * 
	 * @param coverage the new coverage of the attribute.
	 */

	public void setCoverage(int coverage) {
		this.coverage = coverage;
	}

	/**
	 * Increases the coverage of this attribute.
	 */

	public void increaseCoverage() {
		// No upper bound is enforced, so at Integer.MAX_VALUE the next increment wraps to a
		// negative value.
		coverage++;
	}

	/**
	 * Checks whether this coverage is equal to the given one. We decide that
	 * two attributes equal to each other when the word and coverage they
	 * contain are equal.
	 * 
	 * @return true if both objects are the same and false otherwise.
	 */

	public boolean equals(Object obj) {

		SelectionAttribute other = null;

		if ((obj instanceof SelectionAttribute) == false) {
			return false;
		}

		other = (SelectionAttribute) obj;

		// Accepts any SelectionAttribute, not only this class, and matches on both name and
		// coverage. The name must not be null here, or this throws NullPointerException.
		return (name.equals(other.getName())) && (coverage == other.getCoverage());
	}

	/**
	 * Gets a hash code for this attribute. The hash code is the hash code of the
	 * name of the attribute.
	 * 
	 * @return the integer hash code of this attribute.
	 */

	public int hashCode() {
		// Only the name is hashed, so attributes that differ only in coverage share a bucket. This
		// still agrees with equals, because equal attributes always have equal names.
		return name.hashCode();
	}

	/**
	 * Exports the coverage to a string with the coverage and the name inside
	 * parenthesis.
	 */

	public String toString() {
		// Unlike getString(true), this form is not padded.
		return "(" + coverage + "%) " + name;
	}

	/**
	 * Exports the coverage to a string with the coverage and the name inside
	 * parenthesis only if the withCoverage flag is true. Otherwise it exports
	 * only the name.
	 * 
	 * @param withCoverage a flag to indicate whether the coverage has to be put to
	 *          string too.
	 * 
	 * @return the coverage to use in a String.
	 */

	public String getString(boolean withCoverage) {
		String result = null;

		if (withCoverage) {

			// Pads the number to three characters so names line up in a list. For example, 5 gives
			// "(  5%) word", 42 gives "( 42%) word" and 100 gives "(100%) word". A negative
			// coverage also falls in this first branch.
			if (coverage < 10) {
				result = "(" + "  " + coverage + "%) " + name;
			} else if (coverage < 100) {
				result = "(" + " " + coverage + "%) " + name;
			} else {
				result = "(" + coverage + "%) " + name;
			}

		} else {

			result = name;
		}

		return result;
	}

	/**
	 * Removes an initial prefix of seven characters from the string given.
	 * 
	 * @param trim indicates whether to trim the prefix or not.
	 * 
	 * @param aWord a word to trim or not.
	 * 
	 * @return the processed string, or null if it could not be processed.
	 */

	public static String trimPrefix(boolean trim, String aWord) {
		String trimmed = null;

		try {

			if (trim) {
				// For example, "abcdefghi" gives "hi" and a word of exactly seven characters gives
				// "". A shorter word or a null word throws, and the catch turns that into a null
				// result.
				trimmed = aWord.substring(7, aWord.length());
			} else {
				trimmed = aWord;
			}

		} catch (Exception exc) {
			trimmed = null;
		}

		return trimmed;
	}

	/**
	 * Creates an exact copy of this object.
	 * 
	 * @return a copy of this object.
	 */

	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * Writes the attribute to a stream.
	 * 
	 * @param out stream where the attribute has to be written.
	 * 
	 * @exception IOException if anything goes wrong with the stream.
	 */

	public void writeTo(DataOutput out) throws IOException {

		if (ResourceBundle.needsTranslation()) {
			// The name is translated with false on write and with true in readFrom, so both
			// directions must use the same translation setting.
			out.writeUTF(ResourceBundle.getAttributeTranslation(false, name));
		} else {
			out.writeUTF(name);
		}

		// The name is written before the coverage, and readFrom reads them in the same order.
		out.writeInt(coverage);
	}

	/**
	 * Reads the contents of the attribute from the stream.
	 * 
	 * @param in stream where the attribute has to be read.
	 * 
	 * @exception IOException if anything goes wrong with the stream.
	 */

	private void readFrom(DataInput in) throws IOException {

		name = in.readUTF();

		if (ResourceBundle.needsTranslation()) {
			name = ResourceBundle.getAttributeTranslation(true, name);
		}

		coverage = in.readInt();
	}
}
