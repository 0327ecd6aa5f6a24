package hp.scoopfs;

import java.util.List;

public interface SharedFileEvent {
	/**
	 * Hash and length are kept both before and after each event, so the versions of a file can be
	 * followed from one event to the next.
	 */
	long getTimeOfEvent();
	/** Hash of the base version this event was "based" on*/
	byte[] getHashBeforeEvent();
	/** length of the base version this event was "based on" */
	long getLengthBeforeEvent();
	/** Hash of final version of a file that resulted after this operation,
	 * e.g. local change, update recd, etc */
	byte[] getHashAfterEvent();
	long getLengthAfterEvent();
	int getEventType();
	Pal getUpdateReceivedInitiator();
	int getUpdateReceivedResolution();
	long getUpdateReceivedTimeOfResolution();
	List<FileWatcher> getUpdateSentWatchers();
	List<UpdateStatus> getUpdateSentStatuses();
	Pal getShareInitiationSentToPal();
	boolean getShareInitiationSentIsReadOnly();
	boolean getShareInitiationSentDoAcceptUpdates();
	boolean getShareInitiationSentDoSendUpdates();
	MailMessageRec getShareInitiationSentMailMessage();
	String getShareInitiationReceivedSavePath();
	Pal getSharingModifiedPal();
	boolean getSharingModifiedNowAcceptingUpdates();
	boolean getSharingModifiedNowSendingUpdates();

}
