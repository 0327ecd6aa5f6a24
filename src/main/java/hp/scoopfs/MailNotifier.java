package hp.scoopfs;

/**
 * Sends a notice carrying fredcap for the given petname.
 */
public interface MailNotifier {
	public void send(String fredcap, String petname);
}
