/*
 * Drives file dialogs with the AWT robot at a fixed screen point: first through a Mailbox's open
 * and save requests, then through ui.jar run as its own process. Each dialog is awaited by its
 * pixel, fed a typed path or a key, and awaited gone before the next one starts, so that a check
 * for the next dialog is not satisfied by the previous one.
 */
package hp.scoopfs;

import static hp.Await.in;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hp.Screen;

import java.awt.event.KeyEvent;
import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.ref_send.promise.Vats;

/** J9 and J14: the file dialog of ui.jar, driven at the X display. */
class DialogJobsTest {
    // Where a dialog shows: the middle of the screen.
    static final int X = 640, Y = 512;

    static CompletableFuture<Object> ask(Mailbox box, boolean open) {
        // Runs the request on another thread, because it blocks until the dialog is answered and
        // the test thread must stay free to type.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return in(box, m -> open ? ((Mailbox) m).askForOpenFile("a file") : ((Mailbox) m).askForSaveFile("a file"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    void mailboxAsksTheUserForAFile() throws Exception {
        Object main = Vats.boot().spawn(null, Main.class).top;
        Mailbox box = in(main, m -> ((Main) m).makeMailbox("dialogs"));
        File chosen = new File("chosen.txt").getCanonicalFile();
        chosen.createNewFile();

        CompletableFuture<Object> opened = ask(box, true);
        Screen.await(X, Y, true);
        Screen.type(chosen.getPath());
        Screen.key(KeyEvent.VK_ENTER);
        // Enter on the typed path answers a summary of that file; the file exists because it was
        // created above.
        FileMarkerSummary summary = (FileMarkerSummary) opened.get(60, TimeUnit.SECONDS);
        assertEquals(chosen.getPath(), summary.filepath);
        assertTrue(summary.exists);

        Screen.await(X, Y, false);
        CompletableFuture<Object> cancelled = ask(box, false);
        Screen.await(X, Y, true);
        Screen.key(KeyEvent.VK_ESCAPE);
        // Escape refuses the save request; the reason arrives wrapped in an ExecutionException,
        // with "no file chosen" in its message.
        ExecutionException refused = org.junit.jupiter.api.Assertions.assertThrows(ExecutionException.class,
            () -> cancelled.get(60, TimeUnit.SECONDS));
        assertTrue(refused.getCause().getMessage().contains("no file chosen"), "" + refused.getCause());
        Screen.await(X, Y, false);
    }

    @Test
    void uiJarPrintsTheChosenPathAlone() throws Exception {
        File chosen = new File("saved-as.txt").getCanonicalFile();
        Process ui = new ProcessBuilder("java", "-jar", "ui.jar", "saveAs", "Save it").start();
        Screen.await(X, Y, true);
        Screen.type(chosen.getPath());
        Screen.key(KeyEvent.VK_ENTER);
        assertTrue(ui.waitFor(60, TimeUnit.SECONDS));
        // ui.jar must print the chosen path followed by one newline and nothing else on its
        // standard output.
        assertEquals(chosen.getPath() + "\n", new String(ui.getInputStream().readAllBytes()));
        Screen.await(X, Y, false);
    }
}
