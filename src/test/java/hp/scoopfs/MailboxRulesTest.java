package hp.scoopfs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hp.fred.FireWindow;
import hp.fred.ServerMgr;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.ref_send.promise.Channel;
import org.ref_send.promise.Eventual;
import org.ref_send.promise.Vats;

/** L4: the rules under the mailbox jobs that no job test reaches on its own. */
class MailboxRulesTest {
    /**
     * Booted once when the class loads; every pal, maker and eventual reference below belongs to
     * this vat.
     */
    static final Eventual root = Vats.boot();

    static File file(String name, String content) throws Exception {
        // The folder is relative to the working directory and is kept between runs; each call
        // overwrites the named file with content encoded in the platform's default charset.
        File dir = new File("mailbox-rules").getCanonicalFile();
        dir.mkdirs();
        File f = new File(dir, name);
        Files.write(f.toPath(), content.getBytes());
        return f;
    }

    static Pal pal(String nickname, Recipient facet) {
        // The same facet fills both facet arguments, and the nickname is passed as an already
        // fulfilled promise.
        return PalX.make(Eventual.ref(nickname), facet, facet, null, root);
    }

    /** An object of the given interfaces whose methods do nothing; equal only to itself. */
    static Object inert(Class<?>... types) {
        // Every other method returns null, which suits void methods and reference results but
        // would fail to unbox for any other primitive result.
        return Proxy.newProxyInstance(MailboxRulesTest.class.getClassLoader(), types,
            (self, m, args) -> m.getName().equals("equals") ? self == args[0] : m.getName().equals("hashCode") ? 7 : null);
    }

    @Test
    void aFileThatCannotBeCopiedIsReportedNotSent() throws Exception {
        FileSender sender = FileSenderX.make(root);
        // Nothing ever creates mailbox-rules/none, so the copy must fail; the expected result is a
        // problem text returned by call, not an exception.
        String answer = sender.send((Serializable) inert(FireWindow.class, Serializable.class),
            new File("mailbox-rules/none").getPath(), false, (ServerMgr) inert(ServerMgr.class)).call();
        assertTrue(answer.startsWith("problem in filesenderx"), answer);
    }

    @Test
    void aRevokedUpdaterIgnoresTheFarEndsRevocation() {
        FileWatcher watcher = (FileWatcher) inert(FileWatcher.class);
        FileUpdaterFacet updater = FileUpdaterFacetX.make(watcher, null, (ServerMgr) inert(ServerMgr.class), root);
        // Revoke first, then report the far end's revocation; the test passes only if that second
        // call throws nothing.
        updater.revoke(watcher);
        updater.revokedAtFarEnd();
    }

    @Test
    void updatesKeepOnePerPathAndSenderAndChainUnusedBases() throws Exception {
        UpdateBytesMgr updates = UpdateBytesMgrX.make();
        File local = file("local.txt", "A");
        SharedFile share = SharedFileX.make(null, local, null, null, root);
        Pal ann = pal("ann", null), ben = pal("ben", null);
        byte[] hashA = FileTools.hashFile(local);

        File toB = file("b.data", "B");
        ReceivedUpdate first = ReceivedUpdateX.make(share, ann, toB, hashA, updates);
        File toC = file("c.data", "C");
        // The second update claims B as its base, but B was never applied to the local file.
        ReceivedUpdate second = ReceivedUpdateX.make(share, ann, toC, FileTools.hashFile(toB), updates);
        // B was never applied, so C's base is still A, the version the local file holds.
        assertArrayEquals(hashA, second.getUpdateBaseHash());
        assertFalse(second.hasEditConflict());
        // The second update replaces the first as ann's update for this path, and the first
        // update's data file, b.data, is expected to be deleted.
        assertSame(second, updates.grabUpdate(local.getAbsolutePath(), ann));
        assertFalse(toB.exists());

        ReceivedUpdate other = ReceivedUpdateX.make(share, ben, file("d.data", "D"), FileTools.hashFile(toC), updates);
        // Ben gets his own entry for the same path, while ann's entry is still the second update.
        assertSame(other, updates.grabUpdate(local.getAbsolutePath(), ben));
        assertSame(second, updates.grabUpdate(local.getAbsolutePath(), ann));
        assertArrayEquals(FileTools.hashFile(toC), other.getUpdateBaseHash());
        assertNull(updates.grabUpdate(new File("elsewhere").getAbsolutePath(), ann));
        // Ben's base is C's hash rather than A, the hash of the local file, and here a conflict is
        // expected.
        assertEquals(true, other.hasEditConflict());
    }

    @Test
    void aPendingPalIsIntroducedOnce() throws Exception {
        PalsMgr pals = PalsMgrX.make(root);
        Recipient facet = (Recipient) inert(Recipient.class);
        Channel<Recipient> first = root.defer(), second = root.defer();
        pals.addPendingPal(pal("first", facet), first.resolver);
        pals.addPendingPal(pal("second", facet), second.resolver);
        // Both pending pals share one facet, and only one entry is expected.
        assertEquals(1, pals.getConstPals().length());

        Recipient target = (Recipient) root.__(facet);
        pals.introducePendingPal(facet, target);
        assertSame(target, first.promise.call());
        // The stub's call throws whether the promise was rejected or is still pending, so this
        // checks only that second never received the target.
        assertThrows(Exception.class, second.promise::call);
        Recipient later = (Recipient) root.__(facet);
        pals.introducePendingPal(facet, later);
        // A second introduction must leave first's answer unchanged.
        assertSame(target, first.promise.call());
    }
}
