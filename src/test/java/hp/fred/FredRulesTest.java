/*
 * Sends messages between two ServerMgr instances that share one FredRegister, all spawned in the
 * single root vat. The setup wires sender and receiver to the register and registers an Echo
 * target under "echo". Each test then sends through sender and waits for the answer promise to
 * settle. Results are read through outcome and settled, which complete a future with either the
 * value or the rejection reason, so a rejection comes back as a value rather than being thrown.
 * The last test spawns FredTest and scans captured standard output for its pass lines.
 */
package hp.fred;

import static hp.Await.in;
import static hp.Await.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hp.fred.test.FredTest;
import hp.polling.PollerSpawnerX;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.cyberex.array.ByteArray;
import org.cyberex.array.ConstArray;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.ref_send.promise.Channel;
import org.ref_send.promise.Eventual;
import org.ref_send.promise.Promise;
import org.ref_send.promise.Vats;

/** L1: messages crossing fred between two ServerMgrs of one register; and J16, the hosted FredTest. */
class FredRulesTest {
    /**
     * One vat shared by every test; each promise watched here is settled as seen from it.
     */
    static final Eventual root = Vats.boot();
    static ServerMgr sender, receiver;
    static FireWindow echo;
    /**
     * One-slot holder, so that doEntity, which runs in a vat turn, can hand the received bytes
     * back to the test thread.
     */
    static final ByteArray[] entity = new ByteArray[1];

    static class Echo implements FireWindow, Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Only "double" gets an answer: the first argument must be an IntRec, and 21 gives 42. Any
         * other message gets a promise already rejected with "refused " plus the message, which
         * the sender is expected to pass back as a rejection.
         */
        public Promise<Serializable> doit(String message, ConstArray<Serializable> args) {
            if (message.equals("double")) return Eventual.ref(new IntRec(2 * ((IntRec) args.get(0)).val));
            Channel<Serializable> refused = root.defer();
            refused.resolver.reject(new Exception("refused " + message));
            return refused.promise;
        }

