/*
 * Hands a promise to a WhenCycler spawned in its own vat, along with the resolver of a fresh
 * promise, an interval and a duration, and returns that fresh promise. When the fresh promise
 * settles, whether fulfilled or rejected, KillCycler calls die on the cycler so its vat does not
 * outlive the answer.
 */
package hp.polling;

import java.io.Serializable;

import org.ref_send.promise.Channel;
import org.ref_send.promise.Do;
import org.ref_send.promise.Eventual;
import org.ref_send.promise.Promise;
import org.ref_send.promise.Vat;

public class Guarantee<T> implements Serializable {
	private static final long serialVersionUID = 1L;
	private Eventual __;
	
	public Guarantee( Eventual __ ) {
		this.__ = __;
	}

	/**
	 * Static shortcut that applies the default interval and duration of the one-argument make.
	 */
	public static Promise ensure( Promise p, Eventual __ ) {
		return (new Guarantee(__)).make(p);
	}
	
	public Promise<T> make(Promise<T> p, int intervalMillis, int durationSeconds) {
		final Channel<T> answerChan = __.defer();
		final Vat<WhenCycler<T>> vat = __.spawn( null, WhenCyclerX.class, new Object[0] );
		final WhenCycler<T> cycler = vat.top;

		cycler.init(p, answerChan.resolver, intervalMillis, durationSeconds );
		
		final class KillCycler extends Do<T, Promise<Void>> implements Serializable {
			private static final long serialVersionUID = 1L;

			public Promise<Void> fulfill(T answer) {
				cycler.die();
				return null;
			}

			public Promise<Void> reject(Exception err) {
				cycler.die();
				return null;
			}
		};
		
		__.when( answerChan.promise, new KillCycler() );
		
		return answerChan.promise;
	}
	
	public Promise<T> make(Promise<T> p) {
		return make(p, 5000, 20 * 60 * 60 );  //check every 5 s, wait up to 20 hours
	}

}
