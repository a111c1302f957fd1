package calrevik.server.communication.rmi;

/*
 * Stand-in for the search server's session object (see RmiApiImpl): one per login,
 * exported to the client, which hands it back with each call. Its id is the id of the
 * account logged in.
 */

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Enumeration;
import java.util.Hashtable;

import calrevik.rmiapi.InvalidRmiSessionException;
import calrevik.rmiapi.RmiApiException;
import calrevik.rmiapi.RmiSession;

public class RmiSessionImpl extends UnicastRemoteObject implements RmiSession
{
    static final long serialVersionUID = 123L;

    /** The account logged in */
    final RmiApiImpl.Account account;

    /** The running searches of the session, by query uid */
    final Hashtable searches = new Hashtable();

    private boolean valid = true;

    RmiSessionImpl(RmiApiImpl.Account account) throws RemoteException
    {
        super(0, null, RmiApiImpl.LOOPBACK);
        this.account = account;
    }

    public void checkValidity() throws RmiApiException
    {
        if (!valid)
        {
            throw new InvalidRmiSessionException("The session of " + account.name + " has ended");
        }
    }

    public long getId() throws RmiApiException
    {
        return account.id;
    }

    /**
     * Stops the running searches of the session.
     */
    void stopSearches()
    {
        for (Enumeration e = searches.elements(); e.hasMoreElements();)
        {
            ((RmiApiImpl.Search) e.nextElement()).stopped = true;
        }
    }

    /**
     * Ends the session: its searches stop and checkValidity refuses it. It stays
     * exported as long as clients hold it (RMI's distributed garbage collection).
     */
    void end()
    {
        valid = false;
        stopSearches();
    }
}
