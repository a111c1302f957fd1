package calrevik.server.communication.rmi;

/*
 * Stand-in for the search server (the X-Trim / AskOnce server, which is not part of this
 * project). main() exports it on 127.0.0.1 and binds it as "calrevik.RmiApi" in an RMI
 * registry that it creates (port: args[0], else the system property calrevik.rmi.port,
 * else 1099). It works on the small data of stubs/server-data (the system property
 * calrevik.server.data names another folder):
 *   server.properties                  accounts, domain tree, back-ends and their attributes
 *   client.properties                  the client properties served to the web application
 *   descriptions_<lang>.properties     display names, descriptions and translations
 *   <back-end>/*.html                  the documents of each back-end
 * Searches match the query's constraints against the documents of each selected back-end;
 * stored queries, account settings and passwords are kept in memory while it runs.
 */

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.RemoteObject;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.Vector;

import calrevik.client.QueryControl;
import calrevik.data.AccountSettings;
import calrevik.data.Attribute;
import calrevik.data.BackendInfoFactory;
import calrevik.data.BackendSettings;
import calrevik.data.BackendSettingsMap;
import calrevik.data.CalrevikEvent;
import calrevik.data.Credential;
import calrevik.data.DataConstants;
import calrevik.data.DataException;
import calrevik.data.Domain;
import calrevik.data.DomainConfig;
import calrevik.data.DomainInfo;
import calrevik.data.DomainInfoImpl;
import calrevik.data.EditableDomain;
import calrevik.data.EmbeddedObjectReference;
import calrevik.data.EmbeddedObjectReferenceImpl;
import calrevik.data.Query;
import calrevik.data.QueryInfoImpl;
import calrevik.data.Result;
import calrevik.data.TicketCredential;
import calrevik.rmiapi.ChangePwdException;
import calrevik.rmiapi.InvalidRmiSessionException;
import calrevik.rmiapi.LoginException;
import calrevik.rmiapi.RmiApi;
import calrevik.rmiapi.RmiApiException;
import calrevik.rmiapi.RmiEmbeddedObjDataStream;
import calrevik.rmiapi.RmiEmbeddedObjReceiver;
import calrevik.rmiapi.RmiResultReceiver;
import calrevik.rmiapi.RmiSession;
import calrevik.util.ConfigException;
import calrevik.util.GlobalConfig;
import calrevik.util.ResourceBundle;
import calrevik.util.ResourceManager;
import calrevik.util.RmiClientResourceManagerImpl;

public class RmiApiImpl extends UnicastRemoteObject implements RmiApi
{
    static final long serialVersionUID = 123L;

    /** Name under which the server is bound in the registry */
    public static final String RMI_NAME = "calrevik.RmiApi";

    /** Server sockets of the registry and of the exported objects, on 127.0.0.1 only */
    static final RMIServerSocketFactory LOOPBACK = new RMIServerSocketFactory()
    {
        public ServerSocket createServerSocket(int port) throws IOException
        {
            return new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
        }
    };

    /** Size of the chunks of an embedded object */
    private static final int CHUNK_SIZE = 4096;

    /** The registry created by main() */
    private static Registry registry;

    private final File dataFolder;
    private final Properties server;
    private final Properties clientProperties;
    /** Accounts by login name */
    private final Hashtable accounts = new Hashtable();
    /** Back-ends (StandInBackend) by internal name */
    private final Hashtable backends = new Hashtable();
    /** Open sessions (RmiSessionImpl) by their stub, as the clients hand them back */
    private final Hashtable sessions = new Hashtable();
    /** Resource managers by language */
    private final Hashtable resourceManagers = new Hashtable();
    private final long domainsTimeStamp = System.currentTimeMillis();
    /** Time spent on each back-end of a search, in milliseconds */
    private final int searchDelay;

    /**
     * An account: its password, settings and stored queries. A personal account has at
     * most one session; a shared one any number.
     */
    static class Account
    {
        final String name;
        final long id;
        final boolean shared;
        String password;
        String authCookie;
        AccountSettings settings = new AccountSettings();
        /** Stored queries (QueryControl) by query uid */
        final Hashtable storedQueries = new Hashtable();
        /** The session of a personal account, null if nobody is logged in */
        RmiSessionImpl session;

