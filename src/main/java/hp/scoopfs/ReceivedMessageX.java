/*
 * Pairs a received mail, update and revocation with the sending pal and the time of receipt. It
 * also keeps two free-text strings, view status and misc notes. Only those two strings change
 * after construction, and both start empty rather than null.
 */
package hp.scoopfs;

import java.io.Serializable;
import java.util.Date;

public class ReceivedMessageX implements ReceivedMessage, Serializable {
	private static final long serialVersionUID = 1L;
	private final ReceivedMail mail;
	private final ReceivedUpdate update;
	private final ReceivedRevocation revocation;
	private final Pal sender_;
	private final long timeReceived;
	private String viewStatus ="";
	private String misc = "";
	
	/**
	 * The mail, update and revocation are stored as given, with no null checks.
	 */
	private ReceivedMessageX(ReceivedMail mail, ReceivedUpdate update, ReceivedRevocation revocation, Pal sender_) {
		this.mail = mail;
		this.update = update; 
		this.sender_ = sender_;
		this.revocation = revocation;
		// Milliseconds since the epoch, taken when make runs rather than when the sender sent it.
		timeReceived = (new Date()).getTime();
	}
	
	public static ReceivedMessage make(ReceivedMail mail, ReceivedUpdate update, ReceivedRevocation revocation, Pal sender) {
		return new ReceivedMessageX(mail, update, revocation, sender);
	}
	
	
	public ReceivedMail getReceivedMail() {
		
		return mail;
	}


	public Pal getSender() {
		return sender_;
	}


	public long getTimeReceived() {
		return timeReceived;
	}


	public ReceivedUpdate getReceivedUpdate() {
		return update;
	}


	public String getViewStatus() {
		return viewStatus;
	}


	public void setViewStatus(String status) {
		viewStatus = status;
	}

	public String getMisc() {
		return misc;
	}

	public void setMisc(String misc) {
		this.misc = misc;
	}


	public ReceivedRevocation getRevocation() {
		return revocation;
	}

	
	
	
}
