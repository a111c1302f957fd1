package calrevik.jspapi.bean;

import java.net.Authenticator;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.ListIterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.jsp.PageContext;

import calrevik.jspapi.util.HtmlUtil;
import calrevik.util.codec.Base64Encoder;

/**
 * Specific class aimed to read JSP specific literal values. Typically from
 * web.xml configuration file.
 * 
 * Once this class is initialized with a PageContext, further calls to
 * initializeConstants do not change its values.
 */
public class JSPConfig
{
    /** Any available RMI Registry host. */
    private String rmiRegistryHost = "";

    /** The corresponding port. */
    private int rmiRegistryPort = 0;

    /** Ask-Once RMI service name. */
    private String askOnceRmiName = "";

    /** Default login name from The JSP presentation configuration. */
    private String defaultLoginName = "";

    /** Default password name from The JSP presentation configuration. */
    private String defaultLoginPwd = ""; // TODO: check security issues

    /** JSP presentation debugging. */
    private boolean jspDebug = false;

    /** The server domain. */
    private String jspDomain = "";

    /** Maximum number of selected domains in The JSP presentation. */
    private int maxSelectedDomains = 0;

    /** Maximum length of domain names. */
    private int domainLength = 10;

    /** Maximum length of an answer body display. */
    private int bodyLength = 150;

    /**
     * List containing possible body length values.
     */
    private ArrayList bodyLengthList = new ArrayList(2);

    /**
     * List containing possible tooltip length values.
     */
    private ArrayList tooltipLengthList = new ArrayList(2);

    /**
     * List containing possible result pages displayed.
     */
    private ArrayList nbResultsPageList = new ArrayList(10);

    /** Maximum number of results retrieved by previous operator results. */
    private int maxDisplayedResult = 5000;

    /**
     * Inner JSP timeout. Deducted from session timeout. To be used in case of
     * shared accounts.
     */
    private int sharedAccountTimeout = 0;

    /**
     * Inner JSP timeout. To be used in case of persistent accounts.
     */
    private int persistentAccountTimeout = 0;

    /**
     * Sortable attributes to be displayed in the result headers sortbyList.
     */
    private String sortableAttributes = "title,date,source,score";

    /**
     * This value gives the time to wait before concluding that no results will
     * be given by the engine.
     */
    private int resultsTimeout = 0;

    /**
     * Whether a link to the login page is provided.
     */
    private boolean loginPageLink = true;

    /**
     * Constant returning that authentication is done by an external module, not
     * by the Login.jsp page.
     */
    private boolean customAuthentication = false;

    /** HTTP Header for Proxy Authentication. */
    private static String proxyAuthPropValue = null;

    /** true when the communication with the RmiServer uses secure ssl layer */
    private boolean rmiSslEnabled;

    /** The Rmi Registry Keystore file location */
    private String rmiSslKeyStore;

    /** The Rmi Registry Keystore password */
    private String rmiSslKeyStorePassword;

    /** contains a list of fields to export in common multi-field */
    private Map exportList = null;

    /**
     * Only initializeConstants checks and sets this. initialize(ServletContext) re-reads
     * everything on each call.
     */
    private boolean initialized = false;

    /* ---- Public methods -------------------------------------------------- */

    /** get RMI registry information. */

    public String getRmiRegistryHost()
    {
        return rmiRegistryHost;
    }

    public int getRmiRegistryPort()
    {
        return rmiRegistryPort;
    }

    /**
     * @return the AskOnce RMI Name.
     */
    public String getAskOnceRmiName()
    {
        return askOnceRmiName;
    }

    public String getDefaultLoginName()
    {
        return defaultLoginName;
    }

    public String getDefaultLoginPwd()
    {
        return defaultLoginPwd;
    }

    public boolean isJspDebug()
    {
        return jspDebug;
    }

    public String getJspDomain()
    {
        return jspDomain;
    }

    public int getMaxSelectedDomains()
    {
        return maxSelectedDomains;
    }

    public int getDomainLength()
    {
        return domainLength;
    }

