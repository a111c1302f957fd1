/*
 * Holds one attribute constraint as name, operator code and value, and moves those three fields to
 * and from a binary stream in one fixed order. Two constraints are equal when name, operator code
 * and value all match, whatever Constraint class the other one is; the operator label is looked up
 * from the code on each call.
 */
package calrevik.data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Implementation of a Constraint. Built by DataFactory, which checks it.
 */
public class ConstraintImpl implements Constraint
{
    static final long serialVersionUID = 123L;

    private String name;
    private int op;
    private String value;

    ConstraintImpl(String name, int op, String value)
    {
        this.name = name;
        this.op = op;
        this.value = value;
    }

    /**
     * Reads name, operator code and value in exactly the order writeObject writes them, so the two
     * methods must change together.
     */
    ConstraintImpl(DataInput input, int version)
            throws IOException
    {
        this.name = input.readUTF();
        this.op = input.readInt();
        this.value = input.readUTF();
    }

    public String getName()
    {
        return name;
    }

    public int getOp()
    {
        return op;
    }

    public String getOpName()
    {
        return DataUtility.getOpName(op);
    }

    public String getValue()
    {
        return value;
    }

    void writeObject(DataOutput output)
            throws IOException
    {
        output.writeUTF(name);
        output.writeInt(op);
        output.writeUTF(value);
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof Constraint))
        {
            return false;
        }
        Constraint c = (Constraint) o;
        return name.equals(c.getName()) && op == c.getOp() && value.equals(c.getValue());
    }

    public int hashCode()
    {
        // Leaves the operator out, so constraints differing only in operator share a hash code,
        // which equals still tells apart.
        return name.hashCode() + value.hashCode();
    }

    /**
     * Dump of the constraint: attribute, operator and value
     */
    public String toString()
    {
        return name + " " + getOpName() + " " + value;
    }
}
