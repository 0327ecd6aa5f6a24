/*
 * Callback interface invoked with the record of a received share revocation.
 */
package hp.scoopfs;

public interface HandleShareRevocation {
	public void revoked(ReceivedRevocation rec);
}
