/*
 * Checks a Compute service against known answers and logs whether each check passed. exercise
 * creates a NumberProducerX and registers it with mgr, then calls completeExercise through the
 * eventual reference to this object. completeExercise waits four seconds and then asks for
 * compute(2, 3) and compute(4, 5), expecting 6 and 20. It also asks computeFrom to draw from the
 * producer and expects an IntRec of 132. A Do compares each answer with the value it holds, and
 * rejections are only logged.
 */
package hp.fred.test;

import hp.fred.FireWindow;
import hp.fred.IntRec;
import hp.fred.ServerMgr;
import hp.scoopfs.Log;

import java.io.Serializable;

import org.ref_send.promise.Channel;
import org.ref_send.promise.Do;
import org.ref_send.promise.Eventual;

public class UserX implements Serializable, User {
	private static final long serialVersionUID = 1L;
	private Compute calculator;
	private Eventual __;
	private ServerMgr mgr;
	
	class HandleAnswerReturn extends Do<Integer, Void> implements Serializable {
		private static final long serialVersionUID = 1L;
		private int expectedAnswer;

		HandleAnswerReturn( int expectedAnswer ) {
			this.expectedAnswer = expectedAnswer;
		}
		public Void fulfill(Integer answer) throws Exception {
			Log.println( "userX handle answer return" );
			if (answer == expectedAnswer) 
				Log.println( "user/calc test passed " + answer );
			else 
				Log.println( "user/calc failed, got: " + answer);
			return null;
		}
		public Void reject(Exception reason) {
			Log.println( "userX test failed handle return exception: "  + reason);
			return null;
		}
		
	}
	
	class HandleIntRecReturn extends Do<IntRec, Void> implements Serializable {
		private static final long serialVersionUID = 1L;
		private int expectedAnswer;
		
		HandleIntRecReturn( int expectedAnswer ) {
			this.expectedAnswer = expectedAnswer;
		}
		public Void fulfill(IntRec answer) throws Exception {
			Log.println( "userX handle answer return" );
			if (answer.val == expectedAnswer) 
				Log.println( "user computeFrom test passed " + answer.val );
			else 
				Log.println( "user computeFrom failed, got: " + answer.val);
			return null;
		}
		public Void reject(Exception reason) {
			Log.println( "userX test failed handle return exception: "  + reason);
			return null;
		}	
	}
	
	
	public UserX( Compute calculator, ServerMgr mgr, Eventual __ ) {
		this.calculator = calculator;
		this.__ = __;
		this.mgr = mgr;
	}

	public void completeExercise( FireWindow producer ) {
		Log.println( "exercise about to sleep" );
		try {
			// Blocks the thread for four seconds before any request goes out, and an interruption
			// is swallowed.
			Thread.sleep( 4000 );
		} catch (Exception e) { /* do nothing */ }
		Log.println( "exercise about to work" );
		__.when( calculator.compute( 2, 3), new HandleAnswerReturn( 6 ) );
		__.when( calculator.compute( 4, 5), new HandleAnswerReturn( 20 ) );
		Channel<IntRec> computeFrom1Pair = __.defer();
		// The cast needs the FireWindow to also be a NumberProducer, as NumberProducerX is. The
		// answer comes back through the resolver, not as a return value.
		calculator.computeFrom( (NumberProducer)producer, computeFrom1Pair.resolver);
		__.when( computeFrom1Pair.promise, new HandleIntRecReturn( 132 ));
	}

	public void exercise() {
		FireWindow producer = NumberProducerX.make();
		mgr.registerObj( producer, __.__(producer), "numberproducer in userx.exercise" );
		// A call made through the eventual reference is queued as a later event, so exercise
		// returns before the sleep and the checks run.
		User this_ = __.__(this);
		this_.completeExercise( producer );
	}
}
