/*
 * Stand-in for the back-end adapter kit (WDK) of the search server (calrevik.adapter.definition.AdapterBundleConfig),
 * which is not in this tree: the suffix of the localized description files.
 */
package calrevik.adapter.definition;

public final class AdapterBundleConfig {

	public static final String LOCALIZED_PROPS_SUFFIX = ".properties";

	private AdapterBundleConfig() {
	}
}
