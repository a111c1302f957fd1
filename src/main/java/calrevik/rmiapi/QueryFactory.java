package calrevik.rmiapi;

import calrevik.data.Constraint;
import calrevik.data.DataException;
import calrevik.data.DataFactory;

/**
 * Builds the parts of a query for the users of the RMI API.
 */
public class QueryFactory
{
    /**
     * @param name the name of the attribute
     * @param op the code of the operator (see calrevik.data.DataUtility.getOpName)
     * @param value the value searched
     * @throws DataException if the constraint is not valid
     */
    public static Constraint createConstraint(String name, int op, String value)
        throws DataException
    {
        return DataFactory.createConstraint(name, op, value);
    }
}
