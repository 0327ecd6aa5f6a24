/*
 * Immutable, serializable record of a revocation. It holds the revoker and the share as promises
 * and resolves them again on each getter call.
 */
package hp.scoopfs;

import java.io.Serializable;

import org.ref_send.promise.Eventual;
import org.ref_send.promise.Promise;

public class ReceivedRevocationX implements ReceivedRevocation, Serializable {
	private static final long serialVersionUID = 1L;
	Promise<Pal> revoker;
	Promise<SharedFile> share;
	private ReceivedRevocationX(Pal revoker, SharedFile share){
		// Both are held as promises. The getters unwrap them with Eventual.near.
		this.revoker = Eventual.ref(revoker);
		this.share = Eventual.ref(share);
	}
	public static ReceivedRevocation make(Pal revoker, SharedFile share){
		return new ReceivedRevocationX(revoker, share);
	}
	
	public Pal getRevoker() {
		// Returns the same pal that was wrapped at construction.
		return Eventual.near(revoker);
	}
	public SharedFile getShare() {
		return Eventual.near(share);
	}

}
