// Stand-in for the web-key host (see README, stubs/): one vat's event loop, and which vat owns which object.
package org.ref_send.promise;

import java.io.Serializable;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/** A vat: a daemon thread taking turns from a FIFO queue, each run to its end. */
final class Loop implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final ThreadLocal<Loop> current = new ThreadLocal<Loop>();
    private static Loop outside;

    private final transient LinkedBlockingQueue<Runnable> turns = new LinkedBlockingQueue<Runnable>();
    private volatile boolean dead;

    Loop(String name) {
        Thread thread = new Thread(this::run, name);
        thread.setDaemon(true);
        thread.start();
    }

    private void run() {
        current.set(this);
        while (!dead) {
            Runnable turn;
            try {
                turn = turns.take();
            } catch (InterruptedException e) {
                return;
            }
            try {
                turn.run();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    void enqueue(Runnable turn) {
        if (!dead) turns.add(turn);
    }

    /** Ends the vat once its current turn is done. */
    void destruct() {
        dead = true;
        turns.add(() -> { });
    }

    /** The vat whose turn is running on this thread; outside any vat, one shared vat. */
    static synchronized Loop current() {
        Loop loop = current.get();
        if (loop != null) return loop;
        if (outside == null) outside = new Loop("outside");
        return outside;
    }

    // Weak identity map from objects to the vat they belong to.
    private static final Map<Key, Loop> owners = new HashMap<Key, Loop>();
    private static final ReferenceQueue<Object> gone = new ReferenceQueue<Object>();

    private static final class Key extends WeakReference<Object> {
        private final int hash;

        Key(Object o, ReferenceQueue<Object> q) {
            super(o, q);
            hash = System.identityHashCode(o);
        }

        public int hashCode() {
            return hash;
        }

        public boolean equals(Object o) {
            return o == this || (o instanceof Key && get() != null && get() == ((Key) o).get());
        }
    }

    static synchronized void own(Object x, Loop loop) {
        for (Object k; (k = gone.poll()) != null; ) owners.remove(k);
        owners.put(new Key(x, gone), loop);
    }

    static synchronized Loop ownerOf(Object x) {
        return owners.get(new Key(x, null));
    }
}
