/*
 * Pseudo-directory that sits above every file-system root. Its entries are the roots from
 * File.listRoots, and grabEntry turns an entry name into a FileMarkerX that carries this root's
 * read-only flag, so browsing starts here and goes on in real files. Content, copy and delegate
 * operations are refused with a message string or with null, and revoke does nothing.
 */
package hp.scoopfs;

import java.io.File;
import java.io.Serializable;

import org.cyberex.array.ByteArray;
import org.cyberex.array.ConstArray;
import org.ref_send.promise.Eventual;
import org.ref_send.promise.Promise;

public class FileMarkerMetaRootX implements FileMarker, Serializable {
    private static final long serialVersionUID = 1L;
    private final boolean isReadOnly;

    public static FileMarker make(boolean isReadOnly) {
        return new FileMarkerMetaRootX(isReadOnly);
    }
    
    private FileMarkerMetaRootX(boolean isReadOnly) {
        this.isReadOnly = isReadOnly;
    }

    @Override
    public ByteArray getBytes() {
        Log.println("attempt to getbytes on metaroot");
        return null;
    }

    @Override
    public Promise<String> setBytes(byte[] array) {
        return Eventual.ref("attempt to setbytes on metaroot");
    }

    @Override
    public Promise<String> setConstBytes(ByteArray bytes) {
        return setBytes(null);
    }

    @Override
    public FileMarkerSummary getSummary() {
        return new FileMarkerSummary(this, isReadOnly);
    }

    @Override
    public Promise<Boolean> isReadOnly() {
        return Eventual.ref(isReadOnly);
    }

    @Override
    public Void revoke() {
        
        return null;
    }

    @Override
    public Promise<String> copyto(FileMarker dest) {
        return Eventual.ref("no copying the meta root");
    }

    @Override
    public FileMarker delegate(boolean isReadOnly) {
        Log.println("filemarkermetaroot attempt to delegate");
        return null;
    }

    @Override
    public FileMarkerSummary grabEntry(String name) {
        // name becomes the File path exactly as given, not resolved against anything; the names
        // that getEntries lists are absolute root paths.
        return FileMarkerX.make(new File(name), isReadOnly).getSummary();
    }

    /**
     * Directories report length 0, so entry sizes count only files.
     */
    private long realLength(File f) {
        if (f.isDirectory()) {
            return 0;
        } else {
            return f.length();
        }
    }
    
    @Override
    public ConstArray<DirEntryRec> getEntries() {
        // One entry per root: usually a single "/" on Unix-like systems and one per drive on
        // Windows.
        File[] roots = File.listRoots();
        DirEntryRec[] dirs = new DirEntryRec[roots.length];
        for (int i = 0; i < roots.length; i++) {
            dirs[i] = new DirEntryRec(roots[i].isDirectory(), roots[i].getAbsolutePath(),
                    realLength(roots[i]), roots[i].lastModified());
        }
        return ConstArray.array(dirs);
    }

    @Override
    public FileMarkerSummary grabParent() {
        // The meta root is its own parent, so navigating up from here stays here.
        return getSummary();
    }

    @Override
    public Promise<String> getString() {
        return null;
    }

    @Override
    public Promise<String> setString(String contents) {
        return Eventual.ref("attempt to setstring on meta root");
    }

    @Override
    public Promise<Boolean> exists() {
        return Eventual.ref(true);
    }

    @Override
    public Promise<String> getPath() {
        return Eventual.ref("");
    }

	@Override
	public Promise<Boolean> isDirectory() {
		return Eventual.ref(true);
	}

	@Override
	public Promise<String> launch() {
		return Eventual.ref("metaroot cannot launch");
	}

}
