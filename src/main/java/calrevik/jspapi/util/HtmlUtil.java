/*
 * Static string helpers for pages: HTML escaping, newline-to-<br> conversion, backslash escaping
 * for tooltip strings and query-word highlighting through Highlighter. Query term extraction is
 * passed on to DataUtility. The remaining helpers split and join tokens, test for "true"-like
 * flags, URL-encode and decode in UTF-8 with the input returned on failure, and make a rough email
 * format check. None of the methods keeps state, apart from the constant table of true words.
 */
package calrevik.jspapi.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import calrevik.data.Constraint;
import calrevik.data.DataUtility;

public class HtmlUtil {
    /**
     * Compared case-insensitively by isTrue.
     */
    private static String trueValues[]= { "true", "on", "yes", "ok", "agree" };
    
    /**
     * Null gives "". Escapes &, <, > and the double quote; single quotes pass through. For example
     * a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
     */
    static public String getHTMLString (String s) {
        if (s == null)
            return "";

        StringCharacterIterator iterator = new StringCharacterIterator(s);
        StringBuffer htmlString = new StringBuffer();

        char character = iterator.first();

        while (character != CharacterIterator.DONE) {
            switch (character) {
                case '&' :
                    htmlString.append("&amp;");

                    break;

                case '<' :
                    htmlString.append("&lt;");

                    break;

                case '>' :
                    htmlString.append("&gt;");

                    break;

                case '"' :
                    htmlString.append("&quot;");

                    break;

                default :
                    htmlString.append(character);

                    break;
            }

            character = iterator.next();
        }

        return htmlString.toString();
    }

    /**
     * Prepare a string to output to HTML
     * add a <br> and \n after a CR
     * Useful to display description field containing embedded CR
     */
    static public String getHTMLStringCR (String description) {
        // The description must be non-null. Markup is not escaped. A carriage return is dropped
        // and each line feed becomes "<br>" plus a newline, so "\r\n" gives a single break.
        StringCharacterIterator iterator = new StringCharacterIterator(
                                                                        description);
        StringBuffer htmlString = new StringBuffer();

        char character = iterator.first();

        while (character != CharacterIterator.DONE) {
            switch (character) {
                case '\r' :
                    break;

                case '\n' :
                    htmlString.append("<br>");
                    htmlString.append('\n');

                    break;

                default :
                    htmlString.append(character);

                    break;
            }

            character = iterator.next();
        }

        return htmlString.toString();
    }

    static public String getTooltipString (String s) {
        // Puts a backslash before &, / and ' and doubles backslashes; CR and LF are removed so the
        // result stays on one line. For example it's a/b becomes it\'s a\/b.
        StringCharacterIterator iterator = new StringCharacterIterator(s);
        StringBuffer htmlString = new StringBuffer();

        char character = iterator.first();

        while (character != CharacterIterator.DONE) {
            switch (character) {
                case '&':
                    htmlString.append("\\&");

                    break;
                    
                case '/':
                    htmlString.append("\\/");

                    break;
                    
                case '\'':
                    htmlString.append("\\'");

                    break;

                case '\\':
                    htmlString.append("\\\\");

                    break;
                    
                case '"' :
                    htmlString.append("\\'");

                    break;
                    
                case '\r' :
                    break;

                case '\n' :
                    break;

                default :
                    htmlString.append(character);

                    break;
            }

            character = iterator.next();
        }

        return htmlString.toString();
    }
    
    public static String getHighlight(String paragraph, String query)
    {
        // A new Highlighter is built on each call, so the query is tokenized again every time.
        return new Highlighter(query).getHighlight(paragraph);
    }
    
    public static List getQueryTerms(Constraint constraint) 
    {
        return DataUtility.getQueryTerms(constraint);
    }

    public static List getQueryTerms(Enumeration constraint) 
    {
        return DataUtility.getQueryTerms(constraint);
    }
    
    
    public static String removeSymbols(String query)
    {
        // Splits on spaces, quotes, parentheses, =, < and >, then rejoins with single spaces.
        // title="java" (x) becomes "title java x".
        StringTokenizer st = new StringTokenizer(query, " '\"()=<>");
        StringBuffer  buf = new StringBuffer();
        
        while (st.hasMoreTokens())
        {
            buf.append(st.nextToken());
            if (st.hasMoreTokens())
            { 
                buf.append(" ");
            }
        }
    
        return buf.toString();
    }

