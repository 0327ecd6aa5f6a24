/*
 * Runs a polling loop in its own vat, driven by eventual calls to itself. createChildPoller spawns
 * a PollerX vat and calls start, which stores the settings, including the vat's destruct receiver,
 * and sends the first isReady question. Each question sleeps for the interval and then asks either
 * the service's getIsReady or the user's pollingFinished. If the service is not ready, another
 * isReady question is asked. If it is ready, the user gets serviceReady and then a pollingFinished
 * question. Once finished, the vat is destroyed; if not finished, the loop goes back to isReady
 * questions.
 */
package hp.polling;

import java.io.Serializable;

import org.ref_send.promise.Do;
import org.ref_send.promise.Eventual;
import org.ref_send.promise.Promise;
import org.ref_send.promise.Receiver;
import org.ref_send.promise.Vat;

public class PollerX implements Poller, Serializable {
	private static final long serialVersionUID = 1L;
	
	private Eventual __;
	private PollUser pollUser;
	private Pollable polledService;
	private long interval;

	public static class HandleFirstStartAnswer extends Do<String, Void> implements Serializable {
		private static final long serialVersionUID = 1L;

		public Void fulfill(String success) throws Exception {
			// An empty string means start succeeded, and any other text is logged as the failure.
			if (success.length() != 0) Log.println( "failed on firststart" + success );
			return null;
		}

		public Void reject(Exception prob) {
			Log.println( "exception on first start" + prob );
			prob.printStackTrace();
			return null;
		}
	}
	
	class HandleIsReadyAnswer extends Do<Boolean, Void> implements Serializable {
		private static final long serialVersionUID = 1L;

		public Void fulfill(Boolean isReady) throws Exception {
			if (isReady) {
				Log.println( "poller has isReady" );
				// Ready: the user is told through serviceReady, and HandleServiceReadyAnswer
				// carries the loop on from there.
				Promise<Boolean> serviceReadyAnswer = pollUser.serviceReady();
				__.when(serviceReadyAnswer, new HandleServiceReadyAnswer());
				garbageLevel++;
			} else {
				// Not ready: another isReady question is queued through the eventual
				// self-reference, and it sleeps first.
				this_.sendIsReadyQuestion();
			}
			return null;
		}

		public Void reject(Exception reason) {
			Log.println( "polledService failed poller " + reason );
			try {
				// A failed readiness check counts as not ready, so polling goes on, and anything
				// the retry throws is dropped.
				this.fulfill( false );
			} catch (Exception e) {   //safe to ignore any exceptions in here
			} 
			return null;
		}
	}
	
	class HandleNextStartAnswer extends Do<String, Void> implements Serializable {
		private static final long serialVersionUID = 1L;

		public Void fulfill(String success) throws Exception {
			if (success.length() == 0) die();
			else Log.println( "failed on startNextVat" + success );
			return null;
		}

		public Void reject(Exception prob) {
			Log.println( "exception on startNextVat" + prob );
			return null;
		}
	}

	class HandlePollingFinishedAnswer extends Do<Boolean, Void> implements Serializable {
		private static final long serialVersionUID = 1L;

		public Void fulfill(Boolean finished) throws Exception {
			if (finished) die();
			else this_.sendIsReadyQuestion();
			return null;
		}

		public Void reject(Exception reason) {
			Log.println( "pollUser failed poller " + reason );
			try {
				// A failed pollingFinished answer counts as not finished, so polling goes back to
				// isReady questions.
				this.fulfill( false );
			} catch (Exception e) {   //safe to ignore any exceptions in here
			} 
			return null;
		}
	}

	class HandleServiceReadyAnswer extends Do<Boolean, Void> implements Serializable {
		private static final long serialVersionUID = 1L;

		public Void fulfill(Boolean arg) throws Exception {
			// Whatever serviceReady answers, the next step is to ask whether polling is finished.
			this_.sendPollingFinishedQuestion();
			return null;
		}

		public Void reject(Exception reason) {
			Log.println( "impossible servicereadyanswerhandler reject" );
			try {
				this.fulfill( true );  //if it didn't work, never anything else to do
			} catch (Exception err) {
				Log.println( "whoa, fulfill failed ni poller" + err );
			}
			return null;
		}
	}

