package calrevik.rmiapi;

import java.rmi.Remote;
import java.rmi.RemoteException;

import calrevik.client.QueryControl;
import calrevik.data.CalrevikEvent;
import calrevik.data.Result;

/**
 * Callback exported by the client: receives the results, events and
 * restored queries of its searches.
 */
public interface RmiResultReceiver extends Remote
{
    public void eventReceived(RmiSession session, long queryId, CalrevikEvent event)
        throws RemoteException;

    public void queryCompleted(RmiSession session, long queryId)
        throws RemoteException;

    public void queryRestored(RmiSession session, QueryControl control)
        throws RemoteException;

    public void resultsReceived(RmiSession session, long queryId, String sourceName, Result[] results)
        throws RemoteException;
}
