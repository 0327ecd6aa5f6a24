// Stand-in for the web-key host (see README, stubs/): a thread-safe promise and its resolver.
package org.ref_send.promise;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

final class Deferred<T> implements Promise<T>, Serializable {
    private static final long serialVersionUID = 1L;
    static final int PENDING = 0, FULFILLED = 1, REJECTED = 2;

    private int state = PENDING;
    private Object value;
    private Exception reason;
    private transient List<Runnable> waiters = new ArrayList<Runnable>();

    static <T> Deferred<T> fulfilled(Object value) {
        Deferred<T> d = new Deferred<T>();
        d.resolve(value);
        return d;
    }

    /** Settles with value; a pending or settled Deferred given as value is followed. */
    void resolve(Object value) {
        if (value instanceof Deferred) {
            Deferred<?> other = (Deferred<?>) value;
            other.whenSettled(() -> settleLike(other));
        } else {
            settle(FULFILLED, value, null);
        }
    }

    void reject(Exception reason) {
        settle(REJECTED, null, reason);
    }

    void settleLike(Deferred<?> other) {
        synchronized (other) {
            settle(other.state, other.value, other.reason);
        }
    }

    private void settle(int newState, Object newValue, Exception newReason) {
        List<Runnable> ready;
        synchronized (this) {
            if (state != PENDING) return;
            state = newState;
            value = newValue;
            reason = newReason;
            ready = waiters;
            waiters = null;
        }
        for (Runnable r : ready) r.run();
    }

    /** Runs r on the settling thread (or at once if settled); r only queues turns. */
    void whenSettled(Runnable r) {
        synchronized (this) {
            if (state == PENDING) {
                waiters.add(r);
                return;
            }
        }
        r.run();
    }

    /** Blocks until settled, at most millis (0: no limit). */
    void await(long millis) throws InterruptedException {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        whenSettled(done::countDown);
        if (millis == 0) done.await();
        else done.await(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    synchronized int state() {
        return state;
    }

    synchronized Object value() {
        return value;
    }

    synchronized Exception reason() {
        return reason;
    }

    @SuppressWarnings("unchecked")
    public synchronized T call() throws Exception {
        if (state == FULFILLED) return (T) value;
        if (state == REJECTED) throw reason;
        throw new Exception("promise not yet settled");
    }

    public boolean equals(Object other) {
        return Ref.same(this, other);
    }

    public int hashCode() {
        return Ref.hash(this);
    }

    /** The resolver half of a Channel. */
    static final class Settle<T> implements Resolver<T>, Serializable {
        private static final long serialVersionUID = 1L;
        private final Deferred<T> promise;

        Settle(Deferred<T> promise) {
            this.promise = promise;
        }

        public void apply(T value) {
            promise.resolve(value);
        }

        public void reject(Exception reason) {
            promise.reject(reason);
        }
    }
}
