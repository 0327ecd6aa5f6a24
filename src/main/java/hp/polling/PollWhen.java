/*
 * Runs a caller's Do once a polled promise finally yields a result. The constructor spawns a
 * WhenCycler in a new vat and gives it the promise, the resolver of a fresh channel and the two
 * limits. It then registers this object as the handler of that channel's promise. When the channel
 * settles, fulfill or reject passes the outcome on to whenBlock and then tells the cycler to die.
 */
package hp.polling;

import java.io.Serializable;

import org.ref_send.promise.Channel;
import org.ref_send.promise.Do;
import org.ref_send.promise.Eventual;
import org.ref_send.promise.Promise;
import org.ref_send.promise.Vat;

public class PollWhen<T> extends Do<T, Void> implements Serializable {
	// waits for a promise that keeps being rejected; when it finally 
	// comes, PollWhen stops polling for it and triggers action
	
	private static final long serialVersionUID = 1L;
	private Do<T, Void> whenBlock;
	private WhenCycler<T> whenCycler;
	
	private PollWhen(Promise<T> p, Do<T, Void> whenBlock, int interval, int numTries, Eventual __) {
		this.whenBlock = whenBlock;
		Vat<WhenCycler<T>> vat = __.spawn(null, WhenCyclerX.class, new Object[0]);
		this.whenCycler = vat.top;
		Channel<T> resultChan = __.defer();
		whenCycler.init( p, resultChan.resolver, interval, numTries );
		__.when( resultChan.promise,  this );  // will do whenBlock after polled result returns
	} 

	public static PollWhen make( Promise p, Do whenBlock, int intervalMillis, int durationSeconds, Eventual __ ) {
		return new PollWhen( p, whenBlock, intervalMillis, durationSeconds, __ );
	}

	public static PollWhen make( Promise p, Do whenBlock, Eventual __ ) {
		return new PollWhen( p, whenBlock, 5000, 20 * 60 * 60, __ );
	}

	@Override
	public Void fulfill(T arg) throws Exception {
		// If whenBlock.fulfill throws, the die call below is skipped and the cycler keeps running.
		whenBlock.fulfill(arg);
		Log.println( "pollwhen fulfilled, should now kill whencycler" );
		whenCycler.die();
		return null;
	}

	@Override
	public Void reject(Exception reason) throws Exception {
		Log.println( "pollwhen rejected" + reason );

		whenBlock.reject( reason );
		whenCycler.die();
		return null;
	}
}
