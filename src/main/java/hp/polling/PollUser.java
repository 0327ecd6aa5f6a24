package hp.polling;

import org.ref_send.promise.Promise;

/**
 * Callback side of polling: told when the service is ready and asked when to stop.
 */
public interface PollUser {
	/*
	 * Called by a Poller.  The return is FALSE iff the polling
	 * should continue.
	 */
	public Promise<Boolean> pollingFinished();
	/*
	 * Called by a Poller once the polled service reports
	 * that it is ready.
	 */
	public Promise<Boolean> serviceReady();
}
