/*
 * Watches one promise by polling, until it is fulfilled, fails for real or runs past a deadline,
 * and passes the outcome to a resolver. init stores the promise and resolver, sets the deadline
 * and creates a child poller that gets this object as both its PollUser and its Pollable.
 * serviceReady registers InnerCycler on the promise. InnerCycler clears isWaiting on every
 * outcome, so getIsReady reports ready again. A rejection whose message contains "404" leaves the
 * cycle running for the next poll. Once finished is set, pollingFinished and die together decide
 * when the object destructs.
 */
package hp.polling;

import java.io.Serializable;
import java.util.Date;

import org.ref_send.promise.Do;
import org.ref_send.promise.Eventual;
import org.ref_send.promise.Promise;
import org.ref_send.promise.Resolver;

public class WhenCyclerX<T> implements PollUser, Pollable, Serializable, WhenCycler {
    private static final long serialVersionUID = 1L;

    /**
     * Callback attached to the watched promise on each service. Every path through it sets
     * isWaiting back to false.
     */
    class InnerCycler extends Do<T, Void> implements Serializable {
        private static final long serialVersionUID = 1L;

        @Override
        public Void fulfill(T arg) throws Exception {
            Log.println("cyclex fulfilled");
            isWaiting = false;
            Log.println("cyclex finished set true");
            finished = true;
            resolver.apply(arg);
            return null;
        }

        @Override
        public Void reject(Exception err) {
            // The expiry check comes first, so after endDate even a 404 rejection ends the cycle
            // with an expiry rejection.
            if (WhenCyclerX.this.endDate < new Date().getTime()) {
                Log.println("whencycler time expired");
                finished = true;
                WhenCyclerX.this.resolver.reject(new Exception("whencycler time expired: " + err));
            } else if (err == null || err.getMessage() == null || !err.getMessage().contains("404")) {
                // A rejection with no message, or one whose message lacks "404", is final and goes
                // to the resolver unchanged.
                Log.println("got real rejection for promise: " + err);
                err.printStackTrace();
                finished = true;
                WhenCyclerX.this.resolver.reject(err);
            } else {
                // a 404 means the answer is not there yet; the next poll tries again
                Log.println("whencycler gets not yet, will try again");
            }
            isWaiting = false;
            return null;
        }
    }

    Eventual __;

    boolean finished = false;

    public static WhenCycler make(Eventual eventual) {
        return new WhenCyclerX<String>(eventual);
    }

    private WhenCyclerX(Eventual eventual) {
        __ = eventual;
        Log.println("cyclerx made");
    }

    // PollUser stuff
    @Override
    public Promise<Boolean> pollingFinished() {
        Log.println("cyclex polling finished: " + finished);
        if (finished) {
            // die can arrive before or after this point. The two flags make destruction happen
            // once both have occurred, whichever comes second: here by sending die to itself, or
            // in die by calling destruct directly.
            pollerInformedOfFinish = true;
            if (dieRequestedFromClient) {
                __.__((WhenCycler) this).die();
            }
        }
        return Eventual.ref(finished);
    }

    // Pollable stuff
    @Override
    public Promise<Boolean> getIsReady() {
        Log.println("cyclex getisready " + !isWaiting);
        // Reports ready only while no callback registered by serviceReady is still pending.
        return Eventual.ref(isWaiting == false);
    }

    // WhenCycler stuff
    Promise<T> p;
    Resolver<T> resolver;
    WhenCyclerX<T>.InnerCycler innerCycler = new InnerCycler();
    long endDate;
    boolean isWaiting = false;
	boolean pollerInformedOfFinish = false;
	boolean dieRequestedFromClient = false;


    @Override
    public void init(Promise p, Resolver resolver, int waitMillis, long waitSeconds) {
        this.p = p;
        this.resolver = resolver;
        // waitSeconds is a long, so the product is computed in long arithmetic; for example,
        // waitSeconds 30 puts endDate 30000 ms after now.
        endDate = new Date().getTime() + waitSeconds * 1000;
        // The same object serves as both the poller's user and its pollable; waitMillis is passed
        // on as the poller's interval.
        PollerX.createChildPoller(waitMillis, this, this, __);
    }

    @Override
    public Promise<Boolean> serviceReady() {
        if (!finished) {
            // Set before registering, so a readiness check made while the promise is unresolved
            // reports not ready.
            isWaiting = true;
            __.when(p, innerCycler);
        }
        return Eventual.ref(true);
    }

    public Promise die() {
        Log.println("whencycler told to die");
		dieRequestedFromClient = true;
		if (pollerInformedOfFinish) {
			__.destruct.apply(null);
		}
        return Eventual.ref("");
    }

}
