/*
 * Tracks one locally shared file and keeps its pals' watchers in step with it. The file's
 * modification time, hash and length at construction form the baseline, and the detection methods
 * advance that baseline as changes are found. A detected local edit becomes fileChanged or
 * updateAccepted calls on each watcher. For pals without auto send, the change waits for
 * commitLocalChanges. An update arriving from a pal is hashed, filed in the UpdateStorer mailbox
 * and, when the pal auto-receives and there is no edit conflict, applied at once and rechecked as
 * a change from that pal. The watcher list and the set of pals with unapplied updates are held
 * inside promises and unwrapped with Eventual.near on each use.
 */
package hp.scoopfs;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import org.ref_send.promise.Eventual;
import org.ref_send.promise.Promise;

public class SharedFileX implements SharedFile, Serializable {
    private static final long serialVersionUID = 1L;

    private ArrayList<FileWatcher> watchers = new ArrayList<FileWatcher>();
    /**
     * addWatcher, removeWatcher and unshare change the list returned by Eventual.near without
     * storing it back, so they rely on near giving the same list each time.
     */
    private Promise<ArrayList<FileWatcher>> watchersCommuter = Eventual.ref(new ArrayList<FileWatcher>());
    private Eventual __;

    private File share;
    private FileMarker shareMarker;
    private Pal fromWhomReceived;
    /**
     * Stays null here, so getSharedFileEvents falls back to the empty list inside eventsCommuter.
     */
    private List<SharedFileEvent> events = null;
    private Promise<ArrayList<SharedFileEvent>> eventsCommuter =
        Eventual.ref(new ArrayList<SharedFileEvent>(0));
    private long timeLastUpdate;
    private byte[] hashLastUpdate;
    private long lengthLastUpdate;
    private UpdateStorer updateStorer;
    private Promise<UpdateStorer> updateStorerCommuter;
    /**
     * Set when a changed file reaches a watcher whose pal has auto send off. It is cleared by a
     * later check or by a successful commit.
     */
    private boolean hasUncommittedChanges = false;
    /**
     * The pal whose applied update caused the last detected change, or null when the change was a
     * local edit.
     */
    private Pal updaterLastUpdate = null;
    /**
     * Pals whose received update was stored but not applied. A LinkedHashSet keeps insertion order
     * and ignores a pal added twice.
     */
    private LinkedHashSet<Pal> palsWithPendingUpdates = new LinkedHashSet<Pal>();
    private Promise<LinkedHashSet<Pal>> palsWithPendingUpdatesCommuter =
        Eventual.ref(new LinkedHashSet<Pal>());
    private String misc = "";
    /**
     * The hash from before the last detected change. It is null until the first change, and
     * flushSend sends it.
     */
    private byte[] hashBaseVersion = null;
    private MailNotifier notifier = null;

    /**
     * Reads time, length and hash from the file right away, so the first check reports only edits
     * made after construction.
     */
    private SharedFileX(Pal fromWhomReceived,
                        File share,
                        UpdateStorer updateStorer,
                        MailNotifier notifier,
                        Eventual eventual) {
        this.__ = eventual;
        this.share = share;
        this.shareMarker = FileMarkerX.make(share, false);
        this.fromWhomReceived = fromWhomReceived;
        this.timeLastUpdate = share.lastModified();
        this.lengthLastUpdate = share.length();
        this.hashLastUpdate = FileTools.hashFile(share);
        this.updateStorerCommuter = Eventual.ref(updateStorer);
        this.notifier = notifier;
    }

    public static SharedFile make(Pal fromWhomReceived,
                                  File share,
                                  UpdateStorer updateStorer,
                                  MailNotifier notifier,
                                  Eventual eventual) {
        return new SharedFileX(fromWhomReceived, share, updateStorer, notifier, eventual);
    }

    private void upgrade() {
    }

    public void addWatcher(FileWatcher watcher) {
        upgrade();
        // Stores an eventual reference, so fileChanged, updateAccepted and fileCommitted calls on
        // it are queued sends. Places that need a synchronous getPal unwrap it with near.
        Eventual.near(watchersCommuter).add(__.__(watcher));
    }

    public void checkForLocalChanges() {
        upgrade();
        checkForLocalChangesFrom(null);
    }

