package hp.scoopfs;

import java.io.File;
import java.util.List;

public interface SharedFile {
	
	/** File is the version for actual data */
	public File getFile();
	
	/** returns the internal file marker of this shared file */
	FileMarker getFileMarker();
	
	/** returns the originator of a share */
	Pal getFromWhomReceived();
	
	public long getTimeLastUpdate();
	
	/** Needed to compute, within a ReceivedUpdate, whether the update's base
	 *  matches the last known version of the local file */
	public byte [] getHashLastUpdate();
	
	public long getLengthLastUpdate();
	
	List<SharedFileEvent> getSharedFileEvents();
	
	/**
	 * SharedFileSummaryRec builds its per-sharer arrays in this list's order.
	 */
	List<FileWatcher> getFileWatcher_s();
	
	/** a serializable summary of this shared file and its sharers */
	SharedFileSummaryRec getSummary();

	String updateReceivedForLocalFile(File holder, byte[] updateBaseHash, FileWatcher updater);

	/** adds a watcher to this file */
	void addWatcher(FileWatcher watcher);

	/** Removes a watcher for this file */
	void removeWatcher(FileWatcher watcher);

	void checkForLocalChanges();

	void flushSend(Pal sendTo);
	public boolean getLocalChanges();
	public void commitLocalChanges();
	
	public boolean getHasUncommittedChanges();

	/**
	 * ReceivedUpdateX.update calls this only after a successful copy, passing the pal whose update
	 * was applied.
	 */
	public void localFileHasBeenUpdated(Pal originator);

	/* True iff there are ready, but unused ones*/
	public boolean getHasPendingUpdates();
	/** Can store arbitrary stuff that user wants here*/
	public String getMisc();
	public void setMisc(String misc);

	public File newFile();
	/** Removes recipient from my list of shared contacts, sends revocation */
	public void unshare(Pal recipientPal);
	//flags a specific watcher as revoked
	public void revokedAtFarEnd(FileWatcher remover);
	public void setNotifier(MailNotifier notifier);
	public FileMarkerSummary snapshot(String path);

	
	public byte[] getHashBaseVersion() ;
	
}
