/*
 * Remote facet through which a peer starts file updates, links a reverse updater, and signals
 * revocation or refusal.
 */
package hp.scoopfs;

import hp.fred.FireWindow;

import org.cyberex.array.ByteArray;

public interface FileUpdaterFacet extends FireWindow{
	public ReturnableRec<FileAcceptor>startUpdate(long fileSize, ByteArray baseHash);
	public void initializeReverseUpdater(FileUpdaterFacet fileupdater);
	public void revoke(FileWatcher revoker);
	public void revokedAtFarEnd();
	public void notAcceptingUpdates();//alert FUF that it is not accepting updates
}
