package calrevik.client;

import java.io.IOException;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Vector;

import calrevik.data.AccountSettings;
import calrevik.data.QueryIdException;
import calrevik.data.QueryImpl;
import calrevik.data.CalrevikEvent;
import calrevik.ui.QueryIcon;
import calrevik.ui.Calrevik;
import calrevik.util.Assert;
import calrevik.util.PeriodicTimer;
import calrevik.util.ResourceBundle;
import calrevik.util.TickListener;

/**
 * The Clerk is responsible for processing all requests
 * coming from connected QueryControls and dispatching them
 * to the server. It runs in a separate thread that is terminated
 * by disconnect() requests. The Clerk keeps queries alive between connections,
 * reconnecting to the server if needed.
 */
public abstract class Clerk extends Thread implements TrimClient, TickListener
{
	// protocol state:
	static protected final int STATE_IDLE			= 0;
	static protected final int STATE_ONLINE 		= 1;
	static protected final int STATE_DISCONNECTING	= 2;
	static protected final int STATE_RECONNECTING	= 3;
	static protected final int STATE_SAVING			= 4;
	static protected final int STATE_EXITING		= 5;

	// operations on queries
	protected final int ACTION_START    = 1;
	protected final int ACTION_STOP     = 2;
	protected final int ACTION_DELETE   = 3;
	protected final int ACTION_SAVE		= 4;
	protected final int ACTION_EXIT		= 5;

	/** Current state of the protocol */
	protected int state = STATE_IDLE;

	/** Saving steps */
	protected int savePhase = 1;

	/** lock used for signals */
	private Object lock = new Object();

	/** True if connected to a local account, false if connected to a shared account */
	protected boolean ownAccount = true;

	/** Reference to the UI for reporting back mainly messages and error reports. */
	protected Calrevik ui = null;

	// members managed by Clerk
	protected Vector queries = null;
	protected Vector actions = null;
	protected QueryControlImpl currentQuery = null;
    /**
     * -1 until the first successful login; part of every query id.
     */
    protected long clientUid = -1;
    protected long queryCounter = 0;
    /**
     * 0 or negative means no cap.
     */
    protected int maxQueries = -1;
    protected AccountSettings settings = null;
    protected String userName = null;
    protected String password = null;
	protected String oldPassword = null;

    // members used for persistent timer for background serialization
    private PeriodicTimer savingTimer = null;
    private boolean backgroundSavingEnabled = true;

    // completion flags of the disconnect sequence
    protected boolean disconnectDone = false;
    protected boolean finalSavingDone = false;

	// To be defined by each kind of clerk
	protected byte[] sessionToken = null;

	/** Clerk should try up to this amount before giving up */
	static final protected int MAX_RECONNECT_ATTEMPTS = 3;
	/**
	 * Base delay in seconds, multiplied by the attempt number between reconnect attempts.
	 */
	static final protected int RECONNECT_DELAY_SECONDS = 15;

	/**
	 * Clerk constructor: start in background to process requests
	 */
	Clerk()
	{
		super("Clerk");

		queries 	= new Vector(5, 2);
		actions 	= new Vector(5, 2);

		// Clerk relinquishes priority to the UI thread
		try
		{
			// setPriority may throw SecurityException; the clerk then runs at the default
			// priority.
			setPriority(Thread.MIN_PRIORITY);
		}
		catch (Exception e)
		{}

		// initially the Clerk is idle and waiting for a connect request from the UI
		setState(STATE_IDLE);
	}

		/**
		 * Connects this Clerk with the UI to use for reporting errors and messages
		 *
		 * @param u a reference to the calrevik user interface the clerk must use
		 */
	public boolean attach(Calrevik u)
	{
		if (u != null)
		{
			ui = u;
			onConnectionEstablished();
		}

		// startSavingTimer() reads a property through ui, so ui must already be set here.
		if(ownAccount)
			startSavingTimer();

		// True when this account has already created queries.
		if(queryCounter > 0)
			return true;
		else
			return false;
	}

	/**
	 * UIs may signal time and again their interest in background serialization
	 */
	public void enableBackgroundSaving()
	{
		if(!ownAccount)
			return;

			backgroundSavingEnabled = true;
			if(savingTimer == null)
				startSavingTimer();
			savingTimer.addListener(this);
	}

	/**
	 * UIs may signal that they lost interest
	 */
    public void disableBackgroundSaving()
	{
		if(!ownAccount)
			return;

		backgroundSavingEnabled = false;
			if(savingTimer != null)
				savingTimer.removeListener(this);
	}

	/**
	 * To be implemented by each subclass depending on the protocol. The method applies
	 * whatever action is suitable to this particular exception.
	 *
     * @param e exception that was thrown during the operation
	 *
	 * @return true if the error has been handled by the subclass
	 */
	protected abstract boolean handleIOError (Exception e);

	/**
	 * To be implemented by each subclass depending on the protocol.
	 *
	 * @exception IOException Input/Output error when sending the disconnect message
	 */
	protected abstract void sendDisconnect() throws java.io.IOException;

