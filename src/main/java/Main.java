import javax.microedition.lcdui.Display;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Основной класс игры. Наследует MIDlet - стандартный класс для J2ME приложений.
 * Создаёт главный Canvas и управляет жизненным циклом приложения.
 */
public class Main
extends MIDlet {
    /** флаг инициализации нашего экземпляра MIDlет'а */
    public boolean started = false;
    
    /** ссылка на текущий Дисплей данного MIDlет'а */
    public Display theDisplay;

    /** ссылка на текущий экземпляр MIDlет'а */
    public static Main currentMidlet;

    /** конструктор по умолчанию */
    public Main() {
    }

    /** главный игровой Canvas */
    private ScenarioCanvas canvas = null;

    /* (non-Javadoc)
     * @see javax.microedition.midlet.MIDlet#startApp()
     */
    public void startApp() {
        // startApp runs again on every resume after pauseApp, so this flag keeps settings loading,
        // canvas creation and the loading thread to the first call only.
        if(!started) {
            started = true;
            currentMidlet = this;
            theDisplay = Display.getDisplay(this);
            ScenarioCanvas.loadSettings();
            canvas = new ScenarioCanvas();
            theDisplay.setCurrent(canvas);
            canvas.startLoading();
        } else if(ScenarioCanvas.settingsChanged) {
            // On resume, music restarts only if sound is on and the player is not already started;
            // musicPlayer must be set whenever settingsChanged is true.
            if(ScenarioCanvas.soundOn&&ScenarioCanvas.musicPlayer.getState()!=Player.STARTED) {
                canvas.startMusic();
            }
        }
    }

    /* (non-Javadoc)
     * @see javax.microedition.midlet.MIDlet#pauseApp()
     */
    public void pauseApp() {
        if(ScenarioCanvas.settingsChanged) {
            if(ScenarioCanvas.soundOn&&ScenarioCanvas.musicPlayer.getState()==Player.STARTED) {
                canvas.stopMusic();
            }
        }
    }

    public void destroyApp(boolean unconditional) {
        // Settings are saved before the player is released, so they are written even when stopping
        // the music fails.
        ScenarioCanvas.saveSettings();
        if(ScenarioCanvas.settingsChanged) {
            if(ScenarioCanvas.musicPlayer!=null) {
                try {
                    ScenarioCanvas.musicPlayer.stop();
                    ScenarioCanvas.musicPlayer.close();
                } catch (MediaException e) {
                    e.printStackTrace();
                }
            }
        }
        ScenarioCanvas.musicPlayer = null;
        // Raising these flags ends the blink, scroll and slide loops in CanvasTask; each loop
        // clears its own flag on exit.
        ScenarioCanvas.stopBlink = true;
        ScenarioCanvas.stopScroll = true;
        ScenarioCanvas.stopSlide = true;
        theDisplay.setCurrent(null);
        this.notifyDestroyed();
    }
}
