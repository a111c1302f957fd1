package calrevik.rmiapi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * A login session on the search server, exported by the server.
 */
public interface RmiSession extends Remote
{
    /**
     * @throws RmiApiException (InvalidRmiSessionException) once the session is logged out or expired
     */
    public void checkValidity()
        throws RemoteException, RmiApiException;

    /**
     * @return the id of the account of the session
     */
    public long getId()
        throws RemoteException, RmiApiException;
}
