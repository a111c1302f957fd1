package calrevik.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

import calrevik.data.DomainConfig;

/** Load, parse, and play around with the config files.
*/

public class ConfigGenerator {

    // ----------------------------------------------------------------------
    // VARIABLES
    // ----------------------------------------------------------------------

	/** CVS tag for version tracking. */
	public static final String versionTag =
		"$Id: ConfigGenerator.java,v 1.1 2003/10/07 08:24:40 devuser Exp $";


    // If this option is set, will only generate prop files on the client-side
    private static String clientPropsPath = null;
    /**
     * Default target for the serialized DomainConfig when -generateClientProps is given.
     */
    private static String domainDumpPath = "dumpedDomains.ser";
    
    // ----------------------------------------------------------------------
    // Main method
    // ----------------------------------------------------------------------


    public static void main(String args[]) throws Exception
    {
        String docPath = null;
        File doc;
        String docRoot = null;

        // "." when -d is absent. The process exits on bad arguments.
        docPath = parseArguments (args);

        //Get path of the document root from the argument -d
        doc = new File(new File(docPath).getCanonicalPath());
        // We assume that our Config path is relative to the root
        File docfile = null;

        if (doc.isFile()) {
            // If the path names a file, its directory prefix becomes the root: "conf/site.props"
            // gives "conf/".
            docRoot = docPath.substring(0,docPath.lastIndexOf(doc.getName()));
        }
        else
            docRoot = docPath;

        // To be able to initialize the client side we have first
        // to initialize a specific HttpClientResourceManager (read localization bundles
        // from the Web Server).

        try {
            // The trailing slash lets bundle names resolve inside docRoot. English bundles are
            // loaded before any Config is built.
            URL url = new URL("file:"+docRoot+"/");
            ResourceManager rm = new HttpClientResourceManagerImpl(url);
            ResourceBundle.init(rm);
            ResourceBundle.loadBundle("en");
        }
        catch(Exception e) {
            e.printStackTrace();	
            System.out.println("ConfigGenerator has FAILED to init and "+
                               "load Client Bundles (Properties files). Caught:" + e);
            System.exit(1);
        }


        if(clientPropsPath != null) {
            try {

                // Here only generating props files for client-side use...
                Config c = new Config(docPath, true, true);
            
                // Filled by the Config constructor above, so it can only be read afterwards.
                Properties englishP = (Properties) Config.propertiesByLocale.get("en");
                System.out.println("\n\nGenerating client-side props in:"+clientPropsPath);
                englishP.store(new FileOutputStream(clientPropsPath), 
                               "#This is generated automatically by calrevik/util/ConfigGenerator");


                // The domain dump is written after the props file. A failure here still leaves the
                // props file on disk.
                System.out.println("Dumping serialized domain hierarchy into:"+domainDumpPath);
                DomainConfig hierarchy = DomainConfig.getConfig(DomainConfig.SYSTEM_CONFIG);

                ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(domainDumpPath));
                oos.writeObject(hierarchy);
                oos.close();

                // Checked after both files are written. Exit code 1 marks the run as failed even
                // though the files exist.
                if(Config.getConfigProperties() == null) {
                    System.out.println("ConfigGenerator has FAILED to retreive "+
                                       "client properties");
                    System.exit(1);
                }
            }
            catch (Exception e) {
                System.out.println("Impossible to generate client-side props. Caught"+e);
                e.printStackTrace();
                System.exit(1);
            }
        }
        else {

            System.out.println("----------------------------------------------------");
            System.out.println("Beginning of the Config test, please wait.");


        //Check the content of config Files and initialize it
            Config conf = checkProperties(docPath);        


        //Display the content of the props initialized for the client
            System.out.println("\n\n\nLocalized client properties for the config initialized in /calrevik/util/conf. Check that domain and attribute description are translated\n");
            dumpPreparedClientProps();

            System.out.println("End of the Config test, Ok.");
            System.out.println("----------------------------------------------------");

        }