	/**
	 * Submits a queries list to the server for serialization.
     * Implementation specific
     *
	 * @param queries a vector containing the query controls to save
     *
	 * @throws IOException if an I/O error occurs during the operation
	 */
	protected abstract void saveQueries(Vector queries) throws java.io.IOException;

	/**
	 * Submits a user settings object to the server for serialization.
	 *
	 * @param settings an object containing all settings stored of the current user
	 *
	 * @throws IOException if an I/O error occurs during the operation
	 */
	protected abstract void saveSettings(AccountSettings settings) throws java.io.IOException;

	/**
	 * Request the password to be changed on the server.
	 *
	 * @param oldPwd the old user's password known by the trimd server
	 * @param newPwd the new password to be submitted to the trimd server
	 *
	 * @throws IOException if an I/O error occurs during the operation
	 */
	protected abstract void sendPasswordChange(String oldPwd, String newPwd) throws java.io.IOException;

	/**
	 * Specialized by the subclasses for protocol specific initialization
	 * actions to be performed when a new connection is established and the
	 * UI is able to handle certain messages
	 */
	protected abstract void onConnectionEstablished ();

	/**
	 * Request to start a query. This method must be overriden suitably
	 * to handle protocol specific issues.
     *
	 * @param query the QueryControlImpl holding the query to start
	 *
	 * @exception IOException Input/Output error starting a query
	 */
	protected abstract void startQuery(QueryControlImpl query) throws java.io.IOException;

	/**
	 * Request to stop a query. Subclasses should override this method
	 * to handle protocol specific issues.
     *
	 * @param query the QueryControlImpl holding the query to stop
	 * @exception IOException Input/Output error stopping an operational query
	 */
	protected abstract void stopQuery(QueryControlImpl query) throws java.io.IOException;

	/**
	 * Request to delete a query. Subclasses should override this method
	 * to handle protocol specific issues.
     *
	 * @param query the QueryControlImpl holding the query to delete
	 * @exception IOException Input/Output error deleting an operational query
	 */
	protected abstract void deleteQuery(QueryControlImpl query) throws java.io.IOException;

	/**
	 * Each subclass must connect to the trimd side of the client. A new
	 * protocol connection must be established and a login request must
	 * be submitted to the server.
	 *
     * @param username the user account identifier
     * @param password the password for the specified account
	 * @param reconnect true if this request has to be handled as a Reconnect, false if it's a new connection
     * @param force true if the password has changed, signal the kind of action is continue anyway
	 *
     * @throws java.io.IOException possible exception during login
     *
	 * @return the result of the login process
	 */
	public abstract DoConnectResult doConnect(String username, String password, boolean reconnect, boolean force, java.util.Properties properties) throws java.io.IOException;

	/**
	 * @return the current user identifier code.
	 * Note that since the user identifier cannot change during a session,
	 * no Sync is needed.
	 */
	public String getUserName() { return userName; }

	/**
	 * @return a flag indicating whether this is a shared account or not
	 */
	public boolean isSharedAccount() { return !ownAccount; }

	/**
     * @return reference to the application settings object. To check if a commit
	 * is needed use the needsSaving() of the settings object returned by this method.
     */
    public AccountSettings getSettings()
	{
		if(settings == null)
			settings = new AccountSettings();
		return settings;
	}

	/**
	 * Cause the server to save the current user settings.

	 * @exception ClientException thrown for shared accounts or when the connection is down
	 */
    public void saveAccountSettings() throws ClientException
    {
		// shared accounts are not allowed to change settings
		if(isSharedAccount())
			throw new ClientException("Shared accounts not allowed to change account settings");

		if(!getSettings().needsSaving())
			return;
		checkConnected();
		try
		{
			saveSettings(getSettings());
		} catch (java.io.IOException e)
		{
			ui.reportClientError(2);
		}
	}

	/**
	 * Checks if it's possible to access the server at this time. If not a ClientException
	 * is thrown
	 */
	private void checkConnected() throws ClientException
	{
		switch(currentState())
		{
			case STATE_ONLINE:
				return;
			case STATE_DISCONNECTING:
				// Entering STATE_RECONNECTING starts a reconnection on the clerk thread, but the
				// caller still gets the exception below.
				setState(STATE_RECONNECTING);
        }
		// throw an exception in all other cases
		throw new ClientException("Client not currently connected with server. Impossible to save settings at this time");
	}

	/**
	 * Cause the server to save a new user password. The old password must match the one
	 * specified at login time.
	 *
	 * @param oldPwd current password
	 * @param newPwd new password to be sent to the server
     * @return true if the old password matched and the change was requested
	 *
	 * @throws calrevik.client.ClientException thrown for shared accounts or when the connection is down
	 */
    public boolean changePassword(String oldPwd, String newPwd) throws ClientException
	{
		// shared accounts are not allowed to change their passwords
		if(isSharedAccount())
			throw new ClientException("Shared accounts not allowed to change their passwords");

		checkConnected();

		// The old password is checked against the one last accepted locally; a mismatch returns
		// false without contacting the server.
		if(oldPwd.equals(password))
		{
			try
			{
				// memorize the old password if not already memorized
				if(oldPassword == null)
					oldPassword = password;
				// send the request over the wire to be saved in the server side
				sendPasswordChange(oldPwd, newPwd);
				password = newPwd;
				return true;
			} catch (java.io.IOException e)
			{
				// True is returned even though the request did not go out; the failure is reported
				// through the UI and password keeps its previous value.
				ui.reportClientError(1);
				return true;
			}
		}
		return false;
	}

