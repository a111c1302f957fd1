package calrevik.client;

import java.io.Serializable;

import calrevik.data.AccountBackendSettings;
import calrevik.data.AccountSettings;
import calrevik.data.Domain;
import calrevik.data.DomainConfig;
import calrevik.data.DomainImpl;
import calrevik.data.EditableDomain;

/**
 * The settings of the connected account (preferences, per-backend credentials,
 * preferred domains), kept by the server. The changes are sent to the server
 * by storeSettings().
 */
public class AccountSettingManager
{
	/** setting holding the domains the user chose to display */
	static final protected String END_USER_DOMAIN = "calrevik.client.EndUserDomain";

	private BasicClient client;
	private RmiClerk clerk;
	/** the domains displayed until the user chooses them */
	private EditableDomain defaultDomain = null;

	AccountSettingManager(BasicClient client, RmiClerk clerk)
	{
		this.client = client;
		this.clerk = clerk;
	}

	private AccountSettings settings()
	{
		return clerk.getSettings();
	}

	public String getStringSetting(String name)
	{
		return (String)settings().getSetting(name);
	}

	public void setStringSetting(String name, String value)
	{
		settings().setSetting(name, value);
	}

	public Serializable getSerializableSetting(String name)
	{
		return settings().getSetting(name);
	}

	public void setSerializableSetting(String name, Serializable value)
	{
		settings().setSetting(name, value);
	}

	/**
	 * Sends the changed settings to the server.
	 *
	 * @throws ClientException for a shared account
	 */
	public void storeSettings() throws ClientException
	{
		clerk.saveAccountSettings();
	}

	public AccountBackendSettings getBackendSettings(String backend)
	{
		return settings().getBackendSettings(backend);
	}

	/**
	 * Records the credentials of the account for a backend.
	 *
	 * @param accountLogin true to log into the backend with the account's own login
	 */
	public void addBackendSettings(String backend, String loginName, String loginPassword, boolean accountLogin)
	{
		settings().addBackendSettings(new AccountBackendSettings(backend, loginName, loginPassword, accountLogin));
	}

	public void removeBackendSettings(String backend)
	{
		settings().removeBackendSettings(backend);
	}

	/**
	 * @return true if the account may give its own login to the backends
	 * @throws ClientException when not connected
	 */
	public boolean isAccountLoginAllowed() throws ClientException
	{
		if(clerk.isDisconnected())
			throw new ClientException("Not connected");
		return !clerk.isSharedAccount();
	}

	/**
	 * @return the domains the user chose to display, by default the domain of the web pages
	 */
	public EditableDomain getEndUserDomain()
	{
		EditableDomain domain = (EditableDomain)settings().getSetting(END_USER_DOMAIN);
		if(domain != null)
			return domain;
		if(defaultDomain == null)
		{
			try
			{
				Domain jspDomain = client.getJspDomain();
				if(jspDomain != null)
					defaultDomain = ((DomainImpl)jspDomain).getModifiableClone(DomainConfig.newConfig().getConfigId());
			} catch(Exception e)
			{
				client.err("No domain of the web pages: " + e);
			}
		}
		return defaultDomain;
	}

	public void setEndUserDomain(EditableDomain domain)
	{
		settings().setSetting(END_USER_DOMAIN, domain);
	}
}
