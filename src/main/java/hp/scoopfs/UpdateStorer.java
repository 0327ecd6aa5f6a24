/*
 * Accepts received updates and revocations into a mailbox and gives access to the manager of
 * update data files.
 */
package hp.scoopfs;

public interface UpdateStorer {
    void addUpdateToMailbox(ReceivedUpdate update, Pal pal);
    void addRevocationToMailbox(ReceivedRevocation revocation);
    UpdateBytesMgr getUpdateBytesMgr();
}