    public void checkForLocalChangesFrom(Pal updater) {
        upgrade();
        // Only a new modification time triggers hashing. Contents changed under an unchanged
        // timestamp go unnoticed.
        if (share.lastModified() != timeLastUpdate) {
            timeLastUpdate = share.lastModified();
            byte[] newhash = FileTools.hashFile(share);
            // The hash comparison filters out timestamp-only changes such as a touch. Those are
            // just logged below.
            if (!FileTools.hashesMatch(newhash, hashLastUpdate)) {
                updaterLastUpdate = updater;
                // Keeps the previous hash as the base version before the baseline moves to the new
                // contents.
                hashBaseVersion = hashLastUpdate;
                hashLastUpdate = newhash;
                lengthLastUpdate = share.length();
                // Reset first so the flag reflects only the watchers notified in this pass.
                hasUncommittedChanges = false;
                for (FileWatcher next : Eventual.near(watchersCommuter)) {
                    FileWatcher local = Eventual.near(next);
                    // With a null updater (a local edit), equals returns false for any non-null
                    // pal, so every watcher receives fileChanged. The updater's own watcher
                    // instead gets updateAccepted.
                    if (local.getPal().equals(updater)) {
                        next.updateAccepted(newhash);
                    } else {
                        next.fileChanged(share, newhash);
                        // getAutoSend returns a promise unwrapped synchronously. Pals with auto
                        // send off leave the change pending for commitLocalChanges.
                        if (!Eventual.near(local.getPal().getAutoSend())) {
                            hasUncommittedChanges = true;
                        }
                    }
                }
            } else {
                Log.println("hashes match even though update times do not for:" +
                    share.getAbsolutePath());
            }
        }
    }

    /**
     * Rehashes the file and sends fileCommitted to every watcher whose pal is not
     * updaterLastUpdate. A zero-length file leaves hasUncommittedChanges set, so a later call
     * tries again.
     */
    public void commitLocalChanges() {
        upgrade();
        if (hasUncommittedChanges) {
            if (0 != share.length()) {
                byte[] newhash = FileTools.hashFile(share);
                for (FileWatcher next : Eventual.near(watchersCommuter)) {
                    if (!Eventual.near(next).getPal().equals(updaterLastUpdate)) {
                        next.fileCommitted(share, newhash);
                    }
                }
                hasUncommittedChanges = false;
            } else {
                Log.println("commitLocalChanges got zero bytes for: " +
                    share.getAbsolutePath() + "\n No change propagated.");
            }
        }
    }

    /**
     * Sends the pal's watchers the hash from before the last change, not the current hash. Before
     * any change this is null.
     */
    public void flushSend(Pal pal) {
        upgrade();
        for (FileWatcher watcher : Eventual.near(watchersCommuter)) {
            if (Eventual.near(watcher).getPal().equals(pal)) {
                watcher.fileCommitted(share,hashBaseVersion);
            }
        }
    }

    public File getFile() {
        return share;
    }

    public List<FileWatcher> getFileWatcher_s() {
        return Eventual.near(watchersCommuter);
    }

    public Pal getFromWhomReceived() {
        return fromWhomReceived;
    }

    public byte[] getHashLastUpdate() {
        return hashLastUpdate;
    }

    public byte[] getHashBaseVersion() {
        return hashBaseVersion;
    }

