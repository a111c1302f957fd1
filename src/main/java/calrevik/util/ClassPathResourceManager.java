package calrevik.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

public class ClassPathResourceManager extends ResourceManager {
	static final long serialVersionUID = 123L;

	/* static to avoid loosing these values when the object need to be
	reseting because of a lack of resources on server side (serialization and
	Deserialization). All ClassPathResourceManager share the same value for
	this properties. */

	public static String [] fileNames = null;
	/**
	 * Written by writeObject. The static fileNames are not part of the serialized form.
	 */
	private String extraLocales = null;

	public ClassPathResourceManager(String[] bundleNames, String extraLocales) {
		setFileNames(bundleNames);
		setSupportedLocale(extraLocales);
	}

	public ClassPathResourceManager(String[] bundleNames) {
		setFileNames(bundleNames);
	}

	public ClassPathResourceManager() {
	}


	/** Set file names of the properties.
	@param bundleNames array of name of the file containing the localize
	properties.
	*/

	public void setFileNames(String[] bundleNames) {
		// A copy of the caller's array. It is static, so the last call from any instance sets the
		// list for all of them. A null argument throws before the try.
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
        // This also changes the JVM-wide default locale for every locale-sensitive call in the
        // process.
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

		Vector vector = new Vector();
		// Language-only locale with an empty country.
		Locale defaultloc = new Locale(locale, "");

		for (int n=0; n < fileNames.length; n++) {
			// One element per name, so the vector is empty only when fileNames has length zero.
			vector.addElement(loadPropsFromSystemBundle(fileNames[n], defaultloc));
		}

		if (vector.isEmpty())
			throw new ConfigException("No property resource bundle loaded, " +
									  "so no localization available for your client ", "-");
		else
			setResourceBundle(vector);
		// Set only after the bundles are installed, so a failed load leaves the previous locale in
		// place.
		setLocale(locale);
	}


	public void setExtraLocales(String extraLoc) {
		extraLocales = extraLoc;
    }

	@Override
	protected void initSupportedLocale() throws ConfigException {
		// The value comes from the calrevik.extraLocales system property at call time.
		setSupportedLocale(getExtraLocales());
	}

	/** Obtains the definition of the extra locales supported by
		the GUI from the system property calrevik.extraLocales.
	@return a string representing the supported extra locales.
	@throws ConfigException
	*/
	private String getExtraLocales() throws ConfigException {
		Properties p = new Properties();

		String sp = System.getProperty("calrevik.extraLocales");
		if (sp != null) {
			p.put("calrevik.extraLocales", sp);
		}

		return sp;
	}


///////////////////////////////////////////////////////
// Utilities - Serialization methods.
///////////////////////////////////////////////////////

	/** Write out the instance of this object.
	@param out is the output stream which the object will be write to.
	@exception IOException can't write this object to the stream.
	*/

	private void writeObject(ObjectOutputStream out) throws IOException {
        // A null is written as "", so after deserialization the field is "" rather than null.
        out.writeUTF(extraLocales == null ? "" : extraLocales);
	}

	/** Read the instance of this object.
	@param in is the input stream where object is read.
	@exception IOException can't read the object from the stream.
	@exception ClassNotFoundException The class of this object is unknown.
	*/

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Must read exactly what writeObject wrote, in the same order.
        extraLocales = in.readUTF();
	}
}
