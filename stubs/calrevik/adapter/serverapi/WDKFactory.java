/*
 * Stand-in for the back-end adapter kit (WDK) of the search server (calrevik.adapter.serverapi.WDKFactory),
 * which is not in this tree: it keeps the server's configuration and makes the allocator of its
 * wrappers directory. The kit checks no licence of its own.
 */
package calrevik.adapter.serverapi;

import java.io.File;

public final class WDKFactory {

	private static WDKConfig config = null;

	private WDKFactory() {
	}

	public static void init(WDKConfig wdkConfig, boolean quiet) throws WDKException {
		String path = wdkConfig.getWrappersPath();
		if (path == null || !new File(path).isDirectory())
			throw new WDKException("Wrappers directory not found", "calrevik.wrapperPath");
		config = wdkConfig;
		if (!quiet)
			config.getWDKLog().traceMsg("Adapter kit initialized on " + path);
	}

	public static Allocator getAllocator(boolean useAllocator) throws WDKException {
		if (config == null)
			throw new WDKException("Adapter kit not initialized", "calrevik.wrapperPath");
		return new Allocator(new File(config.getWrappersPath()));
	}
}
