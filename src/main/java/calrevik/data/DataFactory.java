package calrevik.data;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import calrevik.util.codec.Base64FormatException;

/**
 * Builds the objects of the data model that are handed to other packages.
 */
public class DataFactory
{
    /**
     * Builds a constraint after checking it: a name, a known operator and a
     * value whose quotes and parentheses are balanced.
     * @param op the code of the operator (see DataUtility.getOpName)
     * @throws DataException if the constraint is not valid
     */
    public static Constraint createConstraint(String name, int op, String value)
            throws DataException
    {
        if (name == null || name.trim().length() == 0)
        {
            throw new DataException("Constraint without attribute name");
        }
        if (DataUtility.getOpName(op) == null)
        {
            throw new DataException("Unknown operator code " + op + " in the constraint on " + name);
        }
        if (value == null || value.trim().length() == 0)
        {
            throw new DataException("Empty value in the constraint on " + name);
        }
        int depth = 0;
        boolean inPhrase = false;
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            if (c == '"')
            {
                inPhrase = !inPhrase;
            }
            else if (!inPhrase && c == '(')
            {
                depth++;
            }
            else if (!inPhrase && c == ')' && --depth < 0)
            {
                break;
            }
        }
        if (inPhrase || depth != 0)
        {
            throw new DataException("Unbalanced quotes or parentheses in the value [" + value
                + "] of the constraint on " + name);
        }
        return new ConstraintImpl(name.trim(), op, value.trim());
    }

    /**
     * Builds a constraint after checking it.
     * @param opName the label of the operator (see DataUtility.getOpName)
     * @throws DataException if the constraint is not valid
     */
    public static Constraint createConstraint(String name, String opName, String value)
            throws DataException
    {
        int op = DataUtility.getOp(opName);
        if (op < 0)
        {
            throw new DataException("Unknown operator " + opName + " in the constraint on " + name);
        }
        return createConstraint(name, op, value);
    }

    /**
     * @param type the kind of sign-on service that issued the ticket
     */
    public static TicketCredential createTicketCredential(String type, String userName, String ticket)
    {
        return new TicketCredential(type, userName, ticket);
    }

    /**
     * Builds the reference of an object held by a backend.
     * @param token what identifies the object for the backend
     */
    public static EmbeddedObjectReference createEmbeddedObjectReference(String backendName, byte[] token)
    {
        return new EmbeddedObjectReferenceImpl(token, backendName);
    }

    /**
     * Inverse of Attribute.packageEmbeddedRefInUrl: rebuilds the reference from
     * the query string of a URL, ignoring the file name that may follow it.
     * @throws DataException if the string is not a packaged reference
     */
    public static EmbeddedObjectReference unpackageEmbeddedRefFromUrl(String urlFragment)
            throws DataException
    {
        if (urlFragment == null)
        {
            throw new DataException("No embedded object reference");
        }
        int idx = urlFragment.indexOf('/');
        String packaged = (idx >= 0) ? urlFragment.substring(0, idx) : urlFragment;
        try
        {
            byte[] bytes = EmbeddedObjectReferenceImpl.urlDecodeBinaryData(packaged);
            return new EmbeddedObjectReferenceImpl(new DataInputStream(new ByteArrayInputStream(bytes)), 16);
        }
        catch (Base64FormatException e)
        {
            throw new DataException("Invalid embedded object reference [" + packaged + "]. Caught:" + e);
        }
    }
}
