/*
 * Interface to a file or directory held as a reference. It covers reading and writing contents, a
 * FileMarkerSummary snapshot, read-only status, revocation, copying, delegation, navigation
 * through grabEntry, getEntries and grabParent, and queries for existence, kind and path, plus
 * launch.
 */
package hp.scoopfs;

import org.cyberex.array.ByteArray;
import org.cyberex.array.ConstArray;
import org.ref_send.promise.Promise;

public interface FileMarker {
    ByteArray getBytes();
    Promise<String> getString();
    Promise<String> setString(String newContent);
    Promise<String> setBytes(byte[] array) ;
    Promise<String> setConstBytes(ByteArray bytes);
    FileMarkerSummary getSummary();

    Promise<Boolean> isReadOnly();
    Void revoke();
    Promise<String> copyto(FileMarker dest);
    FileMarker delegate(boolean isReadOnly);
    FileMarkerSummary grabEntry(String name);
    ConstArray<DirEntryRec> getEntries();
    FileMarkerSummary grabParent();

    Promise<Boolean> isDirectory();
    Promise<Boolean> exists();
    Promise<String> getPath();
    Promise<String> launch();

}
