package hp.scoopfs;

public interface ReceivedMessage {

	public ReceivedMail getReceivedMail();
	public Pal getSender();
	public long getTimeReceived();
	public ReceivedUpdate getReceivedUpdate();
	
	/** eg "read", "unread","saved", "deleted" */
	public String getViewStatus();
	/**
	 * This is free-form, and nothing checks that status is one of the listed values.
	 */
	public void setViewStatus(String status);
	public String getMisc();
	public void setMisc(String status);
	/** Is null if none present*/
	public ReceivedRevocation getRevocation();
}
