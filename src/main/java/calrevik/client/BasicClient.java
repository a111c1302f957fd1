package calrevik.client;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import calrevik.data.Attribute;
import calrevik.data.Credential;
import calrevik.data.DataException;
import calrevik.data.Domain;
import calrevik.data.EditableQuery;
import calrevik.data.Query;
import calrevik.data.QueryImpl;
import calrevik.data.Result;
import calrevik.rmiapi.ChangePwdException;
import calrevik.rmiapi.RmiApi;
import calrevik.rmiapi.RmiSession;
import calrevik.services.query.WrapperBridge;
import calrevik.ui.Calrevik;
import calrevik.ui.QueryIcon;
import calrevik.util.FileResourceManager;
import calrevik.util.ResourceManager;

/**
 * The client of one user session: it logs into an account (the shared one by
 * default) and owns the Clerk of this account, its QuerySetManager and
 * AccountSettingManager. It serves the client properties, the domains and the
 * resource bundles, and runs the synchronous searches of the query services.
 * It is the headless user interface its Clerk reports to.
 * After a disconnection the next request logs into the shared account again.
 */
public class BasicClient implements Calrevik, WrapperBridge
{
	/** base name of the message bundles of the web pages */
	static final protected String MESSAGE_BUNDLE = "jspbundle";

	private ApplicationController controller;
	private RmiClerk clerk = null;
	private QuerySetManager querySetManager = null;
	private AccountSettingManager accountSettingManager = null;

	/**
	 * @param controller the connection of the application with the server
	 */
	public BasicClient(ApplicationController controller)
	{
		this.controller = controller;
	}

	// ---------------------------------------------------------------- login

	/**
	 * Logs into an account, leaving the current one.
	 *
	 * @param user account name
	 * @param pwd password, or the authentication cookie of the account
	 * @param forced true to take the account over from another session
	 * @throws calrevik.rmiapi.LoginException if the server refuses the login
	 */
	public synchronized void login(String user, String pwd, boolean forced) throws Exception
	{
		connect(user, pwd, null, forced);
	}

	/**
	 * Logs into an account with a single sign-on credential.
	 *
	 * @param credential the ticket of the user
	 * @param user account name
	 * @param forced true to take the account over from another session
	 */
	public synchronized void login(Credential credential, String user, boolean forced) throws Exception
	{
		connect(user, null, credential, forced);
	}

	/**
	 * Logs into the shared account named by the application settings.
	 */
	public synchronized void loginShared() throws Exception
	{
		ClientConfig config = controller.getConfig();
		connect(config.getDefaultLoginName(), config.getDefaultLoginPwd(), null, false);
	}

	private void connect(String user, String pwd, Credential credential, boolean forced) throws Exception
	{
		disconnect();
		RmiApi api = controller.getRmiApi();
		controller.getDomains();
		RmiClerk c = new RmiClerk(api, controller.getConfig().getDefaultLoginName(), credential);
		int code;
		try
		{
			code = c.login(user, pwd, forced, controller.getProperties());
		} catch(IOException e)
		{
			c.logout();
			throw e;
		}
		if(code != 200 && code != 202)
		{
			c.logout();
			if(c.getLoginError() != null)
				throw c.getLoginError();
			throw new ClientException("Login refused, code " + code);
		}
		c.attach(this);
		clerk = c;
		querySetManager = new QuerySetManager(this, c);
		accountSettingManager = new AccountSettingManager(this, c);
	}

	/**
	 * Logs in again as the shared user when no account is connected.
	 *
	 * @return true if an account is connected
	 */
	private synchronized boolean ensureConnected()
	{
		if(clerk != null)
			return true;
		String shared = controller.getConfig().getDefaultLoginName();
		if(shared == null || shared.length() == 0)
			return false;
		try
		{
			loginShared();
		} catch(Exception e)
		{
			err("Cannot log into the shared account: " + e);
		}
		return (clerk != null);
	}

	/**
	 * Leaves the account: the queries are saved and the session closed.
	 */
	public synchronized void disconnect()
	{
		if(clerk == null)
			return;
		clerk.disconnect();
		releaseRmiSession();
	}

	/**
	 * @return true if connected to the shared account
	 */
	public boolean isSharedAccount()
	{
		return (!ensureConnected() || clerk.isSharedAccount());
	}

	/**
	 * @return the name of the account, or null
	 */
	public String getUserId()
	{
		return (ensureConnected() ? clerk.getUserName() : null);
	}

	/**
	 * Changes the password of the account.
	 *
	 * @return false if the old password is wrong
	 * @throws ChangePwdException if the server refuses the new password
	 */
	public boolean changePassword(String oldPwd, String newPwd) throws ChangePwdException
	{
		if(!ensureConnected())
			throw new ClientException("Not connected");
		boolean done = clerk.changePassword(oldPwd, newPwd);
		if(clerk.getPasswordError() != null)
			throw clerk.getPasswordError();
		return done;
	}

