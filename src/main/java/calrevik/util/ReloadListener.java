package calrevik.util;

/** Listener called by Config once the wrappers have been reloaded.
*/

public interface ReloadListener {

	void reload();
}
