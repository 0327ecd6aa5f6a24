/*
 * Names the pal who revoked access and the shared file affected.
 */
package hp.scoopfs;

public interface ReceivedRevocation {
	Pal getRevoker();
	SharedFile getShare();

}
