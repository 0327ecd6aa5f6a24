/*
 * An immutable record carrying a sender's file path, the file's bytes and a facet for updating
 * that file. The @deserializer constructor with @name on each parameter lets ref_send rebuild the
 * record from named fields.
 */
package hp.scoopfs;

import java.io.Serializable;

import org.cyberex.array.ByteArray;
import org.ref_send.Record;
import org.ref_send.deserializer;
import org.ref_send.name;

public class SyncFileAttachmentRec implements Serializable, Record {

    private static final long serialVersionUID = 1L;
    public final String senderFilePath;
    public final ByteArray bytes;
    public final FileUpdaterFacet fileUpdater;

    @deserializer
    public SyncFileAttachmentRec(
                                 @name("senderFilePath") String senderFilePath,
                                 @name("bytes") ByteArray bytes,
                                 @name("fileUpdater") FileUpdaterFacet fileUpdater) {
        this.senderFilePath = senderFilePath;
        this.bytes = bytes;
        this.fileUpdater = fileUpdater;
    }

    public static SyncFileAttachmentRec make(String senderFilePath,
                                             ByteArray bytes,
                                             FileUpdaterFacet fileUpdater) {
        return new SyncFileAttachmentRec(senderFilePath, bytes, fileUpdater);
    }
}
