import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 12: a missing configuration value shows the error screen, and a key then ends the MIDlet. */
public class ErrorTest {

    @Test
    public void missingValueShowsTheErrorAndAKeyEndsTheMidlet() throws Exception {
        ScenarioCanvas canvas = Game.loaded();
        canvas.config.remove("FLASH_INTERVAL");
        canvas.loadConfiguration();
        assertEquals(99, ScenarioCanvas.getScreenState());
        assertTrue(((String) Game.get("errorMessage")).startsWith("Can't read FLASH_INTERVAL"));

        Game.press(Canvas.UP);
        Game.waitFor(Game::ended);
    }
}
