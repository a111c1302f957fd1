package calrevik.data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Implementation of a Result: the attributes returned by a backend, and the
 * state of the result in its query (sequence number, status, mark).
 */
public class ResultImpl implements Result
{
    static final long serialVersionUID = 123L;

    private String backendName;
    private Vector attributes; // Vector of Attribute
    private int sequenceNumber = 0;
    private int status = 2;
    private boolean marked = false;

    /**
     * @param backendName the internal name of the backend returning the result
     * @param attributes the attributes of the result
     */
    public ResultImpl(String backendName, Attribute[] attributes)
    {
        this.backendName = backendName;
        this.attributes = new Vector(attributes.length);
        for (int i = 0; i < attributes.length; i++)
        {
            this.attributes.addElement(attributes[i]);
        }
    }

    /**
     * Reads a result written by writeObject(DataOutput).
     */
    public ResultImpl(DataInput input, int version)
            throws IOException, DataException
    {
        backendName = input.readUTF();
        sequenceNumber = input.readInt();
        status = input.readInt();
        marked = input.readBoolean();
        int nb = input.readInt();
        attributes = new Vector(nb);
        for (int i = 0; i < nb; i++)
        {
            attributes.addElement(new AttributeImpl(input, version));
        }
    }

    /**
     * A copy of the given result, with its own state.
     */
    ResultImpl(ResultImpl result)
    {
        backendName = result.backendName;
        attributes = result.attributes;
        sequenceNumber = result.sequenceNumber;
        status = result.status;
        marked = result.marked;
    }

    public String getBackendName()
    {
        return backendName;
    }

    public Attribute getAttribute(String name)
    {
        for (int i = 0; i < attributes.size(); i++)
        {
            Attribute attribute = (Attribute) attributes.elementAt(i);
            if (attribute.getName().equals(name))
            {
                return attribute;
            }
        }
        return null;
    }

    public Enumeration getAttributes()
    {
        return attributes.elements();
    }

    public int getSequenceNumber()
    {
        return sequenceNumber;
    }

    void setSequenceNumber(int sequenceNumber)
    {
        this.sequenceNumber = sequenceNumber;
    }

    public int getStatus()
    {
        return status;
    }

    void setStatus(int status)
    {
        this.status = status;
    }

    public boolean isMarked()
    {
        return marked;
    }

    public void mark()
    {
        marked = true;
    }

    public void unmark()
    {
        marked = false;
    }

    /**
     * @return the value of the attribute, null if there is none
     */
    String getValue(String name)
    {
        Attribute attribute = getAttribute(name);
        return (attribute == null) ? null : attribute.getValue();
    }

    public void writeObject(DataOutput output)
            throws IOException
    {
        output.writeUTF(backendName);
        output.writeInt(sequenceNumber);
        output.writeInt(status);
        output.writeBoolean(marked);
        output.writeInt(attributes.size());
        for (int i = 0; i < attributes.size(); i++)
        {
            ((AttributeImpl) attributes.elementAt(i)).writeObject(output);
        }
    }

    public String toString()
    {
        return "Result #" + sequenceNumber + " from " + backendName + " " + attributes;
    }
}
