/*
 * Carries one Web Assistant result: error text, script, and source and target languages with their
 * expressions. There are no setters, so the six-argument constructor fixes all values, and the
 * no-argument one leaves them all null.
 */
package calrevik.jspapi.bean;

/**
 * This class defines Web Assistant entry.
 * 
 */
public class WebAssistantResultBean {

	private String error           = null;
	private String script          = null;
	private String srcLanguage     = null;
	private String srcExpr         = null;
	private String trgLanguage     = null;
	private String trgExpr         = null;

	// Constructor
	public WebAssistantResultBean() {
	}

	public WebAssistantResultBean( String error,
								   String script,
								   String srcLanguage,
								   String srcExpr,
								   String trgLanguage,
								   String trgExpr ) {
		this.error = error;
		this.script = script;
		// Languages are lowercased with the default locale, and a null language stays null. All
		// other fields are kept as given.
		if( srcLanguage != null )
			this.srcLanguage = srcLanguage.toLowerCase();
		this.srcExpr = srcExpr;
		if ( trgLanguage != null )
			this.trgLanguage = trgLanguage.toLowerCase();
		this.trgExpr = trgExpr;
	}
	
	public String getError() {
		return error;
	}

	public String getScript() {
		return script;
	}

	public String getSrcLanguage() {
		return srcLanguage;
	}

	public String getSrcExpr() {
		return srcExpr;
	}

	public String getTrgLanguage() {
		return trgLanguage;
	}

	public String getTrgExpr() {
		return trgExpr;
	}
}
