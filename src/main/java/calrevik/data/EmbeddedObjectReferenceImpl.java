/*
 * Represents an embedded object reference as a backend name plus an opaque token, stored in one
 * wire form: the name as UTF, the token length as an int, then the token bytes. Both writeObject
 * methods emit that form, and both the DataInput constructor and Java deserialization read it back
 * through readState. Equality compares the name and every token byte, while the hash uses the name
 * only.
 */
package calrevik.data;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import calrevik.util.codec.Base64Decoder;
import calrevik.util.codec.Base64Encoder;
import calrevik.util.codec.Base64FormatException;

public class EmbeddedObjectReferenceImpl
        implements EmbeddedObjectReference
{
    static final long serialVersionUID = 123L;

    private String backendName;
    /**
     * Holds the caller's array as given; getSerializedToken hands the same array back.
     */
    private byte [] serializedToken;

    /* CONSTRUCTOR(S) ------ */
    EmbeddedObjectReferenceImpl(byte [] token, String backendId)
    {
        this.serializedToken = token;
        this.backendName = backendId;
    }

    /**
     * Any IOException from readState is rethrown as DataException, so callers of this constructor
     * only handle one exception type.
     */
    EmbeddedObjectReferenceImpl( DataInput dis, int version)
            throws calrevik.data.DataException
    {
        try
        {
            readState( dis, version);
        }
        catch (java.io.IOException ioe)
        {
            throw new calrevik.data.DataException("Impossible to reconstruct serialized reference. "
                    + "\nCaught:" + ioe);
        }
    }

    /* ----- Object Overrides ----- */
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof EmbeddedObjectReferenceImpl))
        {
            return false;
        }
        EmbeddedObjectReferenceImpl rc = (EmbeddedObjectReferenceImpl) o;
        if (!this.backendName.equals(rc.backendName))
        {
            return false;
        }
        // The lengths are compared first so the loop below can index both arrays within bounds.
        if (this.serializedToken.length != rc.serializedToken.length)
        {
            return false;
        }
        for (int i = 0; i < this.serializedToken.length; i++)
        {
            if (serializedToken[i] != rc.serializedToken[i])
            {
                return false;
            }
        }
        return true;
    }

    public int hashCode()
    {
        // Uses only the backend name, which stays consistent with equals because equal references
        // always share a name; references to one backend with different tokens share a hash.
        return backendName.hashCode();
    }

    /* --- Methods ------- */
    public void writeObject(DataOutput dos)
            throws IOException
    {
        // This order must match readState: name, then length, then bytes.
        dos.writeUTF(this.backendName);
        dos.writeInt(this.serializedToken.length);
        dos.write(this.serializedToken);
    }

    public String getBackendName()
    {
        return backendName;
    }

    public byte[] getSerializedToken()
    {
        return serializedToken;
    }

    /**
    * Encodes binary data with the URL safe Base64 table, without line feeds.
    * @return a URL valid string of encoded binary data
    */
    public static String urlEncodeBinaryData(byte[] source)
    {
        Base64Encoder b64e= new Base64Encoder(source);
        // The URL table and disabled line feeds keep the result on one line, usable inside a URL.
        b64e.setEncodingTable(Base64Encoder.URL_ENCODING_TABLE);
        b64e.setLineFeedMode(false);
        return b64e.processString();
    }

    /**
    * Inverse process to the above code
    */
    public static byte[] urlDecodeBinaryData(String source)
            throws Base64FormatException
    {
        Base64Decoder b64d= new Base64Decoder(source);
        b64d.setDecodingTable(Base64Decoder.URL_DECODING_TABLE);
        return b64d.processBytes();
    }

    /**
    * Dump of the backend name and the serialized token reference
    */
    public String toString()
    {
        StringBuffer result= new StringBuffer( "Embedded Object from source:");
        result.append(this.getBackendName());
        result.append(" Id:");
        // The token is shown in the same URL-safe Base64 form produced by urlEncodeBinaryData.
        result.append(urlEncodeBinaryData(this.getSerializedToken()));
        return result.toString();
    }

    /*
    * Java serialization writes the same state as writeObject(DataOutput).
    */
    private void writeObject(ObjectOutputStream out)
            throws IOException
    {
        // The cast selects the public DataOutput overload, so this call does not recurse into this
        // private method.
        writeObject((DataOutput) out);
    }

    /**
    * Java serialization reads the state written by writeObject(DataOutput).
    */
    private void readObject(ObjectInputStream in)
            throws IOException, java.lang.ClassNotFoundException
    {
        try
        {
            // Used for tracking version that wrote/read the streamed object state
            readState( in, 16);
        }
        catch (calrevik.data.DataException de)
        {
            throw new IOException(de.toString());
        }
    }

    /**
    * Helper method.
    */
    private void readState(DataInput dis, int version)
            throws IOException, calrevik.data.DataException
    {

        this.backendName = dis.readUTF();
        int length = dis.readInt();
        // A negative length is rejected here as DataException, which readObject turns into
        // IOException.
        if (length < 0)
        {
            throw new calrevik.data.DataException("Invalid serialized token length: " + length);
        }
        this.serializedToken = readBytes(dis, length);
    }

    /**
    * Reads the given number of bytes in chunks, so the buffer only grows with the data
    * actually present on the stream.
    */
    private static byte[] readBytes(DataInput dis, int length)
            throws IOException
    {
        // The chunk is capped at 8192 bytes, so a large declared length does not allocate its
        // whole size up front. For length 20000, the loop reads 8192, then 8192, then 3616 bytes.
        // For length 0, the loop is skipped and an empty array is returned. If the stream ends
        // early, readFully throws EOFException.
        int chunkSize = Math.min(length, 8192);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = length;
        while (remaining > 0)
        {
            int n = Math.min(remaining, chunk.length);
            dis.readFully(chunk, 0, n);
            buffer.write(chunk, 0, n);
            remaining -= n;
        }
        return buffer.toByteArray();
    }

}
