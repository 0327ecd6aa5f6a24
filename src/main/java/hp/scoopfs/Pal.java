/*
 * Interface for a correspondent: the facets for receiving from and sending to them, their names
 * and notes, auto-send and auto-receive switches, and a soft-delete flag.
 */
package hp.scoopfs;

import org.ref_send.promise.Promise;

public interface Pal {
	public Recipient getReceiveFacet();
	public Recipient getSendTarget(); 
	public Promise<String> getPetname();
	public Promise<String> getMisc();
	public Promise<Boolean> getAutoSend();
	public Promise<Boolean> getAutoRecv();
	public Promise<String> getNickname();
	public Promise<String> postHelp();
	public void setPetname(String petname);
	public void setMisc(String misc);
	public void setAutoSend(boolean autoSend);
	public void setAutoRecv(boolean autoRecv);
	public boolean isDeleted();
	public void setDeleted();
	public void setUndeleted();
}
