/*
 * Contract for objects notified of each arriving received message.
 */
package hp.scoopfs;

import org.ref_send.promise.Promise;

public interface MailListener {
	public Void messageArrived(ReceivedMessage xmessage);
	public Promise<String> postHelp();
}
