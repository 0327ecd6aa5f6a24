/*
 * Immutable description of an attached file: an id, the File holding the data and an optional
 * updater facet. make takes all three parts as given. makeFileAttachment requires the file to
 * exist and builds the attachment with its absolute path as id and no updater.
 * makeSyncFileAttachment uses the absolute path with the given updater and does no existence
 * check.
 */
package hp.scoopfs;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;

public class Attachment implements Serializable {
    private static final long serialVersionUID = 1L;
    public final String id;
    public final File holder;
    public final FileUpdaterFacet updater;
    private Attachment(String id, File holder, FileUpdaterFacet updater) {
        super();
        this.id = id;
        this.holder = holder;
        this.updater = updater;
    }
    
    public static Attachment make(String id, File holder, FileUpdaterFacet updater) {
        return new Attachment(id, holder, updater);
    }
    
    public static Attachment makeFileAttachment(File f) throws Exception {
        if (f.exists()) {
            // The finally block closes the stream even if a read throws.
            FileInputStream fs = new FileInputStream(f);
            try {
                int size = fs.available();
                byte[] b;
                b = new byte[size];
                for (int i = 0; i < size; i++) {
                    b[i] = (byte)fs.read();
                }
            } finally {
                fs.close();
            }
            return new Attachment(f.getAbsolutePath(), f, null);
        } else {
            throw new Exception("Attachment file does not exist");
        }
    }
    
    public static Attachment makeSyncFileAttachment(File f, FileUpdaterFacet updater) {
        return new Attachment(f.getAbsolutePath(), f, updater);
    }
}
