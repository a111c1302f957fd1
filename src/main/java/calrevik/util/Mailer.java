/*
 * Sends UTF-8 HTML mail over SMTP through a JavaMail session built from the JVM system properties,
 * into which the constructor writes the SMTP host. Each sendHtml variant wraps its body as a data
 * source and hands off to sendMessage, which fills the headers, sets the sent date and transmits,
 * wrapping messaging errors in MailerException. Delivery-notification options are put into the
 * session properties for one send and removed afterwards. sendTestMail mails a status page to the
 * admin address read from a system property.
 */
package calrevik.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

public class Mailer {

  public static final String PROTOCOL = "smtp";

  private javax.mail.Session session;
  /**
   * Sender used when a call passes none; it is null when the admin address property is unset or
   * cannot be parsed.
   */
  private Address defaultFrom;

  public Mailer(String mailHost) throws MailerException {
    // These are the JVM-wide system properties, so the host setting is visible to any other code
    // that reads them.
    java.util.Properties properties = System.getProperties();
    properties.put("mail.transport.protocol", PROTOCOL);
    properties.put("mail.smtp.host", mailHost);
    session = javax.mail.Session.getDefaultInstance(properties, null);
    defaultFrom = getAdminAddress();
  }

  public void sendHtml(Address from, Address[] to, Address[] cc, Address[] bcc, boolean notifyDelivery,
      String subject, String html) throws MailerException, SendFailedException {

    ContentDataSource content = null;
    try {
      // An encoding failure while building the body is reported as MailerException and nothing is
      // sent.
      content = new ContentDataSource(html, "text/html; charset=UTF-8");
    } catch (UnsupportedEncodingException uee) {
      throw new MailerException(uee.getMessage());
    }
    sendMessage(from, to, cc, bcc, notifyDelivery, subject, content);

  }

  public void sendHtml(Address from, Address[] to, Address[] cc, Address[] bcc, boolean notifyDelivery,
      String subject, byte[] data) throws MailerException, SendFailedException {

    ContentDataSource content = new ContentDataSource(data, "text/html; charset=UTF-8");
    sendMessage(from, to, cc, bcc, notifyDelivery, subject, content);

  }

  public void sendHtml(Address from, Address[] to, Address[] cc, Address[] bcc, boolean notifyDelivery,
      String subject, InputStream is) throws MailerException, SendFailedException {

    ContentDataSource content = null;
    try {
      // Reading the stream can fail with IOException, which is reported as MailerException.
      content = new ContentDataSource(is, "text/html; charset=UTF-8");
    } catch (IOException ioe) {
      throw new MailerException(ioe.getMessage());
    }
    sendMessage(from, to, cc, bcc, notifyDelivery, subject, content);

  }

  /**
   * A null sender falls back to the admin address or, failing that, to the session's default.
   */
  public void sendTo(Address[] to, String subject, String html) throws MailerException, SendFailedException {
    sendHtml(null, to, null, null, false, subject, html);
  }

  public void sendTo(Address[] to, Address[] cc, Address[] bcc, boolean notifyDelivery, String subject,
      String html) throws MailerException, SendFailedException {
    sendHtml(null, to, cc, bcc, notifyDelivery, subject, html);
  }

  /**
   * After close, sendTestMail throws because the session is gone.
   */
  public void close() {
    clearSession();
  }

  protected void clearSession() {
    session = null;
  }

  private Address getAdminAddress() {
    String admin = System.getProperty("calrevik.adminMailAddress");
    if (admin == null) {
      return null;
    }
    admin = admin.trim();
    try {
      // Parsing is non-strict and only the first address of a list is kept; blank input yields no
      // address.
      InternetAddress[] addresses = InternetAddress.parse(admin, false);
      if (addresses.length == 0) {
        return null;
      }
      return addresses[0];
    } catch (AddressException addre) {
      return null;
    }
  }