    public int getBodyLength()
    {
        return bodyLength;
    }

    public ListIterator getBodyLengthList()
    {
        return bodyLengthList.listIterator();
    }

    public ListIterator getTooltipLengthList()
    {
        return tooltipLengthList.listIterator();
    }

    public ListIterator getNbResultsPageList()
    {
        return nbResultsPageList.listIterator();
    }

    public int getMaxDisplayedResult()
    {
        return maxDisplayedResult;
    }

    public int getSharedAccountTimeout()
    {
        return sharedAccountTimeout;
    }

    public int getPersistentAccountTimeout()
    {
        return persistentAccountTimeout;
    }

    public int getQueryNameLength()
    {
        // This value is fixed and not read from the configuration.
        return 25;
    }

    public String getSortableAttributes()
    {
        return sortableAttributes;
    }

    public int getResultsTimeout()
    {
        return resultsTimeout;
    }

    public static String getProxyAuthPropName()
    {
        return "Proxy_Authentication";
    }

    public static String getProxyAuthPropValue()
    {
        return proxyAuthPropValue;
    }

    public boolean isRmiSslEnabled()
    {
        return rmiSslEnabled;
    }

    public String getRmiSslKeyStore()
    {
        return rmiSslKeyStore;
    }

    public String getRmiSslKeyStorePassword()
    {
        return rmiSslKeyStorePassword;
    }

    public Map getExportList()
    {
        return exportList;
    }

    /**
     * @return loginPageLink
     */
    public boolean hasLoginPageLink()
    {
        return loginPageLink;
    }

    /**
     * @return customAuthentication
     */
    public boolean isCustomAuthentication()
    {
        return this.customAuthentication;
    }

    public void initializeConstants(PageContext pageContext)
    {
        if (!initialized)
        {
            initialize(pageContext.getServletContext());
            // The interval is in seconds. Zero or negative means no timeout, which is replaced by
            // 3600.
            sharedAccountTimeout = pageContext.getSession().getMaxInactiveInterval();
            if (sharedAccountTimeout <= 0)
                sharedAccountTimeout = 3600;
            // For example, 1800 s gives 1800 * 6 = 10800 s.
            persistentAccountTimeout = sharedAccountTimeout * 6; /* six times the session timeout */
            initialized = true;
        }
    }

    public void initialize(ServletContext context)
    {
        jspDebug = HtmlUtil.isTrue(getProperty(context, "JSP_DEBUG"));

        initRmiSettings(context);

        // define default login if any exists
        defaultLoginName = getProperty(context, "DEFAULT_LOGIN_NAME");
        // The two-argument getProperty never returns null, so both values are "" when unset.
        defaultLoginPwd = getProperty(context, "DEFAULT_LOGIN_PASSWORD"); // TODO: check security issues

        // A missing or empty parameter falls back to this default list.
        sortableAttributes = getProperty(context, "SORTABLE_ATTRIBUTES", "title,date,source,score");

        initDomainSettings(context);

        initDisplaySettings(context);

        // JSP Proxy settings
        initProxySetup(context);

        // get exportList paramaters
        initExportList(context);

        // login page link setting
        String loginPageLinkTmp = getProperty(context, "LOGIN_PAGE_LINK", null);
        // When unset, the field keeps its initial true value.
        if (loginPageLinkTmp != null)
            loginPageLink = HtmlUtil.isTrue(loginPageLinkTmp);

        // external authentication settings
        String customAuthenticationTmp = getProperty(context, "CUSTOM_AUTHENTICATION");
        // The two-argument getProperty never returns null, so this branch always runs and an unset
        // parameter is passed to isTrue as "".
        if (customAuthenticationTmp != null)
            this.customAuthentication = HtmlUtil.isTrue(customAuthenticationTmp);
    }