	/**
	 * Perform the login process (connect, authentication and account checks).
	 * The login method is the first action a new Clerk must perform after creation.
	 * The login might be realized with the same Clerk reconnecting to the server after a
	 * temporary network failure.
	 *
     * @param user identifier of the account to log into
     * @param pwd account password
	 * @param force true if the password has changed, signal the kind of action is continue anyway
	 * @param prop connection properties
	 *
     * @throws java.io.IOException possible exception during login
     *
	 * @return the code returned by the login process
	 */
	public int login(String user, String pwd, boolean force, java.util.Properties prop) throws java.io.IOException
	{
		// Handle multiple login on the same account by coming here a second time after connection
		if(currentState() == STATE_ONLINE)
			return ((!ownAccount) ? 202 : 200);

    	// if login is successful (200, or 202 for a shared account), adopt the specified account settings
		boolean reconnect = ((currentState()==STATE_RECONNECTING) ? true : false);
		DoConnectResult dres = doConnect(user, pwd, reconnect, force, prop);
		int code = dres.getCode();
		if(code == 200 || code == 202)
		{
			// read the uid and account settings:
			if(!reconnect)
			{
				clientUid 		= dres.getClientUid();
				queryCounter 	= dres.getQueryCounter();
				maxQueries		= dres.getMaxQueries();
				// 202 marks a shared account; only the first login sets ownership.
				ownAccount		= ((code == 202) ? false : true);
			}

   			// On the first login this method is invoked when the thread has not yet started
			if(currentState() == STATE_IDLE)
			{
				setState(Clerk.STATE_ONLINE);
				userName = user;
				password = pwd;
				start();
			}
			else
			{
				setState(Clerk.STATE_ONLINE);
			}
			// a reconnection may reach a server that assigns a different client uid:
			// in this case the query uids are refreshed.
			// if the account settings differ from the local ones this is reported to the UI
			if(reconnect)
			{
				// Query ids embed clientUid, so a new uid forces every local id to be rebuilt.
				if(dres.getClientUid() != clientUid)
				{
					clientUid = dres.getClientUid();
					refreshQueryUids();
				}
				// When the server settings differ, the local settings are kept and the mismatch is
				// reported (error 2).
				if(!dres.getSettings().equals(settings))
					ui.reportClientError(2);
				else
					settings = dres.getSettings();
			}
			else
				settings = dres.getSettings();
		}

		// return the result code to the UI
		return code;
	}

	/**
	 * @return the session token set by the protocol specific subclass, or null
	 */
    public byte[] getSessionToken()
	{
		return sessionToken;
	}

	// Check if we have reach a query cap before creating a new query
	protected boolean canCreateQuery()
	{
		String[] arg = {String.valueOf(maxQueries)};

		// assumes unchecked access to the number of queries
		if(ownAccount && queries.size() >= maxQueries && maxQueries > 0)
		{
			logError(ResourceBundle.getCompoundMessage("Clerk.ErrorCreateNewQuery", arg));
			return false;
		}
		return true;
	}

	/**
	 * Create a new empty query. No invocation to the server is done
	 * nor a search operation is started. This is done later by calling requestStart()
	 *
	 * @param icon A query icon to be used in subclasses (if any)
	 *
	 * @return A QueryControl to be passed to the QueryDirector, else null in case of error
	 */
	public QueryControl createQuery(QueryIcon icon)
	{
		if(!canCreateQuery())
			return null;

		long qid = 0;
		try
		{
			qid = QueryImpl.generateId(clientUid, queryCounter);
		} catch(QueryIdException e)
		{
			e.fillInStackTrace();
			logError(ResourceBundle.getMessage("Error.ContactAdmin") +
				"\nInternal problem: incorrect queryId " + e);
			return null;
		}
		QueryControlImpl query = new QueryControlImpl(ui, qid, icon);
		// The counter advances only after an id was generated, so a failed generation reuses the
		// same index next time.
		queryCounter++;
		queries.addElement(query);
		return query;
	}