	/**
	 * @return the authentication cookie of the account, to log in later without password
	 */
	public String getAuthCookie() throws Exception
	{
		if(!ensureConnected())
			throw new ClientException("Not connected");
		return controller.getRmiApi().getAuthCookie(clerk.getSession());
	}

	/**
	 * @return the session of the account on the server, or null
	 */
	public RmiSession getRmiSession()
	{
		return (clerk == null ? null : clerk.getSession());
	}

	/**
	 * Forgets the session the server does not know anymore.
	 */
	public synchronized void releaseRmiSession()
	{
		if(clerk == null)
			return;
		clerk.requestExit();
		clerk.logout();
		clerk = null;
		querySetManager = null;
		accountSettingManager = null;
	}

	public QuerySetManager getQuerySetManager()
	{
		ensureConnected();
		return querySetManager;
	}

	public AccountSettingManager getAccountSettingManager()
	{
		ensureConnected();
		return accountSettingManager;
	}

	// ---------------------------------------------------------------- properties and domains

	/**
	 * @return the client property served by the server, or null
	 */
	public String getProperty(String key)
	{
		try
		{
			return controller.getProperties().getProperty(key);
		} catch(Exception e)
		{
			return null;
		}
	}

	public String getClientProperty(String key) throws ClientException
	{
		return getProperty(key);
	}

	/**
	 * @return the property of a backend (key.backend), else the property itself
	 */
	private String getBackendProperty(String key, String backend)
	{
		String value = getProperty(key + "." + backend);
		return (value == null ? getProperty(key) : value);
	}

	/**
	 * @return the items of a comma separated property
	 */
	private Vector getListProperty(String key, String defaultValue)
	{
		String value = getProperty(key);
		Vector list = new Vector();
		StringTokenizer tokens = new StringTokenizer((value == null ? defaultValue : value), ",");
		while(tokens.hasMoreTokens())
		{
			String item = tokens.nextToken().trim();
			if(item.length() > 0)
				list.addElement(item);
		}
		return list;
	}

	/**
	 * @return the attributes of the results of a backend shown in their overview
	 */
	public String[] getDisplayAttributes(String backend)
	{
		String value = getBackendProperty("client.overview", backend);
		StringTokenizer tokens = new StringTokenizer((value == null ? "abstract, body" : value), ", ");
		String[] names = new String[tokens.countTokens()];
		for(int i = 0; i < names.length; i++)
			names[i] = tokens.nextToken();
		return names;
	}

	/**
	 * @return the overview attributes of every backend, by backend name
	 */
	public Map getCustomProperties() throws Exception
	{
		Map map = new Hashtable();
		for(Enumeration en = getRootDomain().getBackends(); en.hasMoreElements();)
		{
			String backend = ((Domain)en.nextElement()).getInternalName();
			map.put(backend, getDisplayAttributes(backend));
		}
		return map;
	}

	/**
	 * @return the icon shown in front of the results of a backend, or null
	 */
	public String getResultIcon(String backend)
	{
		return getBackendProperty("client.resultIcon", backend);
	}

	/**
	 * @return the names of the report templates of the mail alerts
	 */
	public Iterator getMailReports()
	{
		return getListProperty("calrevik.reportTemplates", "").iterator();
	}

	/**
	 * @return the query services, by id
	 */
	public SortedMap getActiveServices()
	{
		Vector names = getListProperty("calrevik.QUERYSERVICE.ServiceAvailable", "");
		SortedMap services = new TreeMap();
		for(int i = 0; i < names.size(); i++)
			services.put(new Integer(i), names.elementAt(i));
		return services;
	}

	public int getNbServices()
	{
		return getActiveServices().size();
	}

	public String getServiceName(int id)
	{
		return (String)getActiveServices().get(new Integer(id));
	}

	/**
	 * @return true if the proposals of a service are accepted without checking them
	 */
	public boolean isNoCheckProposals(String service)
	{
		return "false".equalsIgnoreCase(getProperty("calrevik.QUERYSERVICE.CheckProposals." + service));
	}

	public boolean isQueryServiceDisplayed()
	{
		return "true".equalsIgnoreCase(getProperty("calrevik.QUERYSERVICE.isSupported"));
	}

	/**
	 * @return the languages of the query services
	 */
	public Iterator getServiceLanguages()
	{
		return getListProperty("calrevik.QUERYSERVICE.LanguagesService", "").iterator();
	}

	/**
	 * @return the dictionary path of each service language and of "default"
	 */
	public HashMap getServicePaths()
	{
		HashMap paths = new HashMap();
		Vector languages = getListProperty("calrevik.QUERYSERVICE.LanguagesService", "");
		languages.addElement("default");
		for(int i = 0; i < languages.size(); i++)
		{
			String path = getProperty("calrevik.QUERYSERVICE.Dictionary." + languages.elementAt(i));
			if(path != null)
				paths.put(languages.elementAt(i), path);
		}
		return paths;
	}

