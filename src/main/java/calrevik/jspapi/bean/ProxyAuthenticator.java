/*
 * Supplies the configured proxy credentials to java.net authentication requests, but only when the
 * requesting host and port equal the configured ones.
 */
package calrevik.jspapi.bean;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

class ProxyAuthenticator extends Authenticator {
  final String host, port, username, password;

  final JSPConfig config;

  ProxyAuthenticator(JSPConfig config, String host, String port, String username, String password) {
    super();
    this.config = config;
    this.host = host;
    this.port = port;
    this.username = username;
    this.password = password;
  }

  @Override
  protected PasswordAuthentication getPasswordAuthentication() {
    String host = getRequestingHost();

    // The int requesting port is turned into a string to match the stored port; a mismatch or an
    // unset host or port returns null, meaning no credentials.
    if (this.host != null && this.host.equals(host) && port != null
        && port.equals(String.valueOf(getRequestingPort())))
      return new PasswordAuthentication(username, password.toCharArray());

    return null;
  }
}
