/*
 * Reads and edits a per-login list of watched URLs kept in a JDBC table. initialize must run
 * before anything else: on an instance's first run it loads /data/watch.conf into config, and on
 * every run it reads the table name and derives the login key from the account backend settings.
 * The first run also creates the table when a probe query fails. Every database method
 * synchronizes on one static lock and uses a single Connection kept in application scope under
 * "watchJdbcUrl", which getConnection reopens whenever it is absent or closed.
 */
package calrevik.jspapi.bean;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.jsp.PageContext;

import calrevik.data.AccountBackendSettings;
import calrevik.jspapi.JSPApiDataException;
import calrevik.jspapi.JSPApiException;
import calrevik.jspapi.JSPApiInternalException;
import calrevik.util.codec.Base64Encoder;

/**
 * This class handles a list of Watch URL entries.
 *
 */
public class WatchUrlListBean implements BeanLifeCycle {
	/**
	 * When true, each step prints tracing to standard output.
	 */
	private static boolean debug = false;
	
	private String login;
	private String tableName;
	/**
	 * Settings from /data/watch.conf. Every other method reads its settings from here, so
	 * initialize must have loaded it first.
	 */
	private Properties config;
	/**
	 * Cleared only after initDatabase succeeds, so a failed first initialize reloads the config
	 * and retries table setup on the next call.
	 */
	private boolean firstRun;
	
	/**
	 * Static, so across all instances and sessions only one thread at a time uses the shared
	 * connection or runs table setup.
	 */
	private static Object lock = new Object();

	// Constructor
	public WatchUrlListBean() {
		login = "";
		firstRun = true;
	}

	public void initialize(PageContext pContext) throws JSPApiException {
		if (debug) System.out.println("WatchUrlListBean.initialize");

		// The config must load before loadTableName, which reads WATCH_URL_TABLE from it.
		if (firstRun)
		  loadConfig(pContext);
		loadTableName();
		
		if (firstRun) {
		  initDatabase(pContext);
		  firstRun = false;
		}
		// The login key is recomputed on each call, so changed account credentials take effect at
		// the next initialize.
		initLogin(pContext);
	}

	public void clean() {
	}

	public void clean(PageContext pageContext) {
		if (debug) System.out.println("WatchUrlListBean.clean");
	}


	public String getLogin() {
		return login;
	}

	/**
	 * Returns the current login's entries ordered by domain and then id. Rows are copied into a
	 * new list because the result set is closed in finally before the caller iterates.
	 */
	public Iterator listEntries(PageContext pageContext) throws JSPApiException {
		if (debug) System.out.println("WatchUrlListBean.listEntries");

		ArrayList entries;
		
		synchronized(lock) {
			Connection con = getConnection(pageContext,true);
			PreparedStatement statement = null;
			ResultSet rs = null;
	
			try {
				// The table name comes from config and is concatenated because identifiers can't
				// be bound; only the login is a bound parameter.
				String sqlStr = "SELECT ID, Title, Domain, Location FROM "+getTableName()+" WHERE Login=?"+" ORDER BY Domain, ID";
				if (debug) System.out.println("WatchUrlListBean.listEntries sqlStr = "+sqlStr);
				statement = con.prepareStatement(sqlStr);
				statement.setString(1, getLogin());
				rs = statement.executeQuery();
				entries = new ArrayList();
	
				while (rs.next()) {
					try {
					  // A Location that is null, blank or unparsable makes setUrl throw
					  // JSPApiDataException. That row is then logged and left out, so the list can
					  // be shorter than the row count.
					  WatchUrlEntryBean entry = new WatchUrlEntryBean(rs.getLong("ID"));
					  entry.setTitle(rs.getString("Title"));
					  entry.setDomain(rs.getString("Domain"));
					  entry.setUrl(rs.getString("Location"));
					  entries.add(entry);
					} catch (JSPApiDataException pue) {
					  // entries with a malformed url are logged and skipped
					  pageContext.getServletContext().log("Ignoring entry with malformed url", pue);
					}
				}
				
				return entries.iterator();
	
			} catch (SQLException se) {
				throw new JSPApiInternalException("SqlException", "SQL Exception in listEntries", se);
	
			} finally {
				if (rs!=null)
					try {rs.close();} catch (SQLException e) {}
				if (statement!=null)
					try {statement.close();} catch (SQLException e) {}
			}
		}
	}
	
