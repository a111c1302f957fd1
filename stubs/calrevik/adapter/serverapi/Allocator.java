/*
 * Stand-in for the back-end adapter kit (WDK) of the search server (calrevik.adapter.serverapi.Allocator),
 * which is not in this tree: it gives the configuration of the back-ends found in the wrappers directory.
 * Back-ends are never reloaded, so the listeners are never called.
 */
package calrevik.adapter.serverapi;

import java.io.File;

import calrevik.adapter.definition.AdapterConfigException;
import calrevik.adapter.definition.BackendConfig;

public class Allocator {

	private File wrappersDirectory;

	Allocator(File wrappersDirectory) {
		this.wrappersDirectory = wrappersDirectory;
	}

	public BackendConfig getBackendConfig(String backendName) throws AdapterConfigException {
		return new BackendConfig(backendName, wrappersDirectory);
	}

	public void registerListener(AllocatorListener listener) {
	}
}
