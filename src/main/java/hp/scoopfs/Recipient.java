package hp.scoopfs;

import hp.fred.FireWindow;

import org.ref_send.promise.Promise;

public interface Recipient extends FireWindow {
	/**
	 * The acceptor comes back wrapped in a ReturnableRec rather than as a bare reference.
	 */
	ReturnableRec<AttachmentAcceptor> 
		receiveMailMessageHeader(String subject, String body, 
				int numFiles);
	Promise<String> getNickname();
	/** Returns true if the origcaller is accepted, false if rejected*/
	Promise<Boolean> receiveIntro(Recipient origCaller);
	/* Add a mail listener to get called back when mail events occur. */
	void addListener(MailListener newListener);
	/* Remove a mail listener. */
	void removeListener(MailListener listener);
	Promise<String> postHelp();
}
