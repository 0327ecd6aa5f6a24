/*
 * Stores at most one received update per target path and sender, together with the files holding
 * update bytes. Three lists indexed together act as one table. find scans for the pair, and
 * storeUpdate replaces or appends entries. Data files are named from a counter and the time,
 * inside a directory created per instance under "updates".
 */
package hp.scoopfs;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.ref_send.promise.Eventual;
import org.ref_send.promise.Promise;

public class UpdateBytesMgrX implements UpdateBytesMgr, Serializable {
    private static final long serialVersionUID = 1L;

    private int nextFileNum = 0;
    private final File store;
    /**
     * targetPaths, senders and storedUpdates must always change together so index i describes one
     * entry.
     */
    ArrayList<String> targetPaths = new ArrayList<String>();
    ArrayList<Pal> senders = new ArrayList<Pal>();
    ArrayList<Promise<ReceivedUpdate>> storedUpdates = new ArrayList<Promise<ReceivedUpdate>>();

    private UpdateBytesMgrX() {
        long date = new Date().getTime();
        File parent = new File("updates");
        if (!parent.exists()) {
            parent.mkdirs();
        }
        // The directory name comes from the creation time in milliseconds, so a new instance gets
        // its own directory.
        this.store = new File(parent, "u" + date);
        store.mkdir();
    }

    public static UpdateBytesMgr make() {
        return new UpdateBytesMgrX();
    }

    private int find(String targetPath, Pal sender) {
        for (int i = 0; i < targetPaths.size(); i++) {
            if (targetPaths.get(i).equals(targetPath) &&
                senders.get(i).equals(sender))
            {
                return i;
            }
        }
        // A linear scan returns the first match, or -1 when no entry has both the path and the
        // sender.
        return -1;
    }

    public ReceivedUpdate grabUpdate(String targetPath, Pal sender) {
        int i = find(targetPath, sender);
        if (i >= 0) {
            return Eventual.near(storedUpdates.get(i));
        } else {
            return null;
        }
    }

    /**
     * Retargets every entry with the old path, whichever sender it came from.
     */
    public void moveTarget(String oldTargetPath, String newTargetPath) {
        for (int i = 0; i < targetPaths.size(); i++) {
            if (targetPaths.get(i).equals(oldTargetPath)) {
                targetPaths.set(i, newTargetPath);
            }
        }
    }

    public File newFile() {
        // For example, the third call at time t yields "u2_t.data". The counter keeps names
        // distinct within one instance even within the same millisecond.
        String fileName = "u" + nextFileNum + "_" + (new Date()).getTime() + ".data";
        nextFileNum++;
        return new File(store, fileName);
    }

    /**
     * An existing entry for the same path and sender is replaced in place, and the old update's
     * data file is deleted. A new pair is appended to all three lists.
     */
    public void storeUpdate(String targetPath, Pal sender, ReceivedUpdate updateUndetached) {

        Promise<ReceivedUpdate> update = Eventual.ref(updateUndetached);
        int i = find(targetPath,sender);
        if (i >= 0) {
            ReceivedUpdate oldUpdate = Eventual.near(storedUpdates.get(i));
            storedUpdates.set(i,update);
            oldUpdate.getDataHolder().delete();
        } else {
            targetPaths.add(targetPath);
            senders.add(sender);
            storedUpdates.add(update);
        }
    }
}