    public boolean getHasPendingUpdates() {
        int size = Eventual.near(palsWithPendingUpdatesCommuter).size();
        if (size > 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean getHasUncommittedChanges() {
        return hasUncommittedChanges;
    }

    public long getLengthLastUpdate() {
        return lengthLastUpdate;
    }

    /**
     * Compares timestamps without moving the baseline, so repeated calls keep reporting the same
     * edit. A missing file counts as unchanged.
     */
    public boolean getLocalChanges() {
        if (!share.exists()) {
            return false;
        }
        boolean changed = (share.lastModified() != timeLastUpdate);
        if (changed) {
            Log.println("File modified: "+ share.getAbsolutePath() +
                        " old date: " +timeLastUpdate +
                        " new: " + share.lastModified());
        }
        return changed;
    }

    public List<SharedFileEvent> getSharedFileEvents() {
        if (events != null) {
            return events;
        }
        return Eventual.near(eventsCommuter);
    }

    public SharedFileSummaryRec getSummary() {
        return new SharedFileSummaryRec(this, __);
    }

    public long getTimeLastUpdate() {
        return timeLastUpdate;
    }

    public File newFile() {
        upgrade();
        return Eventual.near(updateStorerCommuter).getUpdateBytesMgr().newFile();
    }

    /**
     * Drops the pal from the pending set before rechecking, so the resulting change is attributed
     * to that pal. Their watcher then gets updateAccepted, and the others get fileChanged.
     */
    public void localFileHasBeenUpdated(Pal updater) {
        upgrade();
        LinkedHashSet<Pal> temp = Eventual.near(palsWithPendingUpdatesCommuter);
        temp.remove(updater);
        palsWithPendingUpdatesCommuter = Eventual.ref(temp);
        checkForLocalChangesFrom(updater);
    }

    private void addPendingUpdatePal(Pal pal) {
        LinkedHashSet<Pal> temp = Eventual.near(palsWithPendingUpdatesCommuter);
        temp.add(pal);
        palsWithPendingUpdatesCommuter = Eventual.ref(temp);
    }

    /**
     * Returns "" unless an automatic apply fails. In that case the error text is returned and the
     * pal is marked pending.
     */
    public String updateReceivedForLocalFile(File holder,
                                             byte[] updateBaseHash,
                                             FileWatcher updater) {
        upgrade();
        String err = "";
        byte[] newHash = FileTools.hashFile(holder);
        byte[] currentHash = FileTools.hashFile(share);
        // A holder identical to the current file carries nothing new, so it is deleted and nothing
        // is recorded.
        if (FileTools.hashesMatch(newHash,currentHash)) {
            holder.delete();
        } else {
            if ((FileTools.hashesMatch(hashBaseVersion,newHash))) {
                // Logged only: the incoming contents equal the version before the last local
                // change.
                Log.println("case 5, it better be the special reversion case");
            }
            // No conflict means the sender's base version is exactly what the file holds now.
            if (FileTools.hashesMatch(currentHash,updateBaseHash)) {
                Log.println("Update received is not in conflict");
            } else {
                Log.println("Update received has edit conflict");
            }
            Promise<String> updateErr;
            Pal updatePal = updater.getPal();
            UpdateStorer nearStorer=  Eventual.near(updateStorerCommuter);
            ReceivedUpdate receivedUpdate =
                ReceivedUpdateX.make(__.__(this),
                                     __.__(updatePal),
                                     holder,
                                     updateBaseHash,
                                     nearStorer.getUpdateBytesMgr());
            // The update is filed in the mailbox whether or not it is applied below, so the user
            // can still act on it later.
            nearStorer.addUpdateToMailbox(receivedUpdate, updatePal);
            if (notifier != null) {
                notifier.send("Update for " + share.getName(),
                              "A SCoopFS notification");
            }
            boolean autoRecv = Eventual.near(updatePal.getAutoRecv());
            if (autoRecv && !receivedUpdate.hasEditConflict()) {
                updateErr = receivedUpdate.update();
                try {
                    // call returns the resolved error string. Any exception it throws is turned
                    // into the error text, so the failure path below handles it.
                    err = updateErr.call();
                } catch (Exception ex) {
                    err = ex.toString();
                }
                if (err.length() == 0) {
                    // A successful apply changes the file, so the check credits that pal and
                    // advances the baseline.
                    checkForLocalChangesFrom(updater.getPal());
                } else {
                    addPendingUpdatePal(updatePal);
                    Log.println("sharedfile autoupdate err: " + err);
                }
            } else {
                addPendingUpdatePal(updatePal);
            }
        }
        return err;

    }

    public void removeWatcher(FileWatcher watcher) {
        upgrade();
        Eventual.near(watchersCommuter).remove(watcher);
    }

    /**
     * Queues a revocation notice in the storer's mailbox. The watcher itself stays in the list.
     */
    public void revokedAtFarEnd(FileWatcher watcher) {
        upgrade();
        Pal revokingPal = watcher.getPal();
        {
            ReceivedRevocation receivedRevocation = ReceivedRevocationX.make(revokingPal, this);
            Eventual.near(updateStorerCommuter).addRevocationToMailbox(receivedRevocation);
        }
    }

    public String getMisc() {
        return misc;
    }

    public void setMisc(String misc) {
        upgrade();
        this.misc = misc;
    }

    public void setNotifier(MailNotifier notifier) {
        this.notifier = notifier;
    }

    /**
     * Removes every watcher of the pal through the iterator, which avoids a
     * ConcurrentModificationException. Each removed watcher is revoked, and the pal is dropped
     * from the pending set.
     */
    public void unshare(Pal unsharedPal) {
        upgrade();
        Iterator<FileWatcher> i = Eventual.near(watchersCommuter).iterator();
        while (i.hasNext()) {
            FileWatcher next = Eventual.near(i.next());
            if (next.getPal().equals(unsharedPal)) {
                i.remove();
                next.revoke();
            }
        }
        LinkedHashSet<Pal> temp = Eventual.near(palsWithPendingUpdatesCommuter);
        temp.remove(unsharedPal);
        palsWithPendingUpdatesCommuter = Eventual.ref(temp);
    }

    public FileMarker getFileMarker() {
        return shareMarker;
    }

    /**
     * Returns null if the target path already exists or if FileTools.copy returns non-empty error
     * text. Otherwise it returns a summary of a marker on the new copy.
     */
    public FileMarkerSummary snapshot(String path) {
        File snap = new File(path);
        if (snap.exists()) {
            return null;
        }
        if (FileTools.copy(share, snap).length() != 0) {
            return null;
        }
        return FileMarkerSummary.make(FileMarkerX.make(snap, false),
                                      false);
    }
}
