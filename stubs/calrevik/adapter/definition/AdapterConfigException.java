/*
 * Stand-in for the back-end adapter kit (WDK) of the search server (calrevik.adapter.definition.AdapterConfigException),
 * which is not in this tree: a back-end whose configuration can't be read.
 */
package calrevik.adapter.definition;

public class AdapterConfigException extends AdapterException {

	public AdapterConfigException(String msg) {
		super(msg);
	}
}
