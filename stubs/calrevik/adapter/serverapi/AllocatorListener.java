/*
 * Stand-in for the back-end adapter kit (WDK) of the search server (calrevik.adapter.serverapi.AllocatorListener),
 * which is not in this tree.
 */
package calrevik.adapter.serverapi;

public interface AllocatorListener {

	void WDKReloaded();
}