    private void initRmiSettings(ServletContext context)
    {
        // get RMI Registry information
        rmiRegistryHost = getProperty(context, "RMI_REGISTRY_HOST");
        // Yields 0 when the parameter is missing or not an integer.
        rmiRegistryPort = getIntProperty(context, "RMI_REGISTRY_PORT");
        // get AskOnce RMI name
        askOnceRmiName = getProperty(context, "ASKONCE_RMI_NAME");

        // ssl communication enabled with the RmiServer
        rmiSslEnabled = Boolean.valueOf(getProperty(context, "RMI_SSL_ENABLED", "false")).booleanValue();
        rmiSslKeyStore = getProperty(context, "RMI_SSL_KEYSTORE");
        rmiSslKeyStorePassword = getProperty(context, "RMI_SSL_KEYSTORE_PASSWORD");
    }

    /**
     * Get specific icon (Jumping domain from knowledge base to Icon).
     * 
     * @param context servlet context
     * @param domain the considered domain
     * 
     * @return specific icon name or default one
     */
    public String getDomainIcon(ServletContext context, String domain)
    {
        /*
         * different icon parameter for each domain
         */
        String iconName = context.getInitParameter("icon." + domain);
        // Missing or empty per-domain entries fall back to "icon.default", which may itself be
        // null.
        if (null == iconName || iconName.length() == 0)
            iconName = context.getInitParameter("icon.default");

        return iconName;
    }

    /**
     * Get Servlet Context Init Parameter.
     */
    public String getProperty(ServletContext context, String param)
    {
        String val = context.getInitParameter(param);
        // A missing or empty value becomes "", never null.
        if ((null == val) || (0 >= val.length()))
        {
            val = "";
        }
        return val;
    }

    /**
     * Get Servlet Context Init Parameter.
     */
    public String getProperty(ServletContext context, String param, String defaultValue)
    {
        String val = context.getInitParameter(param);
        if ((null == val) || (0 >= val.length()))
        {
            // A missing or empty value becomes defaultValue, which may be null.
            val = defaultValue;
        }
        return val;
    }

    public int getIntProperty(ServletContext context, String param)
    {
        String val = context.getInitParameter(param);

        int ret = 0;
        if ((null != val) && (0 < val.length()))
        {
            try
            {
                // A value that does not parse is logged and yields 0, which cannot be told apart
                // from a missing value.
                ret = Integer.parseInt(val);
            } catch (NumberFormatException e)
            {
                context.log("Servlet Init Parameter [" + param + "] is not valid: [" + val + "] is not an integer(" + e + ").");
            }
        }
        return ret;
    }

    public ArrayList getPositiveIntListProperty(ServletContext context, String param)
    {
        String val = context.getInitParameter(param);
        ArrayList list = new ArrayList(4);
        if ((null != val) && (0 < val.length()))
        {
            // Split on commas only. "150, abc,0,300" gives [150, 300]: " abc" is logged, and 0 is
            // dropped silently.
            StringTokenizer tk = new StringTokenizer(val, ",");
            while (tk.hasMoreElements())
            {
                String inter = tk.nextToken();
                try
                {
                    int x = Integer.parseInt(inter);
                    if (x > 0)
                    {
                        list.add(new Integer(x));
                    }
                } catch (NumberFormatException e)
                {
                    context.log("Servlet Init Parameter [" + param + "] is not valid: [" + inter + "] is not an integer(" + e
                            + ").");
                }
            }
        }
        return list;
    }

    private void initExportList(ServletContext context)
    {
        String s = getProperty(context, "exportList", null);
        if (s != null)
        {
            // Each listed name is looked up as its own init parameter, and missing ones map to
            // null. LinkedHashMap keeps the listed order.
            StringTokenizer items = new StringTokenizer(s, ",");
            Map exportLst = new LinkedHashMap();
            String key;
            while (items.hasMoreTokens())
            {
                key = items.nextToken();
                exportLst.put(key, getProperty(context, key, null));
            }
            // Left null when "exportList" is not set, so callers may receive null.
            exportList = exportLst;
        }
    }