  /**
   * Throws when the session has been cleared or has no host. Unless the flag property reads false,
   * it mails the admin. A missing admin address only prints a message and returns, while a parse
   * or send failure prints a message and is rethrown as MailerException.
   */
  public void sendTestMail() throws MailerException {
    if (session != null) {
      String mailHost = (String) session.getProperties().get("mail.smtp.host");
      if (mailHost == null) {
        throw new MailerException(
            "Cannot send a test email, the mailer is not yet properly initialized");
      }

      // The mail is sent by default, unless the flag explicitly disables it
      String sendInitializationMails = System.getProperty("calrevik.sendInitializationMailToAdmin");
      boolean sendInitializationMail = true;
      if (sendInitializationMails != null) {
        try {
          sendInitializationMail = PropsUtil.isTrue(sendInitializationMails);
        } catch (IllegalArgumentException iae) {
          // an unreadable flag keeps the default
        }
      }
      if (sendInitializationMail) {
        String admin = System.getProperty("calrevik.adminMailAddress");
        // An empty or unset address is not an error; the test mail is simply skipped.
        if ((admin == null) || (admin.length() == 0)) {
          String[] params = new String[] { "calrevik.adminMailAddress"
          };
          System.out.println(ResourceBundle.getCompoundMessage("Mailer.AdminMailAddressNotFound", params));
          return;
        }
        admin = admin.trim();
        String error = null;
        try {
          sendTo(InternetAddress.parse(admin, false),
              "Finder Alert Service is correctly running",
              "<html>" + "<head><title>Acme Finder - Alert Service</title></head>"
                  + "<body><blockquote>" + "<li><font color=\"#3333FF\">Mail server</font>"
                  + " :&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + mailHost + "</li>"
                  + "<li><font color=\"#3333FF\">Finder Mailer</font>"
                  + " :&nbsp;&nbsp;&nbsp; OK</li>" + "</blockquote></body></html>");
        } catch (AddressException ae) {
          error = ae.getMessage();
        } catch (MailerException e) {
          error = e.getMessage();
        } catch (SendFailedException sfe) {
          error = sfe.getMessage();
        }
        // error holds whichever of the three failures occurred, so all of them share one report
        // and one rethrow.
        if (error != null) {
          String[] params = new String[] { "calrevik.sendInitializationMailToAdmin"
          };
          System.out.println(ResourceBundle.getCompoundMessage("Mailer.InitMailFailed", params));
          throw new MailerException("Mailer initialization failed ("
              + error + ")");
        }
      }
    } else {
      throw new MailerException("Cannot send a test email, the mailer is not yet properly initialized");
    }
  }

  private void sendMessage(Address from, Address[] to, Address[] cc, Address[] bcc, boolean notifyDelivery,
      String subject, ContentDataSource content) throws MailerException, SendFailedException {

    MimeMessage message = new MimeMessage(session);
    try {
      populateHeaders(message, from, to, cc, bcc, notifyDelivery, subject);
      message.setDataHandler(new DataHandler(content));
      transmit(message);
    } catch (MessagingException me) {
      throw new MailerException(me.getMessage());
    } finally {
      // Cleanup runs in finally because the notification options live in the shared session
      // properties; if left in place after a failed send, they would make later messages request
      // notifications too.
      clearDsnOptions(notifyDelivery);
    }

  }

  private void populateHeaders(MimeMessage message, Address from, Address[] to, Address[] cc,
      Address[] bcc, boolean notifyDelivery, String subject) throws MessagingException {

    try {
      message.setHeader("X-Mailer", MimeUtility.encodeText("Acme Finder", "UTF-8", null));
    } catch (UnsupportedEncodingException uee) {
      message.setHeader("X-Mailer", "Acme Finder");
    }
    if (from == null) {
      if (defaultFrom == null) {
        // With no sender at all, JavaMail derives a local address from the session.
        message.setFrom();
      } else {
        message.setFrom(defaultFrom);
      }
    } else {
      message.setFrom(from);
    }
    message.setRecipients(Message.RecipientType.TO, to);
    if (cc != null) {
      message.setRecipients(Message.RecipientType.CC, cc);
    }
    if (bcc != null) {
      message.setRecipients(Message.RecipientType.BCC, bcc);
    }
    message.setSubject(subject, "UTF-8");
    // PROTOCOL is fixed to smtp, so this depends on notifyDelivery and at least one TO recipient.
    // The original recipient recorded is only the first TO address, and only headers are returned
    // in the report.
    if (notifyDelivery && PROTOCOL.equalsIgnoreCase("smtp") && (to.length > 0)) {
      Properties properties = session.getProperties();
      properties.put("mail.smtp.dsn.notify", "SUCCESS,FAILURE ORCPT=rfc822;" + to[0]);
      properties.put("mail.smtp.dsn.ret", "hdrs");
    }

  }

  private void clearDsnOptions(boolean notifyDelivery) {
    if (notifyDelivery && PROTOCOL.equalsIgnoreCase("smtp")) {
      Properties properties = session.getProperties();
      properties.remove("mail.smtp.dsn.notify");
      properties.remove("mail.smtp.dsn.ret");
    }
  }

  private void transmit(Message message) throws MessagingException, SendFailedException {
    // The sent date is stamped just before transmission; Transport.send uses the message's own
    // session.
    message.setSentDate(new java.util.Date());
    Transport.send(message);
  }

}
