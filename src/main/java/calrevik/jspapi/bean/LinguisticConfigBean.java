package calrevik.jspapi.bean;

import java.util.Enumeration;
import java.util.Locale;

import javax.servlet.jsp.PageContext;

import calrevik.client.AccountSettingManager;
import calrevik.client.BasicClient;
import calrevik.client.QuerySetManager;
import calrevik.jspapi.JSPApiException;
import calrevik.jspapi.util.HtmlUtil;

/**
 * This java bean aggregates information about the linguistic configuration of
 * CALREVIK, and the end-user preferences. If the CLIR module is enabled, the
 * end-user can specify the language of his query. If the W@ module is
 * enabled, the end-user can specify what kind of enrichment he wants: the
 * target language (i.e the language of the enrichment), the background colors
 * for idioms and lexems, the key modifier and the mouse button that trigger
 * the call of the server. This java bean does the junction between the JSP
 * pages and the client.
 */
public class LinguisticConfigBean implements BeanLifeCycle {
	/**
	 * This flag indicates if the CLIR module is supported. If it is not, the
	 * end-user won't be able to specify the language of his query.
	 */
	private boolean queryTranslatable = false;
	/**
	 * This Enumeration contains the languages that can be chosen for the
	 * query.
	 */
	private Enumeration queryLanguages = null;
	/**
	 * This flag indicates if the W@ module is enabled or not.
	 */
	private boolean webAssistantEnabled = false;
	/**
	 * This Enumeration contains the target languages of the W@ module. It is
	 * only filled when the W@ module is enabled (i.e webAssistantEnabled is set
	 * to true).
	 */
	private Enumeration targetLanguages = null;
	/**
	 * This Enumeration contains the colors supported by the W@ module, read
	 * from the client property 'calrevik.WA.supportedColors'.
	 */
	private Enumeration waColors = null;
	/**
	 * This Enumeration contains the key modifiers that the end-user can link
	 * with the mouse button to trigger the W@.
	 */
	private Enumeration waKeyModifiers = null;
	/**
	 * This Enumeration contains the mouse buttons that the end-user can use to
	 * trigger the W@.
	 */
	private Enumeration waMouseButtons = null;
	/**
	 * If the CLIR module is supported, this flag tells whether the query of
	 * the end-user is translated. If nothing was stored for the end-user, it
	 * is set to 'true' when the configuration is restored.
	 */
	private boolean queryTranslated = false;
	/**
	 * The language preferred by the end-user for his query. By default, it is
	 * the display language of the user interface locale.
	 */
	private String favoriteQueryLanguage = null;
	/**
	 * This boolean flag is set to true when the end-user prefers to use the W@.
	 * This flag is only significant when the W@ module is enabled ( i.e
	 * 'webAssistantEnabled' = true).
	 */
	private boolean webAssistantUsed = false;
	/**
	 * This String is the language in which the end-user prefers to get his
	 * enrichments by the W@ module. This String is initialized with
	 * "QueryLanguage" (the enrichment in the language of the query).
	 */
	private String targetLanguage = "QueryLanguage";
	/**
	 * This String contains the color of the background of the idioms
	 * highlighted by the W@ (the default value of this String is "purple").
	 */
	private String idiomColor = "purple";
	/**
	 * This String contains the color of the background of the lexems
	 * highlighted by the W@ (the default value of this String is "orange").
	 */
	private String lexemeColor = "orange";
	/**
	 * This String contains the key modifier used along with the mouse button
	 * (the default value is "4").
	 */
	private String keyModifier = "4";
	/**
	 * This String contains the mouse button that triggers the W@ (the default
	 * value is "1").
	 */
	private String mouseButton = "1";

	// Bean properties

	public boolean isQueryTranslatable() {
		return queryTranslatable;
	}

	public boolean isQueryTranslated() {
		return queryTranslated;
	}

	public void setQueryTranslated(boolean queryTranslated) {
		this.queryTranslated = queryTranslated;
	}

	public String getFavoriteQueryLanguage() {
		return favoriteQueryLanguage;
	}

	public void setFavoriteQueryLanguage(String favoriteQueryLanguage) {
		// A null argument is stored as an empty string and anything else is lower-cased, so after
		// any call the field is never null. It is null only before the first call or after
		// clean(). For example "French" becomes "french".
		if (favoriteQueryLanguage == null)
			this.favoriteQueryLanguage = "";
		else
			this.favoriteQueryLanguage = favoriteQueryLanguage.toLowerCase();
	}