	/**
	 * Creates a new empty query and memorizes in the new query object the
	 * parent-child relation between the passed query and the newly created object.
	 * No invocation to the server is done nor a search operation is started. This is done
	 * later by calling requestStart().
	 *
	 * @param parent the query that generated this new query
	 * @param icon A query icon to be used in subclasses (if any)
	 *
	 * @return A QueryControl to be passed to the QueryDirector, else null in case of error
	 */
	public QueryControl createChildQuery(QueryControl parent, QueryIcon icon)
	{
		if(parent == null)
			return null;

		if(!canCreateQuery())
			return null;

		long qid = 0;
		try
		{
			qid = QueryImpl.generateId(clientUid, queryCounter);
		} catch(QueryIdException e)
		{
			e.fillInStackTrace();
			logError(ResourceBundle.getMessage("Error.ContactAdmin") +
				"\nInternal problem: incorrect queryId " + e);
			return null;
		}
		QueryControlImpl query = new QueryControlImpl(ui, qid, parent, icon);
		queryCounter++;
		queries.addElement(query);
		return query;
    }

	/**
	 * Request thread starts search query operations
	 */
	public boolean requestStart(QueryControl query)
	{
		int status = query.getStatus();
		if(status == 10)
			return false;

		// query already started: nothing to do
		if(status==2 || status==12 ||
			status==3 || status==4)
		{
			return true;
		}
		((QueryControlImpl)query).starting();
		enqueueAction(ACTION_START, query);
		return true;
	}

	/**
	 * Request thread stops all query operations. Most actions are not permitted
	 * while the action is performed on the specified query
	 */
    public boolean requestStop(QueryControl query)
	{
		int status = query.getStatus();
		if(status == 10)
			return false;

		// query not running: nothing to stop
		if(status==0 || status==1 ||
			status==5  || status==6 ||
			status==7 || status==8)
		{
			return true;
		}
		((QueryControlImpl)query).stopping();
		enqueueAction(ACTION_STOP, query);
		return true;
    }

	/**
	 * Request thread deletes query and remove it from the list. The query
	 * control is automatically removed from the queries list.
	 */
    public boolean requestDelete(QueryControl query)
	{
		int status = query.getStatus();
		if(status == 10)
			return false;

		// Queries with status 0, 1, 5 or 6 are deleted without being marked deleting first; the
		// delete action is queued in every case.
		if(status!=0 && status!=1 &&
			status!=5 && status!=6)
			((QueryControlImpl)query).deleting();

		enqueueAction(ACTION_DELETE, query);
		return true;
    }

	/**
	 * Deletes all queries
	 */
    public void deleteAllQueries()
	{
		// requestDelete() only queues; removal happens later on the clerk thread, so this loop
		// does not shrink the list.
		Enumeration elist = queries.elements();
		while(elist.hasMoreElements())
			requestDelete((QueryControl)elist.nextElement());
    }

	/**
	 * Check if Clerk is disconnected
	 */
    public boolean isDisconnected()
	{
		return(currentState() != STATE_ONLINE);
	}

	/**
	 * Signals that the thread should terminate. A sendDisconnect() is routed to the server.
	 * An attempt to save all QueryControls contexts is then performed too.
	 */
	public boolean disconnect()
	{
		// a client using a shared account does not own any queries:
		// disconnection is done locally!
		if(!ownAccount)
		{
			setState(STATE_EXITING);
			return true;
		}

		// stop background saving while disconnecting
		pauseSavingTimer();
		switch(currentState())
		{
			case STATE_RECONNECTING:
				return false;

			// A disconnect arriving while the connection is down starts a reconnection and reports
			// failure, so the caller has to try again once online.
			case STATE_DISCONNECTING:
				setState(STATE_RECONNECTING);
				return false;

			case STATE_EXITING:
				return false;

			case STATE_SAVING:
			default:
				// an additional client state used to handle the synchronization of returning queries.
				setState(STATE_SAVING);
				// savePhase tracks the exit sequence: 1 started, 2 waiting for the disconnect
				// acknowledgement, 3 waiting for the save acknowledgement, 4 saving failed, 5
				// saving done or nothing to save. onSavingFinished() only acts in phase 3.
				savePhase = 1;

				try
				{
					synchronized(lock)
					{
						try
						{
							// issue a disconnect to the server and wait for completion
							sendDisconnect();
							// notification might have been invoked synchronously
							if(!disconnectDone)
							{
								savePhase = 2;
								lock.wait();
							}
						}
						catch(java.io.IOException e)
						{
							if (handleIOError (e))
								return false;
							logError(ResourceBundle.getMessage("Clerk.CannotDisconnect") + " " + e);
							setState(STATE_RECONNECTING);
							return false;
						}

						// issue to the server the request to save all queries
						// and wait for the onSavingFinished() acknowledgement
						try
						{
							// saveOnExit() returns false when no query needs a final save; the
							// else branch then goes straight to phase 5 with no wait.
							if(saveOnExit() && !finalSavingDone)
							{
								savePhase = 3;
								lock.wait();
							}
							else
								savePhase = 5;
						}
						catch(java.io.IOException e)
						{
							// A handled I/O error is treated as a failed save (phase 4): queries
							// are flagged modified below and false is returned, so the caller can
							// retry the disconnect.
							if (handleIOError (e))
								savePhase = 4;
							else
							{
								setState(STATE_RECONNECTING);
								return false;
							}
						}

						// saving completed: the clerk can exit
						if(savePhase == 5)
						{
							// The short timed wait releases lock briefly before the state becomes
							// terminal; STATE_EXITING cannot be left again once set.
							lock.wait(100);
							setState(STATE_EXITING);
							return true;
						}

						// saving failed: queries must be saved again later
						flagQueriesModified();
					}

				}
				catch(InterruptedException e) {}

				break;
		}
		return false;
	}

