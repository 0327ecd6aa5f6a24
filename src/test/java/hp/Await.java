package hp;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import org.ref_send.promise.Do;
import org.ref_send.promise.Eventual;
import org.ref_send.promise.Promise;
import org.ref_send.promise.Vats;

/** Bounded waits, and calls run as turns of the vat an object belongs to. */
public final class Await {
    private Await() {}

    /** Polls probe until it answers neither null nor false, for at most the given seconds. */
    public static <T> T until(int seconds, Callable<T> probe) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        Exception last = null;
        while (System.currentTimeMillis() < end) {
            try {
                T value = probe.call();
                if (value != null && !Boolean.FALSE.equals(value)) return value;
            } catch (Exception e) {
                last = e;
            }
            Thread.sleep(250);
        }
        throw new AssertionError("not within " + seconds + " s" + (last == null ? "" : ": " + last));
    }

    /** Runs turn on the object ref designates in its own vat; answers what it answered, promises settled. */
    @SuppressWarnings("unchecked")
    public static <T> T in(Object ref, Vats.Turn turn) throws Exception {
        return (T) Vats.run(ref, turn);
    }

    /** Completes with the value, or with the reason, once p settles (seen from the vat of the given Eventual). */
    public static <T> CompletableFuture<Object> outcome(Eventual vat, Promise<T> p) {
        CompletableFuture<Object> done = new CompletableFuture<Object>();
        vat.when(p, Await.<T>completing(done));
        return done;
    }

    /** A when-block that completes done with the value or the reason it gets. */
    public static <T> Do<T, Void> completing(CompletableFuture<Object> done) {
        return new Do<T, Void>() {
            public Void fulfill(T value) {
                done.complete(value);
                return null;
            }

            public Void reject(Exception reason) {
                done.complete(reason);
                return null;
            }
        };
    }
}
