package calrevik.data;

import java.util.List;
import java.util.Vector;

/**
 * Extracts the terms searched by the value of a constraint, written in the
 * query language: words, "phrases", parentheses and the operators and, or,
 * not, near, within, which are not terms.
 */
public class TermExtractor
{
    private static final String[] OPERATORS = { "and", "or", "not", "andnot", "near", "within" };

    private boolean phrasesAsTerms;
    private boolean keepDuplicates;

    /**
     * @param phrasesAsTerms true to give a phrase as one term, false to give its words
     * @param keepDuplicates true to give a term each time it occurs, false only once
     */
    public TermExtractor(boolean phrasesAsTerms, boolean keepDuplicates)
    {
        this.phrasesAsTerms = phrasesAsTerms;
        this.keepDuplicates = keepDuplicates;
    }

    /**
     * @return the terms (String) of the value of the constraint, in their order
     */
    public List getTerms(Constraint constraint)
    {
        // Example, with phrasesAsTerms true and keepDuplicates false: 'web and "or else" (Web
        // web)' gives web, or else, Web.
        Vector terms = new Vector();
        String value = constraint.getValue();
        if (value == null)
        {
            return terms;
        }
        StringBuffer word = new StringBuffer();
        boolean inPhrase = false;
        for (int i = 0; i <= value.length(); i++)
        {
            // a closing quote after the end adds the last word, or a phrase left open
            char c = (i < value.length()) ? value.charAt(i) : '"';
            if (c == '"')
            {
                if (inPhrase && phrasesAsTerms)
                {
                    // A whole phrase is trimmed and never checked against the operators, so a
                    // quoted "or" stays a term.
                    add(terms, word.toString().trim(), false);
                    word.setLength(0);
                }
                else
                {
                    // When phrasesAsTerms is false, the words inside a phrase are split out and
                    // skip the operator check, since inPhrase is set.
                    add(terms, word.toString(), !inPhrase);
                    word.setLength(0);
                }
                inPhrase = !inPhrase;
            }
            else if (inPhrase && phrasesAsTerms)
            {
                word.append(c);
            }
            else if (Character.isWhitespace(c) || c == '(' || c == ')')
            {
                add(terms, word.toString(), !inPhrase);
                word.setLength(0);
            }
            else
            {
                word.append(c);
            }
        }
        return terms;
    }

    private void add(Vector terms, String term, boolean checkOperator)
    {
        // Consecutive separators give empty words, dropped here.
        if (term.length() == 0)
        {
            return;
        }
        if (checkOperator)
        {
            for (int i = 0; i < OPERATORS.length; i++)
            {
                if (OPERATORS[i].equalsIgnoreCase(term))
                {
                    return;
                }
            }
        }
        // Duplicates are found with equals, so case counts: "Web" and "web" are two terms.
        if (keepDuplicates || !terms.contains(term))
        {
            terms.addElement(term);
        }
    }
}
