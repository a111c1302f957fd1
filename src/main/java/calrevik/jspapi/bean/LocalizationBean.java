package calrevik.jspapi.bean;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import calrevik.client.BasicClient;
import calrevik.jspapi.JSPApiDataException;
import calrevik.jspapi.JSPApiException;
import calrevik.jspapi.JSPApiInternalException;
import calrevik.rmiapi.RmiApiException;
import calrevik.util.ConfigException;
import calrevik.util.ResourceBundle;
import calrevik.util.ResourceManager;

/**
 * This java bean provides methods for the internationalization of the UI. It
 * sets the requested locale and gets the strings for the requested locale from
 * the bundle and the message bundle. It is usually declared in the
 * 'jsp:useBean' declaration of the JSP page header:
 * <code><jsp:useBean id="localizationBean" scope="session" class="calrevik.jspapi.bean.LocalizationBean" /></code>
 * <p>
 * The methods 'initialize' and 'clean' come from BeanLifeCycle.
 */

public class LocalizationBean implements BeanLifeCycle {
	/**
	 * Language String corresponding to the locale. English is the default
	 * language of the l10n. It is represented by the String "en".
	 */
	private String locale = "en";
	/**
	 * Locale object corresponding to the locale property.
	 */
	private Locale localeObject = ResourceBundle.DEFAULT_LOCALE_OBJ;
	/**
	 * Keep a reference to l10n bundle.
	 */
	private ResourceManager bundle = null;
	/**
	 * Keep a reference to the l10n message bundle.
	 */
	private ResourceManager messageBundle = null;
	/**
	 * Not used by this class.
	 */
	private static boolean defaultFlag = false;

	// Bean properties

	public ResourceManager getBundle() {
		return bundle;
	}

	public void setBundle(ResourceManager b) {
		bundle = b;
	}

	public String getLocale() {
		return locale;
	}

	public Locale getLocaleObject() {
		return localeObject;
	}

	public void setLocale(String locale) {
		// A null locale leaves both locale and localeObject unchanged. Otherwise "FR" becomes "fr"
		// and Locale("fr", "") with no country.
		if (locale == null) {
			return;
		}

		this.locale = locale.toLowerCase();
		localeObject = new Locale(this.locale, "");

	}

	// BeanLifeCycle implementation
	/**
	 * Called when this java bean is first created. Loads the bundles for the
	 * current locale, without looking for the locale in the request, the
	 * session or the HTTP headers.
	 */
	public void initialize(PageContext context) throws JSPApiException {
		initialize(context, false);
	}

	// BeanLifeCycle Implementation

	/**
	 * Called when the JSP is no more needed. Set the localization Bundles and
	 * messages to null, so the value could be garbage collected when the
	 * session timeout out.
	 */
	public void clean() {
		// The locale is reset to "en" rather than null, so isValid stays true and the bean can be
		// initialized again.
		bundle = null;
		messageBundle = null;
		locale = "en";
		localeObject = ResourceBundle.DEFAULT_LOCALE_OBJ;
	}

	// Public methods

	/**
	 * For the given data type and value, this method returns its translation.
	 * The dataType may be: attribute, operator, language, backend, domain.
	 * 
	 * @param dataType
	 *            A String containing the data type
	 * @param value
	 *            A String containing the value
	 * @return A localized String for the translation of <param>value</param>
	 * @throws JSPApiException
	 *             if some callings to the bundler failed, or if the data type
	 *             does not exist
	 */
	public String getTranslation(String dataType, String value)
			throws JSPApiException {

		return translate(true, dataType, value);
	}

	/**
	 * For the given data type and value, this method returns its internal name.
	 * The dataType may be: attribute, operator, language, backend, domain.
	 * 
	 * @param dataType
	 *            A String containing the data type
	 * @param value
	 *            A String containing the value
	 * @return The internal name of <param>value</param>
	 * @throws JSPApiException
	 *             if some callings to the bundler failed, or if the data type
	 *             does not exist
	 */
	public String getInternalName(String dataType, String value)
			throws JSPApiException {

		return translate(false, dataType, value);
	}

	/**
	 * Return the String for the message which correponds with the given
	 * messageId.
	 * 
	 * @param messageId
	 *            The String ID of the message in the message bundle.
	 * @return A localized String for the message
	 * @throws JSPApiException
	 *             if the message bundle is not initialized or could not be
	 *             read properly.
	 */
	public String getMessage(String messageId) throws JSPApiException {
		// A null message bundle means initialize has not run since creation or clean(), which is
		// reported as "ExpiredSession". This check comes before the messageId test, so a null id
		// on an uninitialized bean still throws.
		if (messageBundle == null) {
			throw new JSPApiInternalException("ExpiredSession",
					"No localization initialized: 'jspbundle_' is null.");
		}
		if (null == messageId) {
			return "";
		}

		return messageBundle.getMessage(messageId);
	}