	/**
	 * Lists the distinct domains of the current login. A SQL NULL Domain comes back as a null
	 * element here, while entries turn it into "".
	 */
	public Iterator listDomains(PageContext pageContext) throws JSPApiException {
		if (debug) System.out.println("WatchUrlListBean.listDomains");


		ArrayList domains;

		synchronized(lock) {
			Connection con = getConnection(pageContext,true);
			PreparedStatement statement = null;
            ResultSet rs = null;

            try {
	            String sqlStr = "SELECT DISTINCT Domain FROM "+getTableName()+" WHERE Login=?"+" ORDER BY Domain";
	            if (debug) System.out.println("WatchUrlListBean.listDomains sqlStr = "+sqlStr);
	            statement = con.prepareStatement(sqlStr);
	            statement.setString(1, getLogin());
	            rs = statement.executeQuery();
	            domains = new ArrayList();

	            while (rs.next()) {
				  domains.add(rs.getString("Domain"));
	            }
	            return domains.iterator();

            } catch (SQLException se) {
	            throw new JSPApiInternalException("SqlException", "SQL Exception in listDomains", se);

            } finally {
				if (rs!=null)
					try {rs.close();} catch (SQLException e) {}
				if (statement!=null)
					try {statement.close();} catch (SQLException e) {}
            }
		}
	}
	
	/**
	 * The lookup is restricted to the current login, so an id owned by another login returns null,
	 * as a missing id does. Unlike listEntries, a stored URL that fails validation raises an
	 * internal exception instead of being skipped.
	 */
	public WatchUrlEntryBean getEntry(PageContext pageContext, long entry) throws JSPApiException {
		if (debug) System.out.println("WatchUrlListBean.getEntry");

		synchronized(lock) {
			Connection con = getConnection(pageContext,true);
			PreparedStatement statement = null;
			ResultSet rs = null;
			// Stays -1 in error messages when the failure happens before a row is read.
			long id = -1;
	
			try {
				String sqlStr = "SELECT ID, Title, Domain, Location FROM "+getTableName()+" WHERE Login=? AND ID=?";
				if (debug) System.out.println("WatchUrlListBean.getEntry sqlStr = "+sqlStr);
				statement = con.prepareStatement(sqlStr);
				statement.setString(1, getLogin());
				statement.setLong(2, entry);
				rs = statement.executeQuery();
	
				if (rs.next()) {
					id = rs.getLong("ID");
					WatchUrlEntryBean ret = new WatchUrlEntryBean(id);
					ret.setTitle(rs.getString("Title"));
					ret.setDomain(rs.getString("Domain"));
					ret.setUrl(rs.getString("Location"));
					return ret;
				} else {
					return null;
				}
	
			} catch (JSPApiDataException pue) {
				throw new JSPApiInternalException("InvalidUrl", "Invalid Url while retrieving the Watch URL entry id="+id, pue);
	
			} catch (SQLException se) {
				throw new JSPApiInternalException("SqlException", "SQL Exception while retrieving the Watch URL entry id="+id, se);
	
			} finally {
				if (rs!=null)
					try {rs.close();} catch (SQLException e) {}
				if (statement!=null)
					try {statement.close();} catch (SQLException e) {}
			}
		}
	}

