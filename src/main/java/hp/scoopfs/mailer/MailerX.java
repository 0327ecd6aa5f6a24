package hp.scoopfs.mailer;

import hp.scoopfs.Log;

import java.io.Serializable;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.MimeMessage;

/**
 * Sends plain-text mail through the SMTP server that the mail.smtp.* system properties name
 * (localhost by default).
 */
public class MailerX implements Mailer, Serializable {
	private static final long serialVersionUID = 1L;

	private MailerX() {
	}

	public static Mailer make() {
		return new MailerX();
	}

	/**
	 * A failed send is logged, not thrown.
	 */
	public void send(String recipient, String subject, String body) {
		try {
			MimeMessage message = new MimeMessage(Session.getInstance(System.getProperties()));
			message.setFrom();
			message.setRecipients(Message.RecipientType.TO, recipient);
			message.setSubject(subject);
			message.setText(body);
			Transport.send(message);
		} catch (Exception err) {
			Log.println("mailer send failed: " + err);
		}
	}
}
