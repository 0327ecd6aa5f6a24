/*
 * Pairs a way to read a stored location with a way to replace it.
 */
package hp.polling;

import org.ref_send.promise.Receiver;

public interface Locator<T> {
	public Getter<T> getFinder();
	public Receiver<T> getMover();
}
