/*
 * Immutable record of a mail's subject, body and attachment, laid out for ref_send serialization
 * through its named constructor.
 */
package hp.scoopfs;

import java.io.Serializable;

import org.ref_send.Record;
import org.ref_send.deserializer;
import org.ref_send.name;

public class MailMessageRec implements Record, Serializable {
	private static final long serialVersionUID = 1L;
	public final String subject;
	public final String body;
	public final Attachment attachments;
	/**
	 * postHelp is a constant field rather than a method, so it travels with the record as its
	 * description.
	 */
	public final String postHelp = "MailMessageRec record with subj bod att";
	@deserializer public MailMessageRec(
			@name("subject") String xsubject,
			@name("body") String xbody,
			@name("attachments") Attachment xattachments
			){
		subject = xsubject;
		body = xbody;
		attachments = xattachments;
	}
	/**
	 * The recipients argument is not stored; only subject, body and attachments go into the
	 * record.
	 */
	public static MailMessageRec make(
			String subject, String body, Recipient[] recipients, Attachment attachments){
		return new MailMessageRec(subject, body, attachments);
	}
}