	public boolean isWebAssistantEnabled() {
		return webAssistantEnabled;
	}

	public boolean isWebAssistantUsed() {
		return webAssistantUsed;
	}

	public void setWebAssistantUsed(boolean webAssistantUsed) {
		this.webAssistantUsed = webAssistantUsed;
	}

	public String getTargetLanguage() {
		return targetLanguage;
	}

	public void setTargetLanguage(String targetLanguage) {
		this.targetLanguage = targetLanguage;
	}

	public String getIdiomColor() {
		return idiomColor;
	}

	public void setIdiomColor(String idiomColor) {
		this.idiomColor = idiomColor;
	}

	public String getLexemeColor() {
		return lexemeColor;
	}

	public void setLexemeColor(String lexemeColor) {
		this.lexemeColor = lexemeColor;
	}

	public String getKeyModifier() {
		return keyModifier;
	}

	public void setKeyModifier(String keyModifier) {
		this.keyModifier = keyModifier;
	}

	public String getMouseButton() {
		return mouseButton;
	}

	public void setMouseButton(String mouseButton) {
		this.mouseButton = mouseButton;
	}

	// BeanLifeCycle implementation
	/**
	 * Called when the JAVA bean is first created. The session variable named
	 * 'localizationBean' gives the Locale whose display language is the
	 * default query language.
	 */
	public void initialize(PageContext context) throws JSPApiException {
		// Get client in context
		BasicClient client = JSPUtil.getBasicClient(context);

		// Get LocalizationBean in context
		LocalizationBean locBean = (LocalizationBean) context
				.getAttribute("localizationBean",
						PageContext.SESSION_SCOPE);

		// Restore user linguistic config
		try {
			// The default query language is the locale's language name spelled in English: a "fr"
			// locale gives "French", which setFavoriteQueryLanguage lower-cases to "french". If
			// the session holds no 'localizationBean', the NullPointerException raised here is
			// caught below and reported as an InternalError.
			restoreLinguisticConfig(client, locBean.getLocaleObject()
					.getDisplayLanguage(Locale.ENGLISH));
		} catch (Exception e) {
			throw JSPUtil
					.analyzeException(
							e,
							"InternalError",
							"An Error occured while restoring the end-user accountSettings for the linguistic configuration [method initialize]");
		}
	}

	// BeanLifeCycle Implementation

	/**
	 * Called when the JSP bean is no more needed. Resets the properties, so
	 * the values could be garbage collected when the session is timedout.
	 */
	public void clean() {
		// Only these fields are reset, and webAssistantEnabled keeps its value. The W@ string
		// preferences become null rather than their initial defaults. They stay null until
		// restoreWebAssistantPreferences or a setter assigns them again.
		queryTranslatable = false;
		queryTranslated = false;
		favoriteQueryLanguage = null;
		queryLanguages = null;

		webAssistantUsed = false;
		waKeyModifiers = null;
		waMouseButtons = null;
		targetLanguages = null;
		waColors = null;
		targetLanguage = null;
		keyModifier = null;
		mouseButton = null;
		lexemeColor = null;
		idiomColor = null;
	}

	// Public methods

	public boolean hasMoreTargetLanguages() {
		// A null enumeration, before any restore or after clean(), reads as empty instead of
		// throwing.
		if (targetLanguages == null)
			return false;
		else
			return targetLanguages.hasMoreElements();
	}

	/**
	 * Returns the next target language of the W@ module.
	 * 
	 * @return String containing the next language.
	 */
	public String nextTargetLanguage() {
		// Each call consumes one element, and an exhausted Enumeration throws
		// NoSuchElementException, so callers check hasMoreTargetLanguages first. Only
		// restoreLinguisticConfig fills this list, so it can be walked once per restore.
		if (targetLanguages == null)
			return null;
		else
			return (String) targetLanguages.nextElement();
	}

	/**
	 * Initialize the enumeration 'queryLanguages'. This enumeration contains
	 * the languages that can be chosen for the query.
	 * 
	 * @param context
	 *            the JSP page Context
	 * @throws JSPApiException
	 *             if the list of supported language could not be computed
	 */
	public void doStartQueryLanguages(PageContext context)
			throws JSPApiException {
		// Get client in context
		JSPUtil.getBasicClient(context);

		try {
			// The query language list is the fixed single entry "english". No client property is
			// read to build it.
			queryLanguages = HtmlUtil.createEnumeration("english", ",");
		} catch (Exception e) {
			throw JSPUtil
					.analyzeException(
							e,
							"InternalError",
							"An error has been generated while restoring CLIR languages from the client properties.");
		}
	}

