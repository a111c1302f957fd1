package calrevik.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Holds the localized messages of one locale and the translation tables
 * (attributes, backends, domains, operators) between internal names and
 * display names. The loaded texts are kept in serializable tables, so that
 * the server can hand a ResourceManager to its clients.
 */
public abstract class ResourceManager implements Serializable
{
	static final long serialVersionUID = 123L;

	/** The locale always supported */
	public static final String DEFAULT_LOCALE = "en";

	private String locale = DEFAULT_LOCALE;
	private Locale localeObject = new Locale(DEFAULT_LOCALE, "");
	private String[] supportedLocales = { DEFAULT_LOCALE };

	/** Messages by key, merged from the loaded bundles */
	private Hashtable messages = new Hashtable(500);

	private Properties attributeTranslations = new Properties();
	private Properties backendTranslations = new Properties();
	private Properties domainTranslations = new Properties();
	private Hashtable reverseAttributeTranslations = new Hashtable();
	private Hashtable reverseBackendTranslations = new Hashtable();
	private Hashtable reverseDomainTranslations = new Hashtable();

	/** Load the properties of the given locale.
	@param locale the language code of the locale
	@exception ConfigException if the properties can't be read.
	*/
	public abstract void loadBundle(String locale) throws ConfigException;

	/** Sets the supported locales from the configuration of the manager.
	*/
	protected abstract void initSupportedLocale() throws ConfigException;

	public String getLocale() {
		return locale;
	}

	public Locale getLocaleObject() {
		return localeObject;
	}

	protected void setLocale(String locale) throws ConfigException {
		if (locale == null || locale.trim().length() == 0)
			throw new ConfigException("No locale given", "locale");
		this.locale = locale.trim();
		this.localeObject = new Locale(this.locale, "");
	}

	/** Sets the supported locales: the default one plus the given ones.
	@param extraLocales comma separated language codes, may be null
	*/
	public void setSupportedLocale(String extraLocales) {
		Vector list = new Vector(5);
		list.addElement(DEFAULT_LOCALE);
		if (extraLocales != null) {
			StringTokenizer tokens = new StringTokenizer(extraLocales, ",");
			while (tokens.hasMoreTokens()) {
				String token = tokens.nextToken().trim();
				if (token.length() > 0 && !list.contains(token))
					list.addElement(token);
			}
		}
		supportedLocales = new String[list.size()];
		list.copyInto(supportedLocales);
	}

	public String[] getSupportedLocale() {
		return supportedLocales;
	}

	public Locale[] getSupportedLocaleObject() {
		Locale[] result = new Locale[supportedLocales.length];
		for (int i = 0; i < supportedLocales.length; i++)
			result[i] = new Locale(supportedLocales[i], "");
		return result;
	}

	/** Replaces the messages with the ones of the given bundles.
	@param bundles a Vector of java.util.ResourceBundle; the first bundles win
	*/
	protected void setResourceBundle(Vector bundles) {
		Hashtable table = new Hashtable(500);
		for (int i = bundles.size() - 1; i >= 0; i--) {
			java.util.ResourceBundle bundle = (java.util.ResourceBundle) bundles.elementAt(i);
			for (Enumeration keys = bundle.getKeys(); keys.hasMoreElements();) {
				String key = (String) keys.nextElement();
				table.put(key, bundle.getString(key));
			}
		}
		messages = table;
	}

	/** Loads the bundle baseName_language.properties from the class path,
	falling back to the English one.
	*/
	protected PropertyResourceBundle loadPropsFromSystemBundle(String baseName, Locale locale)
		throws ConfigException
	{
		String name = baseName + "_" + locale.getLanguage() + ".properties";
		InputStream in = ResourceManager.class.getClassLoader().getResourceAsStream(name);
		if (in == null && !DEFAULT_LOCALE.equals(locale.getLanguage())) {
			name = baseName + "_" + DEFAULT_LOCALE + ".properties";
			in = ResourceManager.class.getClassLoader().getResourceAsStream(name);
		}
		if (in == null)
			throw new ConfigException("Can't find the bundle " + name + " in the class path", baseName);
		return readBundle(in, name);
	}

