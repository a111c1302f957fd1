package calrevik.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import calrevik.server.TrimmerLog;
import calrevik.server.security.LicenseManager;
import calrevik.server.security.PermissionException;

/** Load, parse, and check the root config files and paths.
*/

public class ConfigRoot {
	
	/**	Document root path. */
	protected static String root = null;
	
	/**	Wrappers path. */
	protected static String wrappersCanonicalPath = null;
	/**
	 * Not canonicalised. The canonical form is kept separately and is used only in error messages.
	 */
	protected static File wrappersPath = null;

    /** Filters XML config file */
    protected File filtersFile = null;

	
	/**	Path to the wrapper libraries, relative to the document root. */
	protected static File wrappersLibPath = null;
		
	/** Initialization flag. */	
	protected static boolean initialized = false;


	// Config files names

	private static String serverConfPath;
	private static String domainConfPath;
	private static String domainDescrPath;

	public static boolean multiServerMode = false;

	/** Key for root path of content repository */
	public final static String clientPathKey = "calrevik.clientPath";
  
	/** Key for root path of domain description files */
	public final static String domainDescriptionPathKey = "calrevik.domainDescriptionPath";

	/** Key for path of wrappers - relative to document root */
	public final static String wrapperPathKey = "calrevik.wrapperPath";
	
	/** Key for path of filters config file - relative to document root */
	public final static String filtersKey = "calrevik.filters";

	/** Key for path of license file - relative to document root */
	public final static String licensePathKey = "calrevik.licensePath";
		
	/** The only universal constructor.
		@param docRoot the path of the document repository
		@throws ConfigException if the path is invalid or has not been initialized 
		@throws PermissionException license not found or invalid
	*/
	public ConfigRoot(String docRoot)
		throws ConfigException, PermissionException
	{
		// Resolve the canonical document root path
		try {
			// root is static, so every construction overwrites it for all users of ConfigRoot.
			root = new File(docRoot).getCanonicalPath();
		}
		catch (IOException e) {
			String msg = ResourceBundle.isInitialized() ?
				ResourceBundle.getMessage("Config.NoRootPath")
				: "Can't find specified document root path";
			throw new ConfigException(msg, docRoot, e);
		}		
		
		// We assume that our Config path is relative to the root
		File docfile = new File(root);

		// Sets the document root path
		if (docfile.isFile()) {
			// A file given as root is loaded into the system properties first, so its values feed
			// every System.getProperty lookup below.
			PropsUtil.loadProperties(System.getProperties(), root);

			// Keeps the trailing separator: "/srv/app/site.props" gives "/srv/app/".
			root = root.substring(0,root.lastIndexOf(docfile.getName()));
		}
		else if (!docfile.isDirectory()) {
			String msg = ResourceBundle.isInitialized() ?
				ResourceBundle.getMessage("Config.NoDocumentPath")
				: "Specified document path does not exist";
			throw new ConfigException(msg, docRoot);
		}

		// Check license before reading configuration
		checkLicense();
		
		// Reads all remaining properties from server.conf

		serverConfPath = System.getProperty("calrevik.serverPath", "/conf/server.conf");
		PropsUtil.loadProperties(System.getProperties(), root + serverConfPath);
		
		// check for presence of noDatabase.conf and load it if exists

		try {
			// Optional file; it is read after server.conf.
			PropsUtil.loadProperties(System.getProperties(), root + "/conf/noDatabase.conf");
		}
		catch (ConfigException e) { /* ok, it does not exist */}

		// Check and set wrappers path

		String wrapperPath = System.getProperty("calrevik.wrapperPath", "../wrappers");

		try {
			wrappersCanonicalPath = new File(root,wrapperPath).getCanonicalPath();
		}
		catch (IOException e) {
			String msg = ResourceBundle.isInitialized() ?
				ResourceBundle.getMessage("Config.NoRootPath")
				: "Can't find specified document root path";
			throw new ConfigException(msg, wrapperPath, e);
		}
		
		wrappersPath = new File(root, wrapperPath);
		if (!wrappersPath.isDirectory()) {
			String msg = ResourceBundle.isInitialized() ?
				ResourceBundle.getMessage("Config.NoWrapperDirectory")
				: "Specified wrapper repository path is not a directory";
			throw new ConfigException(msg, wrappersCanonicalPath);
		}

		// Fixed location two levels above root; no property changes it.
		wrappersLibPath = new File(root + "/../../lib/wrapper");
		if (!wrappersLibPath.isDirectory()) {
			String msg = ResourceBundle.isInitialized() ?
				ResourceBundle.getMessage("Config.NoWrapperLibDirectory")
				: "Specified wrapper library path is not a directory";
			throw new ConfigException(msg, wrappersLibPath.toString());
		}

		// Check filters config file path
		String filterPath = System.getProperty("calrevik.filters", "/conf/filters.xml");
		filtersFile = new File(root,filterPath);

		// Only here are the domain paths set and initialized made true. Otherwise a
		// ConfigException is thrown.
		if (filtersFile.exists() && !filtersFile.isDirectory() && filtersFile.canRead()) 
		{

			domainConfPath = System.getProperty("calrevik.domainPath", "/conf/domains.conf");
			domainDescrPath = System.getProperty("calrevik.domainDescriptionPath", "/conf/domainDescription_");

			// Check permissions for load balancing feature 
			// (multi server mode)
			boolean permissionOK = true;
			// Without LB permission the property is ignored and multiServerMode keeps its current
			// static value.
			try {
				LicenseManager.
					checkResourcePermission("LB","yes");
			}
			catch (PermissionException e) {
				permissionOK = false;
			}

			if (permissionOK) {
				// set eventual multi server mode from configuration
				String temp = System.getProperty("calrevik.server.multiServerMode");
				try {
					if (temp != null) {
						multiServerMode = PropsUtil.isTrue(temp);
					}
				}
				catch (IllegalArgumentException e) {
					// An unparsable value is only logged, and the mode stays unchanged.
					TrimmerLog.errorMsg("Invalid value for property:calrevik.server.multiServerMode which is:"+temp);
				}
			}
		
			initialized = true;
		}
		else {	// no valid filter files names - throw exception

			String msg = ResourceBundle.isInitialized() ? 
				ResourceBundle.getMessage("Config.NoFilterConfFile") 
				: "Could not find or access to specified filter config files" ;	 
			throw new ConfigException(msg, filterPath);			
			
		}		
	}

