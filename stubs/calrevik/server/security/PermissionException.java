/*
 * Stand-in for the search server's licence refusal (calrevik.server.security.PermissionException), which
 * is not in this tree.
 */
package calrevik.server.security;

public class PermissionException extends Exception {

	public PermissionException(String msg) {
		super(msg);
	}
}
