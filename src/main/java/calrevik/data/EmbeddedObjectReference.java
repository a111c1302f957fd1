package calrevik.data;

import java.io.Serializable;

/**
 * Identifies an object (document content) held by a backend, to be fetched
 * through the server.
 */
public interface EmbeddedObjectReference extends Serializable
{
    public String getBackendName();

    /** @return what identifies the object for its backend */
    public byte[] getSerializedToken();
}