        Account(String name, String definition)
        {
            String[] fields = definition.split("\\s*,\\s*");
            this.name = name;
            password = fields[0];
            id = Long.parseLong(fields[1]);
            shared = fields.length > 2 && fields[2].equals("shared");
        }
    }

    public RmiApiImpl(File dataFolder) throws IOException, DataException
    {
        super(0, null, LOOPBACK);
        this.dataFolder = dataFolder;
        server = load("server.properties");
        clientProperties = load("client.properties");
        for (Enumeration e = clientProperties.propertyNames(); e.hasMoreElements();)
        {
            String key = (String) e.nextElement();
            clientProperties.setProperty(key, System.getProperty(key, clientProperties.getProperty(key)));
        }
        clientProperties.setProperty("BUILD_NB", GlobalConfig.getProductBuild());
        searchDelay = Integer.parseInt(server.getProperty("search.delay", "0"));

        for (Enumeration e = server.propertyNames(); e.hasMoreElements();)
        {
            String key = (String) e.nextElement();
            if (key.startsWith("account."))
            {
                String name = key.substring("account.".length());
                accounts.put(name, new Account(name, server.getProperty(key)));
            }
        }
        for (Enumeration e = server.propertyNames(); e.hasMoreElements();)
        {
            String key = (String) e.nextElement();
            for (Enumeration a = accounts.elements(); key.startsWith("setting.") && a.hasMoreElements();)
            {
                ((Account) a.nextElement()).settings.setSetting(key.substring("setting.".length()), server.getProperty(key));
            }
        }

        DomainConfig config = DomainConfig.getConfig(DomainConfig.SYSTEM_CONFIG);
        Properties descriptions = load("descriptions_en.properties");
        config.setRootDomain(createDomain(DataConstants.ROOT_DOMAIN_NAME, config, descriptions));
        config.setDefaultDomain(config.getDomain(server.getProperty("calrevik.defaultDomain")));
        config.makeUnmodifiable();
    }

