import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

/** Job 2: the sound menu, preselected from the setting, sets the sound and opens the main menu. */
public class SoundChoiceTest {

    @Test
    public void soundOnStartsTheMusicAndOpensTheMainMenu() throws Exception {
        Game.loaded();
        Game.press(Canvas.FIRE);
        Game.waitScreen(3, 3);
        // no saved settings: sound on is preselected
        assertEquals("Sound on", Game.menuLabel());
        Game.press(Canvas.LEFT);
        assertEquals("Sound off", Game.menuLabel());
        Game.press(Canvas.RIGHT);
        assertEquals("Sound on", Game.menuLabel());

        Game.press(Canvas.FIRE);
        Game.waitScreen(3, 1);
        assertTrue(ScenarioCanvas.soundOn && ScenarioCanvas.settingsChanged);
        assertEquals("Start", Game.menuLabel());
        Game.waitFor(() -> ScenarioCanvas.musicPlayer.getState() == Player.STARTED);
    }
}
