package calrevik.client;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import calrevik.data.CalrevikEvent;
import calrevik.data.Result;
import calrevik.rmiapi.ECIRmiSocketFactories;
import calrevik.rmiapi.RmiResultReceiver;
import calrevik.rmiapi.RmiSession;

/**
 * The callback object the server sends results, events, completions and
 * restored queries to. It hands them to its Clerk, except the results of the
 * synchronous searches of the query services, which it collects itself.
 */
class RmiNotifier extends UnicastRemoteObject implements RmiResultReceiver
{
	private RmiClerk clerk;

	/** results collected for the synchronous searches, by query uid */
	private Hashtable searches = new Hashtable(5);

	/** number of queries restored since the last connection */
	private int restored = 0;

	RmiNotifier(RmiClerk clerk) throws RemoteException
	{
		// Exported on an anonymous port with the library's client and server socket factories, so
		// the server's callbacks use the same transport as the calls to it.
		super(0, ECIRmiSocketFactories.access().getClientFactory(), ECIRmiSocketFactories.access().getServerFactory());
		this.clerk = clerk;
	}

	public void resultsReceived(RmiSession session, long queryId, String sourceName, Result[] results) throws RemoteException
	{
		Vector collected = (Vector)searches.get(new Long(queryId));
		if(collected != null)
		{
			collected.addAll(Arrays.asList(results));
			return;
		}
		clerk.deliverResult(queryId, sourceName, new Vector(Arrays.asList(results)));
	}

	public void queryCompleted(RmiSession session, long queryId) throws RemoteException
	{
		// Removed before the notify, so a thread woken on the vector already sees isCollecting
		// return false.
		Vector collected = (Vector)searches.remove(new Long(queryId));
		if(collected != null)
		{
			synchronized(collected)
			{
				collected.notifyAll();
			}
			return;
		}
		clerk.completeSearch(queryId);
	}

	public void eventReceived(RmiSession session, long queryId, CalrevikEvent event) throws RemoteException
	{
		// Events of a collected search are dropped; the Clerk never sees them.
		if(!searches.containsKey(new Long(queryId)))
			clerk.dispatchEvent(event);
	}

	public void queryRestored(RmiSession session, QueryControl control) throws RemoteException
	{
		clerk.restoreQuery((QueryControlImpl)control);
		synchronized(this)
		{
			restored++;
			notifyAll();
		}
	}

	/**
	 * Waits until the given number of queries have been restored.
	 *
	 * @param count number of queries requested to the server
	 * @param timeout maximal wait in milliseconds
	 */
	synchronized void waitRestored(int count, long timeout) throws InterruptedException
	{
		long end = System.currentTimeMillis() + timeout;
		long left;
		// The remaining time is recomputed after each wake-up, and the loop ends before it could
		// reach wait(0), which would block with no limit.
		while(restored < count && (left = end - System.currentTimeMillis()) > 0)
			wait(left);
		// Reset even on timeout, so a query restored late counts toward the next wait.
		restored = 0;
	}

	/**
	 * Collects the results of a query instead of handing them to the Clerk.
	 *
	 * @return the vector the results are added to; notified on completion
	 */
	Vector collect(long queryId)
	{
		Vector collected = new Vector();
		// Must be called before the query is sent: results arriving earlier go to the Clerk.
		searches.put(new Long(queryId), collected);
		return collected;
	}

	/**
	 * @return true if the collected query is still running
	 */
	boolean isCollecting(long queryId)
	{
		return searches.containsKey(new Long(queryId));
	}

	/** Stops collecting the results of a query. */
	void forget(long queryId)
	{
		searches.remove(new Long(queryId));
	}
}
