package hp.scoopfs;

/**
 * Sends a notice with this subject and body.
 */
public interface MailNotifier {
	public void send(String subject, String body);
}
