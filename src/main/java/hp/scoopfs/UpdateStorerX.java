/*
 * Stores incoming updates and revocations as ReceivedMessage entries, appending each to both an
 * inbox list and an archive list reached through promises with Eventual.near. Before a new update
 * is added, inbox entries from the same sender with the same target path are removed. The inbox
 * therefore keeps only the latest update per sender and path, while the archive keeps every
 * message. Revocations are also passed to the revocation handler. Both mailbox methods call
 * upgrade first, so any plain list fields are folded into the promise fields before use.
 */
package hp.scoopfs;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

import org.ref_send.promise.Eventual;
import org.ref_send.promise.Promise;

public class UpdateStorerX implements UpdateStorer, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The plain fields are read only by upgrade and getUpdateBytesMgr; the constructor leaves them
	 * null and fills the promise fields instead.
	 */
	List<ReceivedMessage> inbox;
	Promise<List<ReceivedMessage>> inboxCommuter;
	List<ReceivedMessage> archive;
	Promise<List<ReceivedMessage>> archiveCommuter;
	UpdateBytesMgr updateBytesMgr;
	Promise<UpdateBytesMgr> updateBytesMgrCommuter;
	Promise<HandleShareRevocation> revocationHandler;

	private UpdateStorerX(List<ReceivedMessage> inbox,
			List<ReceivedMessage> archive, UpdateBytesMgr updateBytesMgr,
			HandleShareRevocation revocationHandler) {
		this.inboxCommuter = Eventual.ref(inbox);		
		this.archiveCommuter = Eventual.ref(archive);
		this.updateBytesMgrCommuter = Eventual.ref(updateBytesMgr); 
		this
		.revocationHandler = Eventual.ref(revocationHandler);
	}
	
	public static UpdateStorer make(List<ReceivedMessage> inbox, List<ReceivedMessage> archive,
			UpdateBytesMgr updateBytesMgr, HandleShareRevocation revocationHandler) {
		return new UpdateStorerX(inbox, archive,
				updateBytesMgr, revocationHandler);
	}

	/**
	 * When inbox is non-null, wraps inbox, archive and updateBytesMgr in their promise fields and
	 * nulls the plain ones; archive and updateBytesMgr are moved on inbox's test alone, and
	 * revocationHandler is untouched.
	 */
	private void upgrade() {
		if (inbox != null) {
			inboxCommuter = Eventual.ref(inbox);
			inbox = null;
			archiveCommuter = Eventual.ref(archive);
			archive = null;
			updateBytesMgrCommuter = Eventual.ref(updateBytesMgr);
			updateBytesMgr = null;			
		}
	}

	public void addUpdateToMailbox(ReceivedUpdate update, Pal sender) {
		upgrade();
		// Delete older updates from same update path
		ReceivedMessage message = ReceivedMessageX.make(null, update, null,
				sender);

		try {
			String targetPath = update.getUpdateFileTargetPath().call();

			Iterator<ReceivedMessage> iter = Eventual.near(inboxCommuter).listIterator();

			while (iter.hasNext()) {
				ReceivedMessage next = iter.next();
				// same sender and same target path as the new update?
				if (next.getReceivedUpdate() != null
						&& next.getSender().equals(sender)
						&& next.getReceivedUpdate()
								.getUpdateFileTargetPath().call()
								.equals(targetPath))
					iter.remove();
			}
		} catch (Exception err) {
			// If reading any target path throws, the scan stops where it was, leaving later
			// matches in place, and the new message is still added below.
			Log.println("immediate cast of update file target path failed");
			err.printStackTrace();
		}

		Eventual.near(inboxCommuter).add(message);
		Eventual.near(archiveCommuter).add(message);
	}

	public void addRevocationToMailbox(ReceivedRevocation revocation) {
		upgrade();
		ReceivedMessage message = ReceivedMessageX.make(null, null, revocation,
				revocation.getRevoker());
		Eventual.near(inboxCommuter).add(message);
		Eventual.near(archiveCommuter).add(message);
		Eventual.near(revocationHandler).revoked(revocation);
	}

	@Override
	public UpdateBytesMgr getUpdateBytesMgr() {
		// The plain field is non-null only while upgrade has not yet run on plain state.
		if (updateBytesMgr != null)
			return updateBytesMgr;
		else
			return Eventual.near(updateBytesMgrCommuter);
	}

}