	/** Loads the bundle baseName_locale.properties relative to the given URL,
	falling back to the English one.
	*/
	protected PropertyResourceBundle loadPropsFromHttp(String baseName, String locale, URL base)
		throws ConfigException
	{
		URL url = null;
		try {
			url = new URL(base, baseName + "_" + locale + ".properties");
			return readBundle(url.openStream(), url.toString());
		}
		catch (IOException e) {
			if (DEFAULT_LOCALE.equals(locale))
				throw new ConfigException("Can't read the bundle " + url + ". Caught " + e, baseName);
			return loadPropsFromHttp(baseName, DEFAULT_LOCALE, base);
		}
	}

	private PropertyResourceBundle readBundle(InputStream in, String name) throws ConfigException {
		try {
			try {
				return new PropertyResourceBundle(in);
			}
			finally {
				in.close();
			}
		}
		catch (IOException e) {
			throw new ConfigException("Can't read the bundle " + name + ". Caught " + e, name);
		}
	}

	/** @return true if the internal names of the domains are translated when stored */
	public boolean needsTranslation() {
		return false;
	}

	/** @return the message of the given key, the key itself if there is none */
	public String getMessage(String key) {
		String message = (String) messages.get(key);
		if (message == null)
			return key;
		return message;
	}

	/** @return the message of the given key, formatted with the given parameters */
	public String getCompoundMessage(String key, Object[] params) {
		try {
			return new MessageFormat(getMessage(key), localeObject).format(params);
		}
		catch (IllegalArgumentException e) {
			return getMessage(key);
		}
	}

	/** Builds the operator translation tables. Operators are not translated by default. */
	public void setOperatorTranslationTable() {
	}

	public String getOperatorTranslation(boolean toDisplay, String operator) {
		return operator;
	}

	public void setAttributeTranslationTable(Properties table) {
		attributeTranslations = table;
		reverseAttributeTranslations = reverse(table);
	}

	public void setBackendTranslationTable(Properties table) {
		backendTranslations = table;
		reverseBackendTranslations = reverse(table);
	}

	public void setDomainTranslationTable(Properties table) {
		domainTranslations = table;
		reverseDomainTranslations = reverse(table);
	}

	/** @param toDisplay true from the internal name to the display name, false the other way */
	public String getAttributeTranslation(boolean toDisplay, String name) {
		return translate(toDisplay, name, attributeTranslations, reverseAttributeTranslations);
	}

	public String getBackendTranslation(boolean toDisplay, String name) {
		return translate(toDisplay, name, backendTranslations, reverseBackendTranslations);
	}

	public String getDomainTranslation(boolean toDisplay, String name) {
		return translate(toDisplay, name, domainTranslations, reverseDomainTranslations);
	}

	/** Languages are translated by the messages LanguageTranslation.&lt;name&gt; */
	public String getLanguageTranslation(boolean toDisplay, String name) {
		if (name == null)
			return null;
		if (toDisplay) {
			String display = (String) messages.get("LanguageTranslation." + name);
			return display == null ? name : display;
		}
		for (Enumeration keys = messages.keys(); keys.hasMoreElements();) {
			String key = (String) keys.nextElement();
			if (key.startsWith("LanguageTranslation.") && name.equals(messages.get(key)))
				return key.substring("LanguageTranslation.".length());
		}
		return name;
	}

	private static String translate(boolean toDisplay, String name, Properties table, Hashtable reverse) {
		if (name == null)
			return null;
		String result = (String) (toDisplay ? table.get(name) : reverse.get(name));
		return result == null ? name : result;
	}

	private static Hashtable reverse(Properties table) {
		Hashtable reverse = new Hashtable(table.size() + 1);
		for (Enumeration keys = table.keys(); keys.hasMoreElements();) {
			Object key = keys.nextElement();
			reverse.put(table.get(key), key);
		}
		return reverse;
	}
}
