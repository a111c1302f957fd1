/*
 * Supplies a class-path resource manager for the server that covers eight resource files.
 * loadBundle loads one property bundle per server file name for the given language and installs
 * them with setResourceBundle and setLocale. It then loads one bundle per client bundle name from
 * HttpClientResourceManagerImpl and checks that list too. The custom serialization methods write
 * and read nothing for this class's fields.
 */
package calrevik.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Locale;
import java.util.Vector;

public class ServerResourceManagerImpl extends 
    ClassPathResourceManager 
{

    static final long serialVersionUID = 123;

    public static final String [] SERVER_FILE_NAME_LIST = { 
        "ui", "data", "lang", "util", "server", "tools", "wrapper", "admin" };

    public ServerResourceManagerImpl(String extraLocales)
	throws ConfigException
    {
	setExtraLocales(extraLocales);
	initSupportedLocale();
        // Here the file names are set after the locale setup, while the no-argument constructor
        // sets only the file names.
        setFileNames(SERVER_FILE_NAME_LIST);
    }

    public ServerResourceManagerImpl() {  
        setFileNames(SERVER_FILE_NAME_LIST);
    }
    
    @Override
    public void loadBundle(String language) throws ConfigException{
	
	Vector serverVector = new Vector();
	Vector clientVector = new Vector();
	
	Locale l = new Locale(language,"");
	
        for (int i = 0; i < SERVER_FILE_NAME_LIST.length; i++) { 
            serverVector.addElement(loadPropsFromSystemBundle
                   (SERVER_FILE_NAME_LIST[i], l));
        }
	if (serverVector.isEmpty()) 
	    throw new ConfigException( "No SERVER property resource "+
                "bundle loaded, so no localization available for the server ","-");

	// The server bundles and locale are installed before the client bundles are loaded, so a
	// ConfigException from the client check leaves the new server language in place.
	setResourceBundle(serverVector);
	setLocale(language);

	for (int i = 0; i < HttpClientResourceManagerImpl.bundleNames.length; i++) {
	    clientVector.addElement(loadPropsFromSystemBundle
                (HttpClientResourceManagerImpl.bundleNames[i], l));
	}
	if (clientVector.isEmpty()) 
	    throw new ConfigException("No CLIENT property resource "+
                  "bundle loaded, so no localization available for the HTTP client ","-");


    }

    // Custom serialization: nothing is written
    private void writeObject(ObjectOutputStream s) throws IOException {
	// Nothing 
    }
  
    private void readObject(ObjectInputStream s) 
	throws IOException, ClassNotFoundException
    {
	// Nothing 
    }
}
