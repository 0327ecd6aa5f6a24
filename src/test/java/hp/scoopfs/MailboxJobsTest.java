/*
 * Runs the mailbox jobs in a fixed order against two mailboxes made by one Main, with a GreenMail
 * SMTP server on a free port receiving the notices. Every call goes through on, which runs a
 * MailboxTurn in the mailbox's own vat and returns its settled result. Anything carried by fred is
 * polled for with arrived or until. Tests share state through static fields and depend on @Order:
 * the pals are joined before all tests, the share made in order 5 is edited in 6 and revoked in 7,
 * and every file lives under mailbox-jobs.
 */
package hp.scoopfs;

import static hp.Await.in;
import static hp.Await.until;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hp.fred.FredRegister;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;

import org.cyberex.array.ByteArray;
import org.cyberex.array.ConstArray;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.ref_send.promise.Vats;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * The mailbox jobs, J2 to J8, J10 and J11, on two mailboxes made by one Main and joined by one fred
 * register, as the host loads them. What fred carries is awaited with a deadline.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MailboxJobsTest {
    /**
     * A mailbox call that may throw a checked exception, so that on can pass it to in as a turn.
     */
    interface MailboxTurn<T> {
        T run(Mailbox box) throws Exception;
    }

    static Mailbox alice, bob;
    static Pal bobAtAlice, aliceAtBob;
    static GreenMail smtp;
    static File dir;
    // J6 to J8 go on with the share that J6 makes.
    static File original, copy;

    /**
     * Runs turn in box's vat, casting the vat's object back to Mailbox, and answers its result
     * once its promises have settled.
     */
    static <T> T on(Mailbox box, MailboxTurn<T> turn) throws Exception {
        return in(box, m -> turn.run((Mailbox) m));
    }

    /**
     * Copies the inbox summaries into a list, so that find can search them outside the vat.
     */
    static List<MessageSummaryRec> inbox(Mailbox box) throws Exception {
        List<MessageSummaryRec> list = new ArrayList<MessageSummaryRec>();
        for (MessageSummaryRec rec : on(box, Mailbox::getInboxSummaries)) list.add(rec);
        return list;
    }

    static MessageSummaryRec find(List<MessageSummaryRec> list, String subject) {
        for (MessageSummaryRec rec : list) {
            // A File Update that has already been used is skipped, so a later update with the same
            // subject is found instead of the one handled before.
            if (rec.subject.equals(subject) && !(rec.hasBeenUsed && rec.subject.equals("File Update"))) return rec;
        }
        return null;
    }

    static MessageSummaryRec arrived(Mailbox box, String subject) throws Exception {
        // Polls for up to 180 seconds until a message with that subject is in the inbox, then
        // answers it.
        return until(180, () -> find(inbox(box), subject));
    }

    static ConstPalX pal(Mailbox box, String petname) throws Exception {
        // Answers null when no pal has the petname; a caller that dereferences it inside until
        // throws, which until treats as not yet.
        for (ConstPal each : on(box, m -> m.getPalsMgr().getConstPals())) {
            if (((ConstPalX) each).petname.equals(petname)) return (ConstPalX) each;
        }
        return null;
    }

    static String text(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()));
    }

    static void write(File f, String s) throws Exception {
        Files.write(f.toPath(), s.getBytes());
    }

    static FileMarker marker(Mailbox box, File f) throws Exception {
        // Answers the marker from the path's temporary summary; the file need not exist yet, as
        // the copy file in order 5 shows.
        return on(box, m -> m.tempFileMarkerFromPath(f.getPath()).fileMarker);
    }

    @BeforeAll
    static void twoMailboxesJoinedByFred() throws Exception {
        // The port is free and is published through mail.smtp.port before Main starts, since
        // MailerX reads the system properties each time it sends.
        smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        smtp.start();
        System.setProperty("mail.smtp.port", "" + smtp.getSmtp().getPort());
        dir = new File("mailbox-jobs").getCanonicalFile();
        dir.mkdirs();
        Object main = Vats.boot().spawn(null, Main.class).top;
        // Both mailboxes come from one Main, and the one fred register it makes is set on each.
        alice = in(main, m -> ((Main) m).makeMailbox("alice"));
        bob = in(main, m -> ((Main) m).makeMailbox("bob"));
        FredRegister fred = in(main, m -> ((Main) m).makeFred());
        for (Mailbox box : new Mailbox[] { alice, bob }) {
            on(box, m -> { m.setFred(fred); return null; });
        }
        // Only alice has a notification address; the last test expects a notice to arrive there.
        on(alice, m -> { m.setNotificationAddress("alice@localhost"); return null; });
        // alice's receive facet for a new pal named bob is added by bob, who names his side alice;
        // alice then finds her pal by the petname she chose.
        Recipient invitation = on(alice, m -> m.makeReceiveFacetForNewPet_("bob"));
        aliceAtBob = on(bob, m -> m.addPalFromSendTarget(invitation));
        in(aliceAtBob, p -> { ((Pal) p).setPetname("alice"); return null; });
        bobAtAlice = on(alice, m -> m.getPalsMgr().getPalFromPetname("bob"));
    }

    @AfterAll
    static void stopSmtp() {
        smtp.stop();
    }

    @Test
    @Order(1)
    void mailboxHasItsVatNicknameMeAndAServerMgrOfTheRegister() throws Exception {
        assertEquals("alice", on(alice, Mailbox::getNickname));
        // Each mailbox runs in its own vat, which shows as a different thread.
        assertNotEquals((Object) in(alice, m -> Thread.currentThread()), (Object) in(bob, m -> Thread.currentThread()));
        assertEquals("Me", ((ConstPalX) on(alice, Mailbox::getMe)).petname);
        assertEquals(true, on(alice, Mailbox::pingWeb));
        for (Mailbox box : new Mailbox[] { alice, bob }) {
            hp.fred.ServerMgr mgr = on(box, Mailbox::getSvrMgr);
            // Waits for each server manager's forwarder before starting that mailbox's net poller.
            until(60, () -> in(mgr, s -> ((hp.fred.ServerMgr) s).getForwarder()));
            on(box, m -> { m.makeNetPoller(); return null; });
        }
    }

    @Test
    @Order(2)
    void palsByInvitation() throws Exception {
        // bob's nickname reaches alice's pal record only through fred, hence the wait.
        assertEquals("bob", until(180, () -> "bob".equals(pal(alice, "bob").nickname) ? "bob" : null));
        assertEquals("alice", pal(bob, "alice").nickname);
        // A second invitation for a petname that is already used answers null.
        assertNull(on(alice, m -> m.makeReceiveFacetForNewPet_("bob")));

        in(bobAtAlice, p -> { ((Pal) p).setMisc("met online"); ((Pal) p).setAutoSend(false); ((Pal) p).setAutoRecv(false); return null; });
        ConstPalX changed = pal(alice, "bob");
        assertEquals("met online", changed.misc);
        assertFalse(changed.autoSend);
        assertFalse(changed.autoRecv);
        // Switched back on, because the later tests expect automatic sending and receiving.
        in(bobAtAlice, p -> { ((Pal) p).setAutoSend(true); ((Pal) p).setAutoRecv(true); return null; });

        on(alice, m -> m.makeReceiveFacetForNewPet_("carol"));
        // pals.lst lists the petnames in order with Me first; a deleted pal stays marked isDeleted
        // but leaves the file.
        assertEquals("Me\nbob\ncarol\n", text(new File("pals.lst")));
        on(alice, m -> m.getPalsMgr().deletePal(m.getPalsMgr().getPalFromPetname("carol")));
        assertTrue(pal(alice, "carol").isDeleted);
        assertEquals("Me\nbob\n", text(new File("pals.lst")));
    }

    @Test
    @Order(3)
    void mailCrossesFredToTheInboxAndTheArchive() throws Exception {
        on(alice, m -> { m.sendMessage(bobAtAlice, "hello", "first mail", null); return null; });
        // The sent mail is archived at once on the sender's side, before any delivery.
        assertNotNull(find(new ArrayList<MessageSummaryRec>(toList(on(alice, Mailbox::getArchiveSummaries))), "hello"));

        // Mail for a pal that the receiver deleted is dropped.
        Recipient second = on(bob, m -> m.makeReceiveFacetForNewPet_("dave"));
        // alice adds a route from bob's invitation for dave, and bob then deletes dave, so mail on
        // that route has no living pal at the receiver.
        Pal daveRoute = on(alice, m -> m.addPalFromSendTarget(second));
        on(bob, m -> m.getPalsMgr().deletePal(m.getPalsMgr().getPalFromPetname("dave")));
        on(alice, m -> { m.sendMessage(daveRoute, "dropped", "to a deleted pal", null); return null; });
        // Sent after the dropped mail, so waiting for this one gives the dropped mail time to show
        // if it were delivered.
        on(alice, m -> { m.sendMessage(bobAtAlice, "after", "sent last", null); return null; });

        MessageSummaryRec hello = arrived(bob, "hello");
        assertEquals("first mail", hello.body);
        assertEquals("alice", hello.petname);
        assertEquals("alice", hello.nickname);
        arrived(bob, "after");
        assertNull(find(inbox(bob), "dropped"));

        // Removing by the message handle takes the mail out of bob's inbox.
        on(bob, m -> { m.removeFromInbox(hello.message); return null; });
        assertNull(find(inbox(bob), "hello"));
    }

    static List<MessageSummaryRec> toList(ConstArray<MessageSummaryRec> array) {
        List<MessageSummaryRec> list = new ArrayList<MessageSummaryRec>();
        for (MessageSummaryRec rec : array) list.add(rec);
        return list;
    }

    @Test
    @Order(4)
    void fileAttachmentArrivesWithTheSameBytes() throws Exception {
        File data = new File(dir, "data.bin");
        // 300,000 bytes from a seeded Random, so the content is the same on every run.
        byte[] bytes = new byte[300000];
        new java.util.Random(7).nextBytes(bytes);
        Files.write(data.toPath(), bytes);
        int archived = on(alice, Mailbox::getArchiveSummaries).length();
        // A path that does not exist sends nothing and adds nothing to the archive.
        on(alice, m -> { m.sendFileMessage(bobAtAlice, "missing", "no file", new File(dir, "none").getPath()); return null; });
        assertEquals(archived, on(alice, Mailbox::getArchiveSummaries).length());
        on(alice, m -> { m.sendFileMessage(bobAtAlice, "attached", "a file", data.getPath()); return null; });

        MessageSummaryRec rec = arrived(bob, "attached");
        assertEquals(1, rec.attachmentIDs.length());
        File holder = rec.message.getReceivedMail().getAttachmentDataHolder();
        // The received data is held directly in the perm directory.
        assertEquals(new File("perm").getCanonicalFile(), holder.getCanonicalFile().getParentFile());
        // Waits for the full length, since the holder may still be filling when the mail shows.
        until(60, () -> holder.length() == bytes.length);
        assertArrayEquals(bytes, Files.readAllBytes(holder.toPath()));
        assertNull(find(inbox(bob), "missing"));
    }

    @Test
    @Order(5)
    void syncedFileIsSavedAndListedOnBothSides() throws Exception {
        original = new File(dir, "shared.txt");
        copy = new File(dir, "copy.txt");
        write(original, "version one");
        // An empty string means success; sharing the same file with the same pal a second time is
        // refused with a message.
        assertEquals("", on(alice, m -> m.sendSyncedFileMessage(bobAtAlice, "sync", "a shared file", original.getPath(), true, true)));
        assertEquals("already shared with that pal",
            on(alice, m -> m.sendSyncedFileMessage(bobAtAlice, "sync", "again", original.getPath(), true, true)));

        MessageSummaryRec rec = arrived(bob, "sync");
        FileMarker target = marker(bob, copy);
        // Saving writes the received version to copy; a second save of the same attachment is
        // refused.
        assertEquals("", on(bob, m -> m.saveSyncAttachment(rec.message, rec.attachmentIDs.get(0), target)));
        assertEquals("version one", text(copy));
        assertEquals("Save Rejected, File Already Shared",
            on(bob, m -> m.saveSyncAttachment(rec.message, rec.attachmentIDs.get(0), target)));

        // Each side now lists the share: alice with her path and bob as sharer, bob with his copy
        // and alice as sharer.
        SharedFileSummaryRec mine = on(alice, Mailbox::getSharedFileSummaries).get(0);
        assertEquals(original.getPath(), mine.filePath);
        assertEquals("bob", mine.sharerPetnames.get(0));
        SharedFileSummaryRec theirs = on(bob, Mailbox::getSharedFileSummaries).get(0);
        assertEquals(copy.getPath(), theirs.filePath);
        assertEquals("alice", theirs.sharerPetnames.get(0));
    }

    @Test
    @Order(6)
    void editsReachTheOtherCopy() throws Exception {
        write(original, "edit one");
        // getSyncs refuses until checkSyncs has run.
        assertEquals("must invoke checkSyncs", on(alice, Mailbox::getSyncs));
        on(alice, Mailbox::checkSyncs);
        until(180, () -> text(copy).equals("edit one"));
        // The text that the update replaced is kept in scoopfsRecovery under the copy's name.
        assertEquals("version one", text(new File("scoopfsRecovery", copy.getName())));

        // With auto-receive off the update waits in the inbox; a local edit makes it a conflict.
        in(bobAtAlice, p -> { ((Pal) p).setAutoRecv(false); ((Pal) p).setAutoSend(false); return null; });
        write(original, "local edit");
        on(alice, Mailbox::checkSyncs);
        write(copy, "bob edit one");
        on(bob, Mailbox::checkSyncs);
        // The update from bob arrives as a conflict because alice's file changed too, and it is
        // not applied.
        MessageSummaryRec first = arrived(alice, "File Update");
        assertTrue(first.hasConflict);
        assertEquals("local edit", text(original));
        ReceivedUpdate update = first.message.getReceivedUpdate();
        File saved = new File(dir, "saved.txt");
        FileMarker savedMarker = marker(alice, saved);
        // saveTo writes the incoming version to another file, after which update refuses with
        // hasBeenUsed.
        assertEquals("", on(alice, m -> update.saveTo(savedMarker)));
        assertEquals("bob edit one", text(saved));
        assertEquals("hasBeenUsed", on(alice, m -> update.update()));

        write(copy, "bob edit two");
        on(bob, Mailbox::checkSyncs);
        // find skips the used update, so this is the second one.
        ReceivedUpdate second = arrived(alice, "File Update").message.getReceivedUpdate();
        File old = new File(dir, "old.txt");
        FileMarker oldMarker = marker(alice, old);
        // swapOldOutTo applies the incoming version and moves the local text out to the given
        // file.
        assertEquals("", on(alice, m -> second.swapOldOutTo(oldMarker)));
        assertEquals("local edit", text(old));
        assertEquals("bob edit two", text(original));

        // An emptied file counts as a cancel at the other copy; the next edit, based on it, conflicts.
        in(bobAtAlice, p -> { ((Pal) p).setAutoSend(true); return null; });
        write(original, "");
        on(alice, Mailbox::checkSyncs);
        write(original, "edit three");
        on(alice, Mailbox::checkSyncs);
        // A conflicting update is not applied, so bob's copy keeps its last text.
        assertTrue(arrived(bob, "File Update").hasConflict);
        assertEquals("bob edit two", text(copy));
    }

    @Test
    @Order(7)
    void unshareRevokesTheOtherSide() throws Exception {
        // The share from order 5, the only one alice lists.
        SharedFile share = on(alice, Mailbox::getSharedFileSummaries).get(0).sharedFile;
        on(alice, m -> { m.unshare(share, bobAtAlice); return null; });
        assertEquals(0, on(alice, Mailbox::getSharedFileSummaries).length());
        // The revocation carries bob's copy path, and bob's share list empties soon after.
        MessageSummaryRec revocation = arrived(bob, "Share Revocation");
        assertEquals(copy.getPath(), revocation.updateFilePath);
        until(60, () -> on(bob, Mailbox::getSharedFileSummaries).length() == 0);
    }

    @Test
    @Order(8)
    void fileMarkersReadAndWriteRealFiles() throws Exception {
        File home = new File(System.getProperty("user.home"));
        // grabHomeDir answers the user.home directory.
        assertEquals(home.getAbsolutePath(), on(alice, Mailbox::grabHomeDir).filepath);
        File f = new File(dir, "marker.txt");
        FileMarker marker = marker(alice, f);
        on(alice, m -> { m.setLastDir(marker); return null; });
        // setLastDir with a file's marker records its directory, so grabLastDir answers dir.
        assertEquals(dir.getPath(), on(alice, Mailbox::grabLastDir).filepath);

        assertEquals("", marker.setString("hello marker").call());
        assertEquals("hello marker", marker.getString().call());
        // setConstBytes replaces the string written just above.
        marker.setConstBytes(ByteArray.array("bytes".getBytes())).call();
        assertArrayEquals("bytes".getBytes(), marker.getBytes().toByteArray());
        assertEquals(true, marker.exists().call());
        assertEquals(false, marker.isDirectory().call());
        assertEquals(f.getPath(), marker.getPath().call());
        // An empty string from these calls means the step worked.
        assertEquals("", marker.launch().call());

        FileMarker target = marker(alice, new File(dir, "copied.txt"));
        assertEquals("", marker.copyto(target).call());
        assertEquals("bytes", text(new File(dir, "copied.txt")));
        // A read-only delegate refuses writes and launch with a message, and the target file keeps
        // its bytes.
        assertEquals("target is readonly", marker.copyto(target.delegate(true)).call());
        FileMarker readOnly = target.delegate(true);
        assertEquals("filemarker is readonly", readOnly.setString("over").call());
        assertEquals("filemarker is readonly", readOnly.launch().call());
        assertEquals("bytes", text(new File(dir, "copied.txt")));

        FileMarkerSummary parent = marker.grabParent();
        assertTrue(parent.isDir);
        boolean listed = false;
        for (DirEntryRec entry : parent.fileMarker.getEntries()) listed |= entry.name.equals("marker.txt");
        assertTrue(listed);
        assertEquals(f.getPath(), parent.fileMarker.grabEntry("marker.txt").filepath);

        // The parent of / is a meta root with an empty path, whose first entry is named /.
        FileMarkerSummary metaRoot = marker(alice, new File("/")).grabParent();
        assertEquals("", metaRoot.filepath);
        assertEquals("/", metaRoot.fileMarker.getEntries().get(0).name);

        FileMarker delegate = marker.delegate(false);
        assertEquals("bytes", delegate.getString().call());
        // After revoke even the call itself fails with a NullPointerException, before any promise
        // is made.
        delegate.revoke();
        assertThrows(NullPointerException.class, () -> delegate.getString());
    }

    @Test
    @Order(9)
    void incomingMailSendsANotice() throws Exception {
        // Mail from bob to alice must trigger a notice to her notification address with the
        // subject "Mail from bob".
        on(bob, m -> { m.sendMessage(aliceAtBob, "notice me", "for the notice", null); return null; });
        MimeMessage notice = until(180, () -> {
            for (MimeMessage each : smtp.getReceivedMessages()) {
                if (each.getSubject().equals("Mail from bob")) return each;
            }
            return null;
        });
        assertEquals("alice@localhost", notice.getRecipients(Message.RecipientType.TO)[0].toString());
    }
}
