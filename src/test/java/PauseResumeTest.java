/*
 * Checks that each lifecycle pair, the MIDlet's pauseApp and startApp and the canvas's hideNotify
 * and showNotify, stops and restarts the music.
 */
import javax.microedition.media.Player;

import org.junit.Test;

/** Job 11: pauseApp and hideNotify pause the music, startApp and showNotify resume it. */
public class PauseResumeTest {

    private static void waitMusic(boolean playing) throws Exception {
        // Polls rather than asserts, so the check does not depend on when the player's state
        // changes.
        Game.waitFor(() -> (ScenarioCanvas.musicPlayer.getState() == Player.STARTED) == playing);
    }

    @Test
    public void pauseStopsAndResumeRestartsTheMusic() throws Exception {
        ScenarioCanvas canvas = Game.mainMenu();
        waitMusic(true);

        Main.currentMidlet.pauseApp();
        waitMusic(false);
        Main.currentMidlet.startApp();
        waitMusic(true);

        canvas.hideNotify();
        waitMusic(false);
        canvas.showNotify();
        waitMusic(true);
    }
}
