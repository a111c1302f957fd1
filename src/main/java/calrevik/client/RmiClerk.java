package calrevik.client;

import java.io.IOException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import calrevik.data.AccountSettings;
import calrevik.data.BackendSettingsMap;
import calrevik.data.Credential;
import calrevik.data.QueryIdException;
import calrevik.data.QueryImpl;
import calrevik.rmiapi.ChangePwdException;
import calrevik.rmiapi.LoginException;
import calrevik.rmiapi.RmiApi;
import calrevik.rmiapi.RmiApiException;
import calrevik.rmiapi.RmiSession;

/**
 * The Clerk talking to the search server through Java RMI: each request is
 * one call of the RmiApi, results come back through an RmiNotifier.
 */
class RmiClerk extends Clerk
{
	/** maximal wait for the restored queries after a login, in milliseconds */
	static final protected long RESTORE_TIMEOUT = 30000;

	private RmiApi api;
	private String sharedAccount;
	private Credential credential;
	private RmiSession session = null;
	private RmiNotifier notifier;

	/** the refusal of the last login, or null */
	private LoginException loginError = null;
	/** the refusal of the last password change, or null */
	private ChangePwdException passwordError = null;

	/**
	 * @param api the server
	 * @param sharedAccount name of the shared account, logged in with code 202
	 * @param credential single sign-on credential used instead of the password, or null
	 */
	RmiClerk(RmiApi api, String sharedAccount, Credential credential) throws RemoteException
	{
		this.api = api;
		this.sharedAccount = sharedAccount;
		this.credential = credential;
		notifier = new RmiNotifier(this);
	}

	RmiSession getSession() { return session; }

	RmiNotifier getNotifier() { return notifier; }

	LoginException getLoginError() { return loginError; }

	ChangePwdException getPasswordError() { return passwordError; }

	public DoConnectResult doConnect(String user, String pwd, boolean reconnect, boolean force, Properties properties) throws IOException
	{
		loginError = null;
		try
		{
			if(credential != null)
				session = api.login(credential, null, force);
			else
				session = api.login(user, pwd, force);
		} catch(LoginException e)
		{
			loginError = e;
			int reason = e.getReasonId();
			return new DoConnectResult(((reason == 2 || reason == 5) ? 404 : 401), -1, 0, -1, null);
		}
		try
		{
			long uid = session.getId();
			AccountSettings accountSettings = api.getAccountSettings(session);

			// the next free query index follows the last stored query of the account
			long[] ids = api.listStoredQueryIds(session);
			long counter = 0;
			for(int i = 0; i < ids.length; i++)
				if(QueryImpl.extractClientUid(ids[i]) == uid)
					counter = Math.max(counter, (ids[i] & 0xFFFFFFFFL) + 1);

			int max = -1;
			String prop = (properties == null ? null : properties.getProperty("calrevik.user.maxQueriesInContext"));
			try
			{
				if(prop != null)
					max = Integer.parseInt(prop.trim());
			} catch(NumberFormatException e) {}

			return new DoConnectResult((user.equals(sharedAccount) ? 202 : 200), uid, counter, max, accountSettings);
		} catch(RmiApiException e)
		{
			throw new IOException(e.toString());
		}
	}

	/**
	 * @return a new query uid of the account, for a query outside the query set
	 */
	synchronized long nextQueryId() throws QueryIdException
	{
		return QueryImpl.generateId(clientUid, queryCounter++);
	}

	protected boolean handleIOError(Exception e)
	{
		// an error while leaving the account is not retried; otherwise the Clerk reconnects
		return (currentState() == STATE_SAVING);
	}

	protected void sendDisconnect() throws IOException
	{
		try
		{
			api.prepareLogout(session);
			disconnectDone = true;
		} catch(RmiApiException e)
		{
			throw new IOException(e.toString());
		}
	}

	/**
	 * Closes the session on the server and stops receiving callbacks.
	 */
	void logout()
	{
		try
		{
			if(session != null)
				api.logout(session);
		} catch(Exception e)
		{
			logError("Logout: " + e);
		}
		session = null;
		try
		{
			UnicastRemoteObject.unexportObject(notifier, true);
		} catch(Exception e) {}
	}

	protected void saveQueries(Vector list) throws IOException
	{
		boolean completed = true;
		Enumeration en = list.elements();
		while(en.hasMoreElements())
		{
			try
			{
				api.saveStoredQuery((QueryControl)en.nextElement(), session);
			} catch(RmiApiException e)
			{
				logError(e.toString());
				completed = false;
			}
		}
		// before exit the Clerk waits for a successful saving only
		if(currentState() == STATE_SAVING)
		{
			if(!completed)
				throw new IOException("Queries not saved");
			finalSavingDone = true;
		}
		else
			onSavingFinished(completed);
	}

	protected void saveSettings(AccountSettings accountSettings) throws IOException
	{
		try
		{
			api.setAccountSettings(accountSettings, session);
			onSettingsSaved(true);
		} catch(RmiApiException e)
		{
			logError(e.toString());
			onSettingsSaved(false);
		}
	}

	protected void sendPasswordChange(String oldPwd, String newPwd) throws IOException
	{
		passwordError = null;
		try
		{
			api.changeAccountPassword(oldPwd, newPwd, session);
			onPasswordSaved(true);
		} catch(ChangePwdException e)
		{
			passwordError = e;
			onPasswordSaved(false);
		} catch(RmiApiException e)
		{
			throw new IOException(e.toString());
		}
	}

	protected void onConnectionEstablished()
	{
		// a shared account owns no queries; a reconnection keeps the local ones
		if(!ownAccount || !queries.isEmpty())
			return;
		try
		{
			long[] ids = api.listStoredQueryIds(session);
			if(ids.length == 0)
				return;
			api.loadStoredQueries(ids, notifier, session);
			notifier.waitRestored(ids.length, RESTORE_TIMEOUT);
		} catch(Exception e)
		{
			logError("Cannot restore the stored queries: " + e);
		}
	}

	protected void startQuery(QueryControlImpl query) throws IOException
	{
		try
		{
			// the credentials of the account for some backends go with the query
			BackendSettingsMap backendSettings = getSettings().getBackendSettingsMap();
			if(backendSettings.isEmpty())
				api.search(query.getQuery(), notifier, false, session);
			else
				api.search(query.getQuery(), backendSettings, notifier, false, session);
		} catch(RmiApiException e)
		{
			throw new IOException(e.toString());
		}
	}

	protected void stopQuery(QueryControlImpl query) throws IOException
	{
		try
		{
			api.stopSearch(query.getQuery().getUid(), session);
		} catch(RmiApiException e)
		{
			throw new IOException(e.toString());
		}
	}

	protected void deleteQuery(QueryControlImpl query) throws IOException
	{
		try
		{
			long uid = query.getQuery().getUid();
			api.stopSearch(uid, session);
			api.deleteStoredQuery(uid, session);
		} catch(RmiApiException e)
		{
			throw new IOException(e.toString());
		}
	}
}
