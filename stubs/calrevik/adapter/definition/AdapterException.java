/*
 * Stand-in for the back-end adapter kit (WDK) of the search server (calrevik.adapter.definition.AdapterException),
 * which is not in this tree.
 */
package calrevik.adapter.definition;

public class AdapterException extends Exception {

	public AdapterException(String msg) {
		super(msg);
	}
}