	/**
	 * Set the enumeration 'queryLanguages' to null.
	 */
	public void doStopQueryLanguages() {
		// After this, hasMoreQueryLanguages returns false and nextQueryLanguage returns null until
		// doStartQueryLanguages runs again.
		queryLanguages = null;
	}

	public boolean hasMoreQueryLanguages() {
		if (queryLanguages == null)
			return false;
		else
			return queryLanguages.hasMoreElements();
	}

	/**
	 * Returns a String containing a language.
	 * 
	 * @return String containing a language.
	 */
	public String nextQueryLanguage() {
		if (queryLanguages == null)
			return null;
		else
			return (String) queryLanguages.nextElement();
	}

	/**
	 * Initialize the W@ Key Modifiers enumeration. This enumeration contains
	 * the key modifiers that the end-user can link with the mouse button to
	 * trigger the W@.
	 * 
	 * @param context
	 *            the JSP page Context
	 * @throws JSPApiException
	 *             if the list of key modifiers could not be computed
	 */
	public void doStartWAKeyModifiers(PageContext context)
			throws JSPApiException {
		// Each call builds a fresh enumeration, so a page can walk the list again after exhausting
		// it. The field default "4" is one of these values.
		waKeyModifiers = HtmlUtil.createEnumeration("1,2,4", ",");
	}

	/**
	 * Set the W@ Key Modifiers enumeration to null.
	 */
	public void doStopWAKeyModifiers() {
		waKeyModifiers = null;
	}

	public boolean hasMoreWAKeyModifiers() {
		if (waKeyModifiers == null)
			return false;
		else
			return waKeyModifiers.hasMoreElements();
	}

	/**
	 * Returns a String containing the next "W@ key modifier".
	 * 
	 * @return String containing the next supported key modifier.
	 */
	public String nextWAKeyModifier() {
		if (waKeyModifiers == null)
			return null;
		else
			return (String) waKeyModifiers.nextElement();
	}

	/**
	 * Initialize the W@ Mouse Buttons enumeration. This enumeration contains
	 * the mouse buttons that the end-user can use to trigger the W@.
	 * 
	 * @param context
	 *            the JSP page Context
	 * @throws JSPApiException
	 *             if the list of mouse buttons could not be computed
	 */
	public void doStartWAMouseButtons(PageContext context)
			throws JSPApiException {
		// Each call builds a fresh enumeration. The field default "1" is one of these values.
		waMouseButtons = HtmlUtil.createEnumeration("1,2", ",");
	}

	/**
	 * Set the W@ Mouse Buttons enumeration to null.
	 */
	public void doStopWAMouseButtons() {
		waMouseButtons = null;
	}

	public boolean hasMoreWAMouseButtons() {
		if (waMouseButtons == null)
			return false;
		else
			return waMouseButtons.hasMoreElements();
	}

	/**
	 * Returns a String containing the next "W@ mouse button".
	 * 
	 * @return String containing the next supported mouse button.
	 */
	public String nextWAMouseButton() {
		if (waMouseButtons == null)
			return null;
		else
			return (String) waMouseButtons.nextElement();
	}

	/**
	 * Initialize the colors enumeration with the colors listed in the client
	 * property 'calrevik.WA.supportedColors'. It is used in JSP pages where the
	 * end-user can specify the background colors for idioms and lexems.
	 * 
	 * @param context
	 *            the JSP page Context
	 * @throws JSPApiException
	 *             if the list of supported colors could not be computed
	 */
	public void doStartWAColors(PageContext context) throws JSPApiException {
		// Get client in context
		BasicClient client = JSPUtil.getBasicClient(context);

		try {
			// The property value is split on commas. The default colors "purple" and "orange" are
			// not checked against this list.
			this.waColors = HtmlUtil.createEnumeration(client
					.getProperty("calrevik.WA.supportedColors"), ",");
		} catch (Exception e) {
			throw JSPUtil
					.analyzeException(
							e,
							"InternalError",
							"An error has been generated while restoring W@ colors from the client properties.");
		}
	}

	/**
	 * Set the enumeration 'waColors' to null.
	 */
	public void doStopWAColors() {
		waColors = null;
	}

	public boolean hasMoreWAColors() {
		if (waColors == null)
			return false;
		else
			return waColors.hasMoreElements();
	}

	/**
	 * Returns a String containing the next color.
	 * 
	 * @return String containing a color.
	 */
	public String nextWAColor() {
		if (waColors == null)
			return null;
		else
			return (String) waColors.nextElement();
	}