	/**
	 * Requests the Clerk thread to exit.
	 */
	public void requestExit()
	{
		setState(STATE_EXITING);
	}

	/**
	* PeriodicTimer wakeup interface.
	*/
	public void onTick(Object o)
	{
		saveInBackground();
	}


	// trimclient events: handle them
	@Override
    public void run()
	{
		// number of failed reconnection attempts
		int rcount = 0;
		showMessage(ResourceBundle.getMessage("Clerk.WaitQuery"));

		try
		{
			int lastState = STATE_IDLE;
			while(currentState() != STATE_EXITING)
			{
				boolean stateChanged = ((lastState != currentState()) ? true : false);
				lastState = currentState();

				// While reconnecting the loop never blocks in nextAction(); each pass is one login
				// attempt.
				if(currentState() == STATE_RECONNECTING)
					stateChanged = true;

				if(stateChanged)
				{
					switch (currentState())
					{
						case STATE_DISCONNECTING:
							failStalledSearches();
							pauseSavingTimer();
							break;

						case STATE_ONLINE:
							resumeSavingTimer();
							break;

						case STATE_SAVING:
							pauseSavingTimer();
							break;
					}
				}

				if(currentState() == STATE_RECONNECTING)
				{
					int result;

					// try to reconnect (possible IOException caught)
					try
					{
						// State is STATE_RECONNECTING here, so login() treats this as a reconnect
						// and keeps clientUid, queryCounter, maxQueries and ownAccount.
						result = login(userName, password, false, null);
					} catch(IOException e)
					{
						e.printStackTrace();
						result = 500;
					}
					// if the account changed, ask the user whether to force the login
					if(result == 404)
					{
						if(ui.getUserDecision(2))
						{
							try
							{
								result = login(userName, password, true, null);
							} catch(IOException e)
							{
								result = 500;
							}
						}
						else
							ui.reportClientError(4);
					}

					// notify user
					if(result != 200 && result != 202)
					{
						rcount++;
						// Delay grows linearly with the attempt count: RECONNECT_DELAY_SECONDS 15
						// gives 15 s after the first failure and 30 s after the second. setState()
						// or a new action can end the wait early.
						if(rcount < MAX_RECONNECT_ATTEMPTS)
						{
							String dargs[] = {String.valueOf(rcount), String.valueOf(MAX_RECONNECT_ATTEMPTS),
											  String.valueOf(RECONNECT_DELAY_SECONDS*rcount)};
							showMessage(ResourceBundle.getCompoundMessage("Clerk.FailReconnect", dargs));
							synchronized (this)
							{
								wait(RECONNECT_DELAY_SECONDS * 1000 * rcount);
							}
						} else
						{
							showMessage(ResourceBundle.getMessage("Clerk.FinalFailReconnect"));
							// After the third failure the counter restarts; if the user agrees to
							// keep trying the state stays STATE_RECONNECTING and the cycle
							// repeats.
							rcount = 0;
							if(!ui.getUserDecision(1))
							{
								// Giving up drops every pending action, including ones requeued
								// after I/O errors.
								clearActions();
								setState(STATE_DISCONNECTING);
							}
						}
					}
					else
					{
						// otherwise proceed with the processing of actions
						rcount = 0;
						// successfull connection: restores the current user interface
						onConnectionEstablished();
					}
					// No queued action is processed until the login succeeds.
					continue;
				}

				QueuedAction qac = nextAction();
				if(qac == null)
					continue;
				if(ui == null)
				      	logError (ResourceBundle.getMessage("Error.ContactAdmin")
					   +"\n Internal error: registerUI() not called before requesting actions");
				//process actions according to the state of the client protocol engine

				QueryControlImpl qci = (QueryControlImpl)qac.getQuery();
				switch (currentState())
				{
					case STATE_ONLINE:
						try
						{
							switch(qac.getAction())
							{
								case ACTION_START:
									// The query may have been stopped after requestStart() marked
									// it starting; only status 2 or 12 is still sent.
									if(qci.getStatus() != 2 && qci.getStatus() != 12)
										break;

									synchronized(qci)
									{
										startQuery(qci);
										qci.started();
									}
									// clerk now is ready to serve other queries
									showMessage(ResourceBundle.getCompoundMessage("Clerk.WaitProcessing", new String[] { qci.getName() }));
									break;

								case ACTION_STOP:
									synchronized(qci)
									{
										stopQuery(qci);
										qci.stopped();
									}
									break;

								case ACTION_DELETE:
									synchronized(qci)
									{
										// Shared accounts only stop the query on the server; the
										// local entry is removed either way.
										if(ownAccount)
	 										deleteQuery(qci);
										else
 											stopQuery(qci);
										removeQuery(qci);
										qci.deleted();
									}
									break;
							}
						}
						catch(java.io.IOException ie)
						{
							if(!handleIOError(ie))
							{
								// a stop that could not be sent fails the query;
								// the action is requeued to be retried after reconnection.
								if(qac.getAction() == ACTION_STOP)
								{
									qci.searchFailed(64);
									logError(ResourceBundle.getMessage("HttpClerk.NoStopSent"));
								}
								setState(STATE_DISCONNECTING);
								insertAction(qac);
							}
							else
							{
								// restore action: this latter must be queued as the next
								// one to be executed after reconnection is proven
								insertAction(qac);
								continue;
							}
						}
						break;

					// reinsert the action and try to reconnect
					case STATE_DISCONNECTING:
						// Actions that arrive while disconnected are kept at the head and trigger
						// a reconnection.
						insertAction(qac);
						setState(STATE_RECONNECTING);
						break;

					// while saving before exit remove pending actions
					case STATE_SAVING:
						// During the exit save, pending actions are dropped; the one just taken is
						// not requeued.
						clearActions();
						break;
				}
			}
		}
		catch(InterruptedException e) {}

		shutdown();
    }

