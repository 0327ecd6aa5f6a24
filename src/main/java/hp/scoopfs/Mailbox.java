/*
 * Interface for a user's mailbox. It covers managing pals and the nickname, and sending plain,
 * file and synced-file messages. It also covers inbox, archive and shared-file summaries, file and
 * network pollers, and prompts for files to open or save. Many reads return promises, and
 * getResolvedMarker and getResolved declare Exception for callers to handle.
 */
package hp.scoopfs;

import hp.fred.FredRegister;
import hp.fred.ServerMgr;
import hp.scoopfs.mailer.Mailer;

import java.io.Serializable;

import org.cyberex.array.ConstArray;
import org.ref_send.promise.Promise;

public interface Mailbox {

	public Pal addPalFromSendTarget(Recipient xsendtarget);
	public void setNickname(String s);
	public Promise<String> getNickname();
	public void removeFromInbox(ReceivedMessage arrivedMessage);
	public Recipient makeReceiveFacetForNewPet_(String petname);
	public void makeFilePoller();
	public void makeNetPoller();
	/**
	 * PalX reaches the pals manager through its mailbox after a petname change, in order to export
	 * the pals.
	 */
	public PalsMgr getPalsMgr();
	public void sendMessage(Pal recipient, String subject, String body, Attachment attachments);
	public void sendFileMessage(
			Pal recipient,
			String subject,
			String body, 
			String filepath);
	public Promise<String>  sendSyncedFileMessage(
			Pal recipient,
			String subject,
			String body, 
			String filepath, boolean sendUpdates, boolean acceptUpdates);	
	public ConstArray<MessageSummaryRec> getInboxSummaries();
	public ConstArray<MessageSummaryRec> getArchiveSummaries();
	public ConstArray<MessageSummaryRec> postInboxSummaries();
	public Promise<String> saveSyncAttachment(
			ReceivedMessage arrivedMessage,
			String attachmentId,
			FileMarker fileMarker);
	public Promise<String> checkSyncs();
	public Promise<String> getSyncs();
	public Promise<String> postHelp();

	public ConstArray<SharedFileSummaryRec> getSharedFileSummaries();
	public Promise<FileMarkerSummary> askForSaveFile(String title);
	public Promise<FileMarkerSummary> askForOpenFile(String title);

	public FileMarkerSummary tempFileMarkerFromPath(String path);
	/**
	 * PalX calls flushSends when auto-send is switched on and flushRecvs when auto-receive is
	 * switched on, passing itself.
	 */
	public void flushSends(Pal pal);
	public void flushRecvs(Pal pal);
	public void unshare(SharedFile share, Pal pal);
	public void killPoller();
	public void setFred(FredRegister fred);
	public ServerMgr getSvrMgr();
	public FileMarkerSummary getResolvedMarker(
			Promise<FileMarkerSummary> fileMarkerSummaryProm) throws Exception;
	public Serializable getResolved(Serializable prom) throws Exception;
	public Promise<Boolean> pingWeb();
	public FileMarkerSummary grabLastDir();
	public void setLastDir(FileMarker xdir);
	public void quickSend(String palname,
			String path,
			String subject, 
			String body);
	public FileMarkerSummary grabHomeDir();
	public void setMailNotifier(Mailer mailer);
	public void setNotificationAddress(String address);
	public ConstPal getMe();
	public Promise<String> getFredUrl();
}
