/*
 * Wraps the words of a query in <b> tags wherever they appear in a paragraph. The constructor
 * splits the query into lowercase terms. Each getHighlight call then feeds the paragraph to a
 * CharTokenizer built on the same delimiter set and walks the regions between successive scanner
 * positions. A region that equals a term case-insensitively is copied in its original case inside
 * <b></b>, and everything else is copied unchanged. The scanner is a field reset by each call, so
 * calls on one instance share its state.
 */
package calrevik.jspapi.util;

import java.util.ArrayList;
import java.util.StringTokenizer;

import calrevik.util.CharTokenizer;

/**
 * Class used to highlight word into a string. This implementation is really
 * the simplest as possible. It just highlights (with bolded word) query's words present
 * into paragraphs.
 */
public class Highlighter {
    /**
     * Null when the query was null, which turns getHighlight into a pass-through.
     */
    private ArrayList terms= null;
    private CharTokenizer scanner = null;
    
    public Highlighter(String query)
    {
        // Same delimiter set as tokenize, so query terms and paragraph words split at the same
        // characters.
        scanner = new CharTokenizer(" ,;.?!:/\\|<>'\"()[]{}%&*=~#@_");
        terms = tokenize(query);
    }

    public String getHighlight(String paragraph)
    {
        // With a null query or null paragraph, the paragraph is returned unchanged, with no tags.
        if (terms!=null && paragraph!=null)
            return highlight(paragraph);
        else
            return paragraph;
    }
    

    private ArrayList tokenize(String query)
    {
        if (query==null) return null;
        
        
        // Delimiters are dropped and the query is trimmed; "Java, XML?" yields the terms "java"
        // and "xml".
        StringTokenizer st = new StringTokenizer(query.trim(), " ,;.?!:/\\|<>'\"()[]{}%&*=~#@_", false); 
        ArrayList myTerms = new ArrayList(5);
        
        while (st.hasMoreTokens())
        {
            String term = st.nextToken();
            term = term.toLowerCase();
            myTerms.add(term);
        }
        
        return myTerms;
        
    }

    private String highlight(String paragraph)
    {

        scanner.setInput(paragraph);

        StringBuffer paragraphBuffer = new StringBuffer(paragraph.length() + 18);
        
        // Index up to which paragraph text has already been copied into the buffer.
        int previousStart = 0;
        int start        = -1;
        int end          = -1;
        
        boolean lastPassed = false;
        
        // If the scanner reports nothing, the loop is skipped and the whole paragraph is copied by
        // the tail step.
        if (scanner.hasMore() == false)
        { 
            lastPassed = true;
        }
        end = scanner.next();

        while (!lastPassed)
        {

            start = end;
            
            if (scanner.hasMore())
            {
                end = scanner.next();
            }
            else
            {
                // The last region runs to the end of the paragraph.
                lastPassed = true;
                end = paragraph.length();
            }

            // check whether the word is in the query

            int i = 0;
            boolean found = false;
    
            while (!found && i < terms.size())
            {
                String term = (String) terms.get(i++);
                
                // regionMatches fails when the term is shorter than the region but compares only a
                // prefix when the term is longer, so the length check is needed. Region "ca"
                // against term "cat" passes regionMatches and is rejected only by the length test.
                if (paragraph.regionMatches(true, start, term, 0, end - start)
                    && term.length() == end - start)
                {
                    paragraphBuffer.append(paragraph.substring(previousStart,start));
                    paragraphBuffer.append("<b>").append(paragraph.substring(start, end)).append("</b>");
                    found = true;
                    // The first matching term wins; later terms are not tried for this region.
                    previousStart = end;
                } 
            }
        }

        // Copies the text after the last highlighted word, or the whole paragraph when nothing
        // matched.
        if (previousStart < paragraph.length())
        {
            paragraphBuffer.append(paragraph.substring(previousStart));
        }

        return paragraphBuffer.toString();

    }
}
