package calrevik.util;

/** Listener given to the backend information of the configuration,
	which belongs to the Config that loaded it.
*/

class BackendInfoListener {

	private Config owner;

	BackendInfoListener(Config owner) {
		this.owner = owner;
	}
}
