/*
 * Checks the state after Game.loaded: there is no error message, and the logo, nine frames, both
 * players, four part images and the panel image are all present.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Job 1: the loading screen fills to 100 % with every resource, then the press text blinks. */
public class LoadingTest {

    @Test
    public void loadsEveryResourceThenBlinksThePressText() throws Exception {
        ScenarioCanvas canvas = Game.loaded();

        assertEquals(1, ScenarioCanvas.getScreenState());
        assertNull(Game.get("errorMessage"));
        assertTrue((Boolean) Game.get("logoLoaded"));
        assertEquals(9, ((Vector) Game.get("frames")).size());
        assertTrue(ScenarioCanvas.soundPlayer != null && ScenarioCanvas.musicPlayer != null);
        for (int i = 0; i < 4; i++) {
            assertTrue(canvas.getPartImages()[i] != null);
        }
        assertTrue(Game.get("panelImage") != null);
        // Waiting first for the press text to hide and then to show proves that it toggles rather
        // than staying visible.
        Game.waitFor(() -> !ScenarioCanvas.showLogoPress);
        Game.waitFor(() -> ScenarioCanvas.showLogoPress);
    }
}
