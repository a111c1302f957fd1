package calrevik.rmiapi;

import java.rmi.Remote;
import java.rmi.RemoteException;

import calrevik.data.Attribute;
import calrevik.data.EmbeddedObjectReference;

/**
 * Callback exported by the client to receive an embedded object (document content).
 */
public interface RmiEmbeddedObjReceiver extends Remote
{
    /**
     * Starts the transmission of the object.
     * @param name the MIME type of the object, or null
     * @param size the number of bytes that will be written
     * @return the stream the server writes the content to
     */
    public RmiEmbeddedObjDataStream initObjectTransmission(EmbeddedObjectReference reference, String name,
                                                           int size, Attribute[] attributes)
        throws RemoteException;

    public void retrievalError(EmbeddedObjectReference reference, int errorCode)
        throws RemoteException;
}
