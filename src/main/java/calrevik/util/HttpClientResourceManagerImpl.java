package calrevik.util;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;

public class HttpClientResourceManagerImpl extends ResourceManager {
	
	static final long serialVersionUID = 123L;
	
	/**
	 * Bundles are loaded in this order. With five names the loaded list is never empty.
	 */
	public static final String [] bundleNames = 
		{  "ui",
		   "util",
		   "client",
		   "data",
		   "lang"
		};

	private URL baseUrl = null;
	
	public HttpClientResourceManagerImpl(URL base) {
		// The base should end with "/": resolving "conf/server.conf" against "file:/a/b/" gives
		// "file:/a/b/conf/server.conf", while without the slash "b" would be replaced.
		baseUrl = base; }

	/** Load the property localized. This method has to be called at
		last one time after having created the object.
		@param locale used to obtain the correct property files.
	*/

	@Override
    public void loadBundle(String locale) throws ConfigException
	{
		Vector vector = new Vector();

		for (int n=0; n < bundleNames.length; n++) {
			vector.addElement(loadPropsFromHttp(bundleNames[n], locale, baseUrl));
		}

		if (vector.isEmpty())
			throw new ConfigException("No CLIENT property resource bundle loaded, " + 
									  "so no localization available for the HTTP client ", "-");
		else
			setResourceBundle(vector);
		// Set only after the bundles are installed.
		setLocale(locale);
	}

	@Override
	public boolean needsTranslation()  {	return true; }

	@Override
	protected void initSupportedLocale() throws ConfigException {
		// Reads the extra locales from server.conf relative to the base URL

        URL additionalServerConfUrl = null;
        Properties p = null;

		try {
            // Read through the base URL, so server.conf must sit under the same root as the
            // bundles.
            additionalServerConfUrl = 
                new URL(baseUrl,"conf/server.conf");
		}
		catch (MalformedURLException e) {
			throw new ConfigException("Can't load server.conf", "-");
		}

		try{
            DataInputStream input = new 
                DataInputStream(new BufferedInputStream(
                    additionalServerConfUrl.openConnection().getInputStream()));

            p = new Properties();
			// The finally closes the stream even when parsing fails. Read errors become a
			// ConfigException.
			try {
				p.load(input);
			}
			finally {
				input.close();
			}
		}
		catch (IOException e) {
			throw new ConfigException("Can't read server.conf from " + 
									  additionalServerConfUrl, "-");
		}

		// p is always non-null here, because failures throw above. A missing property passes null.
		if (p != null) 
			setSupportedLocale(p.getProperty("calrevik.extraLocales"));
	}

///////////////////////////////////////////////////////
// Utilities - Serialization methods.
///////////////////////////////////////////////////////

	/** Write out the instance of this object.
	@param out is the output stream which the object will be write to.
	@exception IOException can't write this object to the stream.
	*/

	private void writeObject(ObjectOutputStream out)throws IOException {
		// URL is serializable, so the whole object is written; readObject must read it back with
		// the same call order.
		out.writeObject(baseUrl);
	}

	/** Read the instance of this object.
	@param in is the input stream where object is read.
	@exception IOException can't read the object from the stream.
	@exception ClassNotFoundException The class of this object is unknown.
	*/

	private void readObject(ObjectInputStream in) 
		throws IOException, ClassNotFoundException 
	{
		baseUrl = (URL) in.readObject();
	}
}
