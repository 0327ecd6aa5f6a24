/*
 * Read-only accessors for a received mail's subject, body and attachment data.
 */
package hp.scoopfs;

import java.io.File;

public interface ReceivedMail {
	public String getSubject();
	public String getBody();
	public String [] getAttachmentIds();
	public File getAttachmentDataHolder();
	public FileUpdaterFacet [] getFileUpdaterFacets();

}