    /**
     * Return true if the string parameter has something that means "TRUE".
     * In other words, return true if the string is (ignoring case) one of the values :
     * <ul>
     * <li>"true"
     * <li>"on"
     * <li>"yes"
     * <li>"ok"
     * <li>"agree"
     * </ul>
     */
    public static boolean isTrue(String experssion){
    	// Null is false; "YES" and "Agree" are true; "1" is false.
    	if(experssion == null) return false;
    	for (int i = 0; i < trueValues.length; i++) {
			if(experssion.equalsIgnoreCase(trueValues[i]))
				return true;
		}
    	return false;
    }

    /**
     * Allows to create an Enumeration object based on a StringTokenizer.
     */
    public static Enumeration createEnumeration(String stringList, String separators){
    	// StringTokenizer drops empty tokens, so "a,,b" with separator "," gives the elements a
    	// and b.
    	StringTokenizer tokenizer = new StringTokenizer(stringList, separators);
    	Vector v = new Vector();
    	while (tokenizer.hasMoreTokens()) {
			v.add(tokenizer.nextToken());
		}
    	return v.elements();
    }
        
    /* Default string encoding and decoding from Java without exception */
    public static String safeEncode(String toEncode) {
    	String defaultEncoding = "UTF-8";
    	
        // Null and empty strings are returned as they are.
        if (toEncode == null || toEncode.length() == 0)
            return toEncode;

        String encoded;
        try {
            // Form encoding: a space becomes '+' and non-ASCII characters become UTF-8 percent
            // escapes.
            encoded = URLEncoder.encode(toEncode, defaultEncoding);
        } catch (UnsupportedEncodingException uee) {
            encoded = toEncode;
        }
        return encoded;
    }
    
    public static String safeDecode(String toDecode) {
    	String defaultDecoding = "UTF-8";
    	
        if (toDecode == null || toDecode.length() == 0)
            return toDecode;

        String decoded;
        try {
            // URLDecoder throws IllegalArgumentException on a malformed escape such as "a%2"; the
            // general catch then returns the input unchanged.
            decoded = URLDecoder.decode(toDecode, defaultDecoding);
        } catch (UnsupportedEncodingException uee) {
            decoded = toDecode;
        } catch (Exception exc){
        	decoded = toDecode;
        }
        return decoded;
    }


    /**
     * Rough check for valid email address format --
     * make sure there's something before and after @ sign
     * and no whitespace or forbidden characters (does NOT check dns)
     */
    public static boolean isValidEmailAddress(String addr){ 
    	if (addr == null) return false; 
    	final int atx = addr.indexOf("@"); 
    	// The @ must be neither the first nor the last character: "@b" and "a@" fail.
    	if (atx <= 0 || atx == addr.length() - 1) return false; 
    	final String before = addr.substring(0,atx); 
    	final String after = addr.substring(atx+1); 
    	// Whitespace anywhere disqualifies the whole address, for example "a b@c".
    	if (indexOfAny(addr," \t\n\r") >= 0) return false; 
    	// require all these characters to cause disqualification 
    	final String s = "()<>,;:\\\"'[]@"; 
    	// The @ is in the forbidden set, so a second @ in either part fails; "a@b@c" is rejected
    	// through the part after the first @.
    	if (indexOfAny(before,s) >= 0) return false; 
    	if (indexOfAny(after,s) >= 0) return false; 
    	return true; 
    }
    
    /**
     * Returns the index in str of the first character that appears in any, or -1 when there is
     * none.
     */
    private static int indexOfAny(String str, String any){ 
    	try{ 
    		final int len = str.length(); 
    		for (int i=0; i < len; i++){ 
    			if (any.indexOf(str.charAt(i)) >= 0){ return i; } 
    		} 
    		return -1; 
    	} 
    	catch (StringIndexOutOfBoundsException ex){ return -1; } 
    } 
}
