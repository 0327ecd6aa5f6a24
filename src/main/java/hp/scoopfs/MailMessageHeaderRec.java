/*
 * Immutable record of a mail's subject, body and attachment count; the @name annotations let the
 * ref_send deserializer map fields to constructor arguments.
 */
package hp.scoopfs;

import java.io.Serializable;

import org.ref_send.Record;
import org.ref_send.deserializer;
import org.ref_send.name;

public class MailMessageHeaderRec implements Serializable, Record {
	private static final long serialVersionUID = 1L;
	public final String subject;
	public final String body;
	public final int numAttachments;
	@deserializer public MailMessageHeaderRec(
			@name("subject") String xsubject,
			@name("body") String xbody,
			@name("numAttachments") int xnumAttachments){
		subject = xsubject ;
		body = xbody;
		numAttachments = xnumAttachments;
	}
}