	protected void signalAndWait()
	{
		// notifyAll alone would leave lock held by this thread; the timed wait releases it so the
		// woken waiter in disconnect() can proceed.
		synchronized(lock)
		{
			lock.notifyAll();
			try
			{
				lock.wait(100);
			} catch(Exception e)
			{
				// ignore it
			}
		}
	}

	// modalities: show the completion event of the current asynchronous operation.
	protected void onSavingFinished(boolean completed)
	{
		synchronized(lock)
		{
			// Outside STATE_SAVING the acknowledgement belongs to a background save; on failure
			// every query is flagged modified so the next tick saves it again.
			if(currentState() != STATE_SAVING)
			{
				if(completed)
					showMessage(ResourceBundle.getMessage("Clerk.BackgroundSavingOK"));
				else
				{
					// cause all queries to be marked as modified
					flagQueriesModified();
					showMessage(ResourceBundle.getMessage("Clerk.BackgroundSavingFailed"));
				}
				return;
			}

			// handle save-before-exit signalling
			if(savePhase != 3)
				return;

			if(completed)
			{
				showMessage(ResourceBundle.getMessage("Clerk.ContextExitOK"));
			}

			savePhase = (completed ? 5 : 4);

			// Wakes disconnect(), which waits on lock in phase 3; the timed wait then releases
			// lock so that thread can actually resume.
			lock.notifyAll();
			try
			{
				lock.wait(100);
			} catch(Exception e)
			{
			}
		}
	}

	/**
	 * Restore a QueryControl upon reconnection. The handler must re-attach the
	 * control to the local list.
	 *
	 * @param qci QueryControl object to restore
	 */
	protected synchronized void restoreQuery(QueryControlImpl qci)
	{
		long qid = qci.getQuery().getUid();
		// A query whose id carries another client uid is rejected.
		if(QueryImpl.extractClientUid(qid) != clientUid)
		{
			logError(ResourceBundle.getMessage("Clerk.InvalidQueryRestored"));
			return;
		}

		// if a query with the same id already exists locally
		// the context is corrupted
		boolean found = false;
		Enumeration elist;
		synchronized(queries)
		{
			elist = queries.elements();
			while(elist.hasMoreElements())
			{
				if(((QueryControl)elist.nextElement()).getQuery().getUid() == qid)
				{
					found = true;
					break;
				}
			}

			// A duplicate id keeps the existing entry and drops the restored one.
			if(found)
			{
				String[] arg = {Long.toString(qid), qci.getQuery().getName()};
				showMessage(ResourceBundle.getCompoundMessage("Clerk.CorruptedContext", arg));
				return;
			}

			queries.addElement(qci);
		}
		try
		{
			qci.connectToUI(ui);
		}
		catch (java.io.IOException e)
		{
			logError(ResourceBundle.getMessage("Error.ContactAdmin") +
					"\nImpossible to connect restored query to its GUI context. " +
					" This query is ignored: " + qci.getQuery() +
					"\nException caught:" + e);
			e.printStackTrace();
			// A query that cannot reach its UI is taken out again, so the list holds only
			// connected queries.
			queries.removeElement(qci);
		}
	}

	/**
	 * The notification method to be invoked when a request to save the user settings
	 * remotely completes or fails on the server side.
	 *
	 * @param completed flag indicating whether user settings have been saved or not
	 */
	protected void onSettingsSaved(boolean completed)
	{
		if(!completed)
			ui.reportClientError(2);
		else
			settings.savingSuccess();
	}

    /**
	 * The notification method to be invoked when a request to save the user password
	 * remotely completes or fails on the server side.
	 *
	 * @param completed flag indicating whether user password has been saved or not
	 */
	protected void onPasswordSaved(boolean completed)
	{
        if(!completed)
		{
			// restore the old password
			password = oldPassword;
			ui.reportClientError(1);
        }
		else
		{
			oldPassword = null;
			showMessage(ResourceBundle.getMessage("Clerk.SavingPwdOk"));
		}
	}

