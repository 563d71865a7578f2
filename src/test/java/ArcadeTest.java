import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 5: the bars' offsets at the presses decide between the chosen target and the failure jump. */
public class ArcadeTest {

    /** Stops both bars at the offset and returns whether the check passed, as the offsets say. */
    private static boolean check(int offset) throws Exception {
        Game.stopBars(offset);
        int a = (Integer) Game.get("dragSpeedA");
        int b = (Integer) Game.get("dragSpeedB");
        boolean passed = (Boolean) Game.get("lastCheckPassed");
        assertEquals(Math.abs(a) <= 3 && Math.abs(b) <= 3, passed);
        Game.press(Canvas.FIRE);
        return passed;
    }

    @Test
    public void failureLeavesThroughItsJumpAndAddsTheArcadeEntry() throws Exception {
        Game.mainMenu();
        Game.story(6);
        Game.press(Canvas.RIGHT);
        Game.press(Canvas.FIRE);
        Game.press(Canvas.FIRE);
        assertEquals(2, Game.get("scenePhase"));
        // icon flags of answer 1
        assertEquals(8, Game.get("arrowFlags"));
        // the first run waits for its hint to be dismissed
        assertEquals(3, Game.get("hintIndex"));
        Game.press(Canvas.FIRE);

        assertFalse(check(15));
        assertEquals(8, Game.frameId());
        // the failure target's image L replaces the result image R
        int[] pixel = new int[1];
        ((Image) Game.get("backgroundImage")).getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0xff465a6e, pixel[0]);
        assertTrue(ScenarioCanvas.useAltMenu);
        Game.press(Canvas.FIRE);
        Game.waitScreen(89, -1);
        Game.press(Canvas.FIRE);
        Game.waitScreen(3, 1);
        assertEquals("Arcade", Game.menuLabel());

        // the Arcade entry replays the frame until the bars stop inside the radius
        boolean passed = false;
        for (int tries = 0; !passed && tries < 5; tries++) {
            Game.select("Arcade");
            Game.waitScreen(10, -1);
            Game.waitFor(() -> Game.frameId() == 6);
            assertEquals(1, Game.get("scenePhase"));
            Game.press(Canvas.FIRE);
            Game.press(Canvas.FIRE);
            passed = check(0);
            if (!passed) {
                Game.press(Canvas.FIRE);
                Game.waitScreen(89, -1);
                Game.press(Canvas.FIRE);
                Game.waitScreen(3, 1);
            }
        }
        assertTrue(passed);
        // success text, its follow-up, then answer 0's target
        assertEquals(3, Game.get("choiceIndex"));
        Game.press(Canvas.FIRE);
        Game.press(Canvas.FIRE);
        assertEquals(7, Game.frameId());
        assertFalse(ScenarioCanvas.useAltMenu);
    }
}
