/*
 * Stand-in for the back-end adapter kit (WDK) of the search server (calrevik.adapter.definition.BackendConfig),
 * which is not in this tree: the settings of one back-end, read from <wrappers>/<name>.properties, and
 * its localized settings from <wrappers>/<name>_<language>.properties.
 */
package calrevik.adapter.definition;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class BackendConfig {

	private String backendName;
	private File directory;
	private Properties properties = new Properties();

	public BackendConfig(String backendName, File directory) throws AdapterConfigException {
		this.backendName = backendName;
		this.directory = directory;
		if (!load(properties, backendName + AdapterBundleConfig.LOCALIZED_PROPS_SUFFIX))
			throw new AdapterConfigException("No configuration for back-end " + backendName + " in " + directory);
	}

	public String getBackendName() {
		return backendName;
	}

	public Properties getProperties() {
		return properties;
	}

	public String getProperty(String key) {
		return properties.getProperty(key);
	}

	/** @return the value in the back-end's file for the language, null if there is none */
	public String getLocalizedProperty(String key, String language) {
		Properties localized = new Properties();
		load(localized, backendName + "_" + language + AdapterBundleConfig.LOCALIZED_PROPS_SUFFIX);
		return localized.getProperty(key);
	}

	private boolean load(Properties p, String fileName) {
		File file = new File(directory, fileName);
		if (!file.isFile())
			return false;
		try (InputStream in = new FileInputStream(file)) {
			p.load(in);
			return true;
		}
		catch (IOException e) {
			return false;
		}
	}
}
