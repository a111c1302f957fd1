/*
 * Supplies a class-path resource manager for the client side that loads the "data", "lang" and
 * "util" resource files and keeps a two-way operator translation table.
 * setOperatorTranslationTable fills both hashtables, and getOperatorTranslation reads one of them
 * depending on the direction asked for. The custom serialization methods carry only those two
 * tables. A lookup made before the table is built finds nothing and returns the key unchanged.
 */
package calrevik.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

import calrevik.data.DataConstants;

public class RmiClientResourceManagerImpl extends ClassPathResourceManager{

    static final long serialVersionUID = 123;

    public static final String [] CLIENT_FILE_NAME_LIST = { 
	"data", "lang", "util" };
    /**
     * Maps internal operator labels to the text shown to the client; the empty table created here
     * stays empty until setOperatorTranslationTable runs.
     */
    private Hashtable operatorTranslations = new Hashtable(10);
    /**
     * Inverse of operatorTranslations, mapping client text back to internal labels.
     */
    private Hashtable reverseOperatorTranslations =  new Hashtable(10);

    public RmiClientResourceManagerImpl(String extraLocales) 
	throws ConfigException
    {
        setFileNames(CLIENT_FILE_NAME_LIST);
	setExtraLocales(extraLocales);
	initSupportedLocale();
    }

    public RmiClientResourceManagerImpl() {
        setFileNames(CLIENT_FILE_NAME_LIST);
    }

    @Override
    public void setOperatorTranslationTable(){
	// Both tables are replaced rather than cleared, so each call rebuilds them from the messages
	// returned at that moment instead of adding to earlier entries.
	reverseOperatorTranslations = new Hashtable();
	operatorTranslations = new Hashtable();
	
	// Symbolic comparison operators map to themselves in both directions.
	operatorTranslations.put("<","<");
	reverseOperatorTranslations.put("<","<");
	
	operatorTranslations.put("<=","<=");
	reverseOperatorTranslations.put("<=","<=");
	
	operatorTranslations.put("=","=");
	reverseOperatorTranslations.put("=","=");	
	
	operatorTranslations.put(">=",">=");
	reverseOperatorTranslations.put(">=",">=");	
	
	operatorTranslations.put(">",">");
	reverseOperatorTranslations.put(">",">");	
	
	operatorTranslations.put(DataConstants.NONE_CONSTRAINT_LABEL,
				 getMessage("Constraint.OperatorNone"));
	// The reverse key is the localized text, so if two operator messages resolve to the same text,
	// the later put overwrites the earlier one and that text maps back to the later label.
	reverseOperatorTranslations.put(getMessage("Constraint.OperatorNone"),DataConstants.NONE_CONSTRAINT_LABEL);
	
	operatorTranslations.put(DataConstants.CONTAINS_CONSTRAINT_LABEL,
				 getMessage("Constraint.OperatorContains"));
	reverseOperatorTranslations.put(getMessage("Constraint.OperatorContains"),DataConstants.CONTAINS_CONSTRAINT_LABEL);
					
	operatorTranslations.put(DataConstants.EQUALS_TO_CONSTRAINT_LABEL,
				 getMessage("Constraint.OperatorEquals"));
	reverseOperatorTranslations.put(getMessage("Constraint.OperatorEquals"),DataConstants.EQUALS_TO_CONSTRAINT_LABEL);
	
	operatorTranslations.put(DataConstants.AFTER_CONSTRAINT_LABEL,
				 getMessage("Constraint.OperatorAfter"));
	reverseOperatorTranslations.put(getMessage("Constraint.OperatorAfter"),DataConstants.AFTER_CONSTRAINT_LABEL);
	
	operatorTranslations.put(DataConstants.BEFORE_CONSTRAINT_LABEL,
				 getMessage("Constraint.OperatorBefore"));
	reverseOperatorTranslations.put(getMessage("Constraint.OperatorBefore"),DataConstants.BEFORE_CONSTRAINT_LABEL);
	
	operatorTranslations.put("BETWEEN",
				 getMessage("Constraint.OperatorBetween"));
	reverseOperatorTranslations.put(getMessage("Constraint.OperatorBetween"),"BETWEEN");

    }
    

    @Override
    public String getOperatorTranslation(boolean ToClient, String operatorKey){
	// A true flag reads the internal-to-client table and false reads the client-to-internal one;
	// for example "<" gives "<" either way. A key absent from the chosen table falls through and
	// comes back unchanged, with a console warning only when the locale is not "en". Hashtable
	// throws NullPointerException on a null key.
	if (ToClient == true) {
	    if(operatorTranslations.containsKey(operatorKey)){
		return (String) operatorTranslations.get(operatorKey);
	    }
	    else{
		if (!getLocale().equals("en")){
		    System.out.println("ResourceManager.getOperatorTranslation() : " +
                                       "Unable to translate the Operator Name  '"
                                       + operatorKey + 
                                       "' in the client locale. " +
                                       "This Operator is NOT TRANSLATED ... ");
		}
	    }
	}
	else{
	    if(reverseOperatorTranslations.containsKey(operatorKey)){
		return (String) reverseOperatorTranslations.get(operatorKey);
	    }
	    else{
		if (!getLocale().equals("en")){
		    System.out.println("ResourceManager.getOperatorTranslation() : " +
                                       "Unable to translate the Operator Name  '"
                                       + operatorKey + 
                                       "' in the internal Calrevik language. " +
                                       "This Operator is NOT TRANSLATED ... ");
		}
	    }
	}
	return operatorKey;
    }

    // Custom serialization of the translation tables
    private void writeObject(ObjectOutputStream s) throws IOException {
        // readObject must read the two tables back in this same order.
        s.writeObject(operatorTranslations);
        s.writeObject(reverseOperatorTranslations);
    }
  
   private void readObject(ObjectInputStream s) 
	throws IOException, ClassNotFoundException
   {
        operatorTranslations = (Hashtable) s.readObject();
        reverseOperatorTranslations =  (Hashtable) s.readObject();
    }
   
}
