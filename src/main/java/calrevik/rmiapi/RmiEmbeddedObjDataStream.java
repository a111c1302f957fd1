package calrevik.rmiapi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The stream the server writes the content of an embedded object to.
 */
public interface RmiEmbeddedObjDataStream extends Remote
{
    public void closeStream()
        throws RemoteException;

    public void writeChunk(byte[] data)
        throws RemoteException, RmiApiException;
}
