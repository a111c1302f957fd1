/*
 * Stand-in for the back-end adapter kit (WDK) of the search server (calrevik.adapter.serverapi.WDKConfig),
 * which is not in this tree: the configuration the server gives the kit.
 */
package calrevik.adapter.serverapi;

import java.io.File;
import java.util.Properties;

public interface WDKConfig {

	boolean isTrue(String name);

	String getProperty(String name);

	String getProperty(String name, String deft);

	Properties getProperties();

	String getRoot();

	String getWrappersPath();

	String getCustomLibPath();

	WDKLog getWDKLog();

	File getFilterConfig();

	boolean shouldCheckLicense();
}