	// called to add one entry
	public void addEntry(PageContext pageContext, WatchUrlEntryBean entry) throws JSPApiException {
		// The entry's own id is ignored here; a fresh one is assigned below, and the row is stored
		// under the current login rather than anything in the entry.
		if (debug) System.out.println("WatchUrlListBean.addEntry");
		synchronized(lock) {
			Connection con = getConnection(pageContext,true);
			Statement statement = null;
			PreparedStatement insert = null;
			ResultSet rs = null;
			long id = -1;
			
			try {
				if (debug) System.out.println("con.getAutoCommit() = "+con.getAutoCommit());
				statement = con.createStatement();
				
				// compute the next free id for this entry
				synchronized(con) {
					// The next id is one more than the largest ID in the whole table, across all
					// logins. For example, IDs 3, 7 and 5 move id from 0 to 4, then 8, then it
					// stays 8; an empty table gives 0. The read and the insert stay inside the
					// static lock and synchronized(con), so no other call of this class can take
					// the same id in between.
					rs = statement.executeQuery("SELECT ID FROM "+getTableName());
					id = 0;
					while (rs.next()) {
						long tempId = rs.getLong("ID");
						if (id<=tempId)
						  id=tempId+1;
					}
					
					String sqlStr = "INSERT INTO "+getTableName()+" (ID, Title, Domain, Location, Login) VALUES "+
					                 "(?,?,?,?,?)";
					if (debug) System.out.println("WatchUrlListBean.addEntry : "+sqlStr);
					insert = con.prepareStatement(sqlStr);
					insert.setLong(1, id);
					insert.setString(2, entry.getTitle());
					insert.setString(3, entry.getDomain());
					insert.setString(4, entry.getUrl());
					insert.setString(5, getLogin());
					insert.executeUpdate();
				}
				
				// Closing after the update means the next call finds the connection closed and
				// getConnection binds a new one. Reads leave the connection open.
				closeConnection(con);

			} catch (SQLException se) {
				throw new JSPApiInternalException("SqlException", "SQL Exception while trying to add entry for id="+id, se);

			} finally {
				if (rs!=null)
					try {rs.close();} catch (SQLException e) {}
				if (insert!=null)
					try {insert.close();} catch (SQLException e) {}
				if (statement!=null)
					try {statement.close();} catch (SQLException e) {}
			}
		}
	}
	
	// called to modify an entry
	public void setEntry(PageContext pageContext, WatchUrlEntryBean entry) throws JSPApiException {
		if (debug) System.out.println("WatchUrlListBean.setEntry");
		// Negative ids, such as the -1 of an unsaved entry, are rejected before any database work.
		if (entry.getId() < 0)
			throw new JSPApiDataException("WatchUrlInvalidId", "Invalid Id while trying to modify an existing Watch URL entry");

		synchronized(lock) {
			Connection con = getConnection(pageContext,true);
			PreparedStatement statement = null;
			long id = -1;

			try {
				id = entry.getId();
				// Matching both ID and Login means an id from another login updates nothing, and
				// the row count is ignored, so that case is silent.
				statement = con.prepareStatement("UPDATE "+getTableName()+" SET Title=?, Domain=?, Location=? "+
				                                   "WHERE ID=? AND Login=?");
				statement.setString(1, entry.getTitle());
				statement.setString(2, entry.getDomain());
				statement.setString(3, entry.getUrl());
				statement.setLong(4, entry.getId());
				statement.setString(5, getLogin());
				statement.executeUpdate();
				closeConnection(con);

			} catch (SQLException se) {
				throw new JSPApiInternalException("SqlException", "SQL Exception while trying to modify an existing Watch URL entry id="+id, se);

			} finally {
				if (statement!=null)
					try {statement.close();} catch (SQLException e) {}
			}
		}
	}
	
