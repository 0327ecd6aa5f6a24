package hp.polling;

import org.ref_send.promise.Promise;

/**
 * Polled service, asked repeatedly by a Poller until it reports ready.
 */
public interface Pollable {
	/*
	 * The return is TRUE iff the service
	 * seems ready to use. 
	 */
	public Promise<Boolean> getIsReady();
}
