package hp.scoopfs;

import org.cyberex.array.ByteArray;
import org.ref_send.promise.Promise;

/**
 * One pal's view of a synced file: sharer, initiator, partner syncer, send and accept flags, and
 * the last seen state.
 */
public interface Syncer {

    Pal getSharer();
    Pal getInitiator();
    Promise<String> getFilePath();

    Syncer getPartner();
    void setPartner(Syncer newPartner);
    Promise<Boolean> getSendUpdates();
    void setSendUpdates(boolean yes);
    Promise<Boolean> getAcceptUpdates();
    void setAcceptUpdates(boolean yes);

    /**
     * The date the file was last modified. 0 means that it doesn't exist.
     */
    Promise<Long> getLastModified();
    /**
     * Size recorded together with getLastModified.
     */
    Promise<Long> sizeLastModified();
    ByteArray getLastHash();

    void checkLocalFileModified();
}
