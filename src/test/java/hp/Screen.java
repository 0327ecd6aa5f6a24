package hp;

import java.awt.Color;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

/** A user at the X display (Xvfb in CI): waits for windows, clicks and types. */
public final class Screen {
    private static Robot robot;

    private Screen() {}

    private static synchronized Robot robot() throws Exception {
        if (robot == null) {
            robot = new Robot();
            robot.setAutoDelay(30);
        }
        return robot;
    }

    /** Waits until something other than the bare black screen is drawn at x, y (or, drawn false, until it is gone). */
    public static void await(int x, int y, boolean drawn) throws Exception {
        Await.until(60, () -> robot().getPixelColor(x, y).equals(Color.BLACK) != drawn);
        robot().delay(500);
    }

    public static void click(int x, int y) throws Exception {
        robot().mouseMove(x, y);
        robot().mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot().mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    }

    public static void key(int code) throws Exception {
        robot().keyPress(code);
        robot().keyRelease(code);
    }

    /** Types a path of lower-case letters, digits, '/', '.', '-' and '_' into the window under the pointer. */
    public static void type(String text) throws Exception {
        for (char c : text.toCharArray()) {
            boolean shift = c == '_';
            int code = c == '/' ? KeyEvent.VK_SLASH : c == '.' ? KeyEvent.VK_PERIOD
                : c == '-' || c == '_' ? KeyEvent.VK_MINUS : KeyEvent.getExtendedKeyCodeForChar(c);
            if (shift) robot().keyPress(KeyEvent.VK_SHIFT);
            key(code);
            if (shift) robot().keyRelease(KeyEvent.VK_SHIFT);
        }
    }
}