	/** Reports a server side account error to the user.
	 */
	protected void reportServerError()
	{
		ui.reportClientError(4);
	}

	/**
	 * Delivers results arriving from the I/O layer to the owner query control.
	 *
	 * @param qid query identifier
	 * @param name name passed to the query control
	 * @param records vector of received records
	 */
	void deliverResult(long qid, String name, Vector records)
	{
		try
		{
			// check the cached query first, read once: the clerk thread may clear it
			QueryControlImpl cached = currentQuery;
			if(cached != null && cached.getQuery().getUid() == qid)
			{
				synchronized(cached)
				{
					cached.receiving(name, records);
			 	}

			}
			else
			{
				QueryControlImpl qci = findQuery(qid);
				// process current results and notify query
			 	if(qci != null)
				{
					synchronized(qci)
			 		{
						qci.receiving(name, records);
			 		}

					// cache reference for speedup upon next delivery
					currentQuery = qci;
				}
			}
		} catch(Exception e)
		{
			logError(ResourceBundle.getMessage("Clerk.NoHandleResult") + e);
			e.printStackTrace();
		}
	}

	/** Invoked when the end of a complete search has been reached.
	 *
	 * @param qid unique query identifier of the completed query
	 */
	void completeSearch(long qid)
	{
		try
		{
			// check the cached query first, read once: the clerk thread may clear it
			QueryControlImpl cached = currentQuery;
			if(cached != null && cached.getQuery().getUid() == qid)
			{
				synchronized(cached)
				{
					cached.searchCompleted();
			 	}

			}
			else
			{
				QueryControlImpl qci = findQuery(qid);
				// process current results and notify query
			 	if(qci != null)
				{
					synchronized(qci)
			 		{
						qci.searchCompleted();
			 		}

					// cache reference for speedup upon next delivery
					currentQuery = qci;
				}
				else
				{
					logError(ResourceBundle.getMessage("Clerk.NoFindQuery") + "#" + qid);
				}
			}
		} catch(Exception e)
		{
			logError(ResourceBundle.getMessage("Clerk.NoMessage") + e);
			e.printStackTrace();
		}
	}

	/**
	 * Delivers a status event to the owner query control, located by id.
	 * Events for unknown queries are ignored.
	 *
	 * @param evt calrevik event containing signal or status to send to the query
	 */
	void dispatchEvent(CalrevikEvent evt)
	{
		QueryControlImpl qci = findQuery(evt.getUid());
		 // process current results and notify query
		 if(qci != null)
		 {
			synchronized(qci)
			{
			 	qci.status(evt);
			}
		 }
	}

	// remove a query from the list
	void removeQuery(QueryControl qci)
	{
		queries.removeElement(qci);
		if(currentQuery == qci)
			currentQuery = null;
	}

	// shows a message to signal progress to the user
	protected void showMessage(String s)
	{
		if (ui != null)
			ui.msg(s);
	}

	// Report errors to standard error and/or errors pane
	protected void logError(String s)
	{
		if(ui == null)
		{
			System.err.println(s);
		}
		else
		{
			System.err.println(s);
			ui.err(s);
		}
	}

	/**
	 * Synchronized on this so that notifyAll() wakes the clerk thread from nextAction() or the
	 * reconnect delay, both of which wait on this.
	 */
	protected synchronized void setState(int state)
	{
		// once exiting, the state cannot change anymore
		if(this.state == STATE_EXITING)
			return;

		this.state = state;
		notifyAll();
	}

	protected int currentState()
	{
		return state;
	}

	// does the final deallocation of memory
	protected void shutdown()
	{
		Enumeration en = queries.elements();
		while(en.hasMoreElements())
			((QueryControlImpl)en.nextElement()).deleted();

		// stop timer
		if(savingTimer != null)
		{
			savingTimer.cancel();
			savingTimer = null;
		}

		// Lists and ui are nulled; any later call that touches queries, actions or ui throws
		// NullPointerException.
		queries.removeAllElements();
		queries = null;
		actions.removeAllElements();
		actions = null;
		currentQuery = null;
		ui = null;
		// clerk exits and thread dies out.
		System.err.println(this.getName() + ": " + ResourceBundle.getMessage("Clerk.ExitDone"));
	}

	/**
	 * Submits to the server all queries needing a final save.
	 *
	 * @return true if a save request has been sent
	 */
	private synchronized boolean saveOnExit() throws java.io.IOException
	{
		boolean retval = false;
		showMessage(ResourceBundle.getMessage("Clerk.SavingContextExit"));
		Vector contexts = new Vector(5);
		QueryControlImpl qci;
		for(int i=0; i<queries.size();i++)
		{
			qci = (QueryControlImpl)queries.elementAt(i);
			if(qci.needsFinalSaving())
				contexts.addElement(qci);
		}

		if(contexts.size()>0)
		{
			saveQueries(contexts);
			retval = true;
		}

		return retval;
	}

