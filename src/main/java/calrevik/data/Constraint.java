package calrevik.data;

import java.io.Serializable;

/**
 * A constraint of a query on one attribute: attribute name, operator and value.
 */
public interface Constraint extends Serializable
{
    /** @return the name of the attribute */
    public String getName();

    /** @return the code of the operator (see DataUtility.getOpName) */
    public int getOp();

    /** @return the label of the operator */
    public String getOpName();

    public String getValue();
}
