/*
 * Starts the story at frame 0, advances to frame 1, then opens the in-game menu twice through
 * Game.key. Continue must come back to frame 1 with its frame state intact. Main menu must clear
 * currentFrame, set scenePhase to -1 and show Start again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 6: the right soft key's menu; Continue resumes the scene, Main menu drops it. */
public class InGameMenuTest {

    @Test
    public void continueResumesTheSceneAndMainMenuDropsIt() throws Exception {
        Game.mainMenu();
        Game.story(0);
        Game.press(Canvas.FIRE);
        assertEquals(1, Game.frameId());

        Game.key(-7);
        Game.waitScreen(3, 2);
        assertEquals("Continue", Game.menuLabel());
        Game.press(Canvas.FIRE);
        Game.waitScreen(10, -1);
        assertEquals(1, Game.frameId());
        assertEquals(1, Game.get("frameState"));
        // the choosing bubble's colour animates again
        final Object color = Game.get("currentBkgColor");
        // Compares with the colour captured just before, so the wait ends only once the value
        // changes.
        Game.waitFor(() -> !color.equals(Game.get("currentBkgColor")));

        Game.key(-7);
        Game.waitScreen(3, 2);
        Game.select("Main menu");
        Game.waitScreen(3, 1);
        assertNull(Game.get("currentFrame"));
        assertEquals(-1, Game.get("scenePhase"));
        assertEquals("Start", Game.menuLabel());
    }
}
