/*
 * Builds a one-shot timer from a child poller, with HandleTimeout serving as both the polled
 * service and the poll user and always answering true.
 */
package hp.polling;

import java.io.Serializable;

import org.ref_send.promise.Eventual;
import org.ref_send.promise.Promise;

public class TimerX implements Timer, Serializable {
	private static final long serialVersionUID = 1L;

	private Eventual __;
	
	private TimerX( Eventual __ )  {
		this.__ = __;
	}
	
	public static Timer make( Eventual __ ) {
		return new TimerX(__);
	}
	
	public void runAfter(long milliseconds, Runnable r) {
		HandleTimeout handler = new HandleTimeout( r );
		// The poller sleeps for the delay and sees ready, runs r through serviceReady, then sleeps
		// again and is told polling is finished, so its vat is destroyed.
		PollerX.createChildPoller( milliseconds, handler, handler, __ ); 
	}

	public class HandleTimeout implements PollUser, Pollable, Serializable {
		private static final long serialVersionUID = 1L;
		
		private Runnable r;

		public HandleTimeout( Runnable r ) {
			this.r = r;
		}

		public Promise<Boolean> pollingFinished() {
			return Eventual.ref(true);
		}

		public Promise<Boolean> serviceReady() {
			r.run();
			return Eventual.ref(true);
		}

		public Promise<Boolean> getIsReady() {
			return Eventual.ref(true);
		}

	}
}
