/*
 * Snapshot of a FileMarker taken at construction: its entries, path, existence and directory flag,
 * plus the read-only flag passed in.
 */
package hp.scoopfs;

import java.io.Serializable;

import org.cyberex.array.ConstArray;
import org.ref_send.Record;
import org.ref_send.deserializer;
import org.ref_send.name;

public class FileMarkerSummary implements Record, Serializable {
    private static final long serialVersionUID = 1L;
    public final FileMarker fileMarker;
    public final String filepath;
    public final boolean exists;
    public final ConstArray<DirEntryRec> dirEntries;
    public final boolean isReadOnly;
    public final boolean isDir;
    @deserializer
    public FileMarkerSummary(@name("fileMarker") FileMarker fileMarker, boolean isReadOnly) {
        super();
        this.fileMarker = fileMarker;
        this.isReadOnly = isReadOnly;
        // Read outside the try block, so an exception from getEntries escapes the constructor.
        this.dirEntries = fileMarker.getEntries();
 
        String tempPath = "";
        boolean tempExists = false;
        boolean tempIsDir = true;
        try {
            tempPath = fileMarker.getPath().call();
            tempExists = fileMarker.exists().call();
            tempIsDir = fileMarker.isDirectory().call();
        } catch (Exception err) {
            // If any of the three calls fails, the path is replaced by the exception text, and the
            // values not yet read keep their defaults, exists false and isDir true. For example, a
            // failing exists() leaves the error text as the path, exists false and isDir true.
            tempPath = err.toString();
        }
        this.filepath = tempPath;
        this.isDir = tempIsDir;
        this.exists = tempExists;
    }
    
    public static FileMarkerSummary make(FileMarker filemarker, boolean isReadOnly) {
        return new FileMarkerSummary(filemarker, isReadOnly);
    }
}
