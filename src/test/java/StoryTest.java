import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 4: the story from frame 0 through every frame kind to the finish screen and back to the menu. */
public class StoryTest {

    /** The wrapped text on screen, joined again. */
    private static String shown() throws Exception {
        String[] lines = ((String[][]) Game.get("frameTextLines"))[(Integer) Game.get("choiceIndex")];
        return String.join(" ", lines);
    }

    @Test
    public void playsChoicesRecallsThemAndFinishes() throws Exception {
        Game.mainMenu();
        Game.story(0);
        assertEquals(0, Game.get("hintIndex"));

        Game.press(Canvas.FIRE);
        assertEquals(1, Game.frameId());
        assertEquals(2, Game.get("hintIndex"));
        Game.press(Canvas.RIGHT);
        assertEquals(1, Game.get("choiceIndex"));
        Game.press(Canvas.RIGHT);
        assertEquals(0, Game.get("choiceIndex"));
        // a key that is no choice shows the choosing hint
        Game.press(Canvas.UP);
        assertEquals(1, Game.get("hintIndex"));

        Game.press(Canvas.FIRE);
        assertEquals(1, Game.frameId());
        assertEquals("It says: the key is in your memory.", shown());
        // answer 0 leads to the "(null)" frame 2, which is passed at once
        Game.press(Canvas.FIRE);
        Game.waitFor(() -> Game.frameId() == 4);
        assertEquals(3, Game.get("arrowFlags"));
        assertTrue((Boolean) Game.get("showArrows"));

        Game.press(Canvas.LEFT);
        Game.press(Canvas.FIRE);
        Game.press(Canvas.FIRE);
        // the J frame shows the text for the answer given in frame 1
        assertEquals(5, Game.frameId());
        assertEquals(0, Game.get("choiceIndex"));
        assertEquals("You remember the letter.", shown());

        Game.press(Canvas.FIRE);
        Game.press(Canvas.FIRE);
        assertEquals(6, Game.frameId());
        Game.press(Canvas.FIRE);
        Game.press(Canvas.FIRE);
        Game.press(Canvas.FIRE);
        Game.stopBars(0);
        // either outcome leads to an E frame, 7 or 8
        while (Game.frameId() < 7) {
            Game.press(Canvas.FIRE);
        }
        Game.press(Canvas.FIRE);
        Game.waitScreen(89, -1);
        Game.press(Canvas.FIRE);
        Game.waitScreen(3, 1);
        assertEquals(null, Game.get("currentFrame"));
    }
}
