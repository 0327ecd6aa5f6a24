/*
 * Creates syncers only for files that exist and records the file's modification time and size as a
 * baseline. The sendUpdates flag controls whether local modifications refresh that baseline. The
 * acceptUpdates flag controls whether incoming versions do. Getters wrap the fields in
 * already-resolved promises to fit the Syncer interface.
 */
package hp.scoopfs;

import java.io.File;
import java.io.Serializable;

import org.cyberex.array.ByteArray;
import org.ref_send.promise.Eventual;
import org.ref_send.promise.Promise;

/**
 * Keeps the sharing settings and the last seen modification state of a
 * file that two pals synchronize.
 */

public class SyncerX implements Syncer, Serializable {
    private static final long serialVersionUID = 1L;

    private final Pal initiator;
    private final Pal sharer;
    private final File file;
    private Syncer partner = null;
    private boolean acceptUpdates;
    private boolean sendUpdates;
    private long timeLastModified;
    private long sizeLastModified;
    private ByteArray hashLastModified  = null;

    private SyncerX (File file, Pal initiator, Pal sharer,
                     boolean acceptUpdates, boolean sendUpdates) {
        this.file = file;
        this.initiator = initiator;
        this.sharer = sharer;
        this.acceptUpdates = acceptUpdates;
        this.sendUpdates = sendUpdates;
        resetLastModified();
    }
    /**
     * Returns null rather than a syncer when the file does not exist, so callers must check the
     * result.
     */
    public static Syncer make(File file, Pal initiator, Pal sharer,
                              boolean acceptUpdates, boolean sendUpdates) {
        if (file.exists()) {
            return new SyncerX(file, initiator, sharer,
                               acceptUpdates,sendUpdates);
        } else {
            return null;
        }
    }

    private void resetLastModified() {
        timeLastModified = file.lastModified();
        sizeLastModified = file.length();
    }

    public Promise<Boolean> getAcceptUpdates() {
        return Eventual.ref(acceptUpdates);
    }
    
    public Pal getInitiator() {
        return initiator;
    }

    public Pal getSharer() {
        return sharer;
    }

    public Promise<Boolean> getSendUpdates() {
        return Eventual.ref(sendUpdates);
    }

    public void setAcceptUpdates(boolean yes) {
        this.acceptUpdates = yes;
    }

    public void setSendUpdates(boolean yes) {
        this.sendUpdates = yes;
    }

    public ByteArray getLastHash() {
        return hashLastModified;
    }

    public Promise<Long> getLastModified() {
        return Eventual.ref(timeLastModified);
    }

    public Promise<Long> sizeLastModified() {
        return Eventual.ref(sizeLastModified);

    }
    /**
     * Returns null, not a rejected promise, when the canonical path cannot be resolved.
     */
    public Promise<String> getFilePath() {
        try {
            return Eventual.ref(file.getCanonicalPath());
        } catch (Exception err) {
            Log.println("getFilePath exception: "+err);
            return null;
        }
    }

    /**
     * Only refreshes the time and size baseline when sending is on and the timestamp moved;
     * nothing is sent from here.
     */
    public void checkLocalFileModified() {
        long newModifyTime = file.lastModified();
        if (sendUpdates) {
            if (newModifyTime != timeLastModified) {
                resetLastModified();
            }
        }
    }

    private boolean bytesMatch(ByteArray newVersion) {

        return false;

    }


    /**
     * When accepting, resets the baseline if the incoming length differs from the file's or
     * bytesMatch reports a match. The result is always an empty string.
     */
    public Promise<String> receivingExternalUpdate(ByteArray newVersion) {
        if (acceptUpdates) {
            if (newVersion.length() != file.length() || bytesMatch(newVersion)) {
                resetLastModified();
            }
        }
        return Eventual.ref("");
    }

    public Syncer getPartner() {
         return partner;
    }
    /**
     * The partner is set separately, after construction, and stays null until then.
     */
    public void setPartner(Syncer partner) {
        this.partner = partner;

    }
}
