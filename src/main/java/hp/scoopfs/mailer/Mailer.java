/*
 * Interface for sending a text email to one recipient with a subject and body.
 */
package hp.scoopfs.mailer;

public interface Mailer {

	public void send(String recipient, String subject, String body);
	
}