	/**
	 * Return the String for the message which corresponds with the given
	 * messageId, formatted with the given parameters.
	 * 
	 * @param messageId
	 *            The String ID of the message in the message bundle.
	 * @param messageParams
	 *            The parameters of the message.
	 * @return A String containing the given message, or an empty String if
	 *         the messageId or the parameters are null.
	 * @throws JSPApiException
	 *             if the message bundle is not initialized or could not be
	 *             read properly.
	 */
	public String getCompoundMessage(String messageId, Object messageParams[])
			throws JSPApiException {
		if (messageBundle == null) {
			throw new JSPApiInternalException("ExpiredSession",
					"No localization initialized: 'jspbundle_' is null.");
		}
		// A null id or a null parameter array yields an empty string rather than an error.
		if (null == messageId || null == messageParams) {
			return "";
		}

		return messageBundle.getCompoundMessage(messageId, messageParams);
	}

	/**
	 * Tell whether the bean is in a state where it can be used and considered
	 * valid. It is the case when the locale property is not null.
	 * 
	 * @return A boolean 'true' if the property locale is different from null
	 */
	public boolean isValid() {
		return (locale != null);
	}

	// Private methods

	/**
	 * Load the bundle and the message bundle resources for the locale of the
	 * bean, after determining the locale if asked.
	 * 
	 * @param context
	 *            the JSP page context
	 * 
	 * @param bundleFirst
	 *            Set to true to determine the locale from the request, the
	 *            session or the HTTP headers before loading the bundles.
	 * 
	 * @throws JSPApiException
	 *             If the bundle or message bundle cannot be loaded with the
	 *             determined locale.
	 */
	public void initialize(PageContext context, boolean bundleFirst)
			throws JSPApiException {
		if (!isValid()) {
			throw new JSPApiDataException("NoLocale",
					"Expected a valid locale (not empty) in the JSP");
		}

		// Get client in context
		BasicClient client = JSPUtil.getBasicClient(context);

		// Determine the locale first if asked
		if (bundleFirst) {

			// Resolving the locale first makes both bundles load for the locale from the request,
			// session or header.
			initLocale(context, client);
		}

		bundle = loadBundle(getLocale(), client, context);
		// loadMessageBundle may fall back to "en" and change the bean's locale, so the locale is
		// recorded before the call.
		String localeBeforeLoadingMessages = getLocale();
		messageBundle = loadMessageBundle(getLocale(), client, context);

		String localeAfterLoadingMessages = getLocale();
		// Reload the bundle if loading the message bundle fell back to
		// another locale.
		if (!localeBeforeLoadingMessages.equals(localeAfterLoadingMessages)) {

			// Reloading keeps both bundles on the same locale. For example, if the bundle loads
			// for "de" but the "de" message bundle fails, the locale becomes "en" and the bundle
			// is reloaded in English.
			bundle = loadBundle(localeAfterLoadingMessages, client, context);
		}

	}

	private String translate(boolean asDisplayName, String dataType,
			String value) throws JSPApiException {

		// Null value or dataType yields an empty string. dataType matches case-insensitively, so
		// "Language" works, and an unknown type throws JSPApiDataException.
		if (bundle == null) {
			throw new JSPApiInternalException("InternalError",
					"No localization initialized: 'bundle_' is null.");
		}
		if (null == value || null == dataType) {
			return "";
		}
		if (dataType.equalsIgnoreCase("attribute")) {
			return bundle.getAttributeTranslation(asDisplayName, value);
		} else if (dataType.equalsIgnoreCase("operator")) {
			return bundle.getOperatorTranslation(asDisplayName, value);
		} else if (dataType.equalsIgnoreCase("language")) {
			return bundle.getLanguageTranslation(asDisplayName, value);
		} else if (dataType.equalsIgnoreCase("backend")) {
			return bundle.getBackendTranslation(asDisplayName, value);
		} else if (dataType.equalsIgnoreCase("domain")) {
			return bundle.getDomainTranslation(asDisplayName, value);
		} else {
			throw new JSPApiDataException("InternalError", "Unknown dataType ["
					+ dataType + "]");
		}

	}

