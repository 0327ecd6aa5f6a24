/*
 * Callbacks and flags for a watched shared file: change and commit notices with hashes, send and
 * accept switches, revocation, and the updater facet.
 */
package hp.scoopfs;

import java.io.File;

public interface FileWatcher{
	public void fileChanged(File file,byte[] hash);
	
	public void fileCommitted(File file,byte[] hash);
	
	public void setIsSendingUpdates(boolean is);
	public boolean getIsSendingUpdates();
	public void setIsAcceptingUpdates(boolean is);
	public boolean getIsAcceptingUpdates();
	public long getDateOfRevocation();
	public void setDateOfRevocation(long date);
	public Pal getPal();
	public FileUpdaterFacet getLocalFileUpdater_();
	public void initializeSendToUpdater(FileUpdaterFacet fileUpdater);
	public void revoke();
	public void updateAccepted(byte[] hash);
}