	/**
	 * @return true if running in multi server mode
	 * (i.e. load balancing enabled in server.conf and permission granted
	 * in license)
	 */	
	static public boolean isMultiServerMode()
	{
		return multiServerMode;
	}
	
    /** Gets the wrapper path.
        @return File object referencing wrapper path, null if undefined
	*/
    static public File getWrappersPath() {
		return wrappersPath;
	}

	static public File getWrappersLibPath() {
		return wrappersLibPath;
    }

	static public boolean isInitialized() {
		return initialized;
	}

	static public String getRoot() {
		return root;
	}
	
	static public String getServerConfPath() {
		return serverConfPath;
	}

	static public String getDomainConfPath() {
		return domainConfPath;
	}
	
	static public String getDomainDescrPath() {
		return domainDescrPath;
	}	


	/**
	* Gets default wrapper update URL (command line feature)
	*/
	static public String getDefaultWrapperUpdateURL() {
		String url  = System.getProperty("calrevik.defaultWrapperUpdateURL");
		// Trimmed; null when the property is unset.
		if (url != null) url = url.trim();
		
		return url;
	}		

	private static void checkLicense() throws PermissionException {
		// Resolved against root; by default it points two levels above it.
		String licensePath = System.getProperty("calrevik.licensePath", "/../../askOnce.license");
		File license = new File(root, licensePath);
		FileInputStream f = null;

		try { 
			// Canonical so the error messages show the resolved path.
			license =  new File(license.getCanonicalPath());
			f = new FileInputStream(license);
			LicenseManager.checkStartUpPermission(f);
			f.close();
		} catch (FileNotFoundException e) {
			String msg = 
				ResourceBundle.isInitialized() ?
					ResourceBundle.getMessage("Config.LicenseNotFound")
					: "Can't find license file:";
			throw new PermissionException(msg + license.toString());
		} catch (IOException e) {
			String msg =
				ResourceBundle.isInitialized() ?
					ResourceBundle.getMessage("Config.LicenseNotRead")
					: "Can't read license file:";
			throw new PermissionException(msg + license.toString());
		}
	}
}