	// called to remove one entry
	public void deleteEntry(PageContext pageContext, long entry) throws JSPApiException {
		if (debug) System.out.println("WatchUrlListBean.deleteEntry");
		synchronized(lock) {
			Connection con = getConnection(pageContext,true);
			PreparedStatement statement = null;
			
			try {
				// Scoped to the current login like the update. A missing id deletes nothing and
				// raises nothing.
				String request = "DELETE FROM "+getTableName()+" WHERE ID=? AND Login=?";
				if (debug) System.out.println("WatchUrlListBean.deleteEntry request="+request);
				statement = con.prepareStatement(request);
				statement.setLong(1, entry);
				statement.setString(2, getLogin());
				statement.executeUpdate();
				
				closeConnection(con);
	
			} catch (SQLException se) {
				throw new JSPApiInternalException("SqlException", "SQL Exception while trying to delete a Watch URL entry id="+entry, se);
	
			} finally {
				if (statement!=null)
					try {statement.close();} catch (SQLException e) {}
			}
		}
	}
	
	// Creates the Watch URL table (and its index) when it does not exist yet
	private void initDatabase(PageContext pageContext) throws JSPApiException {
		if (debug) System.out.println("WatchUrlListBean.initializeDatabase");

        synchronized(lock) {
			// Nothing to do when a jdbcUrl is already set in application scope
	  		if (pageContext.getAttribute("watchJdbcUrl", PageContext.APPLICATION_SCOPE) != null)
	  			return;

			// Reached only when no connection is bound yet. If the probe query below succeeds, the
			// table exists and the finally block just closes the statement and result set, leaving
			// the connection open.
			Connection con = getConnection(pageContext,true);

		    Statement statement = null;
		    ResultSet rs = null;
		    try {
			    statement = con.createStatement();
			    // Any SQLException from this probe is taken to mean the table is missing, and the
			    // catch block creates it.
			    rs = statement.executeQuery("SELECT ID, Domain FROM "+getTableName());

		    } catch (SQLException e) {
			    if (debug) System.out.println("WatchUrlListBean.initializeDatabase: caught error = "+e);
			    if (rs!=null)
				  try {rs.close();} catch (SQLException ee) {}
			    if (statement!=null)
				    try {statement.close();} catch (SQLException se) {}
			    statement = null;
			    rs= null;
	
			    // The table DDL is taken verbatim from config and trimmed. A missing key stops
			    // setup with WatchUrlCreateStmtParam.
			    String sqlStr = config.getProperty("WATCH_URL_CREATE_STMT");
			    if (sqlStr==null)
				  throw new JSPApiInternalException("WatchUrlCreateStmtParam", "Empty parameter in watch.conf: WATCH_URL_CREATE_STMT");
			    sqlStr = sqlStr.trim();
	
			    try {
				    statement = con.createStatement();
				    statement.executeUpdate(sqlStr);
	
				    // Creates an index on ID unless WATCH_URL_CREATE_INDEX is set to something
				    // other than true.
				    if (shouldCreateIndex(pageContext)) {
					    // create the index as well
					    statement.executeUpdate("CREATE INDEX WATCHURLINDEX ON "+getTableName()+" ( ID )");
				    }
	
			    } catch (SQLException se2) {
					se2.printStackTrace();
					throw new JSPApiInternalException("SqlException", "SQL Exception while trying to create an index on table "+getTableName(), se2);
			    }
	
			    try {
			    // Queries all five columns the other methods use, to confirm the new table
			    // matches; its result set is closed in finally.
			    rs = statement.executeQuery("SELECT ID, Title, Domain, Login, Location FROM "+getTableName());
			    } catch (SQLException se2) {
					se2.printStackTrace();
					throw new JSPApiInternalException("SqlException", "SQL Exception while checking the table created for Watch URL", se2);
			    }
				try {
					// Failure to close is ignored; the next getConnection sees a closed connection
					// and reopens it.
					closeConnection(con);
				} catch (SQLException se) {
					/*ignore*/
				}
			    return;
			    
		    } finally {
			    if (rs!=null)
				  try {rs.close();} catch (SQLException e) {}
			    if (statement!=null)
				  try {statement.close();} catch (SQLException e) {}
		    }
        }
	}