	/**
	 * Initialize the locale property of the bean, introspecting the various
	 * places where the locale information can be, in this given order:<br>
	 * 1- The request's "locale" parameter (then stored into the session) 2-
	 * The value previously stored into the session 3- The content of the HTTP
	 * Header Accept-Language
	 * 
	 * @param context
	 *            the JSP page context
	 * 
	 * @param client
	 *            reference to the client that can be used for reading the
	 *            enabled locales
	 */
	private void initLocale(PageContext context, BasicClient client) {

		String paramLocale = null;
		// 1- Get the locale in the request. This current locale may have been
		// just set by another JSP.
		paramLocale = context.getRequest().getParameter("locale");

		// A request parameter takes precedence and is kept in the session, so later pages without
		// the parameter keep the same locale. An empty parameter counts as present.
		if (null != paramLocale) {
			// ... It is, store it.
			storeLocaleParam(context, paramLocale);
		} else {
			// Otherwise, get it from the in-session stored value.
			paramLocale = readLocaleParam(context);
			// Accept-Language is consulted only when neither the request nor the session gives a
			// locale. The negotiated result is not stored in the session.
			if (paramLocale == null) {
				// Last solution, try to get locale from the request's
				// Accept-Language header.
				paramLocale = negotiateLocale(((HttpServletRequest) context
						.getRequest()).getHeader("Accept-Language"), client);
			}
		}

		// Initialize the locale property.
		setLocale(paramLocale);

	}

	/**
	 * Return the locale to use following the list of accepted languages given
	 * in the Header, and detecting a match with the list of enabled locales
	 * for the localization.
	 * 
	 * @param acceptedLanguages
	 *            A String containing the accepted languages given in the Header
	 * 
	 * @param client
	 *            reference to the client that can be used for valuation the
	 *            enabled localization
	 * 
	 * @return String of the accepted language.
	 */
	private String negotiateLocale(String acceptedLanguages, BasicClient client) {
		// Avoid processing if Accept-Language was not set.
		if (acceptedLanguages == null) {
			// A missing header means English, without reading the enabled locales.
			return "en";
		}

		StringTokenizer tokens = null;
		String lang = null;
		String country = null;
		String acceptedLanguage = null;

		Map enabledLangages = loadSupportedLocales(client);

		tokens = new StringTokenizer(acceptedLanguages, ","); // $NON-NLS-1$
		while (tokens.hasMoreTokens()) {
			// Retrieve the language part (ISO code 639) of the request
			acceptedLanguage = tokens.nextToken().trim();
			// Only the first two characters are compared, so "fr-CA;q=0.8" gives "fr". Quality
			// values are ignored, and the first enabled language in header order wins. Tokens
			// shorter than two characters are used whole.
			lang = acceptedLanguage.length() < 2 ? acceptedLanguage : acceptedLanguage.substring(0, 2);
			// Check if the language is enabled.
			if (enabledLangages.containsKey(lang)) {
				return lang;
			} else {
				// Test if we have a country specifier.
				int pos = lang.indexOf('-');
				// No country, try the next language.
				if (pos == -1) {
					continue;
				}
				country = lang.substring(pos);
				if (enabledLangages.containsKey(country)) {
					return country;
				}
			} // end of if lang exists
		} // end of while

		// With no match the result is "en", which is always in the enabled map.
		return "en";
	}

	/**
	 * Return the enabled locales defined for the localization following the
	 * 'calrevik.extraLocales' property, always including "en".
	 * 
	 * @param client
	 *            reference to the client that can be used for query a list of
	 *            localization
	 * 
	 * @return Map of the enabled locales, each one mapped to itself
	 */
	private Map loadSupportedLocales(BasicClient client) {
		StringTokenizer tokens = null;
		// Setting current enabled list
		String list = "en";
		String value = null;
		// "en" is appended last, so it is always enabled. If reading the property throws, only
		// "en" is enabled. For example "fr, de" gives the keys "fr", "de" and "en" after trimming.
		try {
			// Get configured extraLocales
			value = client.getProperty("calrevik.extraLocales");
			// Add them to existing list
			list = value + "," + list;
		} catch (Exception ex) {
			// Missing property: calrevik.extraLocales.
			// We keep native locale value.
		}

		String currentLocale;
		tokens = new StringTokenizer(list, ",");
		// Each locale maps to itself, and only containsKey is used on this map.
		Map supportsLanguages = new HashMap();
		while (tokens.hasMoreTokens()) {
			currentLocale = tokens.nextToken().trim();
			supportsLanguages.put(currentLocale, currentLocale);
		}

		return supportsLanguages;
	}

	/**
	 * Store a locale found as a HTTP request parameter into a session variable
	 * for later use.
	 * 
	 * @param context
	 *            PageContext containing the current session
	 * 
	 * @param paramLocale
	 *            String with then requested locale
	 */
	private void storeLocaleParam(PageContext context, String paramLocale) {
		// This session key must match the one read in readLocaleParam.
		context.setAttribute("LocalizationBean.localeParam", paramLocale,
				PageContext.SESSION_SCOPE);

	}