	/**
	 * Store in the user's accountSetting the linguistic properties he can set
	 * through the different JSP pages of the application: - The query
	 * language, if it is set - Whether or not the query is translated: only if
	 * the CLIR is supported - Whether or not the W@ is used: only if the W@ is
	 * enabled as well - If the W@ is used: the target language, the color of
	 * idioms, the color of lexemes, the key modifier and the mouse button.
	 * 
	 * @param context
	 *            the JSP page Context
	 */
	public void storeLinguisticConfig(PageContext context)
			throws JSPApiException {
		AccountSettingManager accMgr = JSPUtil
				.getAccountSettingManager(context);

		// All settings are set first and persisted by a single storeSettings call at the end. If
		// any setStringSetting throws, storeSettings is not reached.
		try {
			// Skipped only while the field is still null, i.e. no restore or setter has run since
			// creation or clean(). An empty string is written as is.
			if (null != favoriteQueryLanguage) {
				// Modify CLIR account settings
				accMgr.setStringSetting("SOURCE_LANGUAGE_CLIR_PROP",
						favoriteQueryLanguage);
			}
			// The W@ settings are nested inside the CLIR check. When CLIR is not supported,
			// nothing about the W@ is written even if webAssistantEnabled is true.
			if (queryTranslatable) {
				// Save user preferences if Multiling is enabled.
				accMgr.setStringSetting("IS_MULTILINGUAL_SEARCH_CLIR_PROP", String
						.valueOf(queryTranslated));
				// The detailed W@ preferences are written only when webAssistantUsed is true;
				// otherwise only the usage flag is set.
				if (webAssistantEnabled) {

					// Save W@ usage info
					accMgr.setStringSetting("WEBASSISTANT_USED", String
							.valueOf(webAssistantUsed));

					// If the W@ is used, store its other preferences.
					if (webAssistantUsed) {
						// Storage of target language
						accMgr.setStringSetting("WEBASSISTANT_TARGET_LANGUAGE",
								targetLanguage);

						accMgr.setStringSetting("WEBASSISTANT_IDIOM_COLOR",
								idiomColor);

						accMgr.setStringSetting("WEBASSISTANT_LEXEME_COLOR",
								lexemeColor);

						accMgr.setStringSetting("WEBASSISTANT_KEY_MODIFIER",
								keyModifier);

						accMgr.setStringSetting("WEBASSISTANT_CALLING_BUTTON",
								mouseButton);
					}
				}
			}

			// Save the changes
			accMgr.storeSettings();
		} catch (Exception e) {
			// Every failure, including one from storeSettings, is rethrown as a JSPApiException
			// with the "InternalError" code.
			throw JSPUtil
					.analyzeException(
							e,
							"InternalError",
							"An error has been generated while storingthe end user linguistic preferences in his accountSettings.");
		}
	}

	// Private methods