    /**
     * Starts the server: args[0] is the port of the registry.
     */
    public static void main(String[] args) throws Exception
    {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("calrevik.rmi.port", "1099"));
        if (System.getProperty("java.rmi.server.hostname") == null)
        {
            System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        }
        GlobalConfig.setRunningOnServerSide();
        RmiApiImpl api = new RmiApiImpl(new File(System.getProperty("calrevik.server.data", "stubs/server-data")));
        registry = LocateRegistry.createRegistry(port, null, LOOPBACK);
        registry.rebind(RMI_NAME, api);
        System.out.println("RmiApi bound on port " + port);
    }

    /////////////////////////////////////////////////////////////////////// data

    private Properties load(String fileName) throws IOException
    {
        Properties props = new Properties();
        InputStream in = new FileInputStream(new File(dataFolder, fileName));
        try
        {
            props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        finally
        {
            in.close();
        }
        return props;
    }

    /**
     * Creates the domain of the given name, as the server's domains.conf defines it:
     * "calrevik.domains" lists the sub-domains of the root, "calrevik.domain.<name>" those
     * of a composite domain; a name without such a line is a back-end, whose documents
     * are in the folder of the same name and whose attributes are listed by
     * "backend.<name>.query" and "backend.<name>.result".
     */
    private Domain createDomain(String name, DomainConfig config, Properties descriptions)
        throws IOException, DataException
    {
        Domain domain = config.getDomain(name);
        if (domain != null)
        {
            return domain;
        }
        String list = server.getProperty(name.equals(DataConstants.ROOT_DOMAIN_NAME) ? "calrevik.domains"
            : "calrevik.domain." + name);
        if (list != null)
        {
            domain = config.createNewDomain(name);
            StringTokenizer st = new StringTokenizer(list, ",");
            while (st.hasMoreTokens())
            {
                ((EditableDomain) domain).addSubDomainAt(createDomain(st.nextToken().trim(), config, descriptions),
                    domain.getSubDomainsCount());
            }
        }
        else
        {
            Vector resultAttributes = split(server.getProperty("backend." + name + ".result"));
            domain = config.createNewBackend(name, BackendInfoFactory.loadBackendInfo(table(server, "backend." + name + "."),
                name, null));
            backends.put(name, new StandInBackend(name, new File(dataFolder, name), resultAttributes));
            ((DomainInfoImpl) config.getDomainInfo(name, ResourceBundle.DEFAULT_LOCALE_OBJ))
                .setQueryAndResultAttributes(split(server.getProperty("backend." + name + ".query")), resultAttributes);
        }
        DomainInfo info = config.getDomainInfo(name, ResourceBundle.DEFAULT_LOCALE_OBJ);
        info.setDisplayName(descriptions.getProperty("DomainTranslation." + name, name));
        info.setDescription(descriptions.getProperty("DomainDescription." + name, ""));
        return domain;
    }

    private static Vector split(String list)
    {
        Vector names = new Vector();
        StringTokenizer st = new StringTokenizer(list == null ? "" : list, ",");
        while (st.hasMoreTokens())
        {
            names.addElement(st.nextToken().trim());
        }
        return names;
    }

    /**
     * Returns the entries of the given properties whose key starts with the prefix, the
     * prefix removed.
     */
    private static Properties table(Properties props, String prefix)
    {
        Properties table = new Properties();
        for (Enumeration e = props.propertyNames(); e.hasMoreElements();)
        {
            String key = (String) e.nextElement();
            if (key.startsWith(prefix))
            {
                table.setProperty(key.substring(prefix.length()), props.getProperty(key));
            }
        }
        return table;
    }

    /////////////////////////////////////////////////////////////////////// sessions

    public RmiSession login(String userName, String password, boolean force) throws RemoteException, LoginException
    {
        Account account = checkPassword(userName, password);
        return open(account, force);
    }

    public RmiSession login(String userName, String password, String domain, boolean force)
        throws RemoteException, LoginException
    {
        return login(userName, password, force);
    }

    /**
     * Logs in with a single sign-on ticket: the ticket names the account (and so does
     * the credential's user name, when it has one).
     */
    public RmiSession login(Credential credential, String domain, boolean force) throws RemoteException, LoginException
    {
        Account account = null;
        if (credential instanceof TicketCredential)
        {
            account = (Account) accounts.get(((TicketCredential) credential).getTicket());
        }
        if (account == null || credential.getUserName() != null && !credential.getUserName().equals(account.name))
        {
            throw new LoginException(1, "Invalid credential");
        }
        return open(account, force);
    }

    /**
     * Returns the account if the password is its password or its authentication cookie.
     */
    private Account checkPassword(String userName, String password) throws LoginException
    {
        Account account = userName == null ? null : (Account) accounts.get(userName);
        if (account == null || password == null
            || !(password.equals(account.password) || password.equals(account.authCookie)))
        {
            throw new LoginException(1, "Invalid login name or password");
        }
        return account;
    }

    /**
     * Opens a session of the account. A personal account already logged in is refused
     * (reason 2), unless the login is forced: the other session then ends.
     */
    private synchronized RmiSession open(Account account, boolean force) throws RemoteException, LoginException
    {
        if (!account.shared && account.session != null)
        {
            if (!force)
            {
                throw new LoginException(2, "The account " + account.name + " is in use");
            }
            end(account.session);
        }
        RmiSessionImpl session = new RmiSessionImpl(account);
        if (!account.shared)
        {
            account.session = session;
        }
        sessions.put(RemoteObject.toStub(session), session);
        return session;
    }

    private synchronized void end(RmiSessionImpl session)
    {
        try
        {
            sessions.remove(RemoteObject.toStub(session));
        }
        catch (java.rmi.NoSuchObjectException e)
        {
            // already ended
        }
        if (session.account.session == session)
        {
            session.account.session = null;
        }
        session.end();
    }

    /**
     * Returns the open session that the client handed back.
     */
    private RmiSessionImpl session(RmiSession session) throws InvalidRmiSessionException
    {
        RmiSessionImpl impl = session == null ? null : (RmiSessionImpl) sessions.get(session);
        if (impl == null)
        {
            throw new InvalidRmiSessionException("Unknown or ended session");
        }
        return impl;
    }

    public void prepareLogout(RmiSession session) throws RemoteException, RmiApiException
    {
        session(session).stopSearches();
    }

    public void logout(RmiSession session) throws RemoteException, RmiApiException
    {
        end(session(session));
    }

    public String getAuthCookie(RmiSession session) throws RemoteException, RmiApiException
    {
        Account account = session(session).account;
        synchronized (account)
        {
            if (account.authCookie == null)
            {
                account.authCookie = UUID.randomUUID().toString();
            }
            return account.authCookie;
        }
    }

    public void changeAccountPassword(String oldPassword, String newPassword, RmiSession session)
        throws RemoteException, ChangePwdException, RmiApiException
    {
        Account account = session(session).account;
        synchronized (account)
        {
            if (!account.password.equals(oldPassword))
            {
                throw new ChangePwdException("Wrong password");
            }
            account.password = newPassword;
            account.authCookie = null;
        }
    }

    public void shutdownServer(String shutdownKey) throws RemoteException, RmiApiException
    {
        throw new RmiApiException("The server is stopped by its start script");
    }

    /////////////////////////////////////////////////////////////////////// account data

    public AccountSettings getAccountSettings(RmiSession session) throws RemoteException, RmiApiException
    {
        return session(session).account.settings;
    }

    public void setAccountSettings(AccountSettings settings, RmiSession session) throws RemoteException, RmiApiException
    {
        session(session).account.settings = settings;
    }

    public void saveStoredQuery(QueryControl queryControl, RmiSession session) throws RemoteException, RmiApiException
    {
        session(session).account.storedQueries.put(new Long(queryControl.getQuery().getUid()), queryControl);
    }

    public void deleteStoredQuery(long queryId, RmiSession session) throws RemoteException, RmiApiException
    {
        session(session).account.storedQueries.remove(new Long(queryId));
    }

    public long[] listStoredQueryIds(RmiSession session) throws RemoteException, RmiApiException
    {
        Hashtable queries = session(session).account.storedQueries;
        synchronized (queries)
        {
            long[] ids = new long[queries.size()];
            int i = 0;
            for (Enumeration e = queries.keys(); e.hasMoreElements();)
            {
                ids[i++] = ((Long) e.nextElement()).longValue();
            }
            Arrays.sort(ids);
            return ids;
        }
    }

    public HashMap listStoredQueryInfos(RmiSession session) throws RemoteException, RmiApiException
    {
        Hashtable queries = session(session).account.storedQueries;
        HashMap infos = new HashMap();
        synchronized (queries)
        {
            for (Enumeration e = queries.keys(); e.hasMoreElements();)
            {
                Long uid = (Long) e.nextElement();
                infos.put(uid, new QueryInfoImpl((QueryControl) queries.get(uid)));
            }
        }
        return infos;
    }

    public void loadStoredQuery(long queryId, RmiResultReceiver receiver, RmiSession session)
        throws RemoteException, RmiApiException
    {
        loadStoredQueries(new long[] { queryId }, receiver, session);
    }

    /**
     * Hands the stored queries back to the receiver, from another thread once this call
     * has returned. A query saved while it was searching (the logout stops the searches)
     * is searched again for the receiver.
     */
    public void loadStoredQueries(long[] queryIds, final RmiResultReceiver receiver, final RmiSession session)
        throws RemoteException, RmiApiException
    {
        Hashtable queries = session(session).account.storedQueries;
        final Vector restored = new Vector();
        for (int i = 0; i < queryIds.length; i++)
        {
            QueryControl query = (QueryControl) queries.get(new Long(queryIds[i]));
            if (query == null)
            {
                throw new RmiApiException("No stored query " + queryIds[i]);
            }
            restored.addElement(query);
        }
        new Thread("restore")
        {
            public void run()
            {
                try
                {
                    for (Enumeration e = restored.elements(); e.hasMoreElements();)
                    {
                        QueryControl query = (QueryControl) e.nextElement();
                        receiver.queryRestored(session, query);
                        if (query.getStatus() == 3 || query.getStatus() == 4)
                        {
                            search(query.getQuery(), receiver, false, session);
                        }
                    }
                }
                catch (Exception e)
                {
                    // the client or its session is gone
                }
            }
        }.start();
    }

    /////////////////////////////////////////////////////////////////////// domains, properties, resources

    public DomainConfig getDomainHierarchy() throws RemoteException
    {
        return DomainConfig.getConfig(DomainConfig.SYSTEM_CONFIG);
    }

    public long getDomainsTimeStamp() throws RemoteException
    {
        return domainsTimeStamp;
    }

    public Properties getClientProperties() throws RemoteException
    {
        return (Properties) clientProperties.clone();
    }

    public String getClientProperty(String key) throws RemoteException
    {
        return clientProperties.getProperty(key);
    }

    /**
     * Returns the translations of a language: English and the calrevik.extraLocales of
     * the client properties.
     */
    public synchronized ResourceManager getResourceManager(Locale locale) throws RemoteException, RmiApiException
    {
        String language = locale.getLanguage();
        ResourceManager manager = (ResourceManager) resourceManagers.get(language);
        if (manager != null)
        {
            return manager;
        }
        String extraLocales = clientProperties.getProperty("calrevik.extraLocales", "");
        if (!language.equals("en") && !split(extraLocales).contains(language))
        {
            throw new RmiApiException("Unsupported locale: " + locale);
        }
        try
        {
            Properties descriptions = load("descriptions_" + language + ".properties");
            manager = new RmiClientResourceManagerImpl(extraLocales);
            manager.loadBundle(language);
            manager.setDomainTranslationTable(table(descriptions, "DomainTranslation."));
            manager.setBackendTranslationTable(table(descriptions, "DomainTranslation."));
            manager.setAttributeTranslationTable(table(descriptions, "AttributeTranslation."));
            manager.setOperatorTranslationTable();
        }
        catch (IOException e)
        {
            throw new RmiApiException("No translations for " + locale + ": " + e);
        }
        catch (ConfigException e)
        {
            throw new RmiApiException("No translations for " + locale + ": " + e);
        }
        resourceManagers.put(language, manager);
        return manager;
    }

    /////////////////////////////////////////////////////////////////////// search

    public void search(Query query, RmiResultReceiver receiver, boolean flag, RmiSession session)
        throws RemoteException, RmiApiException
    {
        search(query, null, receiver, flag, session);
    }

    /**
     * A search with the settings the user gave for some back-ends: a back-end with a login
     * of its own ("backend.<name>.login = <login name>, <password>") is searched only if
     * its settings give that login, or the account's login when it is the same.
     */
    public void search(Query query, BackendSettingsMap settingsMap, RmiResultReceiver receiver, boolean flag,
        RmiSession session) throws RemoteException, RmiApiException
    {
        RmiSessionImpl impl = session(session);
        Search search = new Search(query, settingsMap, receiver, session, impl);
        impl.searches.put(new Long(query.getUid()), search);
        new Thread(search, "search " + query.getUid()).start();
    }

    /**
     * Returns true if the settings give the login of the back-end, if it has one.
     */
    private boolean accepts(String name, BackendSettings settings, Account account)
    {
        String login = server.getProperty("backend." + name + ".login");
        if (login == null)
        {
            return true;
        }
        if (settings == null)
        {
            return false;
        }
        String[] given = settings.isAccountLogin() ? new String[] { account.name, account.password }
            : new String[] { settings.getBackendLoginName(), settings.getBackendLoginPassword() };
        return Arrays.asList(given).equals(Arrays.asList(login.split("\\s*,\\s*")));
    }

    public void stopSearch(long searchId, RmiSession session) throws RemoteException, RmiApiException
    {
        Search search = (Search) session(session).searches.get(new Long(searchId));
        if (search != null)
        {
            search.stopped = true;
        }
    }

    /**
     * A running search: for each back-end of the query's domain, in turn, an event
     * "called", the results found, and an event "done" (or "failed" for a back-end
     * without documents or refusing the login given); then the completion of the query.
     * With no settings (null) the logins are not checked. It runs in its own thread,
     * as the client holds locks while it calls search().
     */
    class Search implements Runnable
    {
        private final Query query;
        private final BackendSettingsMap settingsMap;
        private final RmiResultReceiver receiver;
        private final RmiSession session;
        private final RmiSessionImpl impl;
        volatile boolean stopped = false;

        Search(Query query, BackendSettingsMap settingsMap, RmiResultReceiver receiver, RmiSession session,
            RmiSessionImpl impl)
        {
            this.query = query;
            this.settingsMap = settingsMap;
            this.receiver = receiver;
            this.session = session;
            this.impl = impl;
        }

        public void run()
        {
            long uid = query.getUid();
            try
            {
                for (Enumeration e = query.getDomainSelection().getBackends(); e.hasMoreElements() && !stopped;)
                {
                    String name = ((Domain) e.nextElement()).getInternalName();
                    receiver.eventReceived(session, uid, new CalrevikEvent(uid, 2, 0, name, ""));
                    Thread.sleep(searchDelay);
                    StandInBackend backend = (StandInBackend) backends.get(name);
                    if (backend == null)
                    {
                        receiver.eventReceived(session, uid, new CalrevikEvent(uid, 7, 70, name, "Unknown back-end"));
                        continue;
                    }
                    if (settingsMap != null && !accepts(name, settingsMap.getSettings(name), impl.account))
                    {
                        receiver.eventReceived(session, uid, new CalrevikEvent(uid, 7, 0, name, "Login refused"));
                        continue;
                    }
                    Vector results = new Vector();
                    for (Enumeration d = backend.documents.elements(); d.hasMoreElements();)
                    {
                        StandInBackend.Document doc = (StandInBackend.Document) d.nextElement();
                        if (doc.matches(query))
                        {
                            results.addElement(backend.createResult(doc, query));
                        }
                    }
                    if (stopped)
                    {
                        break;
                    }
                    if (results.size() > 0)
                    {
                        receiver.resultsReceived(session, uid, name, (Result[]) results.toArray(new Result[results.size()]));
                    }
                    receiver.eventReceived(session, uid, new CalrevikEvent(uid, 6, 0, name, ""));
                }
                if (!stopped)
                {
                    receiver.queryCompleted(session, uid);
                }
            }
            catch (RemoteException e)
            {
                // the client is gone: the search ends
            }
            catch (InterruptedException e)
            {
                // the search ends
            }
            finally
            {
                impl.searches.remove(new Long(uid));
            }
        }
    }

    /////////////////////////////////////////////////////////////////////// embedded objects

    public void getEmbeddedObject(EmbeddedObjectReference reference, RmiEmbeddedObjReceiver receiver,
        RmiSession session) throws RemoteException, RmiApiException
    {
        session(session);
        send(reference, receiver);
    }

    public void getEmbeddedObject(EmbeddedObjectReference reference, RmiEmbeddedObjReceiver receiver,
        String userName, String password) throws RemoteException, LoginException, RmiApiException
    {
        checkPassword(userName, password);
        send(reference, receiver);
    }

    public void getEmbeddedObject(EmbeddedObjectReference reference, BackendSettings settings,
        RmiEmbeddedObjReceiver receiver, RmiSession session) throws RemoteException, RmiApiException
    {
        getEmbeddedObject(reference, receiver, session);
    }

    public void getEmbeddedObject(EmbeddedObjectReference reference, BackendSettings settings,
        RmiEmbeddedObjReceiver receiver, String userName, String password)
        throws RemoteException, LoginException, RmiApiException
    {
        getEmbeddedObject(reference, receiver, userName, password);
    }

    /**
     * Streams the document that the reference names (back-end and document id) to the
     * receiver, from another thread once this call has returned: its MIME type and size,
     * then its content in chunks.
     */
    private void send(final EmbeddedObjectReference reference, final RmiEmbeddedObjReceiver receiver)
        throws RmiApiException
    {
        StandInBackend backend = (StandInBackend) backends.get(reference.getBackendName());
        final StandInBackend.Document doc = backend == null ? null : backend.getDocument(
            new String(((EmbeddedObjectReferenceImpl) reference).getSerializedToken(), StandardCharsets.UTF_8));
        new Thread("embedded object")
        {
            public void run()
            {
                try
                {
                    if (doc == null)
                    {
                        receiver.retrievalError(reference, 404);
                        return;
                    }
                    RmiEmbeddedObjDataStream stream = receiver.initObjectTransmission(reference,
                        "text/html;charset=UTF-8", doc.content.length, new Attribute[0]);
                    for (int i = 0; i < doc.content.length; i += CHUNK_SIZE)
                    {
                        stream.writeChunk(Arrays.copyOfRange(doc.content, i, Math.min(doc.content.length, i + CHUNK_SIZE)));
                    }
                    stream.closeStream();
                }
                catch (Exception e)
                {
                    // the client has given up
                }
            }
        }.start();
    }
}
