import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless mode and drives its canvas the way the phone does.
 */
final class Game {

    interface Condition {
        boolean holds() throws Exception;
    }

    static ScenarioCanvas canvas;

    /** Starts the MIDlet and waits for the press text at 100 %. */
    static ScenarioCanvas loaded() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Main"});
        waitFor(() -> Main.currentMidlet != null
                && Display.getDisplay(Main.currentMidlet).getCurrent() instanceof ScenarioCanvas);
        canvas = (ScenarioCanvas) Display.getDisplay(Main.currentMidlet).getCurrent();
        waitFor(() -> (Integer) get("loadProgress") == 100 && ScenarioCanvas.showLogoPress);
        return canvas;
    }

    /** Loads, takes the preselected sound choice and waits for the main menu. */
    static ScenarioCanvas mainMenu() throws Exception {
        loaded();
        press(Canvas.FIRE);
        waitScreen(3, 3);
        press(Canvas.FIRE);
        waitScreen(3, 1);
        return canvas;
    }

    /** Starts the story from the main menu and presses FIRE until the frame is reached. */
    static void story(int frameId) throws Exception {
        select("Start");
        waitScreen(10, -1);
        while (frameId() != frameId) {
            press(Canvas.FIRE);
        }
    }

    /** Stops both arcade bars with FIRE when their offset from the centre is the one given. */
    static void stopBars(final int offset) throws Exception {
        for (int bar = 0; bar < 2; bar++) {
            waitFor(() -> Math.abs((Integer) get("dragAmount")) == offset);
            press(Canvas.FIRE);
        }
    }

    /** Waits until the screen and menu mode are shown, built, and the panel has finished its animation. */
    static void waitScreen(final int screen, final int menuMode) throws Exception {
        waitFor(() -> ScenarioCanvas.getScreenState() == screen && !ScenarioCanvas.keysDisabled
                && (menuMode < 0 || (Integer) get("menuMode") == menuMode)
                && get("menuKeys") == get("menuItems")
                && (Integer) get("panelTargetHeight") == (screen == 10 ? 0 : canvas.panelOpenHeight));
    }

    /** Scrolls the carousel right to the entry with the given label and opens it. */
    static void select(String label) throws Exception {
        while (!label.equals(menuLabel())) {
            press(Canvas.RIGHT);
            waitFor(() -> get("menuCursor").equals(get("menuTarget")));
        }
        press(Canvas.FIRE);
    }

    /** The label of the entry the carousel shows. */
    static String menuLabel() throws Exception {
        String[] labels = (String[]) get("menuLabels");
        return labels[ScenarioCanvas.wrapIndex((Integer) get("menuTarget"), labels.length)];
    }

    static void press(int gameAction) throws Exception {
        key(canvas.getKeyCode(gameAction));
    }

    /** Waits for the key lock of the last press to be released by a paint, then presses. */
    static void key(int keyCode) throws Exception {
        waitFor(() -> !(Boolean) get("inputLocked") && !ScenarioCanvas.keysDisabled);
        // The phone's event thread calls keyPressed, between paints; callSerially runs after it.
        MIDletBridge.getMIDletAccess(Main.currentMidlet).getDisplayAccess().keyPressed(keyCode);
        CountDownLatch handled = new CountDownLatch(1);
        Display.getDisplay(Main.currentMidlet).callSerially(handled::countDown);
        waitFor(() -> handled.getCount() == 0 || ended());
    }

    /** Whether the MIDlet has ended and the emulator has taken it off. */
    static boolean ended() {
        return MIDletBridge.getCurrentMIDlet() != Main.currentMidlet;
    }

    static int frameId() throws Exception {
        return ((Frame) get("currentFrame")).id;
    }

    static Object get(String field) throws Exception {
        Field f = ScenarioCanvas.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(canvas);
    }

    static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            Assert.assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }
}
