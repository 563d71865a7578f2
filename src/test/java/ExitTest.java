/*
 * Drives the MIDlet from load through the sound prompt, where LEFT then FIRE leaves sound off,
 * scrolls to Exit and confirms it, then checks that the panel closed and the music player was
 * cleared.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Jobs 9 and 10: Exit closes the panel, stops the music, saves the settings and ends the MIDlet. */
public class ExitTest {

    @Test
    public void exitSavesTheSettingsForTheNextStart() throws Exception {
        Game.loaded();
        Game.press(Canvas.FIRE);
        Game.waitScreen(3, 3);
        Game.press(Canvas.LEFT);
        Game.press(Canvas.FIRE);
        Game.waitScreen(3, 1);
        assertFalse(ScenarioCanvas.soundOn);

        Game.press(Canvas.LEFT);
        assertEquals("Exit", Game.menuLabel());
        // FIRE is pressed only once the carousel has settled on Exit.
        Game.waitFor(() -> Game.get("menuCursor").equals(Game.get("menuTarget")));
        Game.press(Canvas.FIRE);
        Game.waitFor(Game::ended);
        assertEquals(0, Game.get("panelTargetHeight"));
        assertNull(ScenarioCanvas.musicPlayer);

        // Both fields are changed first, so the asserts pass only if loadSettings reads the stored
        // values back over them.
        ScenarioCanvas.soundOn = true;
        ScenarioCanvas.musicVolume = 0;
        ScenarioCanvas.loadSettings();
        assertFalse(ScenarioCanvas.soundOn);
        assertEquals(5, ScenarioCanvas.musicVolume);
    }
}
