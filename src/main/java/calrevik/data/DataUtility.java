package calrevik.data;

import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

/**
 * Utilities on the data: operator names, query terms, length of texts.
 */
public class DataUtility
{
    /** Operator labels by code: the code of an operator is its index */
    private static final String[] OP_NAMES = {
        DataConstants.NONE_CONSTRAINT_LABEL,      // 0
        DataConstants.CONTAINS_CONSTRAINT_LABEL,  // 1
        DataConstants.EQUALS_TO_CONSTRAINT_LABEL, // 2
        "<", "<=", "=", ">=", ">",                // 3 to 7
        DataConstants.AFTER_CONSTRAINT_LABEL,     // 8
        DataConstants.BEFORE_CONSTRAINT_LABEL,    // 9
        "BETWEEN"                                 // 10
    };

    /** Maximal number of characters kept by enforceMaximalLength */
    public static final int MAXIMAL_LENGTH = 16000;

    /**
     * @return the label of the operator with the given code, null if there is none
     */
    public static String getOpName(int op)
    {
        if (op < 0 || op >= OP_NAMES.length)
        {
            return null;
        }
        return OP_NAMES[op];
    }

    /**
     * @return the code of the operator with the given label (case is ignored),
     * -1 if there is none
     */
    public static int getOp(String opName)
    {
        if (opName != null)
        {
            for (int i = 0; i < OP_NAMES.length; i++)
            {
                if (OP_NAMES[i].equalsIgnoreCase(opName.trim()))
                {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * @return the terms (String) searched by a constraint: the words of the
     * value of a CONTAINS constraint, none for another operator
     */
    public static List getQueryTerms(Constraint constraint)
    {
        if (constraint.getOp() != 1)
        {
            return new Vector();
        }
        return new TermExtractor(false, false).getTerms(constraint);
    }

    /**
     * @return the terms (String) searched by the constraints, without duplicates
     */
    public static List getQueryTerms(Enumeration constraints)
    {
        Vector terms = new Vector();
        while (constraints.hasMoreElements())
        {
            List list = getQueryTerms((Constraint) constraints.nextElement());
            for (int i = 0; i < list.size(); i++)
            {
                if (!terms.contains(list.get(i)))
                {
                    terms.addElement(list.get(i));
                }
            }
        }
        return terms;
    }

    /**
     * Keeps a text under MAXIMAL_LENGTH characters, so that it can be written
     * with DataOutput.writeUTF.
     * @param keepStart true to cut the end of the text, false to cut its start
     * @return the buffer itself if it is short enough, else a new shortened buffer
     */
    public static StringBuffer enforceMaximalLength(StringBuffer text, boolean keepStart)
    {
        if (text.length() <= MAXIMAL_LENGTH)
        {
            return text;
        }
        if (keepStart)
        {
            return new StringBuffer(text.substring(0, MAXIMAL_LENGTH));
        }
        return new StringBuffer(text.substring(text.length() - MAXIMAL_LENGTH));
    }
}