	/** Save in background all changed queries. This action is taken
	* periodically by the saving timer.
	*/
	private synchronized void saveInBackground()
	{
		QueryControlImpl qci;
		Vector contexts = new Vector(5);

		// inspect all queries and save contexts that need saving.
		for(int i=0; i<queries.size();i++)
		{
			qci = (QueryControlImpl)queries.elementAt(i);
			if(qci.needsBackgroundSaving())
				contexts.addElement(qci);
		}

		if(contexts.size()>0)
		{
			showMessage(ResourceBundle.getMessage("Clerk.BackgroundSaving"));
			try
			{
				saveQueries(contexts);
			} catch(java.io.IOException e)
			{
				// A failed background save triggers a reconnection, and all queries are flagged so
				// they are saved again.
				setState(STATE_RECONNECTING);
				showMessage(ResourceBundle.getMessage("Clerk.BackgroundSavingFailed"));
				flagQueriesModified();
			}
		}
	}

	private void flagQueriesModified()
	{
		for(int i=0; i<queries.size();i++)
			((QueryControlImpl)queries.elementAt(i)).flagAsModified();
	}

	// force a complete failure for all the queries that are
	// still waiting for a response or actively collecting data.
	private void failStalledSearches()
	{
		QueryControlImpl qci;
		for(int i = 0; i < queries.size(); i++)
		{
			qci = (QueryControlImpl)queries.elementAt(i);
			switch (qci.getStatus())
			{
			// Queries waiting for an answer or collecting data (3, 4, 7, 9) are failed with code
			// 64 once the connection is lost.
			case 3:
			case 4:
				qci.searchFailed(64);
				break;

			case 7:
			case 9:
				qci.searchFailed(64);
				break;

			default:
			}
		}
	}

	// find a query control by its unique id
	private QueryControlImpl findQuery(long qid)
	{
		QueryControlImpl qi = null;
		synchronized(queries)
		{
			Enumeration en = queries.elements();
			while(en.hasMoreElements())
			{
				qi = (QueryControlImpl)en.nextElement();
				if(qi.getQuery().getUid() == qid)
					return qi;
			}
		}
		return null;
	}

	// add and signal this
	private synchronized void enqueueAction(int action, QueryControl query)
	{
		actions.addElement(new QueuedAction(action, query));
		this.notify();
	}

	// insert at head and signal this
	private synchronized void insertAction(QueuedAction action)
	{
		// Requeued actions go to the head so a retried action runs before anything queued after
		// it.
		actions.insertElementAt(action, 0);
		this.notify();
	}

	// take next available processable action
	private synchronized QueuedAction nextAction()
	{
		QueuedAction qac = null;

		try
		{
			// Waits once; if woken by setState() with the list still empty, firstElement() throws
			// NoSuchElementException and null is returned, so run() re-reads the state.
			if(actions.isEmpty())
				this.wait();
			qac = (QueuedAction)actions.firstElement();
		}
		catch(NoSuchElementException e) {}
		catch(InterruptedException e) {}

		if(qac != null)
			actions.removeElement(qac);
		return qac;
	}

	// clears action list
	private synchronized void clearActions()
	{
		actions.removeAllElements();
	}

	// support routines for persistent timer
	private void startSavingTimer()
	{
		if(!ownAccount || !backgroundSavingEnabled)
			return;

		// read the saving period in minutes from the UI properties
		String s = ui.getProperty("calrevik.backgroundSavingPeriod");
		int delay = 15; // default
		try
		{
			// A missing property (null) also throws NumberFormatException. The value is in
			// minutes: the default 15 gives 900000 ms.
			delay = Integer.parseInt(s);
		} catch(NumberFormatException e)
		{
			Assert.check(false, "unable to parse property :calrevik.backgroundSavingPeriod value:"+s);
		}
		savingTimer = new PeriodicTimer(delay*60*1000, this);
	}

	private void resumeSavingTimer()
	{
		if(!ownAccount)
			return;

		if(savingTimer == null || !backgroundSavingEnabled)
			return;
		savingTimer.addListener(this);
	}

	private void pauseSavingTimer()
	{
		if(!ownAccount)
			return;

		if(savingTimer == null || !backgroundSavingEnabled)
			return;
		// Pausing and resuming only detach and reattach this listener; the timer keeps running.
		savingTimer.removeListener(this);
	}

	private void refreshQueryUids()
	{
		Enumeration en = queries.elements();
		while(en.hasMoreElements())
		{
			QueryImpl qu = (QueryImpl)((QueryControlImpl)en.nextElement()).getQuery();
			// The query index is kept; only the client part of the id changes. On failure the
			// query keeps its old id.
			long index = qu.getQueryIndex();
			try
			{
				qu.setUid(QueryImpl.generateId(clientUid, index));
			} catch(QueryIdException e)
			{
				System.out.println("Internal error: overflow query index:" + index +
					" account id:" + clientUid + " Caught:" + e);
			}
		}
	}
}
