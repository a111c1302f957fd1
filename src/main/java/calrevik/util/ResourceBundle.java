package calrevik.util;

import java.util.Locale;

/**
 * Static access to the ResourceManager of the running program: its messages,
 * locales and translations. Until a manager is given with init(), the
 * messages are their keys and no translation is done.
 */
public class ResourceBundle
{
	/** The default locale (English) */
	public static final Locale DEFAULT_LOCALE_OBJ = new Locale(ResourceManager.DEFAULT_LOCALE, "");

	private static ResourceManager manager = null;

	/** Sets the manager used by the program. */
	public static synchronized void init(ResourceManager resourceManager) {
		manager = resourceManager;
	}

	public static boolean isInitialized() {
		return manager != null;
	}

	/** Loads the messages of the given locale in the manager. */
	public static void loadBundle(String locale) throws ConfigException {
		if (manager == null)
			throw new ConfigException("No resource manager initialized", "locale");
		manager.loadBundle(locale);
	}

	public static String getMessage(String key) {
		if (manager == null)
			return key;
		return manager.getMessage(key);
	}

	public static String getCompoundMessage(String key, Object[] params) {
		if (manager == null)
			return key;
		return manager.getCompoundMessage(key, params);
	}

	public static String getLocale() {
		if (manager == null)
			return ResourceManager.DEFAULT_LOCALE;
		return manager.getLocale();
	}

	public static Locale getLocaleObject() {
		if (manager == null)
			return DEFAULT_LOCALE_OBJ;
		return manager.getLocaleObject();
	}

	public static String[] getSupportedLocale() {
		if (manager == null)
			return new String[] { ResourceManager.DEFAULT_LOCALE };
		return manager.getSupportedLocale();
	}

	public static Locale[] getSupportedLocaleObject() {
		if (manager == null)
			return new Locale[] { DEFAULT_LOCALE_OBJ };
		return manager.getSupportedLocaleObject();
	}

	public static boolean needsTranslation() {
		return manager != null && manager.needsTranslation();
	}

	public static String getAttributeTranslation(boolean toDisplay, String name) {
		if (manager == null)
			return name;
		return manager.getAttributeTranslation(toDisplay, name);
	}

	public static String getDomainTranslation(boolean toDisplay, String name) {
		if (manager == null)
			return name;
		return manager.getDomainTranslation(toDisplay, name);
	}
}
