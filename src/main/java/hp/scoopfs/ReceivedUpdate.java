package hp.scoopfs;

import java.io.File;

import org.ref_send.promise.Promise;

/**	A received update contains the mechanism to have saved the sent update to
 * the ultimate destination file given it is somewhat all the data that
 * makes up the update (for now, complete, not a diff) */
public interface ReceivedUpdate {
	/**
	 * Once true, update and saveTo do nothing and return "hasBeenUsed".
	 */
	public Boolean hasBeenUsed();
	/**  This only looks at the cached hash of the destination file on the
	 * filesystem. */
	public Boolean hasEditConflict();
	
	public Promise<String> getUpdateFileTargetPath();
	/** The hash of the sent change, not the base for when it might apply as the above */
	public byte [] getUpdateHash();
	/** This is the hash of the prebase, the known basis of the change */
	public byte [] getUpdateBaseHash();
	public File getDataHolder();
	
	/**
	 * Returns an empty string on success, otherwise a message.
	 */
	public Promise<String> update();
	public Promise<String> saveTo(FileMarker alternateFile);
	/** Copies the current state of the target file of this update to a new file, then updates the target, 
	 *  returns "" or issue if not possible */
	public Promise<String> swapOldOutTo(FileMarker alternateFile);

}
