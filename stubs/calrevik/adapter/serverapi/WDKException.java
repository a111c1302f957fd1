/*
 * Stand-in for the back-end adapter kit (WDK) of the search server (calrevik.adapter.serverapi.WDKException),
 * which is not in this tree.
 */
package calrevik.adapter.serverapi;

import calrevik.adapter.definition.AdapterException;

public class WDKException extends AdapterException {

	private String customMsg;
	private String property;

	/** @param customMsg the message, may be null
		@param property the setting in error
	*/
	public WDKException(String customMsg, String property) {
		super(customMsg == null ? property : customMsg + " [" + property + "]");
		this.customMsg = customMsg;
		this.property = property;
	}

	public String getCustomMsg() {
		return customMsg;
	}

	public String getProperty() {
		return property;
	}
}
