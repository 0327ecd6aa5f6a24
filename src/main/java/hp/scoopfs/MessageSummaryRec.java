/*
 * Flattened view of one received message for display, built from the message and the pal's names.
 * The constructor picks one of three kinds: mail when getReceivedMail is non-null, else a file
 * update when getReceivedUpdate is non-null, else a share revocation. It fills the fields each
 * kind lacks with fixed defaults.
 */
package hp.scoopfs;

import java.io.Serializable;

import org.cyberex.array.ConstArray;
import org.ref_send.Record;
import org.ref_send.deserializer;
import org.ref_send.name;

public class MessageSummaryRec implements Record, Serializable {
	private static final long serialVersionUID = 1L;
	public final ReceivedMessage message;
	public final String body;
	public final String subject;
	public final ConstArray<String> attachmentIDs;
	public final String nickname;
	public final String petname;
	public final String misc;
	public final Boolean isMail;
	public final Boolean hasConflict;
	public final Boolean hasBeenUsed;
	public final String updateFilePath;
	public final String viewStatus;
	public final long arrivalTime;
	public final ConstArray<Boolean> attachmentIsReadOnly; // no update capability
	public final Boolean isRevocation;

	/**
	 * nickname and petname come from the caller; every other field is read from the message.
	 */
	@deserializer public MessageSummaryRec(
			@name("message") ReceivedMessage xarcMessage,
			@name("nickname") String xnickname,
			@name("petname") String xpetname 
			){
		message = xarcMessage;
		viewStatus = message.getViewStatus();
		misc = message.getMisc();
		arrivalTime = message.getTimeReceived();
		nickname = xnickname;
		petname = xpetname;
		ReceivedMail rec = message.getReceivedMail();// message summary record
		if (rec != null){
			isRevocation = false;
			body = rec.getBody();
			subject = rec.getSubject();
			isMail = true;
			hasConflict = false;
			hasBeenUsed = false;
			updateFilePath = "";
			if (rec.getAttachmentIds() == null){				
				attachmentIDs = null;
				attachmentIsReadOnly  = null;
			} else {// must be nonnull      
				// Only the first attachment id is kept, so a mail with three attachments still
				// yields a one-element array.
				String[] ids = new String[1];
				ids[0] = rec.getAttachmentIds()[0]; // take just the one here
				attachmentIDs = ConstArray.array(ids);
				Boolean[] readOnly = new Boolean[1];
				// An attachment counts as read-only when its updater facet slot is null, meaning
				// no update capability came with it.
				readOnly[0] = rec.getFileUpdaterFacets()[0] == null;
				attachmentIsReadOnly = ConstArray.array(readOnly);
			}
		} else {
			if (message.getReceivedUpdate() != null){
				ReceivedUpdate update = message.getReceivedUpdate();
				isRevocation = false;
				isMail = false;
				hasConflict = update.hasEditConflict();
				hasBeenUsed = update.hasBeenUsed();
				body = "";
				subject = "File Update";
				String path = "";
				// The target path is read synchronously through call(); if that throws, the
				// exception text is shown as the path.
				try{
					path =  update.getUpdateFileTargetPath().call();
				} catch(Exception ew){
					path = ew.toString();
				}
				updateFilePath = path;
				attachmentIDs = null;
				attachmentIsReadOnly = null;
			} else {
				// Revocation summaries are marked as used and carry the revoked share's absolute
				// file path.
				isRevocation = true;
				updateFilePath = message.getRevocation().getShare().getFile().getAbsolutePath();
				// revocation summary
				isMail = false;
				hasConflict = false;
				hasBeenUsed = true;
				body = "";
				subject = "Share Revocation";
				attachmentIDs = null;
				attachmentIsReadOnly = null;
			}
		}
	}

	public static MessageSummaryRec make(ReceivedMessage arcMessage, String nickname, String petname){
		return new MessageSummaryRec(arcMessage, nickname, petname);
	}

}