    /**
     * Builds the key that scopes every query. The account settings are looked up by the
     * WATCH_URL_SOURCE name, and missing settings, login name or password end initialize with
     * WatchUrlNoLogin.
     */
    private void initLogin(PageContext pageContext) throws JSPApiException {
        AccountBackendSettings accountSettings = JSPUtil.getAccountSettingManager(pageContext).getBackendSettings(config.getProperty("WATCH_URL_SOURCE"));
        if (accountSettings == null) {
        	if (debug) System.out.println("WatchUrlListBean.initLogin: Failed to init Bean.");
        	throw new JSPApiInternalException("WatchUrlNoLogin", "No private credentials provided to access the list of pages");
        }
        if (debug) System.out.println("WatchUrlListBean.initLogin: "+accountSettings.toString());
        String name = accountSettings.getBackendLoginName();
        String passwd = accountSettings.getBackendLoginPassword();

	    if (name==null || passwd==null)
		  throw new JSPApiInternalException("WatchUrlNoLogin", "No private credentials provided to access the list of pages");
	    if (debug) System.out.println("WatchUrlListBean.initLogin: "+name+"[***]");
	    // the list is keyed by the name and a digest of the credentials, never the password itself
	    try {
	      // The key is name + "[" + Base64 of the SHA-256 of the UTF-8 bytes of "name[password]" +
	      // "]". The same name with different passwords therefore gets separate lists, and a
	      // password change produces a new key whose queries no longer match the old rows.
	      setLogin(name+'['+new Base64Encoder(MessageDigest.getInstance("SHA-256").digest((name+'['+passwd+']').getBytes(StandardCharsets.UTF_8))).processString()+']');
	    } catch (NoSuchAlgorithmException e) {
	      throw new JSPApiInternalException("WatchUrlNoLogin", "No digest available for the credentials of the list of pages", e);
	    }
    }

	/**
	 * A missing or blank value raises an exception; otherwise the name is stored trimmed.
	 */
	private void loadTableName() throws JSPApiInternalException {
		tableName = config.getProperty("WATCH_URL_TABLE");
		if (tableName==null||tableName.trim().length()==0) 
			throw new JSPApiInternalException("WatchUrlTableParam", "Watch URL table name is empty in web.xml");
		else
			tableName = tableName.trim();
	}
	
	/**
	 * Loaded through the servlet context, so the path is relative to the web application root. A
	 * missing file and a read failure both raise WatchUrlNotActivated, and the stream is closed
	 * either way.
	 */
	private void loadConfig(PageContext pageContext) throws JSPApiException {
		InputStream is = pageContext.getServletContext().getResourceAsStream("/data/watch.conf");
		if (is==null)
		  throw new JSPApiInternalException("WatchUrlNotActivated", "Watch configuration file not available");
	
		if (debug) System.out.println("WatchUrlListBean.initProps: reading config file");
		config = new Properties();
		try {
			config.load(is);
		} catch (IOException e) {
			throw new JSPApiInternalException("WatchUrlNotActivated", "Watch configuration file not available");
		} finally {
			try {
				if (is != null)
				  is.close();
			} catch (IOException e) {
				/* ignored */
			}
		}
	}
	
	private void setLogin(String login) {
		this.login = login;
	}

	private boolean shouldCreateIndex(PageContext pageContext) {
		if (debug) System.out.println("WatchUrlListBean.shouldCreateIndex");
		// A missing key defaults to true. Boolean.valueOf is true only for "true" in any case, so
		// values such as "yes" or "1" turn index creation off.
		return Boolean.valueOf(config.getProperty("WATCH_URL_CREATE_INDEX", "true").trim()).booleanValue();
	}
	