        // Explicit exit code 0 ends the JVM even if other threads are still running.
        System.exit(0);
    }


    // ----------------------------------------------------------------------
    // method to test
    // ----------------------------------------------------------------------

    /**
     * Checks the status, configuration, parsing errors of the different elements.
     * Exits the process if any check fails.
     * @param docPath the path of the document root
     * @return the Config created last
     */
    public static Config checkProperties (String docPath)
    {
        Config sc = null;

        try {

            //We test here the booleans values
            if (Config.isInitialized()) {
                System.out.println("ConfigGenerator FAILED: Config.isInitialized() should return false");
                System.out.flush();
                System.exit(1);
            }
            if (Config.isClickEnabled()) {
                System.out.println("ConfigGenerator FAILED: Config.doClick() should return false");
                System.out.flush();
                System.exit(1);
            }
        
            //Test the initialization of the Config for the client and press that an exception not already catched
            //doesn't occured for the case where the config parameter isServer at true
            sc = new Config(docPath, false, true);
            // Built first with false, then with true; the second instance is returned.
            sc = new Config(docPath, true, true);
        }

        catch (Exception e) {
            System.out.println("ConfigGenerator FAILED: fatal error in init\n  " + e);
            e.printStackTrace();
            System.exit(1);
        }

        // Never null on return, because every failure path exits first.
        return sc;
    }


    /**
    * Dump the prepared client props for each locale.
    */
    public static void dumpPreparedClientProps() {
        Enumeration keys = Config.propertiesByLocale.keys();
        while(keys.hasMoreElements()) {
            String currentKey = (String) keys.nextElement();
            System.out.println("Locale: "+currentKey);
            System.out.println("Properties: ");
            // Cloned so the dummy values below do not change the shared Config properties.
            Properties current = (Properties) ((Properties) Config.propertiesByLocale.get(currentKey)).clone();
            // Trick to avoid phony comparison errors.
            if(current.containsKey("BUILD_NB")) {
                current.put("BUILD_NB", "dummy value assigned by ConfigGenerator to workaround "+
                            "false detection for properties with variable content.");
            }
            if(current.containsKey("calrevik.server.embeddedObjectServletUrl")) {        
                current.put("calrevik.server.embeddedObjectServletUrl", "dummy value assigned by ConfigGenerator to workaround "+
                            "false detection for properties with variable content.");
            }
            dumpProperties(current);
            System.out.println("\n\n");
        }
    }


	/** Parse the "-d" (document-root) and "-generateClientProps" options.
	* @param args arguments as passed in the main method
	* @return the document root argument.
    */
    private static String parseArguments(String[] args) {

        String docPath = ".";

        for (int i=0; i < args.length ; i++) {
            if (args[i].equals("-d")) {
                // -d without a following value exits with code 1.
                if ( i+1 < args.length)
                    docPath = args[i+1];
                else {
                    System.err.println("ConfigGenerator FAILED, -d option requires path to be given");
                    System.out.flush();
                    System.exit(1);
                }
                i++;
            }
            else if (args[i].equals("-generateClientProps")) {
                // this will generate the client-side prop file and the
                // serialized domain hierarchy.
                clientPropsPath = args[i+1];
                i++;
                domainDumpPath = args[i+1];
                i++;
            }
            else {
                // Any unrecognised argument exits with code 1.
                System.err.println("ConfigGenerator FAILED, usage: Config [-d <document root path>]"+
                                   " [-generateClientProps <clientPropsPath>]");
                System.out.flush();
                System.exit(1);
            }
        }
        return docPath;   
    }


    public static void dumpProperties(Properties p) {
        System.out.print("{");
        // propertyNames() includes defaults. Entries are separated by newlines, with none after
        // the last.
        Enumeration keys = p.propertyNames();	   	
        while(keys.hasMoreElements()) {
            String currentKey = (String) keys.nextElement();
            System.out.print(currentKey+"="+p.getProperty(currentKey));
            if(keys.hasMoreElements()) System.out.print("\n");
        }
        System.out.print("}");
    }   
} //ConfigGenerator
