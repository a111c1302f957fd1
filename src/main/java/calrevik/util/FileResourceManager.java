package calrevik.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.util.Locale;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.Vector;

public class FileResourceManager extends ResourceManager {
	static final long serialVersionUID = 123L;

	/* static to avoid loosing these values when the object need to be
	reseting because of a lack of resources on server side (serialization and
	Deserialization). All FileResourceManager share the same value for
	this properties. */

	public static String [] fileNames = null;
	/**
	 * Concatenated directly with the file name, so it needs a trailing separator: "/opt/i18n/" +
	 * "ui_fr.properties".
	 */
	private String basePath = null;

	public FileResourceManager(String path, String[] bundleNames, String extraLocales) {
		setBasePath(path);
		setFileNames(bundleNames);
		setSupportedLocale(extraLocales);
	}

	public FileResourceManager(String path, String[] bundleNames) {
		setBasePath(path);
		setFileNames(bundleNames);
	}

	public FileResourceManager() {
	}

	public void setBasePath(String path) {
		this.basePath = path;
	}

	/** Set file names of the properties.
	@param bundleNames array of name of the file containing the localize
	properties.
	*/

	public void setFileNames(String[] bundleNames) {
		// Static copy; the last call from any instance sets the list for all of them. A null
		// argument throws before the try.
		fileNames = new String[bundleNames.length];
		try {
			System.arraycopy(bundleNames, 0, fileNames, 0, bundleNames.length);
		}
		catch (Exception e) {
			System.err.println("Impossible to set the list of localization files."+
							   " Caught " + e);
		}
	}

	@Override
	public String getLocale(){
		return super.getLocale();
	}

	@Override
	public Locale getLocaleObject(){
		return super.getLocaleObject();
	}

	@Override
    protected void setLocale(String locale)
		throws ConfigException
	{
        super.setLocale(locale);
        // This also changes the JVM-wide default locale.
        Locale.setDefault(getLocaleObject());
    }

	/** Load the property configuration file choosen,
	then read the properties, if any.
	@param locale locale passed by the client
	@exception ConfigException if can't read a property.
	*/

	@Override
    public void loadBundle(String locale)
		throws ConfigException
	{
		// fileNames should not be empty !
		if (fileNames == null)
			throw new ConfigException("No file to load! First set the list of file name to load", "-");

		PropertyResourceBundle propres;
		Vector vector = new Vector();

		for (int n=0; n < fileNames.length; n++) {
			// Loads <name>_<locale>.properties, falling back to <name>_en.properties.
			propres = loadLocalizedBundle(fileNames[n], locale);
			vector.addElement(propres);
		}

		if (vector.isEmpty())
			throw new ConfigException("No property resource bundle loaded, " +
									  "so no localization available for your client ", "-");
		else
			setResourceBundle(vector);
		setLocale(locale);
	}

	@Override
	protected void initSupportedLocale() throws ConfigException {

	    Properties p = new Properties();

		String sp = System.getProperty("calrevik.extraLocales");
		if (sp != null) {
			p.put("calrevik.extraLocales", sp);
		}
		setSupportedLocale(sp);
	}

	/* Loads the localized property for the given locale extension, falling
	back to the English file if it can't be found.
	@param basename name of the properties file without the extension and
	   without the locale extension.
	*/

	private PropertyResourceBundle loadLocalizedBundle(String basename, String extension)
        throws ConfigException
	{
        StringBuffer filename = new StringBuffer();

        // Set - if they exist the locale-dependent bundles.
		filename.append(basename).append("_");
		// For basename "ui" and extension "fr" the name is "ui_fr.properties".
		filename.append(extension).append(".properties");

		try {
			return openBundle(filename.toString());
		}
		catch (Exception e) {
			// We can't find it on this directory,
			// try the en file unless it was the one requested
            System.err.println("Impossible to find " + filename.toString());
			// When English itself fails there is nothing to fall back to, so it throws.
			if (!extension.equals("en")) {
				System.err.println("Try to find " + basename + "_en.properties (English language) instead.");
				System.err.println("Please contact your administrator to solve this problem.");
                
				StringBuffer filename2 = new StringBuffer(basename).append("_");
				filename2.append("en").append(".properties");
				try {
					return openBundle(filename2.toString());
				}
                // if the DEFAULT en file can't be found, we throw a ConfigException
				catch (MalformedURLException ex) {
				 	throw new ConfigException("Impossible to find the DEFAULT file named ["+
										filename2.toString()+"], impossible to load file for "+
										"the localization. Caught " + ex, "-");
				}

				catch (IOException ex) {
					System.err.println("Impossible to read " + filename2.toString());
					throw new ConfigException("Impossible to read the file named ["+
										filename2.toString()+"], Localization unavailable. "+
										"Caught " + ex, "-");
				}
			}
			else { // the default file can't be found, we throw a ConfigException
				throw new ConfigException("Impossible to find the file named ["+
									filename.toString()+"], impossible to load file for "+
									"the localization. Caught " + e, "-");
			}
		}
	}

	private PropertyResourceBundle openBundle(String filename)
		throws MalformedURLException, IOException
	{
		FileInputStream instream = null;
		try {
			instream = new FileInputStream(new File(basePath + filename));
			// The bundle reads the whole stream in its constructor, so closing it in finally is
			// enough.
			return new PropertyResourceBundle(instream);
		} catch (MalformedURLException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} finally {
			if ( instream != null )
				instream.close();
		}
	}

///////////////////////////////////////////////////////
// Utilities - Serialization methods.
///////////////////////////////////////////////////////

	/** Write out the instance of this object.
	@param out is the output stream which the object will be write to.
	@exception IOException can't write this object to the stream.
	*/

	private void writeObject(ObjectOutputStream out) throws IOException {
        // A null is written as "", so a restored instance resolves names against the working
        // directory.
        out.writeUTF(basePath == null ? "" : basePath);
	}

	/** Read the instance of this object.
	@param in is the input stream where object is read.
	@exception IOException can't read the object from the stream.
	@exception ClassNotFoundException The class of this object is unknown.
	*/

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Must mirror writeObject.
        basePath = in.readUTF();
	}
}
