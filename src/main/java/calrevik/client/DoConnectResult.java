package calrevik.client;

import calrevik.data.AccountSettings;

/**
 * The result of a connection to the server: the login code (200 own account,
 * 202 shared account, 404 account in use, anything else a failure), the account
 * identifier, the next free query index, the query cap and the account settings.
 */
public class DoConnectResult
{
	private int code;
	private long clientUid;
	private long queryCounter;
	private int maxQueries;
	private AccountSettings settings;

	public DoConnectResult(int code, long clientUid, long queryCounter, int maxQueries, AccountSettings settings)
	{
		this.code = code;
		this.clientUid = clientUid;
		this.queryCounter = queryCounter;
		this.maxQueries = maxQueries;
		this.settings = settings;
	}

	public int getCode() { return code; }

	public long getClientUid() { return clientUid; }

	public long getQueryCounter() { return queryCounter; }

	public int getMaxQueries() { return maxQueries; }

	public AccountSettings getSettings() { return settings; }
}
