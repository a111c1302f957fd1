/*
 * Declares the remote operations of the search server; every method declares RemoteException
 * because each call crosses RMI. A client first gets an RmiSession from a login overload and
 * passes it to the later calls that take one. Searches and stored-query loads return nothing
 * directly: their replies are pushed back through the RmiResultReceiver the client exports, with
 * the session and query id. Embedded objects come the same way through an RmiEmbeddedObjReceiver,
 * which returns the RmiEmbeddedObjDataStream that takes the content chunks.
 */
package calrevik.rmiapi;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;

import calrevik.client.QueryControl;
import calrevik.data.AccountSettings;
import calrevik.data.BackendSettings;
import calrevik.data.BackendSettingsMap;
import calrevik.data.Credential;
import calrevik.data.DomainConfig;
import calrevik.data.EmbeddedObjectReference;
import calrevik.data.Query;
import calrevik.util.ResourceManager;

/**
 * The remote interface of the search server: sessions, searches, stored
 * queries, account settings, domains, client properties and embedded objects.
 */
public interface RmiApi extends Remote
{
    /**
     * ChangePwdException is declared beside RmiApiException, so a refused password change can be
     * told apart from other server errors.
     */
    public void changeAccountPassword(String oldPassword, String newPassword, RmiSession session)
        throws RemoteException, ChangePwdException, RmiApiException;

    public void deleteStoredQuery(long queryId, RmiSession session)
        throws RemoteException, RmiApiException;

    public AccountSettings getAccountSettings(RmiSession session)
        throws RemoteException, RmiApiException;

    public String getAuthCookie(RmiSession session)
        throws RemoteException, RmiApiException;

    /**
     * Needs no session, like the domain methods below, so it can be called before login.
     */
    public Properties getClientProperties()
        throws RemoteException;

    public String getClientProperty(String key)
        throws RemoteException;

    public DomainConfig getDomainHierarchy()
        throws RemoteException;

    public long getDomainsTimeStamp()
        throws RemoteException;

    /**
     * Authenticates with user name and password instead of a session, which is why LoginException
     * is declared here and not on the session overloads.
     */
    public void getEmbeddedObject(EmbeddedObjectReference reference, BackendSettings settings,
                                  RmiEmbeddedObjReceiver receiver, String userName, String password)
        throws RemoteException, LoginException, RmiApiException;

    public void getEmbeddedObject(EmbeddedObjectReference reference, BackendSettings settings,
                                  RmiEmbeddedObjReceiver receiver, RmiSession session)
        throws RemoteException, RmiApiException;

    public void getEmbeddedObject(EmbeddedObjectReference reference, RmiEmbeddedObjReceiver receiver,
                                  String userName, String password)
        throws RemoteException, LoginException, RmiApiException;

    public void getEmbeddedObject(EmbeddedObjectReference reference, RmiEmbeddedObjReceiver receiver,
                                  RmiSession session)
        throws RemoteException, RmiApiException;

    /**
     * ResourceManager is Serializable and not Remote, so RMI hands the client a copy holding its
     * message and translation tables.
     */
    public ResourceManager getResourceManager(Locale locale)
        throws RemoteException, RmiApiException;

    public long[] listStoredQueryIds(RmiSession session)
        throws RemoteException, RmiApiException;

    /**
     * Returns a raw HashMap, so callers must cast its keys and values themselves.
     */
    public HashMap listStoredQueryInfos(RmiSession session)
        throws RemoteException, RmiApiException;

    /**
     * Returns nothing; the reply comes only through the callbacks of the given receiver.
     */
    public void loadStoredQueries(long[] queryIds, RmiResultReceiver receiver, RmiSession session)
        throws RemoteException, RmiApiException;

    public void loadStoredQuery(long queryId, RmiResultReceiver receiver, RmiSession session)
        throws RemoteException, RmiApiException;

    /**
     * A refusal comes as LoginException, whose getReasonId gives the cause.
     */
    public RmiSession login(String userName, String password, String domain, boolean force)
        throws RemoteException, LoginException;

    public RmiSession login(String userName, String password, boolean force)
        throws RemoteException, LoginException;

    /**
     * Same as the user name forms, but the identity comes from a Credential.
     */
    public RmiSession login(Credential credential, String domain, boolean force)
        throws RemoteException, LoginException;

    public void logout(RmiSession session)
        throws RemoteException, RmiApiException;

    public void prepareLogout(RmiSession session)
        throws RemoteException, RmiApiException;

    public void saveStoredQuery(QueryControl queryControl, RmiSession session)
        throws RemoteException, RmiApiException;

    /**
     * Takes a BackendSettingsMap on top of the shorter overload below.
     */
    public void search(Query query, BackendSettingsMap settingsMap, RmiResultReceiver receiver,
                       boolean flag, RmiSession session)
        throws RemoteException, RmiApiException;

    public void search(Query query, RmiResultReceiver receiver, boolean flag, RmiSession session)
        throws RemoteException, RmiApiException;

    public void setAccountSettings(AccountSettings settings, RmiSession session)
        throws RemoteException, RmiApiException;

    /**
     * Guarded by a shutdown key instead of a session.
     */
    public void shutdownServer(String shutdownKey)
        throws RemoteException, RmiApiException;

    public void stopSearch(long searchId, RmiSession session)
        throws RemoteException, RmiApiException;
}
