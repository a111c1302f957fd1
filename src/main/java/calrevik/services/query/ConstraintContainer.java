package calrevik.services.query;

import java.util.HashMap;
import java.util.Vector;

import calrevik.data.Constraint;

/**
 * A container for a Constraint object. Holds the original Constraint and its terms, together with the term replacements applied by the accepted
 * proposals, so that the updated Constraint can be built or the original one restored.
 */

public class ConstraintContainer
{
	/**
	 * Maps the term text being replaced to its new text. Keys are term text, not positions, so the
	 * same word at two positions gets one shared replacement.
	 */
	private HashMap replacements;

	private Vector terms;

	private Vector originalTerms;

	private Constraint constraint;

	private Constraint originalConstraint;

	/**
	 * Constructor.
	 * 
	 * @param constraint
	 *           The Constraint object this object will hold
	 */
	public ConstraintContainer(Constraint constraint)
	{
		this.constraint = constraint;
		// Kept apart from constraint so that restoreOriginalQueryTerms can bring it back after
		// setConstraint swaps in a rebuilt one.
		originalConstraint = constraint;
		terms = new Vector(); //Stores the modified terms - String objects
		originalTerms = new Vector(); //Stores the original terms - String objects 
		replacements = new HashMap();
	}

	/**
	 * Get the Constraint object held.
	 */
	public Constraint getConstraint()
	{
		return this.constraint;
	}

	/**
	 * Change the Contraint object held.
	 * 
	 * @param newConstraint
	 *           The new Constraint object this object will hold
	 */
	public void setConstraint(Constraint newConstraint)
	{
		this.constraint = newConstraint;
	}

	/**
	 * Get the name for the held Constraint object.
	 */
	public String getName()
	{
		return this.constraint.getName();
	}

	/**
	 * Get the value for the held Constraint object.
	 */
	public String getValue()
	{
		return this.constraint.getValue();
	}

	/**
	 * Get the operator for the held Constraint object.
	 */
	public int getOp()
	{
		return this.constraint.getOp();
	}

	/**
	 * Get the operator name for the held Constraint object.
	 */
	public String getOpName()
	{
		return this.constraint.getOpName();
	}

	/**
	 * Add a new term to the list of terms this constraint has to put in the alternative Query.
	 */
	public void addTerm(String term, int index)
	{
		// A null or blank term is ignored and both lists stay unchanged.
		if (term == null || term.trim().length() == 0)
			return;

		// Both lists get the term at the same index, so originalTerms matches terms until
		// modifyTerm runs. The index must be within 0..size.
		terms.add(index, term);
		originalTerms.add(index, term);
	}

	/**
	 * Modify an existing term.
	 */
	public void modifyTerm(String term, int index)
	{
		if (term == null || term.trim().length() == 0)
			return;

		// Remove then add keeps the list length. The key is whatever is at the index now, so a
		// second change there maps the earlier replacement. For example, terms ["test"] and
		// modifyTerm("essai", 0) gives {test=essai}.
		String termToReplace = (String) terms.remove(index);
		terms.add(index, term);
		replacements.put(termToReplace, term);
	}

	/**
	 * Get the updated Constraint which replaces the original Constraint. Note that the original Constraint is not modified.
	 */
	public Constraint getUpdatedConstraint()
	{
		return QueryUtils.applyReplacements(replacements, constraint);
	}

	/**
	 * Construct the value of the constraint by building the value of current Constraint. Does not modify the value of the current constraint.
	 */
	public String constructValue()
	{
		return getUpdatedConstraint().getValue();
	}

	/**
	 * Reset original constraint value
	 */
	public void restoreOriginalQueryTerms() throws QueryException
	{
		// Drops all replacements and rebuilds terms from originalTerms.
		constraint = originalConstraint;
		
		replacements.clear();
		terms.clear();
		terms.addAll(originalTerms);

	}

}
