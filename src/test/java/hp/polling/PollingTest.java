/*
 * Checks the polling helpers from the single root vat: PollerX asking a Pollable until it is
 * ready, TimerX firing once, Guarantee and PollWhen handling rejections, AllDone gathering
 * results, Locator and Slot sharing a value, and two hosted test classes observed through their
 * output. Helpers that run in their own vats are checked by thread name. vats takes a snapshot of
 * live threads named "vat " plus a maker. ended waits until no live thread of that name falls
 * outside the earlier snapshot, so a test fails if a poller keeps running.
 */
package hp.polling;

import static hp.Await.in;
import static hp.Await.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hp.polling.test.EventualCompute;
import hp.polling.test.EventualComputeX;
import hp.polling.test.PollWhenTest;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.cyberex.array.ConstArray;
import org.junit.jupiter.api.Test;
import org.ref_send.promise.Channel;
import org.ref_send.promise.Eventual;
import org.ref_send.promise.Promise;
import org.ref_send.promise.Vats;

/** L2: the polling parts, and the hosted polling tests J17 and J18. */
class PollingTest {
    static final Eventual root = Vats.boot();

    static CompletableFuture<Object> outcome(Promise<?> p) {
        return hp.Await.outcome(root, p);
    }

    /**
     * Collects the live threads whose name is exactly "vat " followed by maker.
     */
    static Set<Thread> vats(String maker) {
        Set<Thread> found = new HashSet<Thread>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("vat " + maker) && t.isAlive()) found.add(t);
        }
        return found;
    }

    /** Waits until the vats of maker started since before have ended. */
    static void ended(Set<Thread> before, String maker) throws Exception {
        // Passes once every live thread of that name was already alive in before; a thread that
        // has ended is simply absent.
        until(60, () -> before.containsAll(vats(maker)));
    }

    /**
     * The counters are atomic, since these calls may come from a poller vat's thread while the
     * test thread reads them.
     */
    class Service implements Pollable, PollUser, Serializable {
        private static final long serialVersionUID = 1L;
        final AtomicInteger asked = new AtomicInteger(), ready = new AtomicInteger(), finished = new AtomicInteger();

        public Promise<Boolean> getIsReady() {
            // Answers false on the first two asks and true from the third ask on.
            return Eventual.ref(asked.incrementAndGet() >= 3);
        }

        public Promise<Boolean> serviceReady() {
            ready.incrementAndGet();
            return Eventual.ref(true);
        }

        public Promise<Boolean> pollingFinished() {
            // Answers false the first time and true from the second call on, so polling is
            // expected to stop after two calls.
            return Eventual.ref(finished.incrementAndGet() >= 2);
        }
    }

    @Test
    void pollerAsksUntilReadyAndStopsWhenItsUserIsFinished() throws Exception {
        Set<Thread> before = vats("PollerX");
        Service service = new Service();
        // Service is both the object being polled and the user that is told it is ready and asked
        // whether to stop.
        PollerX.createChildPoller(50, service, service, root);
        until(30, () -> service.finished.get() == 2);
        ended(before, "PollerX");
        // Not ready twice, then ready; not finished the first time, so asked once more.
        assertEquals(4, service.asked.get());
        assertEquals(2, service.ready.get());
    }

    @Test
    void timerRunsOnceAfterTheDelay() throws Exception {
        Set<Thread> before = vats("PollerX");
        AtomicInteger runs = new AtomicInteger();
        long start = System.currentTimeMillis();
        long[] ranAt = new long[1];
        TimerX.make(root).runAfter(300, () -> {
            ranAt[0] = System.currentTimeMillis();
            runs.incrementAndGet();
        });
        until(30, () -> runs.get() == 1);
        // The run time is stored before the counter goes up, so once runs reads 1, ranAt is set;
        // at least 300 ms must have passed.
        assertTrue(ranAt[0] - start >= 300);
        ended(before, "PollerX");
        // Read after the poller vats have ended, so any second run would already be counted.
        assertEquals(1, runs.get());
    }

    @Test
    void guaranteeRetriesNotFoundUntilItsTimeRunsOut() throws Exception {
        Set<Thread> before = vats("WhenCyclerX");
        Channel<String> missing = root.defer();
        missing.resolver.reject(new Exception("404 not there yet"));
        long start = System.currentTimeMillis();
        // The promise is already rejected with a 404 message. Guarantee is expected to retry and
        // finally reject with a "whencycler time expired" reason, no sooner than one second after
        // the start.
        Object reason = outcome(new Guarantee<String>(root).make(missing.promise, 100, 1)).get(60, TimeUnit.SECONDS);
        assertTrue(((Exception) reason).getMessage().startsWith("whencycler time expired"), "" + reason);
        assertTrue(System.currentTimeMillis() - start >= 1000);
        ended(before, "WhenCyclerX");
    }

    @Test
    void pollWhenPassesAnyOtherRejectionOnAtOnce() throws Exception {
        Set<Thread> before = vats("WhenCyclerX");
        Channel<String> broken = root.defer();
        broken.resolver.reject(new Exception("refused"));
        CompletableFuture<Object> seen = new CompletableFuture<Object>();
        // A rejection other than a not-found passes to the handler unchanged and at once, with no
        // retry.
        PollWhen.make(broken.promise, hp.Await.<String>completing(seen), 100, 600, root);
        assertEquals("refused", ((Exception) seen.get(30, TimeUnit.SECONDS)).getMessage());
        ended(before, "WhenCyclerX");

        Channel<String> later = root.defer();
        // ensure settles with the value once the pending promise is fulfilled later.
        Promise<String> guaranteed = Guarantee.ensure(later.promise, root);
        later.resolver.apply("fine");
        assertEquals("fine", outcome(guaranteed).get(30, TimeUnit.SECONDS));
    }

    @Test
    void allDoneAnswersInInputOrderWithNullForRejections() throws Exception {
        Channel<Serializable> first = root.defer(), second = root.defer(), third = root.defer();
        // The promises are settled out of order, with the second rejected; the result keeps the
        // input positions and holds null where the rejection was.
        Promise<ConstArray<Serializable>> all = new AllDone(root).waitFor(ConstArray.array(first.promise, second.promise, third.promise));
        third.resolver.apply("c");
        first.resolver.apply("a");
        second.resolver.reject(new Exception("no b"));
        assertEquals(ConstArray.array("a", null, "c"), outcome(all).get(30, TimeUnit.SECONDS));
    }

    @Test
    void locatorFinderSeesWhatItsMoverSets() {
        // The finder reads the locator's current value, so a move made after getFinder is still
        // seen.
        Locator<String> locator = LocatorX.make("here");
        Getter<String> finder = locator.getFinder();
        locator.getMover().apply("there");
        assertEquals("there", finder.getVal());
        // A slot starts with the given null, and its getter sees later sets.
        SlotX<String> slot = new SlotX<String>(null);
        Getter<String> getter = slot.getGetter();
        assertNull(getter.getVal());
        slot.set("set");
        assertEquals("set", getter.getVal());
    }

    @Test
    void pollWhenTestTracesBothFulfilments() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
        PrintStream oldOut = System.out, oldErr = System.err;
        // Both streams are swapped, because the pass lines go to standard output and the expected
        // complaint goes to standard error.
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
        try {
            Object test = root.spawn(null, PollWhenTest.class).top;
            in(test, t -> { ((PollWhenTest) t).start(); return null; });
            // Passes only once all three lines have shown.
            until(30, () -> out.toString().contains("GoodHandler recorded fulfill, first")
                && out.toString().contains("BadHandler recorded fulfill, first")
                && err.toString().contains("Got fulfill but expected rejection."));
        } finally {
            // Restored in finally, so that a timeout does not leave later tests writing into these
            // buffers.
            System.setOut(oldOut);
            System.setErr(oldErr);
        }
    }

    @Test
    void eventualComputeSaysHelloAfterItsCountdown() throws Exception {
        Object compute = root.spawn(null, EventualComputeX.class).top;
        long start = System.currentTimeMillis();
        // Runs in the compute's own vat and blocks until its promise settles; the answer must take
        // at least ten seconds.
        assertEquals("Hello", in(compute, c -> ((EventualCompute) c).doEventualHello()));
        assertTrue(System.currentTimeMillis() - start >= 10000);
    }
}