	private int garbageLevel = 0;  // number of questions sent since the last reset
	private final int maxGarbage = 10000;
	private PollerSpawner peerSpawn;
	private Receiver selfDestructor;
	/**
	 * The eventual reference to this poller, so that the next question is queued rather than
	 * called directly.
	 */
	private Poller this_;
	
	
	private PollerX( Eventual __ ) {
		this.__ = __;
		this_ = __.__( this );
	}
	
	public static Poller make(Eventual __) {
		return new PollerX( __ );
	}

	/*
	 * The createChildPoller requires 
	 *   1) the intervalMilliseconds to tell how often to poll,
	 *   2) the polledService to ask the IsReady?
	 *   3) the pollUser to ask the PollingFinished?
	 */
	public static Poller createChildPoller( long intervalMilliseconds, Pollable polledService, PollUser pollUser, Eventual __ ) {
		Poller poller = null;
		try {
			// A new vat built from PollerX.class with no constructor arguments, whose top object
			// is the poller returned below.
			Vat<Poller> vat = __.spawn( null, PollerX.class, new Object[0] );
			poller = vat.top;
			// The vat's destruct receiver becomes selfDestructor, so die tears down this whole
			// vat. The start result is only checked and logged.
			Promise<String> startResult = poller.start( intervalMilliseconds, polledService, pollUser, 
				PollerSpawnerX.make(__), 
				vat.destruct );
			__.when( startResult, new HandleFirstStartAnswer() );
		} catch (Exception err) {
			Log.println( "failed creating child poller: " + err );
			err.printStackTrace();
		}
		// Null if spawning or starting threw.
		return poller;
	}

	private void die() {
		Log.println( "poller killing self" );
		// selfDestructor is set only by start, so die needs start to have run first.
		selfDestructor.apply(null);
	}

	private void startNextVatOld() {
		Log.println("!! if you see this, it screwed up" );
		Log.println("poller would be moving" );
		garbageLevel = 0;
	}

	public void sleep() {
		try {
			// Blocks the vat's thread for the full interval before each question. If the sleep
			// fails, the failure is logged and the question still goes out.
			Thread.sleep( interval );
		} catch (Exception prob) {
			Log.println( "sleep failed: " + prob );
		}
		// Integer division rounds down, so this is true only for multiples of 100. For example,
		// 250 / 100 * 100 = 200 does not log, while 300 does.
		if (garbageLevel / 100 * 100 == garbageLevel) 
			Log.println( "sleep completed: " + garbageLevel );
	}
	
	/* (non-Javadoc)
	 * @see hp.polling.Poller#start(long, hp.polling.Pollable, hp.polling.PollUser, hp.polling.PollerSpawner, org.ref_send.promise.Receiver)
	 */
	public Promise<String> start(long intervalMilliseconds, Pollable polledService, PollUser pollUser, PollerSpawner peerSpawn,
			Receiver selfDestructor ) {
		this.interval = intervalMilliseconds;
		this.polledService = polledService;
		this.pollUser = pollUser;
		this.peerSpawn = peerSpawn;
		this.selfDestructor = selfDestructor;
		// The first question is only queued, so start returns its empty-string success before any
		// polling happens.
		this_.sendIsReadyQuestion();

		return Eventual.ref("");
	}
	
	/* (non-Javadoc)
	 * @see hp.polling.Poller#sendIsReadyQuestion()
	 */
	public void sendIsReadyQuestion() {
		sleep();
		Promise<Boolean> nextIsReady = polledService.getIsReady();
		__.when( nextIsReady, new HandleIsReadyAnswer() );
		// Each question adds one to the count that sleep reports on every hundredth step.
		garbageLevel++;
	}

	/* (non-Javadoc)
	 * @see hp.polling.Poller#sendPollingFinishedQuestion()
	 */
	public void sendPollingFinishedQuestion() {
		sleep();
		Promise<Boolean> finished = pollUser.pollingFinished();
		__.when( finished, new HandlePollingFinishedAnswer() );
		garbageLevel++;
	}
}
