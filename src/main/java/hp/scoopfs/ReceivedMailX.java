/*
 * Copies the subject, body and at most one attachment from a MailMessageRec into an immutable,
 * serializable mail. When the record has an attachment, each of the three attachment arrays holds
 * exactly that one entry. Otherwise all three are null, so callers of the array getters must check
 * for null.
 */
package hp.scoopfs;

import java.io.File;
import java.io.Serializable;

/** Encapsulate the mail from a sender, with at most one attachment */
public class ReceivedMailX implements ReceivedMail, Serializable {
	private static final long serialVersionUID = 1L;
	private final String body, subject;
	private String 	[] attachmentIds;
	private FileUpdaterFacet [] fileUpdaterFacets;
	private File [] attachmentDataHolders;
	
	private ReceivedMailX (MailMessageRec mailRec) {
		body = mailRec.body;
		subject = mailRec.subject;
		// attachments is a single record, not a list, so each array gets length one.
		if (mailRec.attachments != null){
			attachmentIds = new String [1];
			attachmentDataHolders = new File [1];
			attachmentDataHolders[0] = mailRec.attachments.holder;
			attachmentIds[0] = mailRec.attachments.id;
			fileUpdaterFacets = new FileUpdaterFacet[1];
			fileUpdaterFacets[0] = mailRec.attachments.updater;
		} else {
			attachmentIds = null;
			attachmentDataHolders = null;
			fileUpdaterFacets = null;
		}
	}
	
	public static ReceivedMail make (MailMessageRec mailRec) {
		
		return new ReceivedMailX(mailRec);
	}

	
	/**
	 * Returns the first and only holder, or null when the mail had no attachment.
	 */
	public File getAttachmentDataHolder() {
		if (attachmentDataHolders != null) {
			return attachmentDataHolders[0];
		} else {
			return null;
		}
	}
	
	public  String [] getAttachmentIds() {
		return attachmentIds;
	}

	public String getBody() {
		return body;
	}

	public String getSubject() {
		return subject;
	}
	public FileUpdaterFacet []  getFileUpdaterFacets(){
		return fileUpdaterFacets;
	}
	

	
}