	/**
	 * With check true, a missing or closed connection is replaced through bindConnection. With
	 * check false, whatever is stored is returned, possibly null or closed. An SQLException from
	 * isClosed is wrapped as WatchUrlConnPb.
	 */
	private Connection getConnection(PageContext pageContext, boolean check) throws JSPApiInternalException {
		if (debug) System.out.println("WatchUrlListBean.getConnection");

		try {
			Connection con = (Connection) pageContext.getAttribute("watchJdbcUrl", PageContext.APPLICATION_SCOPE);
	
			if (check==false)
			  return con;
	
			if (con==null || con.isClosed()) {
			  // nothing in application scope page context
			  bindConnection(pageContext);
			  // Read back from application scope because bindConnection stores the connection
			  // instead of returning it.
			  return (Connection) pageContext.getAttribute("watchJdbcUrl", PageContext.APPLICATION_SCOPE);
			} else {
			  return con;
			}
		} catch (SQLException se) {
			throw new JSPApiInternalException("WatchUrlConnPb", "Problem while trying to connect to the Watch URL database", se);
		}

	}
	
	/**
	 * Instantiates the driver class by name and calls Driver.connect directly. The user and
	 * password properties are added only when the config sets them.
	 */
	private void bindConnection(PageContext pageContext) throws JSPApiInternalException {
		if (debug) System.out.println("WatchUrlListBean.bindConnection");
        String driverName = config.getProperty("WATCH_URL_DRIVER");
        if (driverName==null) {
		  throw new JSPApiInternalException("WatchUrlDriverParam", "Empty JDBC driver name parameter in web.xml : WATCH_URL_DRIVER");
        }
        
        if (debug) System.out.println("getJdbcUrl(pageContext) = "+getJdbcUrl(pageContext));
        String username = config.getProperty("WATCH_URL_LOGIN");
        if (debug) System.out.println("username = "+username);
        String password = config.getProperty("WATCH_URL_PASSWORD");
        if (debug) System.out.println("password = "+(password==null ? null : "***"));

		try {
			Driver driver = (Driver) Class.forName(driverName).newInstance();
			
			Properties props = new Properties();
			if (username!=null)
			  props.put("user", username);
			if (password!=null)
			  props.put("password", password);
			  
			Connection con = driver.connect(getJdbcUrl(pageContext), props);
			// Under the JDBC contract, Driver.connect returns null when the URL is not one this
			// driver handles, so that case gets its own message.
			if (con==null) {
			  throw new JSPApiInternalException("WatchUrlDriverPb", "JDBC driver "+driverName+" can't load URL of type "+getJdbcUrl(pageContext));
			}
		
			// Replaces any closed connection stored earlier; the new one is visible to every
			// session of the application.
			pageContext.setAttribute("watchJdbcUrl", con, PageContext.APPLICATION_SCOPE);
		} catch (ClassNotFoundException e) {
		  throw new JSPApiInternalException("WatchUrlDriverPb", "Unable to find the Jdbc driver "+driverName, e);
		} catch (InstantiationException e) {
		  throw new JSPApiInternalException("WatchUrlDriverPb", "Unable to instanciate the Jdbc driver "+driverName, e);
		} catch (IllegalAccessException e) {
		  throw new JSPApiInternalException("WatchUrlDriverPb", "Illegal access to the Jdbc driver "+driverName, e);
		} catch (SQLException e) {
			throw new JSPApiInternalException("WatchUrlConnPb", "Problem while trying to connect to the Watch URL database", e);
		}
	}
	
    /**
     * Returns the trimmed WATCH_URL_JDBCURL; a missing or blank value raises WatchUrlJdbcUrlParam.
     */
    private String getJdbcUrl(PageContext pageContext) throws JSPApiInternalException {
	  if (debug) System.out.println("WatchUrlListBean.getJdbcUrl");
      String ret = config.getProperty("WATCH_URL_JDBCURL");
      if (ret==null || ret.trim().length()==0) {
 		  throw new JSPApiInternalException("WatchUrlJdbcUrlParam", "Empty URL in watch.conf: WATCH_URL_JDBCURL");
      }
      return ret.trim();
    }

	private String getTableName() {
		return tableName;
	}
	
	/**
	 * Only closes the connection. The application-scope attribute is left in place, and
	 * getConnection detects the closed state and rebinds.
	 */
	private void closeConnection(Connection con) throws SQLException {
		con.close();
	}
}