	/**
	 * @return true if the account stores the language of its queries
	 */
	public boolean isLanguageSet() throws ClientException
	{
		AccountSettingManager settings = getAccountSettingManager();
		return (settings != null && settings.getStringSetting("SOURCE_LANGUAGE_CLIR_PROP") != null);
	}

	/**
	 * @return true if some backend of the web pages accepts per-user credentials
	 */
	public boolean isMaaEnabled() throws Exception
	{
		for(Enumeration en = getJspDomain().getBackends(); en.hasMoreElements();)
			if(((Domain)en.nextElement()).getBackendInfo().isLoginSupported())
				return true;
		return false;
	}

	/**
	 * @return true if the XPath preferences are not kept in cookies
	 */
	public boolean isXpathDisabled() throws ClientException
	{
		return "true".equalsIgnoreCase(getProperty("calrevik.xpath.disabled"));
	}

	public Domain getRootDomain() throws Exception
	{
		return controller.getDomains().getRootDomain();
	}

	/**
	 * @return the domain shown by the web pages
	 */
	public Domain getJspDomain() throws Exception
	{
		return controller.getDomains().getDomain(controller.getConfig().getJspDomain());
	}

	public Domain getDomain(String domainName) throws ClientException
	{
		try
		{
			return controller.getDomains().getDomain(domainName);
		} catch(Exception e)
		{
			throw new ClientException(e.toString());
		}
	}

	/**
	 * @return the server's translations of attributes, operators, domains... for a locale
	 */
	public ResourceManager getResourceBundle(String locale) throws Exception
	{
		return controller.getRmiApi().getResourceManager(new Locale(locale));
	}

	/**
	 * @return the messages of the web pages for a locale, read from the given directory
	 */
	public ResourceManager getMessageBundle(String locale, String path) throws calrevik.util.ConfigException
	{
		ResourceManager bundle = new FileResourceManager(path, new String[] {MESSAGE_BUNDLE});
		bundle.loadBundle(locale);
		return bundle;
	}

	// ---------------------------------------------------------------- synchronous query service

	public WrapperBridge getQueryService()
	{
		return this;
	}

	public EditableQuery createQuery() throws ClientException
	{
		if(!ensureConnected())
			throw new ClientException("Not connected");
		try
		{
			return new QueryImpl(clerk.nextQueryId());
		} catch(DataException e)
		{
			throw new ClientException(e.toString());
		}
	}

	/**
	 * Runs a query and waits for its results.
	 *
	 * @param timeout maximal wait in seconds
	 * @return the results received
	 */
	public List search(Query query, int timeout) throws ClientException
	{
		if(!ensureConnected())
			throw new ClientException("Not connected");
		RmiNotifier notifier = clerk.getNotifier();
		long uid = query.getUid();
		Vector results = notifier.collect(uid);
		try
		{
			RmiApi api = controller.getRmiApi();
			synchronized(results)
			{
				api.search(query, notifier, false, clerk.getSession());
				if(notifier.isCollecting(uid))
					results.wait(timeout * 1000L);
			}
			if(notifier.isCollecting(uid))
			{
				notifier.forget(uid);
				api.stopSearch(uid, clerk.getSession());
			}
		} catch(Exception e)
		{
			notifier.forget(uid);
			throw new ClientException("Search failed: " + e);
		}
		return new Vector(results);
	}

	/**
	 * Runs a query and waits for its results.
	 *
	 * @param property the attribute read from each result
	 * @param timeout maximal wait in seconds
	 * @return the values of the attribute in the results
	 */
	public List search(Query query, String property, int timeout) throws ClientException
	{
		List results = search(query, timeout);
		Vector values = new Vector();
		for(int i = 0; i < results.size(); i++)
		{
			Attribute attr = ((Result)results.get(i)).getAttribute(property);
			if(attr != null && attr.getValue() != null && !values.contains(attr.getValue()))
				values.addElement(attr.getValue());
		}
		return values;
	}

	// ---------------------------------------------------------------- headless user interface

	public void click(QueryIcon icon, String source) {}

	public void err(String msg)
	{
		System.err.println(msg);
	}

	public void msg(String msg) {}

	public URL getDocumentBase()
	{
		return null;
	}

	public void showDocument(URL url, String target) {}

	public boolean getUserDecision(int question)
	{
		return false;
	}

	public void playSound(int status) {}

	public void reportClientError(int error)
	{
		err("Client error " + error);
	}

	public QueryIcon restoreQueryIcon(byte[] icon, int format, QueryControlImpl query) throws IOException
	{
		return null;
	}

	public void updateStatus() {}
}