        /**
         * Answers "got " plus the byte count, so three bytes give "got 3".
         */
        public Promise<Serializable> doEntity(ByteArray bytes) {
            entity[0] = bytes;
            return Eventual.ref("got " + bytes.length());
        }
    }

    static CompletableFuture<Object> outcome(Promise<?> p) {
        return hp.Await.outcome(root, p);
    }

    static Object settled(Promise<?> p) throws Exception {
        // Blocks for up to 180 seconds; a rejected promise yields its Exception as the result
        // rather than an ExecutionException.
        return outcome(p).get(180, TimeUnit.SECONDS);
    }

    @BeforeAll
    static void twoServerMgrsOfOneRegister() {
        // Both managers get the same register, so messages sent from sender to echo are expected
        // to cross it to receiver.
        FredRegister fred = (FredRegister) root.spawn(null, FredRegisterX.class).top;
        sender = (ServerMgr) root.spawn(null, ServerMgrX.class).top;
        receiver = (ServerMgr) root.spawn(null, ServerMgrX.class).top;
        sender.init(fred, PollerSpawnerX.make(root));
        receiver.init(fred, PollerSpawnerX.make(root));
        Echo target = new Echo();
        // receiver is given both the target and its eventual reference echo; the tests always send
        // to echo, never to target directly.
        echo = (FireWindow) root.__(target);
        receiver.registerObj(target, echo, "echo");
    }

    static Promise<Serializable> send(String message, Serializable... args) {
        Channel<Serializable> answer = root.defer();
        // The answer resolver travels with the message; whatever comes back settles
        // answer.promise, which the caller waits on.
        sender.send(echo, message, ConstArray.array(args), answer.resolver);
        return answer.promise;
    }

    @Test
    void answersAndRejectionsComeBack() throws Exception {
        Promise<Serializable> doubled = send("double", new IntRec(21));
        Promise<Serializable> refused = send("other");
        assertEquals(42, ((IntRec) settled(doubled)).val);
        Object reason = settled(refused);
        assertTrue(reason instanceof Exception);
        assertTrue(((Exception) reason).getMessage().contains("refused other"), "" + reason);
        // pingForwarder is expected to answer true over the same path.
        assertEquals(true, settled(sender.pingForwarder()));
    }

    @Test
    void aRejectionReachesTheXingResolverAndACommThatThrowsStopsNoCollect() throws Exception {
        // The receiver's forwarder may not exist right after init, so this polls until
        // getForwarder answers non-null.
        Object forwarder = until(60, () -> in(receiver, r -> ((ServerMgr) r).getForwarder()));
        // A call with no target and null arguments; the double at the end checks that fred still
        // carries messages after it.
        in(forwarder, f -> ((FredForwarder) f).accept(null, "no target", null, null, null));
        Channel<IntRec> answer = root.defer();
        XingResolverX<IntRec> xing = new XingResolverX<IntRec>(answer.resolver, IntRec.class, true, receiver, root);
        // The rejection goes through a ResolverProxyX toward the XingResolverX wrapped around
        // answer.resolver, and the reason's message must arrive unchanged.
        new ResolverProxyX<IntRec>((FireWindow) root.__(xing), sender, root).reject(new Exception("too big"));
        Object reason = settled(answer.promise);
        assertTrue(reason instanceof Exception && ((Exception) reason).getMessage().equals("too big"), "" + reason);
        assertEquals(42, ((IntRec) settled(send("double", new IntRec(21)))).val);
    }

    @Test
    void entitiesReachDoEntity() throws Exception {
        Channel<Serializable> answer = root.defer();
        Channel<EntitiesAcceptor> acceptor = root.defer();
        // sendEntities hands back an acceptor through its own promise; the bytes are given to it
        // in its vat, and the echo's doEntity then receives them.
        sender.sendEntities(echo, answer.resolver, acceptor.resolver);
        Object accepting = settled(acceptor.promise);
        in(accepting, a -> { ((EntitiesAcceptor) a).accept(ByteArray.array(new byte[] { 4, 5, 6 })); return null; });
        assertEquals("got 3", settled(answer.promise));
        assertEquals(ByteArray.array(new byte[] { 4, 5, 6 }), entity[0]);
    }

    @Test
    void directoryHoldsLookupsUntilRegistrationAndRegistersOnce() throws Exception {
        FredDirectory directory = FredDirectoryX.make(root);
        FredForwarder forwarder = FredForwarderX.make(root);
        Object target = new Echo();
        FireWindow ref = (FireWindow) root.__(target);
        Channel<FredForwarder> found = root.defer();
        // A lookup of an unregistered reference answers "not found" and leaves found pending, so
        // calling its promise throws.
        assertEquals("not found", directory.objectLocation(ref, found.resolver).call());
        assertThrows(Exception.class, found.promise::call);
        assertEquals("", directory.registerObj((FireWindow) target, ref, forwarder).call());
        // Registration settles the earlier pending lookup with the same forwarder, and a second
        // registration is refused.
        assertSame(forwarder, settled(found.promise));
        assertEquals("already registered", directory.registerObj((FireWindow) target, ref, forwarder).call());
        Channel<FredForwarder> again = root.defer();
        // A lookup by the target itself, not by its reference, also answers at once.
        assertEquals("", directory.objectLocation((FireWindow) target, again.resolver).call());
        assertSame(forwarder, again.promise.call());
    }

    @Test
    void fredTestPassesItsThreeChecks() throws Exception {
        // Without a log.txt the log goes to standard output, a line at a time.
        new File("log.txt").delete();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream oldOut = System.out;
        // Autoflush is on so that each println reaches out at once while until polls it.
        System.setOut(new PrintStream(out, true));
        try {
            Object test = root.spawn(null, FredTest.class).top;
            in(test, t -> { ((FredTest) t).start(); return null; });
            // Waits up to 300 seconds for all three pass lines; answering the text ends the wait,
            // and null keeps polling.
            String text = until(300, () -> {
                String now = out.toString();
                return now.contains("user/calc test passed 6") && now.contains("user/calc test passed 20")
                    && now.contains("user computeFrom test passed 132") ? now : null;
            });
            assertFalse(text.contains("user/calc failed") || text.contains("computeFrom failed"), text);
        } finally {
            // Restored in finally, so that a timeout does not leave later tests printing into this
            // buffer.
            System.setOut(oldOut);
        }
    }
}
