package calrevik.util;

/** String utilities.
*/

public final class StringUtil {

	private StringUtil() {
	}

	/** Remove every occurrence of a character.
		@param s the string, may be null
		@param c the character to remove
		@return the string without the character, null if s is null
	*/
	public static String removeChar(String s, char c) {
		if (s == null || s.indexOf(c) < 0)
			return s;

		StringBuffer b = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) != c) b.append(s.charAt(i));
		}
		return b.toString();
	}

	/** Replace the given strings by their new values.
		@param text the text to change
		@param from the strings to replace
		@param to the new values, one for each string of <code>from</code>
		@param all true to replace every occurrence, false for the first one only
		@return the changed text
	*/
	public static String replace(String text, String[] from, String[] to, boolean all) {
		StringBuffer b = new StringBuffer(text);
		for (int i = 0; i < from.length; i++) {
			int pos = b.indexOf(from[i]);
			while (pos >= 0) {
				b.replace(pos, pos + from[i].length(), to[i]);
				if (!all) break;
				pos = b.indexOf(from[i], pos + to[i].length());
			}
		}
		return b.toString();
	}
}