	/**
	 * Restore the end user linguistic server configuration, as well as his
	 * linguistic preferences, stored in the accountSettings and the query set.
	 * Most of them are needed by the HTML select components to initialize the
	 * options and to select the default option.
	 * 
	 * @param client
	 *            the BasicClient used by the end user
	 * @param defaultSrcLang
	 *            the query language used when none was stored
	 * @throws JSPApiException
	 *             if there was some error while restoring configuration values
	 *             or while retrieving the settings stored in the end user
	 *             accountSettings.
	 */
	private void restoreLinguisticConfig(BasicClient client,
			String defaultSrcLang) throws JSPApiException {
		AccountSettingManager accMgr = client.getAccountSettingManager();

		QuerySetManager qMgr = client.getQuerySetManager();

		try {
			// Is CLIR supported by the current server?
			queryTranslatable = HtmlUtil.isTrue(client
					.getProperty("calrevik.CLIR.isCLIRSupported"));

			// A null or empty value means nothing is stored in the query set yet. In that case
			// cross-language search defaults to on.
			String multiLang = null;
			if (queryTranslatable) {
				// Retrieve the cross language search flag in the query set.
				multiLang = qMgr
						.getProperty("IS_MULTILINGUAL_SEARCH_CLIR_PROP");
				if ((multiLang != null) && (!multiLang.equals(""))) {
					// Value has already been stored. Restore it.
					queryTranslated = HtmlUtil.isTrue(multiLang);
				} else {
					// Default value
					queryTranslated = true;
				}

				// The same must be done for W@.
				webAssistantEnabled = HtmlUtil.isTrue(client
						.getProperty("calrevik.WA.isWebAssistantEnabled"));

				// The W@ flag is read only when CLIR is supported. Otherwise webAssistantEnabled
				// keeps its previous value, which is false for a new bean. The colors are filled
				// here as well as in doStartWAColors, so the list is ready right after a restore.
				if (webAssistantEnabled) {
					// Restore list of supported target languages
					targetLanguages = HtmlUtil.createEnumeration("english", ",");

					// Fill the "waColors" Enumeration with target
					// server's supported colors.
					this.waColors = HtmlUtil.createEnumeration(client
							.getProperty("calrevik.WA.supportedColors"), ",");

					// A string to work with
					String stateValue = accMgr
							.getStringSetting("WEBASSISTANT_USED");
					// Use it to set the property 'used'
					if ((stateValue != null) && (!stateValue.equals(""))) {
						// As with the query flag, a missing or empty stored value makes the W@
						// used by default.
						setWebAssistantUsed(HtmlUtil.isTrue(stateValue));
					} else {
						// at the beginning, set to true as default value
						setWebAssistantUsed(true);
					}

					// If user prefers, to use W@, then initialize all
					// W@ service parameters.
					if (webAssistantUsed) {
						// Preferences are reloaded only when the W@ is used. Otherwise the fields
						// keep their current values, which may be null after clean().
						restoreWebAssistantPreferences(accMgr);
					}
				}
			} else {
				// CLIR is not supported: reset all the properties.
				clean();
			}

			// ------------------getting important preferences---------------
			// For the languages selectors.
			queryLanguages = HtmlUtil.createEnumeration("english", ",");

			// These steps run after the CLIR branch, so the query language list and the favorite
			// language are set even when clean() has just reset them.
			String favoriteLang = qMgr
					.getProperty("SOURCE_LANGUAGE_CLIR_PROP");

			// If the setting was saved in the query set.
			if (favoriteLang != null && !favoriteLang.equals("")) {
				setFavoriteQueryLanguage(favoriteLang);
			} else {
				// Default value is end user locale
				setFavoriteQueryLanguage(defaultSrcLang);
			}
		} catch (Exception e) {
			// This also catches JSPApiExceptions from restoreWebAssistantPreferences and passes
			// them again through analyzeException.
			throw JSPUtil
					.analyzeException(
							e,
							"InternalError",
							"An error has been generated while restoring the end user linguistic server configuration.");
		}
	}

	/**
	 * Restore into the local properties values the W@ preferences that were
	 * stored in the account Setting of the user; a default value is used for
	 * each preference that was not stored.
	 * 
	 * @param accMgr
	 *            the account Setting of the end user
	 * @throws JSPApiException
	 *             if their was some error while restoring preferences.
	 */
	private void restoreWebAssistantPreferences(AccountSettingManager accMgr)
			throws JSPApiException {
		try {
			// A string that will be used to work
			String value;

			// Set the W@ target language to the default value if none of the
			// service target languages was stored in the account settings.
			value = accMgr.getStringSetting("WEBASSISTANT_TARGET_LANGUAGE");

			// A null or empty stored value falls back to the same default as the field
			// initializer. These explicit defaults matter because clean() may have left the fields
			// null.
			if ((value != null) && (!value.equals(""))) {
				setTargetLanguage(value);
			} else {
				// default value if none has ever been stored.
				setTargetLanguage("QueryLanguage");
			}

			// Idem, for lexem, idiom colors
			value = accMgr.getStringSetting("WEBASSISTANT_LEXEME_COLOR");
			if ((value != null) && (!value.equals("")))
				setLexemeColor(value);
			else
				setLexemeColor("orange");

			value = accMgr.getStringSetting("WEBASSISTANT_IDIOM_COLOR");
			if ((value != null) && (!value.equals("")))
				setIdiomColor(value);
			else
				setIdiomColor("purple");

			// Now, restore the key modifier.
			value = accMgr.getStringSetting("WEBASSISTANT_KEY_MODIFIER");
			if ((value != null) && (!value.equals("")))
				setKeyModifier(value);
			else
				setKeyModifier("4");

			// Restore the mouse button.
			value = accMgr.getStringSetting("WEBASSISTANT_CALLING_BUTTON");
			if ((value != null) && (!value.equals("")))
				setMouseButton(value);
			else
				setMouseButton("1");
		} catch (Exception e) {
			throw JSPUtil
					.analyzeException(
							e,
							"InternalError",
							"An error has been generated while restoring the end user linguistic preferences.");
		}
	}
}
