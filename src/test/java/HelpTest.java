/*
 * Opens Instructions from the main menu and checks the help scroll: helpScroll stays at 0 on UP
 * and never passes lines minus visible lines on DOWN, then FIRE returns to the menu with
 * Instructions still selected.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 8: the help text wraps, scrolls within its lines with UP/DOWN, and FIRE returns. */
public class HelpTest {

    @Test
    public void scrollsWithinItsLinesAndReturns() throws Exception {
        Game.mainMenu();
        Game.select("Instructions");
        Game.waitScreen(5, 1);
        String[] lines = (String[]) Game.get("helpLines");
        int last = lines.length - (Integer) Game.get("helpVisibleLines");
        assertTrue(last > 0);
        assertEquals("*Reading", lines[0]);

        Game.press(Canvas.UP);
        assertEquals(0, Game.get("helpScroll"));
        // One press more than last, so the extra press shows that the offset is clamped.
        for (int i = 0; i <= last; i++) {
            Game.press(Canvas.DOWN);
        }
        assertEquals(last, Game.get("helpScroll"));
        Game.press(Canvas.UP);
        assertEquals(last - 1, Game.get("helpScroll"));

        Game.press(Canvas.FIRE);
        Game.waitScreen(3, 1);
        assertEquals("Instructions", Game.menuLabel());
    }
}