    /**
     * Initialize proxy setup.
     */
    protected void initProxySetup(ServletContext context)
    {
        // These system properties and the default Authenticator are JVM-wide. They affect every
        // HTTP connection in the process, not just this webapp.
        if (isTrue(getProperty(context, "ASKONCE_PROXY_SET", null)))
        {
            String proxyName = getProperty(context, "ASKONCE_PROXY_HOST", null);
            if (null != proxyName)
            {
                System.setProperty("http.proxyHost", proxyName);

                String proxyPort = getProperty(context, "ASKONCE_PROXY_PORT", null);
                if (null != proxyPort)
                {
                    System.setProperty("http.proxyPort", proxyPort);
                }

                if (isTrue(getProperty(context, "ASKONCE_PROXY_AUTHENTICATION", null)))
                {
                    String proxyUserId = getProperty(context, "ASKONCE_PROXY_USER_ID", null);

                    if (null != proxyUserId)
                    {
                        String proxyPasswd = getProperty(context, "ASKONCE_PROXY_USER_PWD", null);

                        if (null != proxyPasswd)
                        {
                            Authenticator.setDefault(new ProxyAuthenticator(this, proxyName, proxyPort, proxyUserId, proxyPasswd));

                            String userPassword = proxyUserId + ":" + proxyPasswd;
                            // The value is a static field, shared by every instance and
                            // overwritten by the last one configured. The format is "Basic " +
                            // Base64("user:password").
                            proxyAuthPropValue = "Basic " + new Base64Encoder(userPassword.getBytes()).processString();
                        }
                    }
                }
            }
        }
    }

    protected boolean isTrue(String booleanEntry)
    {
        return HtmlUtil.isTrue(booleanEntry);
    }

    /**
     * Initialize properties related to domain names.
     */
    private void initDomainSettings(ServletContext context)
    {
        // get maximum number of selected domains
        maxSelectedDomains = getIntProperty(context, "MAX_NUMBER_OF_SELECTED_DOMAINS");

        // get default domain
        jspDomain = getProperty(context, "JSP_DOMAIN");

        // get maximum length of a domain name
        domainLength = getIntProperty(context, "MAX_DOMAIN_NAME_LENGTH");
        // A value of 0 from a missing or invalid entry, or any negative value, becomes 10.
        if (domainLength <= 0)
        {
            domainLength = 10;
        }
    }

    /**
     * Initialize properties related to result display.
     */
    private void initDisplaySettings(ServletContext context)
    {
        // get maximum length of the body's display
        bodyLengthList = getPositiveIntListProperty(context, "MAX_BODY_LENGTH");
        // The first configured entry becomes the default body length. With none configured, the
        // defaults are 150 and 300, and 150 is used.
        if (bodyLengthList.isEmpty())
        {
            bodyLengthList.add(new Integer(150)); // short value
            bodyLengthList.add(new Integer(300)); // medium size value
            bodyLength = 150;
        }
        else
        {
            ListIterator it = bodyLengthList.listIterator();
            bodyLength = ((Integer) it.next()).intValue();
        }

        // get list of tooltip length to be displayed in the results
        tooltipLengthList = getPositiveIntListProperty(context, "TOOLTIP_LENGTH_LIST");
        // does the list contain any value?
        if (tooltipLengthList.isEmpty())
        {
            tooltipLengthList.add(new Integer(300)); // medium size tooltip
            tooltipLengthList.add(new Integer(600)); // large size value
        }

        // get list of the number of results to be displayed per page
        nbResultsPageList = getPositiveIntListProperty(context, "NB_RESULTS_PAGE_LIST");
        // does the list contain any value?
        if (nbResultsPageList.isEmpty())
        {
            nbResultsPageList.add(new Integer(100));
            nbResultsPageList.add(new Integer(200));
            nbResultsPageList.add(new Integer(300));
            nbResultsPageList.add(new Integer(400));
        }

        // get the maximum number of results per query
        maxDisplayedResult = getIntProperty(context, "MAX_DISPLAYED_RESULT");
        // Values from 0 to 5, including unset or invalid ones, fall back to 5000.
        if (maxDisplayedResult <= 5)
        {
            maxDisplayedResult = 5000;
        }

        // get the timeout value for result reception
        resultsTimeout = getIntProperty(context, "RESULTS_TIMEOUT");
    }
}
