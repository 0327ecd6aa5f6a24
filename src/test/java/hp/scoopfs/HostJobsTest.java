/*
 * Runs a webkey Host that serves Main on a free port, and reaches it only over HTTP, the way a
 * client would. post turns a web-key into a request URL, sends the arguments as a JSON array,
 * parses the reply, and records the status in a shared field. The setup makes a fred register and
 * two mailboxes, joins them by an invitation, and sets the pal's petname. The tests then check the
 * host's error statuses, quickSend, and SendScoop both as a separate process and inside this JVM,
 * clicking its window at fixed screen points.
 */
package hp.scoopfs;

import static hp.Await.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hp.Screen;
import hp.scoopfs.sender.SendScoop;

import java.awt.Component;
import java.awt.Frame;
import java.awt.TextArea;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import webkey.Host;

/**
 * J1, J12 and J13: the host serving Main by web-key, and the mailbox jobs reached the way a user
 * reaches them, over HTTP and through SendScoop.
 */
class HostJobsTest {
    // Where SendScoop's window puts its second pal and its Share button (its frame is at 200, 240).
    static final int PAL_X = 220, SECOND_PAL_Y = 434, SHARE_X = 375, SHARE_Y = 528;
    /**
     * Shared by every test; setup fills these before any test runs.
     */
    static Host host;
    static String alice, bob;
    /**
     * Status of the latest post; tests read it right after the call, since the next post
     * overwrites it.
     */
    static int status;

    /** POSTs the arguments as a JSON array to METHOD of the object a web-key names; answers the JSON value. */
    static Object post(String webKey, String method, Object... args) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(webKey.replace("#", "?s=") + "&p=" + method).openConnection();
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(new JSONArray(args).toString().getBytes());
        }
        status = http.getResponseCode();
        // Replies with status 400 and up are read from the error stream, so that a 404 still
        // parses instead of throwing.
        try (InputStream in = status < 400 ? http.getInputStream() : http.getErrorStream()) {
            return new JSONTokener(new String(in.readAllBytes())).nextValue();
        }
    }

    static JSONObject ref(Object exported) {
        // Keeps only the "@" member, which is how an exported reference is passed back to the host
        // as an argument.
        return new JSONObject().put("@", ((JSONObject) exported).getString("@"));
    }

    static String key(Object exported) {
        return ((JSONObject) exported).getString("@");
    }

    /**
     * True only when one of the box's shared-file entries has this exact path and lists pal among
     * its sharers.
     */
    static boolean shares(String box, File file, String pal) throws Exception {
        for (Object each : (JSONArray) post(box, "getSharedFileSummaries")) {
            JSONObject share = (JSONObject) each;
            if (share.getString("filePath").equals(file.getPath()) && share.getJSONArray("sharerPetnames").toList().contains(pal)) return true;
        }
        return false;
    }

    static File file(String name) throws Exception {
        // Canonical path, since it is compared with the filePath that the host reports.
        File dir = new File("host-jobs").getCanonicalFile();
        dir.mkdirs();
        File f = new File(dir, name);
        Files.write(f.toPath(), ("content of " + name).getBytes());
        return f;
    }

    @BeforeAll
    static void hostServesMain() throws Exception {
        // With port 0 the actual address is known only through host.top.
        host = new Host(Main.class, 0);
        Object fred = post(host.top, "makeFred");
        alice = key(post(host.top, "makeMailbox", "alice"));
        bob = key(post(host.top, "makeMailbox", "bob"));
        post(alice, "setFred", ref(fred));
        post(bob, "setFred", ref(fred));
        // alice makes an invitation for a new pal named bob; bob accepts it and gets back his pal
        // for alice, whose petname is then set.
        Object invitation = post(alice, "makeReceiveFacetForNewPet_", "bob");
        Object aliceAtBob = post(bob, "addPalFromSendTarget", ref(invitation));
        post(key(aliceAtBob), "setPetname", "alice");
    }

    @Test
    void hostAnswersByWebKey() throws Exception {
        assertTrue(host.top.matches("http://localhost:\\d+/#[0-9a-f]{32}"));
        assertEquals("class hp.scoopfs.Main\n", post(host.top, "postHelp"));
        // Both an unknown key and an unknown method must answer 404.
        post(host.top.replaceAll("#.*", "#unknown"), "postHelp");
        assertEquals(404, status);
        post(host.top, "noSuchMethod");
        assertEquals(404, status);
    }

    @Test
    void quickSendSharesTheFileWithThePal() throws Exception {
        File shared = file("quick.txt");
        // quickSend names the pal by petname. The share shows on bob's side at once, while the
        // mail reaches alice's inbox only after fred delivers it, hence the wait.
        post(bob, "quickSend", "alice", shared.getPath(), "Sharing quick", "have a look");
        assertTrue(shares(bob, shared, "alice"));
        JSONObject arrived = until(180, () -> {
            for (Object each : (JSONArray) post(alice, "getInboxSummaries")) {
                if (((JSONObject) each).getString("subject").equals("Sharing quick")) return (JSONObject) each;
            }
            return null;
        });
        assertEquals(shared.getPath(), arrived.getJSONArray("attachmentIDs").getString(0));
        assertEquals("bob", arrived.getString("petname"));
    }

    @Test
    void sendScoopPostsQuickSendForTheChosenPal() throws Exception {
        // The click at SECOND_PAL_Y is taken to hit alice, the second line of this file.
        assertEquals("Me\nalice\n", new String(Files.readAllBytes(new File("pals.lst").toPath())));
        File shared = file("scooped.txt");
        // Runs in a separate JVM with this test's class path; the Share click must end it within a
        // minute.
        Process sendScoop = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
            SendScoop.class.getName(), bob, shared.getPath()).inheritIO().start();
        Screen.await(SHARE_X, SHARE_Y, true);
        Screen.click(PAL_X, SECOND_PAL_Y);
        Screen.click(SHARE_X, SHARE_Y);
        assertTrue(sendScoop.waitFor(60, TimeUnit.SECONDS));
        assertTrue(shares(bob, shared, "alice"));
        Screen.await(SHARE_X, SHARE_Y, false);
    }

    @Test
    void sendScoopWithNoPalChosenAsksForOne() throws Exception {
        File shared = file("unsent.txt");
        // Here SendScoop runs inside this JVM, so that its Frame can be found and read directly.
        new SendScoop().startSend(bob, shared.getPath());
        Screen.await(SHARE_X, SHARE_Y, true);
        Screen.click(SHARE_X, SHARE_Y);
        Frame window = null;
        for (Frame each : Frame.getFrames()) {
            // Picks the window by the end of its title; if several match, the last one wins.
            if (each.getTitle().endsWith(" share unsent.txt")) window = each;
        }
        Frame shown = window;
        TextArea reason = null;
        for (Component each : shown.getComponents()) {
            if (each instanceof TextArea) reason = (TextArea) each;
        }
        TextArea text = reason;
        // Clicking Share with no pal chosen must leave the window open with this text and share
        // nothing.
        until(30, () -> text.getText().equals("You must select a pal"));
        assertTrue(shown.isShowing());
        assertFalse(shares(bob, shared, "alice"));
        // Hidden by the test, since the window stays up after the complaint.
        shown.setVisible(false);
        Screen.await(SHARE_X, SHARE_Y, false);
    }
}
