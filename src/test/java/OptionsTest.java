import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

/** Job 7: volumes within 0..10 and only while sound is on, the sound switch, and OK back. */
public class OptionsTest {

    private static void press(int gameAction, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            Game.press(gameAction);
        }
    }

    @Test
    public void volumesStayInRangeAndChangeOnlyWithSoundOn() throws Exception {
        Game.mainMenu();
        Game.select("Options");
        Game.waitScreen(6, 1);

        // rows from the bottom: OK, sound, effects, music
        press(Canvas.UP, 3);
        press(Canvas.RIGHT, 6);
        assertEquals(10, ScenarioCanvas.musicVolume);
        press(Canvas.DOWN, 1);
        press(Canvas.LEFT, 6);
        assertEquals(0, ScenarioCanvas.effectVolume);

        press(Canvas.DOWN, 1);
        Game.press(Canvas.RIGHT);
        assertFalse(ScenarioCanvas.soundOn);
        Game.waitFor(() -> ScenarioCanvas.musicPlayer.getState() != Player.STARTED);
        press(Canvas.UP, 2);
        Game.press(Canvas.LEFT);
        assertEquals(10, ScenarioCanvas.musicVolume);

        // UP wraps from music to OK
        Game.press(Canvas.UP);
        Game.press(Canvas.FIRE);
        Game.waitScreen(3, 1);
        assertEquals("Options", Game.menuLabel());
    }
}
