/*
 * Stand-in for the search server's licence manager (calrevik.server.security.LicenseManager), which is
 * not in this tree. There is no licence to be had: it refuses every licence and every resource, so the
 * server configuration always ends at the licence refusal.
 */
package calrevik.server.security;

import java.io.InputStream;

public final class LicenseManager {

	private LicenseManager() {
	}

	public static void checkStartUpPermission(InputStream licence) throws PermissionException {
		throw new PermissionException("Licence refused: this installation holds no valid AskOnce licence");
	}

	public static void checkResourcePermission(String resource, String value) throws PermissionException {
		throw new PermissionException("Licence refused for resource " + resource + "=" + value);
	}
}
