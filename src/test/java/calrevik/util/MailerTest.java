package calrevik.util;

import static org.junit.jupiter.api.Assertions.*;

import javax.mail.Address;
import javax.mail.internet.InternetAddress;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;

public class MailerTest {

  @RegisterExtension
  static GreenMailExtension smtp = new GreenMailExtension(
      new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());

  @AfterEach
  public void clearSettings() {
    System.getProperties().remove("mail.smtp.host");
    System.getProperties().remove("mail.smtp.port");
    System.getProperties().remove("mail.transport.protocol");
    System.getProperties().remove("calrevik.adminMailAddress");
  }

  @Test
  public void sendsAnHtmlMailToItsRecipients() throws Exception {
    // The port is only known once the extension has started, so it is read from the SMTP server
    // here.
    System.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
    System.setProperty("calrevik.adminMailAddress", "alerts@localhost");
    Mailer mailer = new Mailer("127.0.0.1");

    // Two To addresses and one Cc address make three deliveries. So the test waits up to 5 seconds
    // for 3 messages, and each received copy still lists both To recipients.
    Address[] to = InternetAddress.parse("ann@localhost, bob@localhost");
    Address[] cc = InternetAddress.parse("carl@localhost");
    mailer.sendTo(to, cc, null, false, "Alert: caf\u00e9", "<html><body><b>3 new documents</b> \u00e9t\u00e9</body></html>");

    assertTrue(smtp.waitForIncomingEmail(5000, 3));
    // GreenMail returns jakarta.mail messages while Mailer takes javax.mail addresses, hence the
    // fully qualified names.
    jakarta.mail.internet.MimeMessage[] received = smtp.getReceivedMessages();
    assertEquals(3, received.length);
    jakarta.mail.internet.MimeMessage mail = received[0];
    assertEquals("Alert: caf\u00e9", mail.getSubject());
    // The sender comes from calrevik.adminMailAddress. The accented subject and body must arrive
    // unchanged.
    assertEquals("alerts@localhost", mail.getFrom()[0].toString());
    assertEquals(2, mail.getRecipients(jakarta.mail.Message.RecipientType.TO).length);
    assertTrue(mail.getContentType().startsWith("text/html"), mail.getContentType());
    assertEquals("<html><body><b>3 new documents</b> \u00e9t\u00e9</body></html>", mail.getContent());
  }

  @Test
  public void aFailedSendWithDeliveryNotificationLeavesNoReceiptRequestForLaterMails() throws Exception {
    // The socket is bound and then closed at once, leaving a port with no listener, so the send
    // fails with MailerException.
    int closedPort;
    try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    System.setProperty("mail.smtp.port", String.valueOf(closedPort));
    Mailer mailer = new Mailer("127.0.0.1");
    // The fourth argument is true here, where the other test passes false.
    assertThrows(MailerException.class, () -> mailer.sendTo(InternetAddress.parse("ann@localhost"), null, null, true,
        "Alert", "<html><body>3 new documents</body></html>"));
    // After the failed send, the JVM-wide dsn properties must still be unset, so later mails can't
    // inherit them.
    assertNull(System.getProperty("mail.smtp.dsn.notify"));
    assertNull(System.getProperty("mail.smtp.dsn.ret"));
  }
}
