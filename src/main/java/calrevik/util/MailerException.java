package calrevik.util;

/** Thrown when a mail can't be built or sent by the Mailer.
*/

public class MailerException extends Exception {

	public MailerException(String msg) {
		super(msg);
	}
}
