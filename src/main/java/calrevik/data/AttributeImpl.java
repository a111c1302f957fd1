/*
 * Stores a result attribute as a name, an optional value and an optional reference to an object
 * held by the backend, and reads and writes it on a binary stream. packageEmbeddedRefInUrl turns
 * the reference into URL-safe text and appends the value's file name, so the object can be
 * requested through a URL. The stream constructor and writeObject must keep the same field order.
 */
package calrevik.data;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Implementation of an Attribute of a result.
 */
public class AttributeImpl implements Attribute
{
    static final long serialVersionUID = 123L;

    private String name;
    private String value;
    private EmbeddedObjectReference reference;

    public AttributeImpl(String name, String value)
    {
        this(name, value, null);
    }

    /**
     * @param reference the object held by the backend the attribute refers to, may be null
     */
    public AttributeImpl(String name, String value, EmbeddedObjectReference reference)
    {
        this.name = name;
        this.value = value;
        this.reference = reference;
    }

    /**
     * Reads the layout written by writeObject: the name, then a flag and the value if present,
     * then a flag and the reference if present; version is only passed on to the reference.
     */
    AttributeImpl(DataInput input, int version)
            throws IOException, DataException
    {
        name = input.readUTF();
        value = input.readBoolean() ? input.readUTF() : null;
        if (input.readBoolean())
        {
            reference = new EmbeddedObjectReferenceImpl(input, version);
        }
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }

    public boolean isHidden()
    {
        // Only the name's prefix decides whether an attribute is hidden, so renaming it can change
        // whether it is displayed.
        return name.startsWith(DataConstants.HIDDEN_ATTRIBUTE_PREFIX);
    }

    public boolean isObjectReference()
    {
        return reference != null;
    }

    /**
     * @return the reference of the object, null if the attribute is not an object reference
     */
    public EmbeddedObjectReference getObjectReference()
    {
        return reference;
    }

    public String packageEmbeddedRefInUrl()
            throws DataException
    {
        if (reference == null)
        {
            throw new DataException("The attribute " + name + " is not an object reference");
        }
        // The cast below fails for any EmbeddedObjectReference that is not an
        // EmbeddedObjectReferenceImpl.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(100);
        try
        {
            ((EmbeddedObjectReferenceImpl) reference).writeObject(new DataOutputStream(bytes));
        }
        catch (IOException e)
        {
            throw new DataException("Impossible to package the reference of " + name + ". Caught:" + e);
        }
        StringBuffer url = new StringBuffer(EmbeddedObjectReferenceImpl.urlEncodeBinaryData(bytes.toByteArray()));
        String fileName = getFileName();
        if (fileName != null)
        {
            // If UTF-8 encoding fails, the URL is returned without its file name part.
            try
            {
                url.append('/').append(URLEncoder.encode(fileName, "UTF-8"));
            }
            catch (UnsupportedEncodingException e)
            {
                // the file name is only a hint of the type of the object
            }
        }
        return url.toString();
    }

    /**
     * The file name of the value: its last part after '/' or '\', without the
     * query string, null if empty.
     */
    private String getFileName()
    {
        if (value == null)
        {
            return null;
        }
        String fileName = value;
        int idx = fileName.indexOf('?');
        if (idx >= 0)
        {
            fileName = fileName.substring(0, idx);
        }
        // Takes the later of '/' and '\'; if neither occurs, idx is -1 and the whole text is kept.
        // For example, "docs/report.pdf?x=1" gives "report.pdf", and "dir/" gives an empty name,
        // so null.
        idx = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        fileName = fileName.substring(idx + 1);
        return (fileName.length() == 0) ? null : fileName;
    }

    void writeObject(DataOutput output)
            throws IOException
    {
        output.writeUTF(name);
        // Each optional field is preceded by a presence flag because writeUTF cannot write null.
        output.writeBoolean(value != null);
        if (value != null)
        {
            output.writeUTF(value);
        }
        output.writeBoolean(reference != null);
        if (reference != null)
        {
            ((EmbeddedObjectReferenceImpl) reference).writeObject(output);
        }
    }

    public String toString()
    {
        return name + "=" + value;
    }
}
