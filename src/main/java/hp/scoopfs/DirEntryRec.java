/*
 * Immutable record of one directory entry: whether it is a directory, its name, its size and its
 * last-modified time. FileMarkerMetaRootX fills size with 0 for directories and takes lastModified
 * from File.lastModified.
 */
package hp.scoopfs;

import java.io.Serializable;

import org.ref_send.Record;
import org.ref_send.deserializer;
import org.ref_send.name;

public class DirEntryRec implements Record, Serializable {
    private static final long serialVersionUID = 1L;
    public final boolean isDir;
    public final String name;
    public final long size;
    public final long lastModified;

    @deserializer
    public DirEntryRec(@name("isDir") boolean isDir, @name("name") String name, @name("size") long size, @name("lastModified") long lastModified) {
        super();
        this.isDir = isDir;
        this.name = name;
        this.size = size;
        this.lastModified = lastModified;
    }

}
