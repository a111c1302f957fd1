package calrevik.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/** Loading and reading of the configuration properties.
*/

public final class PropsUtil {

	private static String trueValues[] = { "true", "yes", "on", "1" };
	private static String falseValues[] = { "false", "no", "off", "0" };

	private PropsUtil() {
	}

	/** Load a properties file.
		@param target the properties to fill, or null to get a new set
		@param path the path of the properties file
		@return the filled properties
		@throws ConfigException if the file can't be found or read
	*/
	public static Properties loadProperties(Properties target, String path)
		throws ConfigException
	{
		if (target == null)
			target = new Properties();

		FileInputStream in = null;
		try {
			in = new FileInputStream(path);
			target.load(in);
		}
		catch (IOException e) {
			throw new ConfigException("Can't read properties file", path, e);
		}
		finally {
			try {
				if (in != null) in.close();
			}
			catch (IOException e) {}
		}
		return target;
	}

	/** Read a boolean property value.
		@param value one of true, yes, on, 1 or false, no, off, 0 (any case)
		@return the boolean value
		@throws IllegalArgumentException if the value is none of them
	*/
	public static boolean isTrue(String value) {
		if (value != null) {
			String s = value.trim();
			for (int i = 0; i < trueValues.length; i++) {
				if (trueValues[i].equalsIgnoreCase(s)) return true;
				if (falseValues[i].equalsIgnoreCase(s)) return false;
			}
		}
		throw new IllegalArgumentException("Not a boolean value: " + value);
	}
}