	/**
	 * Return the locale previously stored in the session which the method
	 * '{@link #storeLocaleParam(PageContext, String) storeLocaleParam}' should
	 * have set.
	 * 
	 * @param context
	 *            PageContext containing the current session
	 * @return String containing the requested locale
	 */
	private String readLocaleParam(PageContext context) {
		return ((String) context.getAttribute(
				"LocalizationBean.localeParam", PageContext.SESSION_SCOPE));
	}

	/**
	 * Load the bundle for the given locale. If it cannot be loaded, the
	 * English bundle is loaded instead and "en" becomes the locale of the bean
	 * and of the session.
	 * 
	 * @param locale
	 *            String with the value for the requested locale.
	 * 
	 * @param client
	 *            reference to the client that can be used for creating the
	 *            bundle
	 * 
	 * @param context
	 *            the JSP page context
	 * 
	 * @throws JSPApiException
	 *             If the bundle could not be loaded
	 */
	private ResourceManager loadBundle(String locale, BasicClient client,
			PageContext context) throws JSPApiException {
		ResourceManager rb = null;

		try {
			rb = client.getResourceBundle(locale);
		} catch (RmiApiException cex) {
			// A failure for "en" is not retried, since English is the fallback itself.
			if (locale.equals("en")) {
				// English must be working. So, if we were unable to load
				// the bundle, it's because of an
				// internal error.
				throw new JSPApiInternalException("InternalError",
						"Error in the localization: while loading the DEFAULT "
								+ "bundle (i.e locale = 'en').", cex);
			}
			// Try with English (which is the default language).
			// TODO: Log the following line to a LOG file.
			System.err.println("Impossible to load the localization file "
					+ "in " + locale + ". Try to load the default one "
					+ "(English localization file).");

			try {
				// The bean and session switch to "en" before the retry, so the switch remains even
				// if the retry fails, and later pages use English.
				setLocale("en");
				storeLocaleParam(context, "en");

				rb = client.getResourceBundle("en");
			} catch (Exception dex) {
				throw new JSPApiInternalException("InternalError",
						"Error in the localization: while loading the DEFAULT "
								+ "bundle (i.e locale = 'en').", dex);
			}

		}

		catch (Exception e) {

			// Reached only for other exceptions from the first load. Exceptions thrown inside the
			// RmiApiException handler above propagate directly, without analyzeException.
			JSPApiException bex = JSPUtil.analyzeException(e, "InternalError",
					"Internal Error while loading the bundle "
							+ "(for the localization) with the locale '"
							+ getLocale() + "'");

			throw bex;
		}

		return rb;
	}

	/**
	 * Load the message bundle for the given locale from the '/data/i18n/'
	 * folder of the web application. If it cannot be loaded, the English
	 * message bundle is loaded instead and "en" becomes the locale of the bean
	 * and of the session.
	 * 
	 * @param locale
	 *            String with the value for the requested locale.
	 * 
	 * @param client
	 *            reference to the client that can be used for creating the
	 *            bundle
	 * 
	 * @param context
	 *            the JSP page context
	 * 
	 * @throws JSPApiException
	 *             If the message bundle could not be loaded
	 */
	private ResourceManager loadMessageBundle(String locale,
			BasicClient client, PageContext context) throws JSPApiException {

		ResourceManager mb = null;

		// Get the resource's path.
		ServletContext sContext = context.getServletContext();
		String path = sContext.getRealPath("/data/i18n/") + "/";

		// Get the bundle from the client specified.
		try {
			// Only ConfigException triggers the English fallback. Any other exception propagates
			// unchanged.
			mb = client.getMessageBundle(locale, path);
		} catch (ConfigException cex) {
			if (locale.equals("en")) {
				// English must be working. So, if we were unable to load
				// the bundle, it's because of an
				// internal error.
				throw new JSPApiInternalException("InternalError",
						"Error in the localization: while loading the DEFAULT "
								+ "bundle (i.e locale = 'en').", cex);
			}
			// Try with English (which is the default language).
			// TODO: Log the following line to a LOG file.
			System.err.println("Impossible to load the localization file "
					+ "in " + locale + ". Try to load the default one "
					+ "(English localization file).");
			try {
				// As in loadBundle, the bean and session switch to "en" before the retry, and the
				// caller detects this by comparing locales.
				setLocale("en");
				storeLocaleParam(context, "en");

				mb = client.getMessageBundle("en", path);
			} catch (ConfigException dex) {
				throw new JSPApiInternalException("InternalError",
						"Error in the localization: while loading the DEFAULT "
								+ "bundle (i.e locale = 'en').", dex);
			}

		}

		return mb;
	}
}
