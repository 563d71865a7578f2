/*
 * Runs a phone game's whole interface on one full-screen MIDP canvas: a loading logo, a sound
 * on/off choice, scrolling icon menus, an options panel, scrolling help and about text, and a
 * branching story whose frames are parsed from a scenario resource into a Vector indexed by frame
 * id. Configuration arrives as key=value strings from UTF resources into the config table, which
 * loadConfiguration reads; loadScenario needs the file name loadConfiguration sets. paint and
 * keyPressed both dispatch on the static screenState, and keyPressed normally ignores further keys
 * until the next paint clears inputLocked. Screen changes are requested by starting a CanvasTask
 * with code 4 and the target state, other work runs as CanvasTask threads chosen by numeric codes,
 * and those threads reach this canvas's state through the package accessors at the end. Screens
 * that return somewhere push the current state on screenStack and pop it on leaving.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Game canvas: logo and loading screen, menus, options, text screens and the scenario screens.
 */
public final class ScenarioCanvas extends FullCanvas {

    /**
     * Screen states stored in screenState. paint and keyPressed dispatch on these values; a value
     * not listed, such as the initial -1, draws nothing and ignores keys. SCREEN_ABOUT and
     * SCREEN_HELP share one drawing method and one key handler.
     */
    private static final int SCREEN_LOADING = 1;
    static final int SCREEN_MENU = 3;
    static final int SCREEN_ABOUT = 4;
    static final int SCREEN_HELP = 5;
    static final int SCREEN_OPTIONS = 6;
    private static final int SCREEN_IGAME = 10;
    static final int SCREEN_FINISH = 89;
    private static final int SCREEN_ERROR = 99;
    /**
     * Character codes of 'A', 'C', 'D', 'E' and 'J', compared with the frame kind character read
     * from each scenario header and with Frame.kind during play.
     */
    private static final int CHR_A = 65;
    private static final int CHR_C = 67;
    private static final int CHR_D = 68;
    private static final int CHR_E = 69;
    private static final int CHR_J = 74;
    /**
     * Values of menuMode and menuLayout, plus the two codes openTextScreen takes to choose between
     * help and about text; both text codes lead to the SCREEN_HELP state.
     */
    private static final int MENU_MAIN = 1;
    private static final int MENU_GAME = 2;
    private static final int MENU_SOUND = 3;
    private static final int TEXT_SCREEN_ABOUT = 4;
    private static final int TEXT_SCREEN_HELP = 5;
    /**
     * Character positions in a scenario header: the frame kind is read at 6 and the speaker
     * letters begin at 10, with the jump targets following them.
     */
    private static final int ATTR_SPEAKERS_OFFSET = 10;
    private static final int ATTR_FRAME_TYPE_OFFSET = 6;
    /**
     * Centre of the fixed 176 by 208 screen. Much of the layout is measured from this point and
     * these constants rather than from getWidth and getHeight.
     */
    private static final int CENTER_X = 88;
    private static final int CENTER_Y = 104;
    static final int SCREEN_WIDTH = 176;
    private static final int SCREEN_HEIGHT = 208;

    // positions of the hint icons on the background
    private static final int[] HINT_ICON_X = {30, 84, 30, 74};
    /**
     * Parallel to HINT_ICON_X and hintIcons: entry i places icon i.
     */
    private static final int[] HINT_ICON_Y = {73, 83, 73, 91};

    //COMMON CONFIGURATION PARAMETERS
    private static String sceneFileName;
    /**
     * Display time of the brand logo, only handed out through getBrandDelay.
     */
    private static int brandLogoDisplayTime;
    public static int flashInterval;
    /**
     * Defaults until loadConfiguration overwrites them with the hex values of COLOR_WHITE and
     * COLOR_BLACK; the logo texts, outlined hint texts and dialog box outlines are drawn with
     * them.
     */
    private static int colorWhite = 0xFFFFFF;
    private static int colorBlack = 0;

    //CONFIGURATION PARAMETERS FOR MENU
    private static int menuFieldHeight;
    /**
     * Read as a decimal number, unlike the colours read through getHexIntParam, and set as the
     * drawing colour once drawBackground has clipped to the panel.
     */
    private static int menuFieldBorderColor;
    private static int menuTextMargin;
    private static int menuIconsPosition;
    private static int menuAnimationBaseInterval;
    private static int menuAnimationOpeningSpeed;
    private static int menuAnimationClosingSpeed;
    private static int menuAnimationOpeningMinSpeed;
    /**
     * Used for both the label and the description under the centre menu icon; its height also sets
     * the vertical place of the menu arrows.
     */
    public static Font menuDescriptionFont;
    /**
     * menuIconsOnScreen and the iconStrip height give menuIconSpacing. menuIconsWidth is the width
     * of one cell of iconStrip and menuIconsSmallWidth of one cell of menuIconStrip; a cell is
     * picked by multiplying an icon index by that width.
     */
    private static int menuIconsOnScreen;
    private static int menuIconsWidth;
    private static int menuIconsSmallWidth;
    private static int menuArrowSideMargin;
    private static int menuArrowMovementSize;
    private static int menuArrowMovementStep;
    /**
     * These label strings also act as menu keys: handleMainMenuKey compares menuKeys entries with
     * them using ==, so a selection only matches when menuKeys holds these very String objects,
     * not equal copies.
     */
    private static String textMenuStart;
    private static String textMenuInstructions;
    private static String textMenuAbout;
    private static String textMenuExit;
    private static String textMenuContinue;
    private static String textMenuOptions;
    private static String textMenuGotoMain;
    private static String textMenuArcade;
    private static String textMenuFotoDebug;
    private static String textMusicOn;
    private static String textMusicOff;

    //CONFIGURATION PARAMETERS FOR OPTIONS SCREEN
    private static int optionsFieldHeight;
    private static Font optionsFont;
    private static String optionTextMusic;
    private static String optionTextSound;
    private static String optionTextEnableSound;
    private static String optionTextOk;
    private static String optionTextOff;
    private static String optionTextYes;
    private static String optionTextNo;

    //CONFIGURATION PARAMETERS FOR HELP AND ABOUT SCREEN
    public static int helpFieldHeight;
    public static Font helpFont;
    public static int helpTextWidth;
    public static String helpText;
    public static String aboutText;
    private static int aboutFieldHeight;

    //CONFIGURATION PARAMETERS FOR PLAYER'S SPEECH BUBBLE
    public static int dialogPlayerLightColor;
    public static int dialogPlayerDarkColor;
    public static int dialogLadyColor;
    public static int dialogInfoColor;
    public static int colorChangeStep;
    /**
     * Initial value of arrowStep each time a game starts.
     */
    private static int dialogArrowMovementStep;

    //CONFIGURATION PARAMETERS FOR FINISHING SCREEN
    private static int finishFieldHeight;
    private static Font finishTextFont;
    private static Font finishSmallTextFont;
    private static int finishMargin;
    private static String finishEndText;

    //CONFIGURATION PARAMETERS FOR ARCADE
    private static int arcadeArrowOffsetX;
    private static int arcadeArrowOffsetY;
    private static int arcadeArrowMovementSize;
    private static int arcadeArrowMovementStep;
    private static int winningAreaRadius;
    /**
     * Hint icon bitmask restored whenever a scene is reset; loadConfiguration sets it to 1, which
     * selects only icon 0.
     */
    private static int defaultArrowMode;
    private static int arcadeParamMarginX;
    private static int arcadeParamMarginY;
    private static Font arcadeParamFont;
    private static int arcadeParamColor;
    private static String arcadeParamText1;
    private static String arcadeParamText2;
    /**
     * Texts indexed by hintIndex. The code shows hints 0 to 3, so HINTS_COUNT must be at least 4
     * for drawHint to find them.
     */
    private static String[] hintTexts;

    //CONFIGURATION PARAMETERS FOR LOGO
    private static String logoLoadingText;
    private static Font logoDescriptionFont;
    private static String logoPressText;
    /**
     * Stays empty unless the press text wraps to more than one line at 167 pixels; drawLogo then
     * draws two lines. Any third wrapped line is dropped.
     */
    private String logoPressSecondLine = "";
    private static int logoBarColor;
    private static int logoBarWidth;
    private static int logoBarHeight;

    //resources:
    private Image iconStrip = null;
    private Image dotImage = null;
    private Image arrowImage = null;
    private Image overlayImage = null;
    private Image menuIconStrip = null;
    private Image panelImage = null;
    /**
     * Four hint icons placed by HINT_ICON_X and HINT_ICON_Y. getPartImages returns this array
     * itself, so storing into its slots sets the icons.
     */
    private Image[] hintIcons = new Image[4];

    /**
     * Static so that it can be read and changed through getScreenState and setScreenState.
     * showError sets it to SCREEN_ERROR, after which a key press calls quitApp.
     */
    private static int screenState = -1;
    /**
     * Screens to return to, stored as Integer. openGameMenu, openOptions and openTextScreen push
     * the current state; Continue, the options OK row and FIRE on a text screen pop it, so each
     * push needs exactly one matching pop.
     */
    private Stack screenStack = new Stack();
    /**
     * Key to value strings from the configuration resources; the get*Param readers look values up
     * here, so the table from readConfigFiles must be stored here before loadConfiguration runs.
     */
    public Hashtable config = new Hashtable();
    /**
     * Frames stored at the index of their id. Skipped ids leave null slots, and jump targets index
     * straight into this Vector.
     */
    private Vector frames = null;
    // choice made in each frame, indexed by frame id
    private int[] frameChoices;
    /**
     * Set by sleepFor before it starts the code 8 task and read in its wait loop.
     */
    public static boolean sleeping = false;
    /**
     * showLogoPress decides whether drawLogo shows the press text on this paint, so toggling it
     * blinks the text; handleLogoKey sets stopBlink once the logo screen is left.
     */
    public static boolean showLogoPress = false;
    public static boolean stopBlink = false;
    public int savedFrameIndex = -1;
    public int savedFrameKey = -1;
    /**
     * Set by keyPressed and cleared at the end of paint, so at most one key is handled per
     * repaint; openMenu also sets and clears it.
     */
    private boolean inputLocked = false;
    /**
     * One flag per tutorial hint, set the first time hint 0, 2 or 3 is shown so each of these
     * appears once; handleTextScreenKey clears entry 1 before showing hint 1.
     */
    public static boolean[] tutorialShown = new boolean[10];

    //SETTINGS
    public static int maxVolume = 10;
    public static int musicVolume = maxVolume / 2;
    public static int effectVolume = maxVolume / 2;
    public static boolean useAltMenu = false;
    public static int arcadeFrameId = -1;
    /**
     * Set once the player picks sound on or off; hideNotify and showNotify only touch the music
     * after that.
     */
    public static boolean settingsChanged = false;
    public static boolean soundOn = false;
    /**
     * musicPlayer is created by loadMusic; soundPlayer plays the sample heard after an arcade run
     * and while the effect volume row is selected.
     */
    public static Player musicPlayer = null;
    public static Player soundPlayer = null;

    /**
     * Loading progress in percent, set through setProgress. drawLogo draws the bar below 100, and
     * handleLogoKey only reacts at exactly 100.
     */
    private int loadProgress = 0;
    private boolean logoLoaded = false;
    private Image logoImage = null;
    private Image gameLogoImage = null;
    private Image titleImage = null;

    /**
     * menuMode records which menu the open methods requested and is read through getMenuMode;
     * menuLayout, set through setMenuLayout, is what drawing and key handling check, for instance
     * to hide the small icon row in the sound menu.
     */
    private int menuLayout = 0;
    private int menuMode = 0;
    private Image backgroundImage = null;
    /**
     * menuCursor is the item currently centred and menuTarget the one the keys ask for; while they
     * differ the strip sits between items. Both may leave the range of menuLabels and are folded
     * back with wrapIndex.
     */
    private int menuCursor = 0;
    private int menuTarget = 0;
    /**
     * Selection requested for the next menu opening, read and changed through getPendingIndex and
     * setPendingIndex; -1 until a menu is first opened.
     */
    private int initialSelection = -1;

    /**
     * Arrays for the menu being shown: menuLabels, menuDescriptions, menuKeys and menuIconIndices
     * share one index. menuItems and menuIconFrames are the source arrays the open methods choose.
     */
    private String[] menuLabels = null;
    private String[] menuKeys = null;
    private String[] menuDescriptions = null;
    private int[] menuIconIndices = null;
    private String[] menuItems = null;
    private int[] menuIconFrames = null;

    /**
     * Half height the panel should have; drawBackground copies it into panelHeight on each paint.
     * Zero means the panel is closed and only the background is drawn.
     */
    private int panelTargetHeight = 0;
    private int panelHeight = 0;
    /** panel height when a switch starts, and the height it opens to */
    int panelStartHeight = 0;
    int panelOpenHeight = 0;
    /**
     * keysDisabled blocks every key handler; scrolling, while the cursor still differs from the
     * target, makes keyRepeated drop repeats; stopScroll is set before the exit task starts.
     */
    public static boolean keysDisabled = false;
    public static boolean scrolling = false;
    public static boolean stopScroll = false;

    /**
     * Gap between big menu icons, computed as (176 - strip height × icons on screen) / icons on
     * screen. With a 32 pixel strip and 4 icons: (176 - 128) / 4 = 12.
     */
    private int menuIconSpacing;
    /**
     * Pixel offset of the icon strip while it moves between items; the small icon row moves by 85
     * percent of it.
     */
    private int menuScrollOffset = 0;
    private int arrowOffset = 0;
    private int menuArrowStep;

    private static String[] mainMenuLabels;
    private static int[] mainMenuIndices;
    private static String[] devMenuLabels;
    private static int[] devMenuIndices;
    private static String[] gameMenuLabels;
    private static int[] gameMenuIndices;
    private static String[] soundMenuLabels;
    private static int[] soundMenuIndices;

    /**
     * Index into optionLabels; 0 is the OK row, drawn lowest.
     */
    private int optionCursor = 0;
    private static String[] optionLabels;
    private int optionSpacing;
    /**
     * Added to the y of the highlight frame only, so the frame can move apart from the row text.
     */
    public int optionHighlightOffset = 0;
    public int optionHighlightColor = 0x202020;
    public int optionHighlightAltColor = 0x101010;
    /**
     * Current highlight frame colour, changed by addHighlightColor; highlightColorStep is read and
     * set through its accessors.
     */
    private int highlightColor = optionHighlightColor;
    private int highlightColorStep = optionHighlightAltColor;

    /**
     * Never assigned, so always 0; it is still part of every line height sum of the text screens.
     */
    private static int helpLineSpacing = 0;
    /**
     * helpLines holds the wrapped text, helpScroll the first visible line, helpVisibleLines how
     * many fit, helpHeight the half panel height and helpTopOffset the gap above the first line.
     */
    private String[] helpLines = null;
    private int helpScroll = 0;
    private int helpVisibleLines = 0;
    private int helpHeight = 0;
    private int helpTopOffset = 0;

    /**
     * Offset of the choice arrows in hundredths of a pixel; drawTextScreen divides it by 100, so
     * 350 moves them 3 pixels.
     */
    private int arrowAnimOffset = 0;
    private int arrowStep;
    /**
     * stopSlide is only ever set to true in this class; stopFlicker is cleared in startGame and
     * when the first arcade bar starts, and set when leaving the game or finishing a run.
     */
    public static boolean stopSlide = false;
    public static boolean stopFlicker = false;
    /**
     * Fill colour of a choice box and its per-step change, stepped through the accessors while a
     * choice is shown.
     */
    private int currentBkgColor;
    private int currentBkgChange;
    /**
     * While animating, each paint in phase 2 or 3 copies dragAmount into dragSpeedA or dragSpeedB,
     * so the bar follows it; when animating turns false the last copied value is the result.
     */
    private boolean animating = false;
    /**
     * All three start at -15; dismissing the arcade tutorial hint restarts dragAmount from -100.
     */
    private int dragAmount = -15;
    private int dragSpeedA = -15;
    private int dragSpeedB = -15;
    /**
     * Frame being shown; null before a game starts or after leaving to the menu, in which case
     * advanceFrame begins at the frame in slot 0.
     */
    private Frame currentFrame = null;
    /**
     * 1 shows the frame's lines, with a choice when there are several; 2 shows the follow-up
     * altLines; 3 shows text with no choice; -1 marks a reset. setFrameTextLines depends on it for
     * the text width.
     */
    private int frameState = 0;
    /**
     * Index of the chosen text, and also which wrapped text drawTextScreen draws.
     */
    private int choiceIndex = 0;
    /**
     * One wrapped array per text of the current frame. It grows when a frame has more texts and is
     * never shrunk.
     */
    private String[][] frameTextLines = new String[3][];
    /**
     * True while an 'A' frame runs its arcade sequence; advanceFrame then steps scenePhase instead
     * of following jumps.
     */
    private boolean inChoice = false;
    /**
     * Result of the last arcade run: true when both drags ended within winningAreaRadius.
     */
    private boolean lastCheckPassed = false;
    private Image alternateBackground = null;
    /**
     * Image character of the loaded background; loadFrameImage loads nothing when asked for the
     * same one, and -1 forces a reload.
     */
    private int lastImageFrame = -1;
    /**
     * Arcade phase: -1 none, 1 choosing, 2 first bar moving, 3 second bar moving, 4 result shown.
     * Phases 2 and 3 draw the overlay and hide the dialog box.
     */
    private int scenePhase = -1;
    /**
     * Selects alternateBackground over backgroundImage in both drawing paths; the hint icons are
     * not drawn while it is set.
     */
    private boolean useAlternateBackground = false;
    /**
     * Bitmask over iconBitmasks choosing which hint icons appear; for an 'A' frame it comes from
     * its jumps array, for a 'C' frame from its last jump.
     */
    private int arrowFlags;
    private boolean showArrows = false;
    /**
     * Index into currentFrame.jumps that overrides choiceIndex on the next move; only values above
     * 0 are used, and it returns to -1 after use.
     */
    private int jumpIndex = -1;
    /**
     * Height of the dialog box, recomputed on each paint from the number of wrapped lines.
     */
    private int textBlockHeight = 0;
    /**
     * When set, drawTextScreen clears the screen to white and draws nothing else.
     */
    private boolean skipRender = false;

    /**
     * Bit i selects hint icon i; drawHintIcons uses the first four.
     */
    public static final int[] iconBitmasks = {0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40, 0x80};

    //variables used during calculations
    private int arrowSpeedFactor = 5;
    private int arrowDragSign = 1;
    private int arrowBaseOffset = 1;
    private int arrowMinWidth = 6;
    private int arrowThickness = 2;

    /**
     * Last computed position and length of the vertical bar; the three fields below hold the same
     * for the horizontal bar.
     */
    private int arrowX = 0;
    private int arrowY = 0;
    private int arrowHeightValue = 0;

    private int arrowX2 = 0;
    private int arrowY2 = 0;
    private int arrowWidth2 = 0;

    /**
     * Hint shown over the text screen, -1 for none; handleTextScreenKey clears it on the next key.
     */
    private int hintIndex = -1;
    /**
     * Margin subtracted from the screen width when wrapping dialog text that has no choice arrows.
     */
    public static int textMarginX = 12;
    /**
     * Message shown by the error screen; each showError replaces it.
     */
    private String errorMessage = null;
    /**
     * Shared font instances; getFontParam returns these, and dialog, hint and error text use the
     * small plain one.
     */
    private static final Font smallPlainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static final Font smallBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static final Font mediumPlainFont = Font.getFont(
            Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private static final Font mediumBoldFont = Font.getFont(
            Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private static final Font largePlainFont = Font.getFont(
            Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    private static final Font largeBoldFont = Font.getFont(
            Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

    //configuration parameters names:
    private static final String FILE_NAME_SCENARIO = "FILE_NAME_SCENARIO";
    private static final String BRAND_LOGO_DISPLAY_TIME = "BRAND_LOGO_DISPLAY_TIME";
    private static final String FLASH_INTERVAL = "FLASH_INTERVAL";
    private static final String COLOR_BLACK = "COLOR_BLACK";
    private static final String COLOR_WHITE = "COLOR_WHITE";

    private static final String MENU_FIELD_HEIGHT = "MENU_FIELD_HEIGHT";
    private static final String MENU_FIELD_BORDER_COLOR = "MENU_FIELD_BORDER_COLOR";
    private static final String MENU_TEXT_MARGIN = "MENU_TEXT_MARGIN";
    private static final String MENU_ICONS_POSITION = "MENU_ICONS_POSITION";
    private static final String MENU_ANIMATION_BASE_INTERVAL = "MENU_ANIMATION_BASE_INTERVAL";
    private static final String MENU_ANIMATION_OPENING_SPEED = "MENU_ANIMATION_OPENING_SPEED";
    private static final String MENU_ANIMATION_CLOSING_SPEED = "MENU_ANIMATION_CLOSING_SPEED";
    private static final String MENU_ANIMATION_OPENING_MIN_SPEED = "MENU_ANIMATION_OPENING_MIN_SPEED";
    private static final String MENU_DESCRIPTION_FONT = "MENU_DESCRIPTION_FONT";
    private static final String MENU_ICONS_ON_SCREEN = "MENU_ICONS_ON_SCREEN";
    private static final String MENU_ICONS_WIDTH = "MENU_ICONS_WIDTH";
    private static final String MENU_ICONS_SMALL_WIDTH = "MENU_ICONS_SMALL_WIDTH";
    private static final String MENU_ARROW_SIDE_MARGIN = "MENU_ARROW_SIDE_MARGIN";
    private static final String MENU_ARROW_MOVEMENT_SIZE = "MENU_ARROW_MOVEMENT_SIZE";
    private static final String MENU_ARROW_MOVEMENT_STEP = "MENU_ARROW_MOVEMENT_STEP";
    private static final String TEXT_MENU_MAIN_START = "TEXT_MENU_MAIN_START";
    private static final String TEXT_MENU_INSTRUCTIONS = "TEXT_MENU_INSTRUCTIONS";
    private static final String TEXT_MENU_ABOUT = "TEXT_MENU_ABOUT";
    private static final String TEXT_MENU_EXIT = "TEXT_MENU_EXIT";
    private static final String TEXT_MENU_CONTINUE = "TEXT_MENU_CONTINUE";
    private static final String TEXT_MENU_OPTIONS = "TEXT_MENU_OPTIONS";
    private static final String TEXT_MENU_GOTO_MAIN = "TEXT_MENU_GOTO_MAIN";
    private static final String TEXT_MENU_ARCADE = "TEXT_MENU_ARCADE";
    private static final String TEXT_MENU_FOTO_DEBUG = "TEXT_MENU_FOTO_DEBUG";
    private static final String TEXT_MUSIC_ON = "TEXT_MUSIC_ON";
    private static final String TEXT_MUSIC_OFF = "TEXT_MUSIC_OFF";

    private static final String OPTIONS_FIELD_HEIGHT = "OPTIONS_FIELD_HEIGHT";
    private static final String OPTIONS_FONT = "OPTIONS_FONT";
    private static final String OPTION_TEXT_MUSIC = "OPTION_TEXT_MUSIC";
    private static final String OPTION_TEXT_SOUND = "OPTION_TEXT_SOUND";
    private static final String OPTION_TEXT_ENABLE_SOUND = "OPTION_TEXT_ENABLE_SOUND";
    private static final String OPTION_TEXT_OK = "OPTION_TEXT_OK";
    private static final String OPTION_TEXT_OFF = "OPTION_TEXT_OFF";
    private static final String OPTION_TEXT_YES = "OPTION_TEXT_YES";
    private static final String OPTION_TEXT_NO = "OPTION_TEXT_NO";

    private static final String HELP_FIELD_HEIGHT = "HELP_FIELD_HEIGHT";
    private static final String HELP_FONT = "HELP_FONT";
    private static final String HELP_TEXT_WIDTH = "HELP_TEXT_WIDTH";

    private static final String ABOUT_TEXT = "ABOUT_TEXT";
    private static final String ABOUT_FIELD_HEIGHT = "ABOUT_FIELD_HEIGHT";

    private static final String COLOR_DIALOG_BKG_PLAYER_LIGHT = "COLOR_DIALOG_BKG_PLAYER_LIGHT";
    private static final String COLOR_DIALOG_BKG_PLAYER_DARK = "COLOR_DIALOG_BKG_PLAYER_DARK";
    private static final String COLOR_DIALOG_BKG_LADY = "COLOR_DIALOG_BKG_LADY";
    private static final String COLOR_DIALOG_BKG_INFO = "COLOR_DIALOG_BKG_INFO";
    private static final String COLOR_CHANGE_STEP = "COLOR_CHANGE_STEP";
    private static final String DIALOG_ARROW_SIDE_MARGIN = "DIALOG_ARROW_SIDE_MARGIN";
    private static final String DIALOG_ARROW_MOVEMENT_STEP = "DIALOG_ARROW_MOVEMENT_STEP";
    private static final String ARCADE_ARROW_OFFSET_X = "ARCADE_ARROW_OFFSET_X";
    private static final String ARCADE_ARROW_OFFSET_Y = "ARCADE_ARROW_OFFSET_Y";
    private static final String ARCADE_ARROW_MOVEMENT_SIZE = "ARCADE_ARROW_MOVEMENT_SIZE";
    private static final String ARCADE_ARROW_MOVEMENT_SPEED = "ARCADE_ARROW_MOVEMENT_SPEED";
    private static final String ARCADE_ARROW_MOVEMENT_STEP = "ARCADE_ARROW_MOVEMENT_STEP";
    private static final String WINNING_AREA_RADIUS = "WINNING_AREA_RADIUS";
    private static final String ARCADE_PARAM_MARG_X = "ARCADE_PARAM_MARG_X";
    private static final String ARCADE_PARAM_MARG_Y = "ARCADE_PARAM_MARG_Y";
    private static final String ARCADE_PARAM_FONT = "ARCADE_PARAM_FONT";
    private static final String ARCADE_PARAM_COLOR = "ARCADE_PARAM_COLOR";
    private static final String ARCADE_PARAM_TEXT_1 = "ARCADE_PARAM_TEXT_1";
    private static final String ARCADE_PARAM_TEXT_2 = "ARCADE_PARAM_TEXT_2";
    private static final String HINTS_COUNT = "HINTS_COUNT";
    private static final String HINT_TEXTS_PREFIX = "HINT_TEXT_";
    private static final String FINISH_FIELD_HEIGHT = "FINISH_FIELD_HEIGHT";
    private static final String FINISH_TEXT_FONT = "FINISH_TEXT_FONT";
    private static final String FINISH_SMALL_TEXT_FONT = "FINISH_SMALL_TEXT_FONT";
    private static final String FINISH_MARGIN = "FINISH_MARGIN";
    private static final String FINISH_END_TEXT = "FINISH_END_TEXT";
    private static final String LOGO_TEXT_LOADING = "LOGO_TEXT_LOADING";
    private static final String LOGO_DESCRIPTION_FONT = "LOGO_DESCRIPTION_FONT";
    private static final String LOGO_TEXT_PRESS = "LOGO_TEXT_PRESS";
    private static final String LOGO_BAR_COLOR = "LOGO_BAR_COLOR";
    private static final String LOGO_BAR_WIDTH = "LOGO_BAR_WIDTH";
    private static final String LOGO_BAR_HEIGHT = "LOGO_BAR_HEIGHT";
    private static final String LOGO_BAR_POS = "LOGO_BAR_POS";
    private static final String LOGO_TEXT_POS = "LOGO_TEXT_POS";

    /**
     * Sets the static screenState, so constructing a canvas puts the program back on the loading
     * screen.
     */
    public ScenarioCanvas() {
        screenState = SCREEN_LOADING;
    }

    /**
     * Reads the configuration parameters from the loaded configuration table.
     */
    public final void loadConfiguration() {
        // Every reader below shows the error screen on a missing or bad key but returns 0 or null,
        // so the remaining reads still run and later values may be 0 or null.
        sceneFileName = getStringParam(FILE_NAME_SCENARIO);
        brandLogoDisplayTime = getIntParam(BRAND_LOGO_DISPLAY_TIME);
        flashInterval = getIntParam(FLASH_INTERVAL);
        colorWhite = getHexIntParam(COLOR_WHITE);
        colorBlack = getHexIntParam(COLOR_BLACK);

        //menu configuration
        menuFieldHeight = getIntParam(MENU_FIELD_HEIGHT);
        menuFieldBorderColor = getIntParam(MENU_FIELD_BORDER_COLOR);
        menuTextMargin = getIntParam(MENU_TEXT_MARGIN);
        menuIconsPosition = getIntParam(MENU_ICONS_POSITION);
        menuAnimationBaseInterval = getIntParam(MENU_ANIMATION_BASE_INTERVAL);
        menuAnimationOpeningSpeed = getIntParam(MENU_ANIMATION_OPENING_SPEED);
        menuAnimationClosingSpeed = getIntParam(MENU_ANIMATION_CLOSING_SPEED);
        menuAnimationOpeningMinSpeed = getIntParam(MENU_ANIMATION_OPENING_MIN_SPEED);
        menuDescriptionFont = getFontParam(MENU_DESCRIPTION_FONT);
        menuIconsOnScreen = getIntParam(MENU_ICONS_ON_SCREEN);
        menuIconsWidth = getIntParam(MENU_ICONS_WIDTH);
        menuIconsSmallWidth = getIntParam(MENU_ICONS_SMALL_WIDTH);
        menuArrowSideMargin = getIntParam(MENU_ARROW_SIDE_MARGIN);
        menuArrowMovementSize = getIntParam(MENU_ARROW_MOVEMENT_SIZE);
        menuArrowMovementStep = getIntParam(MENU_ARROW_MOVEMENT_STEP);

        textMenuStart = getStringParam(TEXT_MENU_MAIN_START);
        textMenuInstructions = getStringParam(TEXT_MENU_INSTRUCTIONS);
        textMenuAbout = getStringParam(TEXT_MENU_ABOUT);
        textMenuExit = getStringParam(TEXT_MENU_EXIT);
        textMenuContinue = getStringParam(TEXT_MENU_CONTINUE);
        textMenuOptions = getStringParam(TEXT_MENU_OPTIONS);
        textMenuGotoMain = getStringParam(TEXT_MENU_GOTO_MAIN);
        textMenuArcade = getStringParam(TEXT_MENU_ARCADE);
        textMenuFotoDebug = getStringParam(TEXT_MENU_FOTO_DEBUG);

        textMusicOn = getStringParam(TEXT_MUSIC_ON);
        textMusicOff = getStringParam(TEXT_MUSIC_OFF);

        // Labels and icon cell numbers pair by position: in the main menu Start shows cell 0,
        // Options cell 3, Instructions cell 1, About cell 2 and Exit cell 5.
        mainMenuLabels = new String[]{textMenuStart, textMenuOptions, textMenuInstructions, textMenuAbout, textMenuExit};
        mainMenuIndices = new int[]{0, 3, 1, 2, 5};

        // Menu used when useAltMenu is set; it adds the arcade entry in front.
        devMenuLabels = new String[]{textMenuArcade, textMenuStart, textMenuOptions, textMenuInstructions, textMenuAbout, textMenuExit};
        devMenuIndices = new int[]{6, 0, 3, 1, 2, 5};

        gameMenuLabels = new String[]{textMenuContinue, textMenuOptions, textMenuInstructions, textMenuAbout, textMenuGotoMain};
        gameMenuIndices = new int[]{6, 3, 1, 2, 4};

        // Off comes first at index 0 and On at index 1, which is why openSoundMenu preselects 1
        // when sound is on.
        soundMenuLabels = new String[]{textMusicOff, textMusicOn};
        soundMenuIndices = new int[]{8, 7};

        //options screen configuration
        optionsFieldHeight = getIntParam(OPTIONS_FIELD_HEIGHT);
        optionsFont = getFontParam(OPTIONS_FONT);

        optionTextMusic = getStringParam(OPTION_TEXT_MUSIC);
        optionTextSound = getStringParam(OPTION_TEXT_SOUND);
        optionTextEnableSound = getStringParam(OPTION_TEXT_ENABLE_SOUND);
        optionTextOk = getStringParam(OPTION_TEXT_OK);
        optionTextOff = getStringParam(OPTION_TEXT_OFF);
        optionTextYes = getStringParam(OPTION_TEXT_YES);
        optionTextNo = getStringParam(OPTION_TEXT_NO);

        // Index 0 is OK. optionSpacing splits the leftover panel height into five equal gaps
        // around four rows: with a field height of 40 and a 14 pixel font, (80 - 56) / 5 = 4.
        optionLabels = new String[]{optionTextOk, optionTextEnableSound, optionTextSound, optionTextMusic};
        optionSpacing = (optionsFieldHeight * 2 - optionsFont.getHeight() * optionLabels.length) / (optionLabels.length + 1);

        //help and about screen configuration
        helpFieldHeight = getIntParam(HELP_FIELD_HEIGHT);
        helpFont = getFontParam(HELP_FONT);
        helpTextWidth = getIntParam(HELP_TEXT_WIDTH);

        // The help text is looked up under the literal key help.text rather than a named constant.
        helpText = getStringParam("help.text");
        aboutText = getStringParam(ABOUT_TEXT);

        aboutFieldHeight = getIntParam(ABOUT_FIELD_HEIGHT);

        //dialog configuration
        dialogPlayerLightColor = getHexIntParam(COLOR_DIALOG_BKG_PLAYER_LIGHT);
        dialogPlayerDarkColor = getHexIntParam(COLOR_DIALOG_BKG_PLAYER_DARK);
        dialogLadyColor = getHexIntParam(COLOR_DIALOG_BKG_LADY);
        dialogInfoColor = getHexIntParam(COLOR_DIALOG_BKG_INFO);
        colorChangeStep = getHexIntParam(COLOR_CHANGE_STEP);

        // The value is not kept; the read still brings up the error screen when the key is missing
        // or not a number. The same holds for the arcade speed and the two logo position reads.
        getIntParam(DIALOG_ARROW_SIDE_MARGIN);
        dialogArrowMovementStep = getIntParam(DIALOG_ARROW_MOVEMENT_STEP);

        //arcade configuration
        arcadeArrowOffsetX = getIntParam(ARCADE_ARROW_OFFSET_X);
        arcadeArrowOffsetY = getIntParam(ARCADE_ARROW_OFFSET_Y);
        arcadeArrowMovementSize = getIntParam(ARCADE_ARROW_MOVEMENT_SIZE);
        getIntParam(ARCADE_ARROW_MOVEMENT_SPEED);
        arcadeArrowMovementStep = getIntParam(ARCADE_ARROW_MOVEMENT_STEP);
        winningAreaRadius = getIntParam(WINNING_AREA_RADIUS);
        // Not read from the configuration: 1 selects hint icon 0.
        defaultArrowMode = 1;

        arcadeParamMarginX = getIntParam(ARCADE_PARAM_MARG_X);
        arcadeParamMarginY = getIntParam(ARCADE_PARAM_MARG_Y);
        arcadeParamFont = getFontParam(ARCADE_PARAM_FONT);
        arcadeParamColor = getHexIntParam(ARCADE_PARAM_COLOR);

        arcadeParamText1 = getStringParam(ARCADE_PARAM_TEXT_1);
        arcadeParamText2 = getStringParam(ARCADE_PARAM_TEXT_2);

        // Keys HINT_TEXT_0, HINT_TEXT_1 and so on, one per counted hint.
        hintTexts = new String[getIntParam(HINTS_COUNT)];
        for (int i = 0; i < hintTexts.length; i++) {
            hintTexts[i] = getStringParam(HINT_TEXTS_PREFIX + i);
        }

        //finishing screen configuration
        finishFieldHeight = getIntParam(FINISH_FIELD_HEIGHT);
        finishTextFont = getFontParam(FINISH_TEXT_FONT);
        finishSmallTextFont = getFontParam(FINISH_SMALL_TEXT_FONT);
        finishMargin = getIntParam(FINISH_MARGIN);
        finishEndText = getStringParam(FINISH_END_TEXT);

        //logo screen configuration
        logoLoadingText = getStringParam(LOGO_TEXT_LOADING);
        logoDescriptionFont = getFontParam(LOGO_DESCRIPTION_FONT);
        logoPressText = getStringParam(LOGO_TEXT_PRESS);
        // Wraps to 167 pixels; the first line stays in logoPressText and the second goes to
        // logoPressSecondLine.
        String[] logoPressLines = wrapText(logoPressText, logoDescriptionFont, 167);
        if (logoPressLines.length > 1) {
            logoPressText = logoPressLines[0];
            this.logoPressSecondLine = logoPressLines[1];
        }

        logoBarColor = getHexIntParam(LOGO_BAR_COLOR);
        logoBarWidth = getIntParam(LOGO_BAR_WIDTH);
        logoBarHeight = getIntParam(LOGO_BAR_HEIGHT);

        getIntParam(LOGO_BAR_POS);
        getIntParam(LOGO_TEXT_POS);
    }

    /**
     * Each drawing method expects its screen's data to be ready: the menu arrays for SCREEN_MENU,
     * helpLines for the text states, currentFrame and frameTextLines for SCREEN_IGAME.
     */
    public final void paint(Graphics graphics) {
        switch (screenState) {
            case SCREEN_LOADING:
                drawLogo(graphics);
                break;
            case SCREEN_MENU:
                drawMenuScreen(graphics);
                break;
            case SCREEN_ABOUT:
                drawHelpScreen(graphics);
                break;
            case SCREEN_HELP:
                drawHelpScreen(graphics);
                break;
            case SCREEN_OPTIONS:
                drawOptionsScreen(graphics);
                break;
            case SCREEN_IGAME:
                drawTextScreen(graphics);
                break;
            case SCREEN_FINISH:
                drawFinishScreen(graphics);
                break;
            case SCREEN_ERROR:
                drawErrorScreen(graphics);
                break;
            default:
                break;
        }

        // Releases the key lock set in keyPressed.
        inputLocked = false;
    }

    /**
     * Keys are dropped while inputLocked or keysDisabled is set; each handler maps the raw key
     * code itself through getGameAction.
     */
    public final void keyPressed(int keyCode) {
        if (inputLocked || keysDisabled) return;
        inputLocked = true;
        switch (screenState) {
            case SCREEN_LOADING:
                handleLogoKey();
                break;
            case SCREEN_MENU:
                handleMainMenuKey(keyCode);
                break;
            case SCREEN_ABOUT:
                handleHelpKey(keyCode);
                break;
            case SCREEN_HELP:
                handleHelpKey(keyCode);
                break;
            case SCREEN_OPTIONS:
                handleOptionsKey(keyCode);
                break;
            case SCREEN_IGAME:
                handleTextScreenKey(keyCode);
                break;
            case SCREEN_FINISH:
                handleFinishKey(keyCode);
                break;
            case SCREEN_ERROR:
                quitApp();
                break;
            default:
                break;
        }
    }

    public final void keyRepeated(int keyCode) {
        // Repeats are dropped while the menu still scrolls. FIRE never repeats, so holding it
        // selects only once.
        if (scrolling && (menuCursor != menuTarget)) return;
        if (getGameAction(keyCode) == Canvas.FIRE) return;
        this.keyPressed(keyCode);
    }

    public final int getGameAction(int gameKey) {
        // left soft key acts as fire
        if (gameKey == -6) return Canvas.FIRE;

        // super.getGameAction throws IllegalArgumentException for a code that is not a valid key;
        // 0 matches none of the Canvas game actions, so the handlers ignore such a key.
        try {
            return super.getGameAction(gameKey);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    /**
     * Record 1 holds a boolean and two ints, in the order saveSettings writes them.
     */
    public static void loadSettings() {
        try {
            final RecordStore store = RecordStore.openRecordStore("Settings", false);
            final byte[] record = store.getRecord(1);

            ByteArrayInputStream bis = new ByteArrayInputStream(record);
            DataInputStream dis = new DataInputStream(bis);
            soundOn = dis.readBoolean();
            musicVolume = dis.readInt();
            effectVolume = dis.readInt();
            dis.close();

            store.closeRecordStore();
        } catch (RecordStoreException e) {
            soundOn = true;
            useAltMenu = false;
            arcadeFrameId = -1;
            musicVolume = maxVolume / 2;
            effectVolume = maxVolume / 2;
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    public static void saveSettings() {
        try {
            // Deleting first leaves the new store with a single record, which receives id 1, the
            // id loadSettings reads. On the first save there is nothing to delete, and the
            // exception is printed and ignored.
            RecordStore.deleteRecordStore("Settings");                                  //Remove file to create a new one
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }

        try {
            final RecordStore rs = RecordStore.openRecordStore("Settings", true);       //Creates new file
            ByteArrayOutputStream bos = new ByteArrayOutputStream();                    //Writes data to record store
            DataOutputStream dos = new DataOutputStream(bos);

            dos.writeBoolean(soundOn);
            dos.writeInt(musicVolume);
            dos.writeInt(effectVolume);

            dos.flush();
            rs.addRecord(bos.toByteArray(), 0, bos.toByteArray().length);
            dos.close();
            rs.closeRecordStore();
        } catch (RecordStoreNotOpenException ex1) {
            ex1.printStackTrace();
        } catch (RecordStoreException | IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Starts the loading work as CanvasTask code 1.
     */
    public final void startLoading() {
        new CanvasTask(this, 1).start();
    }

    /**
     * Each entry is one readUTF string; the text before the first '=' is the key and the rest the
     * value, so a=b=c gives key a and value b=c. Strings without '=' are skipped. A key found in a
     * later file replaces the earlier value, in the order lang, conf, about.
     */
    public final Hashtable readConfigFiles() {
        Hashtable hash = new Hashtable();

        String[] files = {"/lang.txt.JUTF", "/conf.txt.JUTF", "/about.txt.JUTF"};

        for (int fileIndex = 0; fileIndex < files.length; fileIndex++) {
            try {
                InputStream is = this.getClass().getResourceAsStream(files[fileIndex]);
                DataInputStream dis = new DataInputStream(is);

                String str;
                // The loop ends when readUTF throws EOFException at the end of the resource. That
                // exception is caught here, the stream is closed, and the next file is read.
                try {
                    while ((str = dis.readUTF()) != null) {
                        if (str.length() > 0 && str.indexOf('=') >= 0) {
                            hash.put(str.substring(0, str.indexOf('=')), str.substring(str.indexOf('=') + 1));
                        }
                    }
                } catch (EOFException eof) {}

                dis.close();
            } catch (IOException ioe) {}
        }

        return hash;
    }

    /**
     * A value of 40 gives 40. A missing key passes null to parseInt, which throws
     * NumberFormatException, so the error screen shows and 0 is returned. The backslashes in the
     * message are line breaks for wrapText on the error screen.
     */
    private int getIntParam(Object paramName) {
        try {
            return Integer.parseInt((String) this.config.get(paramName));
        } catch (Exception e) {
            this.showError("Can't read " + paramName + " from configuration file.\\ \\" + e.toString());
            return 0;
        }
    }

    /**
     * Parses base 16 without a prefix: FF0000 gives 0xFF0000, while 0xFF0000 fails and gives 0.
     */
    private int getHexIntParam(Object hexParamName) {
        try {
            return Integer.parseInt((String) this.config.get(hexParamName), 16);
        } catch (Exception e) {
            this.showError("Can't read " + hexParamName + " from configuration file.\\ \\" + e.toString());
            return 0;
        }
    }

    /**
     * A missing key shows the error screen and returns null, which callers store as it is.
     */
    private String getStringParam(Object paramName) {
        String value = (String) this.config.get(paramName);

        if (value == null) {
            this.showError("Can't read " + paramName + " from configuration file.");
        }

        return value;
    }

    /**
     * Codes are s, m or l for the size, followed by p or b for plain or bold; "mb" is medium bold.
     * A missing key or any other code shows an error and yields null.
     */
    private Font getFontParam(Object fontParamName) {
        String value = (String) this.config.get(fontParamName);

        if (value == null) {
            this.showError("Can't read " + fontParamName + " from configuration file.");
            return null;
        }

        if (value.compareTo("sp") == 0) {
            return smallPlainFont;
        } else if (value.compareTo("sb") == 0) {
            return smallBoldFont;
        } else if (value.compareTo("mp") == 0) {
            return mediumPlainFont;
        } else if (value.compareTo("mb") == 0) {
            return mediumBoldFont;
        } else if (value.compareTo("lp") == 0) {
            return largePlainFont;
        } else if (value.compareTo("lb") == 0) {
            return largeBoldFont;
        } else {
            this.showError("Can't read " + fontParamName + " from configuration file.\\Inproper font type: " + value);
            return null;
        }
    }

    public final void loadScenario() {
        final InputStream is = this.getClass().getResourceAsStream(sceneFileName);

        // An absent resource shows the error and leaves frames null.
        if (is == null) {
            this.showError("Scenario file " + sceneFileName + " missing!");
            return;
        }

        final DataInputStream dis = new DataInputStream(is);
        // Starts with room for 100 frames; setSize below grows it when an id needs more.
        this.frames = new Vector(100);

        // Declared outside the loop so the error messages can quote the header being parsed.
        String header = "(begin-of-file)";

        try {
            while (true) {
                while ((header = dis.readUTF()).length() == 0);
                // Header layout by character position: 1 to 3 hold the three-digit frame id, 5 the
                // image character, 6 the frame kind and 8 a one-digit text count. From 10 come two
                // speaker letters per text, then the three-digit jump targets, each preceded by one
                // separator character. A header shorter than its counts require ends loading with
                // the header error.
                int frameId = Integer.parseInt(header.substring(1, 4));

                // A duplicate id shows the error screen but parsing goes on, and the later frame
                // replaces the earlier one.
                if ((this.frames.size() > frameId) && (this.frames.elementAt(frameId) != null)) {
                    this.showError("Scenario file broken. The frame ID " + frameId + " already exists!");
                }

                char imageChar = header.charAt(5);
                char frameKind = header.charAt(ATTR_FRAME_TYPE_OFFSET);
                // Subtracts '0' (48) to turn the digit into a number: a digit 2 gives 2.
                int textCount = header.charAt(8) - 48;
                int jumpCount = textCount;

                // An 'A' frame gets 2 × count + 1 jumps and two extra texts, so a count of 2 gives
                // 5 jumps and 4 texts. 'C' and 'J' frames get one extra jump; other kinds as many
                // jumps as texts.
                if (frameKind == CHR_A) {
                    jumpCount = 2 * textCount + 1;
                    textCount += 2;
                } else if (frameKind == CHR_C) {
                    jumpCount = textCount + 1;
                } else if (frameKind == CHR_J) {
                    jumpCount++;
                }

                final Frame frame = new Frame(frameId, imageChar, frameKind, textCount, jumpCount);

                // There are textCount * 2 speaker letters. The first half belongs to lines and the
                // second half to altLines. 'A' becomes 0; a character before 'A' gives a negative
                // value, which the drawing code treats as no speaker dot.
                for (int i = 0; i < textCount * 2; i++) {
                    frame.speakers[i] = header.charAt(ATTR_SPEAKERS_OFFSET + i) - CHR_A;
                }

                for (int i = 0; i < jumpCount; i++) {
                    // Jump i takes three digits, starting one character past the speaker letters plus
                    // four characters for each earlier jump. With 2 texts the letters sit at 10 to 13,
                    // jump 0 at 15 to 17 and jump 1 at 19 to 21.
                    frame.jumps[i] = Integer.parseInt(header.substring(ATTR_SPEAKERS_OFFSET + textCount * 2 + 1 + i * 4, ATTR_SPEAKERS_OFFSET + textCount * 2 + 4 + i * 4));
                }

                // Reads one UTF string per text right after its header.
                for (int i = 0; i < textCount; i++) {
                    String text = dis.readUTF();

                    //specifies texts for the first and the second frame state
                    if ((frameKind == CHR_D) || (frameKind == CHR_C) || (frameKind == CHR_A) || (frameKind == CHR_J) || (frameKind == CHR_E)) {
                        // These kinds carry two texts per entry, split at the first '#': Yes#Fine
                        // gives line Yes and altLine Fine. A text without '#' makes substring
                        // throw StringIndexOutOfBoundsException, reported with the header message.
                        frame.lines[i] = text.substring(0, text.indexOf('#'));
                        frame.altLines[i] = text.substring(text.indexOf('#') + 1);
                    } else {
                        frame.lines[i] = text;
                    }
                }

                // Grows the Vector with null slots so ids may arrive in any order: id 7 in a
                // Vector of size 3 makes its size 8.
                if (this.frames.size() < frameId + 1) {
                    this.frames.setSize(frameId + 1);
                }

                this.frames.setElementAt(frame, frameId);
            }
        } catch (EOFException e) {
            System.out.println("Scenario reading finished. [OK]");
        } catch (NumberFormatException e) {
            e.printStackTrace();
            this.showError("Scenario file " + sceneFileName + " broken!\\Can't parse some numbers at\\" + header);
        } catch (StringIndexOutOfBoundsException e) {
            e.printStackTrace();
            this.showError("Scenario file " + sceneFileName + " broken!\\Can't parse header at\\" + header);
        } catch (IOException e) {
            e.printStackTrace();
            this.showError("Scenario file " + sceneFileName + " broken!\\Can't read frame at\\" + header);
        } catch (Exception e) {
            e.printStackTrace();
            this.showError("Unknown error.\\" + e.getMessage());
        } finally {
            // Closes the stream whatever the outcome.
            try {
                dis.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Starts CanvasTask code 10; stopMusic below uses code 11.
     */
    public final void startMusic() {
        new CanvasTask(this, 10).start();
    }

    public final void stopMusic() {
        new CanvasTask(this, 11).start();
    }

    /**
     * Creates and realizes a looping MIDI player from melody.mid, then sets its volume from
     * musicVolume.
     */
    public final void loadMusic() {
        try {
            musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/melody.mid"), "audio/midi");

            // A null player turns sound off instead of showing an error.
            if (musicPlayer == null) {
                soundOn = false;
                return;
            }

            musicPlayer.realize();
            musicPlayer.setLoopCount(-1); // loop forever
        } catch (Exception e) {
            e.printStackTrace();
            this.showError("Can't load music file!\\" + e.getMessage());
            return;
        }

        // Level is musicVolume × 10: the default 5 gives 50.
        VolumeControl volumeControl = (VolumeControl) musicPlayer.getControl("VolumeControl");
        volumeControl.setLevel(musicVolume * 10);
    }

    /**
     * Before logoLoaded, only the brand logo is drawn on white. Afterwards logo and title are
     * drawn, then either the loading bar or, at 100 percent, the press text while showLogoPress is
     * set.
     */
    private void drawLogo(Graphics graphics) {
        if (logoLoaded && (gameLogoImage != null) && (titleImage != null)) {
            graphics.drawImage(gameLogoImage, CENTER_X, CENTER_Y, Graphics.HCENTER | Graphics.VCENTER);
            graphics.drawImage(titleImage, CENTER_X, CENTER_Y, Graphics.HCENTER | Graphics.VCENTER);

            graphics.setFont(logoDescriptionFont);

            // At 100 percent the loading bar is no longer drawn and only the press text may show.
            if (loadProgress >= 100) {
                if (showLogoPress) {
                    graphics.setColor(colorWhite);
                    // One line is centred on CENTER_Y; two lines are placed just above and just
                    // below it.
                    if (logoPressSecondLine.length() == 0) {
                        drawOutlinedText(graphics, logoPressText, CENTER_X, CENTER_Y - graphics.getFont().getHeight() / 2 + 1, Graphics.HCENTER | Graphics.TOP, colorBlack);
                    } else {
                        drawOutlinedText(graphics, logoPressText, CENTER_X, CENTER_Y - logoDescriptionFont.getHeight() + 1, Graphics.HCENTER | Graphics.TOP, colorBlack);
                        drawOutlinedText(graphics, logoPressSecondLine, CENTER_X, CENTER_Y + 1, Graphics.HCENTER | Graphics.TOP, colorBlack);
                    }
                }

                return;
            }

            // The loading text sits directly above the centre, with the bar below it.
            graphics.setColor(colorWhite);
            drawOutlinedText(graphics, logoLoadingText, CENTER_X, CENTER_Y, Graphics.HCENTER | Graphics.BOTTOM, colorBlack);
            graphics.setColor(colorBlack);
            // Black inner frame and bar-coloured outer frame. The fill width is loadProgress × 2 ×
            // logoBarWidth / 100, so with logoBarWidth 60 at 50 percent it fills 60 of the 120
            // pixels starting at CENTER_X - 60.
            graphics.drawRect(CENTER_X - logoBarWidth - 1,
                    CENTER_Y + logoBarHeight + 1, 2 * (logoBarWidth + 2) - 3, logoBarHeight + 1);
            graphics.setColor(logoBarColor);
            graphics.drawRect(CENTER_X - logoBarWidth - 2,
                    CENTER_Y + logoBarHeight, 2 * (logoBarWidth + 2) - 1, logoBarHeight + 3);
            graphics.fillRect(CENTER_X - logoBarWidth,
                    CENTER_Y + logoBarHeight + 2,
                    loadProgress * 2 * logoBarWidth / 100, logoBarHeight);
        } else if (logoImage != null) {
            graphics.setColor(colorWhite);
            graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);    //clears screen before drawing logo

            graphics.drawImage(logoImage, CENTER_X, CENTER_Y, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Accepted only once loading has reached exactly 100 and the logo images exist. It leads to the
     * sound on/off choice before the main menu.
     */
    private void handleLogoKey() {
        if (loadProgress != 100 || !logoLoaded) return;

        // Drops the brand logo image and makes the game logo the menu background before the sound
        // menu opens.
        stopBlink = true;
        logoImage = null;
        backgroundImage = gameLogoImage;

        openSoundMenu();
    }

    /**
     * Chooses the alternate labels when useAltMenu is set, computes the icon spacing and asks for
     * the menu screen with code 4; inputLocked is held during the setup and then released.
     */
    private void openMenu(boolean resetSelection) {
        inputLocked = true;
        backgroundImage = gameLogoImage;
        menuMode = MENU_MAIN;

        if (useAltMenu) {
            menuItems = devMenuLabels;
            menuIconFrames = devMenuIndices;
        } else {
            menuItems = mainMenuLabels;
            menuIconFrames = mainMenuIndices;
        }

        // Same spacing formula as openSoundMenu; the strip height serves as the icon cell size.
        menuIconSpacing = (SCREEN_WIDTH - iconStrip.getHeight() * menuIconsOnScreen) / menuIconsOnScreen;
        useAlternateBackground = false;

        // false keeps whatever initialSelection already holds.
        if (resetSelection) {
            initialSelection = 0;
        }

        new CanvasTask(this, 4, SCREEN_MENU).start();

        inputLocked = false;
    }

    /**
     * Pushes the game screen so Continue can pop it, then asks for the menu screen with the
     * in-game items.
     */
    private void openGameMenu(boolean resetSelection) {
        screenStack.addElement(new Integer(screenState));
        if (resetSelection) {
            initialSelection = 0;
        }
        menuMode = MENU_GAME;
        menuItems = gameMenuLabels;
        menuIconFrames = gameMenuIndices;
        stopSlide = true;
        stopFlicker = true;

        new CanvasTask(this, 4, SCREEN_MENU).start();
    }

    private void openSoundMenu() {
        // Preselects On when sound is already on.
        initialSelection = soundOn ? 1 : 0;
        menuMode = MENU_SOUND;
        menuItems = soundMenuLabels;
        menuIconFrames = soundMenuIndices;
        menuIconSpacing = (SCREEN_WIDTH - iconStrip.getHeight() * menuIconsOnScreen) / menuIconsOnScreen;

        new CanvasTask(this, 4, SCREEN_MENU).start();
    }

    private void drawMenuScreen(Graphics g) {
        // Draws nothing more when drawBackground reports a closed panel.
        if (!drawBackground(g)) return;

        int fieldTop = CENTER_Y - menuFieldHeight;
        int iconsX = CENTER_X - menuIconsWidth / 2;
        int iconsY = fieldTop + menuIconsPosition;

        // The small icon row is drawn before the panel clip, with one extra icon on each side; the
        // sound menu shows none.
        if (menuLayout != MENU_SOUND) {
            // With 3 icons on screen the index runs from -2 to 2, five small icons. The row moves
            // by 85 percent of menuScrollOffset, slower than the big icons.
            for (int index = -(menuIconsOnScreen / 2 + 1); index <= menuIconsOnScreen / 2 + 1; ++index) {
                drawClippedImage(g, menuIconStrip,
                        iconsX + menuIconsWidth / 2 * 25 / 100 + index * (menuIconsSmallWidth + menuIconSpacing * 100 / 80) - menuScrollOffset * 85 / 100,
                        iconsY + 5,
                        menuIconsSmallWidth,
                        menuIconStrip.getHeight(),
                        menuIconIndices[wrapIndex(index + menuCursor, menuLabels.length)] * menuIconsSmallWidth,
                        0);
            }
        }

        // Clips the big icons to their frame, narrowed further to the panel while the panel is
        // still opening.
        g.setClip(iconsX - 2, Math.max(iconsY - 2, CENTER_Y - panelHeight + 1),
                menuIconsWidth + 4, Math.min(iconStrip.getHeight() + 4, 2 * panelHeight - 1));

        // wrapIndex makes the strip circular: with 5 labels and the cursor at 0, index -1 shows
        // item 4.
        for (int index = -(menuIconsOnScreen / 2); index <= menuIconsOnScreen / 2; ++index) {
            drawClippedImage(g, iconStrip,
                    iconsX + index * (menuIconsWidth + menuIconSpacing) - menuScrollOffset, iconsY,
                    menuIconsWidth, iconStrip.getHeight(),
                    menuIconIndices[wrapIndex(index + menuCursor, menuLabels.length)] * menuIconsWidth, 0);
        }

        // Everything below is clipped to the panel band, 2 × panelHeight - 1 pixels tall.
        g.setClip(0, CENTER_Y - panelHeight + 1, SCREEN_WIDTH, 2 * panelHeight - 1);

        int textY = CENTER_Y + menuFieldHeight - menuTextMargin;

        //draw game menu title
        g.setFont(menuDescriptionFont);
        // The label follows the target, not the cursor, so it changes as soon as a key is pressed.
        // With an empty description the label sits on textY alone; otherwise label and description
        // are shifted half a font height up and down.
        if (menuDescriptions[wrapIndex(menuTarget, menuLabels.length)].length() == 0) {
            g.drawString(menuLabels[wrapIndex(menuTarget, menuLabels.length)], CENTER_X, textY,
                    Graphics.HCENTER | Graphics.BOTTOM);
        } else {
            g.drawString(menuLabels[wrapIndex(menuTarget, menuLabels.length)], CENTER_X, textY - menuDescriptionFont.getHeight() / 2,
                    Graphics.HCENTER | Graphics.BOTTOM);
            g.drawString(menuDescriptions[wrapIndex(menuTarget, menuLabels.length)], CENTER_X, textY + menuDescriptionFont.getHeight() / 2,
                    Graphics.HCENTER | Graphics.BOTTOM);
        }

        // Two nested frames around the centre icon.
        g.drawRect(iconsX - 4, iconsY - 4, menuIconsWidth + 7, iconStrip.getHeight() + 7);
        g.drawRect(iconsX - 3, iconsY - 3, menuIconsWidth + 5, iconStrip.getHeight() + 5);

        //draw marching arrows
        int arrowsY = textY - (menuDescriptionFont.getHeight() / 2 + arrowImage.getHeight() / 4);
        // Left and right halves of the arrow image's top row, placed arrowOffset pixels in from
        // the side margins.
        drawClippedImage(g, arrowImage, menuArrowSideMargin + arrowOffset, arrowsY, arrowImage.getWidth() / 2, arrowImage.getHeight() / 2, 0, 0);
        drawClippedImage(g, arrowImage, SCREEN_WIDTH - menuArrowSideMargin - arrowOffset - arrowImage.getWidth() / 2, arrowsY,
                arrowImage.getWidth() / 2, arrowImage.getHeight() / 2,
                arrowImage.getWidth() / 2, 0);

        this.drawPanelLines(g);
    }

    /**
     * Returns true only when the panel is open, leaving the clip set to the panel band and the
     * colour set to the border colour for the caller.
     */
    private boolean drawBackground(Graphics graphics) {
        if (backgroundImage == null) {
            showError("Background image not defined!");
            return false;
        }

        graphics.setColor(colorWhite);
        graphics.fillRect(0, 0, getWidth(), getHeight());

        graphics.setColor(colorBlack);

        graphics.drawImage(useAlternateBackground ? alternateBackground : backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        // Hint icons are considered during any arcade phase or while showArrows is set;
        // drawHintIcons applies its own test as well.
        if (scenePhase != -1 || showArrows) {
            drawHintIcons(graphics, useAlternateBackground, arrowFlags);
        }
        if (scenePhase == 2 || scenePhase == 3) {
            graphics.drawImage(overlayImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        }

        // A closed panel ends drawing here, and callers return without drawing over the
        // background.
        if (panelTargetHeight == 0) {
            return false;
        }

        graphics.setColor(menuFieldBorderColor);

        // panelHeight only takes the new target while painting, so the menu code uses the height
        // of the last paint.
        panelHeight = panelTargetHeight;

        graphics.setClip(0, CENTER_Y - panelHeight, getWidth(), panelHeight * 2);
        graphics.drawImage(panelImage, 0, 0, 0);

        return true;
    }

    /**
     * Resets the clip to the whole screen, then draws black lines along the top and bottom edges
     * of the panel band.
     */
    private void drawPanelLines(Graphics graphics) {
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
        graphics.setColor(0);

        int upper = CENTER_Y - panelHeight;
        int lower = CENTER_Y + panelHeight;

        graphics.drawLine(0, upper, getWidth(), upper);
        graphics.drawLine(0, lower - 1, getWidth(), lower - 1);
    }

    private void handleMainMenuKey(int keyCode) {
        if (keysDisabled) {
            return;
        }

        // Once the target is a whole lap of items away from the cursor, every key is ignored: with
        // 5 labels, at a difference of 5.
        if (Math.abs(menuCursor - menuTarget) >= menuLabels.length) {
            return;
        }

        switch (getGameAction(keyCode)) {
            case Canvas.LEFT:
                // The sound menu moves the cursor at once, without scrolling.
                if (menuLayout == MENU_SOUND) {
                    menuTarget = --menuCursor;
                    return;
                }
                // Only the target changes here; the cursor and scroll offset follow through the
                // accessors.
                --menuTarget;
                return;
            case Canvas.RIGHT:
                if (menuLayout == MENU_SOUND) {
                    menuTarget = ++menuCursor;
                    return;
                }
                ++menuTarget;
                return;
            case Canvas.FIRE:
                // FIRE is ignored while the strip is still moving.
                if (menuCursor != menuTarget) {
                    break;
                }

                // Folds both values back into range, since moving left and right can carry them
                // below 0 or past the last index: with 5 labels a cursor of -1 becomes 4.
                menuTarget = menuCursor = wrapIndex(menuCursor, menuLabels.length);

                if (menuKeys[menuCursor] == textMenuStart) {
                    this.startGame(true);
                } else if (menuKeys[menuCursor] == textMenuArcade) {
                    // arcadeFrameId is set by advanceFrame at the first 'A' frame reached, which
                    // is also when the alternate menu with this entry is enabled.
                    this.startFrame(arcadeFrameId);
                } else if (menuKeys[menuCursor] == textMenuFotoDebug) {
                    // Goes straight to frame 81.
                    this.startFrame(81);
                } else if (menuKeys[menuCursor] == textMenuContinue) {
                    // Returns to the pushed screen, then restarts code 13 during arcade phases 2
                    // and 3 and code 6 otherwise, the codes advanceFrame and startGame start.
                    new CanvasTask(this, 4, ((Integer) this.screenStack.pop()).intValue()).start();

                    if ((scenePhase != 2) && (scenePhase != 3)) {
                        new CanvasTask(this, 6).start();
                    } else {
                        new CanvasTask(this, 13).start();
                    }
                } else if (menuKeys[menuCursor] == textMenuAbout) {
                    this.openTextScreen(TEXT_SCREEN_ABOUT);
                } else if (menuKeys[menuCursor] == textMenuInstructions) {
                    this.openTextScreen(TEXT_SCREEN_HELP);
                } else if (menuKeys[menuCursor] == textMenuOptions) {
                    this.openOptions();
                } else if (menuKeys[menuCursor] == textMenuGotoMain) {
                    // Clears the scene state so no arcade phase, jump or choice carries over into
                    // the next game.
                    stopSlide = true;
                    currentFrame = null;
                    lastImageFrame = -1;
                    inChoice = false;
                    frameState = -1;
                    scenePhase = -1;
                    arrowFlags = defaultArrowMode;
                    jumpIndex = -1;
                    choiceIndex = 0;
                    showArrows = false;
                    useAlternateBackground = false;

                    openMenu(true);
                } else if (menuKeys[menuCursor] == textMenuExit) {
                    // Sets stopScroll and waits 50 ms before starting the code 99 task.
                    stopScroll = true;
                    this.sleepFor(50);
                    new CanvasTask(this, 99).start();
                } else if (menuKeys[menuCursor] == textMusicOff) {
                    // Sound choices count as changed settings, which lets hideNotify and
                    // showNotify control the music; On also starts code 10.
                    soundOn = false;
                    settingsChanged = true;
                    this.openMenu(true);
                } else if (menuKeys[menuCursor] == textMusicOn) {
                    soundOn = true;
                    settingsChanged = true;
                    new CanvasTask(this, 10).start();
                    this.openMenu(true);
                }
                break;
            default:
                break;
        }
    }

    private void openOptions() {
        // Puts the cursor on OK, pushes the current screen for the OK row to pop, and starts codes
        // 4 and 9.
        this.optionCursor = 0;
        this.screenStack.push(new Integer(screenState));

        new CanvasTask(this, 4, SCREEN_OPTIONS).start();
        new CanvasTask(this, 9).start();
    }

    private void drawOptionsScreen(Graphics graphics) {
        if (!this.drawBackground(graphics)) return;

        String optionText;
        int lineY;
        graphics.setFont(optionsFont);
        for (int index = 0; index < optionLabels.length; ++index) {
            // Rows are stacked bottom-up: index 0 (OK) lowest, index 3 (Music) highest. With a
            // field height of 40, a 14 pixel font and spacing 4, row 3 is at 104 - 40 + 4 + 2 = 70
            // and row 0 at 70 + 3 × 18 = 124.
            lineY = CENTER_Y - optionsFieldHeight + optionSpacing + 2
                    + (optionLabels.length - 1 - index) * (optionsFont.getHeight() + optionSpacing);

            optionText = optionLabels[index];

            // Volume rows show their value, or the off text while sound is off; the enable row
            // shows yes or no.
            if (optionLabels[index] == optionTextMusic) {
                if (soundOn)
                    optionText += ": " + musicVolume;
                else
                    optionText += ": " + optionTextOff;
            } else if (optionLabels[index] == optionTextSound) {
                if (soundOn)
                    optionText += ": " + effectVolume;
                else
                    optionText += ": " + optionTextOff;
            } else if (optionLabels[index] == optionTextEnableSound) {
                if (soundOn)
                    optionText += ": " + optionTextYes;
                else
                    optionText += ": " + optionTextNo;
            }

            graphics.drawString(optionText, CENTER_X, lineY, Graphics.HCENTER | Graphics.TOP);
        }

        graphics.setColor(highlightColor);

        // Same row position without the 2 pixel text shift, plus optionHighlightOffset.
        lineY = CENTER_Y - optionsFieldHeight + optionSpacing +
                (optionLabels.length - 1 - optionCursor) * (optionsFont.getHeight() + optionSpacing)
                + optionHighlightOffset;

        // Two nested frames almost the full screen width around the selected row.
        graphics.drawRect(3, lineY - 1, 170, optionsFont.getHeight() + 1);
        graphics.drawRect(2, lineY - 2, 172, optionsFont.getHeight() + 3);

        /* Draw marching arrows over the selected option*/
        if (optionCursor > 0) {
            // Arrows only on rows with a value to change, not on OK.
            drawClippedImage(graphics, arrowImage, menuArrowSideMargin + arrowOffset,
                    lineY + optionsFont.getHeight() / 2 - arrowImage.getHeight() / 4,
                    arrowImage.getWidth() / 2, arrowImage.getHeight() / 2, 0, 0);
            drawClippedImage(graphics, arrowImage, SCREEN_WIDTH - menuArrowSideMargin - arrowOffset - arrowImage.getWidth() / 2,
                    lineY + optionsFont.getHeight() / 2 - arrowImage.getHeight() / 4,
                    arrowImage.getWidth() / 2, arrowImage.getHeight() / 2, arrowImage.getWidth() / 2, 0);
        }

        this.drawPanelLines(graphics);
    }

    private void handleOptionsKey(int key) {
        if (keysDisabled)
            return;

        switch (this.getGameAction(key)) {
            case Canvas.UP:
                // UP raises the index because higher rows have higher indices; UP from Music (3)
                // wraps to OK (0).
                this.optionCursor = wrapIndex(++this.optionCursor, optionLabels.length);
                this.repaint();
                break;
            case Canvas.LEFT:
                // Volumes change by one within 0 to maxVolume and only while sound is on. The
                // enable row toggles soundOn in either direction and starts code 10 or 11 to
                // match.
                if (optionLabels[optionCursor] == optionTextMusic)
                    if ((musicVolume > 0) && soundOn) --musicVolume;
                if (optionLabels[optionCursor] == optionTextSound)
                    if ((effectVolume > 0) && soundOn) --effectVolume;
                if (optionLabels[optionCursor] == optionTextEnableSound) {
                    soundOn = !soundOn;

                    Thread musicTask;
                    if (soundOn) {
                        musicTask = new CanvasTask(this, 10);
                    } else {
                        musicTask = new CanvasTask(this, 11);
                    }

                    musicTask.start();
                }

                this.repaint();
                break;
            case Canvas.RIGHT:
                if (optionLabels[optionCursor] == optionTextMusic)
                    if ((musicVolume < maxVolume) && soundOn)
                        ++musicVolume;
                if (optionLabels[optionCursor] == optionTextSound)
                    if ((effectVolume < maxVolume) && soundOn)
                        ++effectVolume;
                if (optionLabels[optionCursor] == optionTextEnableSound) {
                    soundOn = !soundOn;

                    Thread musicTask;
                    if (soundOn) {
                        musicTask = new CanvasTask(this, 10);
                    } else {
                        musicTask = new CanvasTask(this, 11);
                    }

                    musicTask.start();
                }

                this.repaint();
                break;
            case Canvas.DOWN:
                // DOWN from OK (0) wraps to Music (3).
                this.optionCursor = wrapIndex(--this.optionCursor, optionLabels.length);
                this.repaint();
                break;
            case Canvas.FIRE:
                // FIRE only acts on the OK row.
                if (optionLabels[optionCursor] == optionTextOk) {
                    new CanvasTask(this, 4, ((Integer) this.screenStack.pop()).intValue()).start();
                }
                break;
            default:
                break;
        }

        // Runs after every key while sound is on, not only after volume changes.
        if (soundOn) {
            switch (getGameAction(key)) {
                case Canvas.LEFT:
                case Canvas.RIGHT:
                    try {
                        // A null player throws inside the try and is ignored.
                        VolumeControl volumeControl = (VolumeControl) musicPlayer.getControl("VolumeControl");
                        if (volumeControl != null) {
                            volumeControl.setLevel(musicVolume * 10);
                        }
                    } catch (Exception e1) {
                    }

                    try {
                        VolumeControl volumeControl1 = (VolumeControl) soundPlayer.getControl("VolumeControl");
                        if (volumeControl1 != null) {
                            volumeControl1.setLevel(effectVolume * 10);
                        }
                    } catch (Exception e1) {
                    }
                    break;
                default:
                    break;
            }

            /*If user changes sound volume plays back sample sound for the selected volume*/
            if (optionLabels[optionCursor] == optionTextSound) {
                // Music stops so the sample is heard alone. sleepFor blocks this key handler
                // for 200 ms.
                try {
                    musicPlayer.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                sleepFor(200);

                try {
                    if (soundPlayer.getState() != Player.STARTED) {
                        soundPlayer.start();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (musicPlayer.getState() != Player.STARTED) {
                //If the user switches on music start playing it
                try {
                    // Any other row brings the music back if it is not playing, after stopping the
                    // sample and waiting 200 ms.
                    soundPlayer.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                sleepFor(200);

                try {
                    musicPlayer.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void openTextScreen(int actionCode) {
        this.screenStack.addElement(new Integer(screenState));

        String text = actionCode == TEXT_SCREEN_HELP ? helpText : aboutText;
        this.helpHeight = actionCode == TEXT_SCREEN_HELP ? helpFieldHeight : aboutFieldHeight;

        // Wrap width is a percentage of the screen minus half the arrow image: 90 percent with a
        // 16 pixel wide image gives 158 - 8 = 150.
        this.helpLines = wrapText(text, helpFont, SCREEN_WIDTH * helpTextWidth / 100 - arrowImage.getWidth() / 2);
        // Visible lines fill twice the half height: 60 with a 15 pixel font gives 120 / 15 = 8
        // lines and a top offset of (120 - 120) / 2 = 0.
        this.helpVisibleLines = this.helpHeight * 2 / (helpFont.getHeight() + helpLineSpacing);
        this.helpTopOffset = (this.helpHeight * 2 - (helpFont.getHeight() + helpLineSpacing) * this.helpVisibleLines) / 2;

        // An offset below 2 is raised to 2 and the half height grows by one pixel; in the example
        // above the offset becomes 2 and helpHeight 61.
        if (this.helpTopOffset < 2) {
            this.helpTopOffset = 2;
            ++this.helpHeight;
        }

        // Every opening starts at the first line.
        this.helpScroll = 0;

        // both text screens are shown in the same screen state
        new CanvasTask(this, 4, SCREEN_HELP).start();
    }

    private void drawHelpScreen(Graphics graphics) {
        if (!this.drawBackground(graphics)) return;

        graphics.setFont(helpFont);

        // Stops at the visible count or the line count, whichever is smaller; helpScroll never
        // exceeds lines minus visible, so the index stays in range.
        for (int linePosition = 0; (linePosition < this.helpVisibleLines) && (linePosition < this.helpLines.length); ++linePosition) {
            String lineText = this.helpLines[linePosition + this.helpScroll];

            Font lineFont = helpFont;

            // lines starting with '*' are drawn in bold
            if ((lineText.length() > 0) && (lineText.charAt(0) == '*')) {
                lineText = lineText.substring(1);
                // The bold font keeps the face and size of helpFont.
                lineFont = Font.getFont(lineFont.getFace(), Font.STYLE_BOLD, lineFont.getSize());
            }

            graphics.setFont(lineFont);
            // Centred a quarter arrow width left of centre, leaving room for the scroll marks on
            // the right.
            graphics.drawString(lineText, CENTER_X - this.arrowImage.getWidth() / 4,
                    CENTER_Y - this.helpHeight + this.helpTopOffset + linePosition * (helpFont.getHeight() + helpLineSpacing),
                    Graphics.HCENTER | Graphics.TOP);
        }

        // The bottom row of the arrow image supplies the scroll marks: its left half at the top
        // while lines are hidden above, its right half at the bottom while lines remain below.
        if (this.helpScroll > 0) {
            drawClippedImage(graphics, this.arrowImage, SCREEN_WIDTH - this.arrowImage.getWidth() / 2 - 2,
                    CENTER_Y - this.helpHeight + this.arrowOffset / 2,
                    this.arrowImage.getWidth() / 2, this.arrowImage.getHeight() / 2, 0, this.arrowImage.getHeight() / 2);
        }

        if (this.helpScroll < this.helpLines.length - this.helpVisibleLines) {
            drawClippedImage(graphics, this.arrowImage, SCREEN_WIDTH - this.arrowImage.getWidth() / 2 - 2,
                    CENTER_Y + this.helpHeight - this.arrowImage.getHeight() / 2 - this.arrowOffset / 2,
                    this.arrowImage.getWidth() / 2, this.arrowImage.getHeight() / 2,
                    this.arrowImage.getWidth() / 2, this.arrowImage.getHeight() / 2);
        }

        this.drawPanelLines(graphics);
    }

    private void handleHelpKey(int keyCode) {
        if (keysDisabled)
            return;

        switch (this.getGameAction(keyCode)) {
            case Canvas.UP:
                // Scrolling stops at the first line and at the last full page.
                if (this.helpScroll > 0) {
                    --this.helpScroll;
                }

                this.repaint();
                return;
            case Canvas.DOWN:
                if (this.helpScroll < this.helpLines.length - this.helpVisibleLines) {
                    ++this.helpScroll;
                }

                this.repaint();
                return;
            case Canvas.FIRE:
                // FIRE returns to the screen openTextScreen pushed.
                new CanvasTask(this, 4, ((Integer) this.screenStack.pop()).intValue()).start();
                break;
            default:
                break;
        }
    }

    private void drawFinishScreen(Graphics g) {
        if (!drawBackground(g)) {
            return;
        }

        int titleY = CENTER_Y - finishFieldHeight + finishMargin;

        g.setFont(finishTextFont);

        int endTextY;
        // altLines[0] of the final frame is a title unless it holds the text (null); the end text
        // then goes near the bottom in the small font, otherwise it is centred in the panel in the
        // larger font.
        if ((currentFrame != null) && !currentFrame.altLines[0].equals("(null)")) {
            g.drawString(currentFrame.altLines[0], CENTER_X, titleY, Graphics.HCENTER | Graphics.TOP);

            endTextY = CENTER_Y + finishFieldHeight - finishMargin;

            g.setFont(finishSmallTextFont);
        } else {
            endTextY = CENTER_Y + finishTextFont.getHeight() / 2;
        }

        g.drawString(finishEndText, CENTER_X, endTextY, Graphics.HCENTER | Graphics.BOTTOM);

        this.drawPanelLines(g);
    }

    private void handleFinishKey(int keyCode) {
        if (keysDisabled) {
            return;
        }

        switch (getGameAction(keyCode)) {
            case Canvas.FIRE:
                // Clears the frame and hint icons before returning to the main menu.
                stopSlide = true;
                stopFlicker = true;
                currentFrame = null;
                showArrows = false;

                arrowFlags = defaultArrowMode;

                // The frame image is released before the menu takes the game logo image as
                // background.
                backgroundImage = null;
                System.gc();

                openMenu(true);
                break;
            default:
                break;
        }
    }

    public final void hideNotify() {
        // Stops the music when the canvas is hidden, but only after a sound choice was made, with
        // sound on and the player running; showNotify restarts it on the same terms.
        if (settingsChanged && soundOn && (musicPlayer != null)
                && (musicPlayer.getState() == Player.STARTED)) {
            stopMusic();
        }
    }

    public final void showNotify() {
        if (settingsChanged && soundOn && (musicPlayer != null)
                && (musicPlayer.getState() != Player.STARTED)) {
            startMusic();
        }
    }

    /**
     * With fromStart set, the story restarts from frame 0 with no recorded choices. With false,
     * it continues from currentFrame as startFrame set it.
     */
    private void startGame(boolean fromStart) {
        // Resets the dialog colour animation, the arrow step and the hint icons, and turns the
        // alternate menu off until the next 'A' frame.
        this.currentBkgColor = dialogPlayerLightColor;
        this.currentBkgChange = -colorChangeStep;
        this.arrowAnimOffset = 0;
        this.arrowStep = dialogArrowMovementStep;
        this.arrowFlags = defaultArrowMode;
        useAltMenu = false;
        stopFlicker = false;

        // Asks for the game screen with code 4.
        new CanvasTask(this, 4, SCREEN_IGAME).start();

        // Drops the old choice array before allocating one slot per frame id, so frameChoices can
        // be indexed by id.
        if (fromStart) {
            this.currentFrame = null;
            this.frameState = -1;
            this.lastImageFrame = 0;
            this.frameChoices = null;
            System.gc();
            this.frameChoices = new int[this.frames.size()];
        }

        // With currentFrame null, advanceFrame starts at slot 0; otherwise it follows
        // currentFrame's jumps.
        this.advanceFrame();

        // Code 6 is also what Continue restarts outside the arcade phases.
        new CanvasTask(this, 6).start();
    }

    private void startFrame(int frameIdx) {
        // Builds a one-text, one-jump frame of kind 'I' whose only jump is frameIdx, so
        // advanceFrame, following jumps[choiceIndex] while choiceIndex is 0, moves to that frame.
        // lastImageFrame -1 forces that frame's image to load.
        currentFrame = new Frame(0, 0, 'I', 1, 1);
        currentFrame.jumps[0] = frameIdx;
        lastImageFrame = -1;
        startGame(false);
    }

    private void drawTextScreen(Graphics graphics) {
        // While a bar moves, the live dragAmount is copied into the value for its phase; once
        // animating is false the copied value stays as the result.
        if (this.animating && (this.scenePhase == 2)) {
            this.dragSpeedA = this.dragAmount;
        } else if (this.animating && (this.scenePhase == 3)) {
            this.dragSpeedB = this.dragAmount;
        }

        graphics.setColor(colorWhite);
        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.setColor(0);

        // skipRender leaves only the white fill.
        if (this.skipRender) {
            return;
        }

        graphics.drawImage(this.useAlternateBackground ? this.alternateBackground : this.backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);

        if ((this.scenePhase == 4) || (this.scenePhase == 2) || (this.scenePhase == 3) || (this.scenePhase == 1) || this.showArrows) {
            this.drawHintIcons(graphics, this.useAlternateBackground, this.arrowFlags);
        }

        // Box height is lines × font height + 6: three 13 pixel lines give 45 and a box top at 208
        // - 45 = 163.
        this.textBlockHeight = this.frameTextLines[this.choiceIndex].length * smallPlainFont.getHeight() + 6;
        int textTop = SCREEN_HEIGHT - this.textBlockHeight;

        // Arcade drawing: phase 2 shows the vertical bar, phase 3 keeps it at its final place and
        // adds the horizontal one.
        if (this.inChoice) {
            if ((this.scenePhase == 2) || (this.scenePhase == 3)) {
                graphics.drawImage(this.overlayImage, 0, 0, Graphics.LEFT | Graphics.TOP);

                int baseX;
                if (this.dragSpeedA != 0) {
                    // The bar sits 5 pixels from centre per unit of dragSpeedA, shifted one pixel
                    // against its sign: dragSpeedA -4 gives 88 - 1 - 1 × (-1) + (-20) = 68.
                    baseX = CENTER_X - this.arrowBaseOffset - this.arrowDragSign * (this.dragSpeedA / Math.abs(this.dragSpeedA)) + this.dragSpeedA * this.arrowSpeedFactor;
                } else {
                    baseX = CENTER_X - this.arrowBaseOffset;
                }
                this.arrowX = baseX + arcadeArrowOffsetX;
                // Length grows with the distance: ((|dragSpeedA| - 1) >> 1) << 1 rounds down to
                // even, so -4 gives 6 + 2 = 8, centred on CENTER_Y.
                this.arrowHeightValue = this.arrowMinWidth + (Math.abs(this.dragSpeedA) - 1 >> 1 << 1);
                this.arrowY = CENTER_Y - (this.arrowHeightValue >> 1) + arcadeArrowOffsetY;
                graphics.setColor(colorBlack);
                graphics.fillRect(this.arrowX, this.arrowY, this.arrowThickness, this.arrowHeightValue);

                // Parameter text at the overlay's lower right: text 1 in phase 2, text 2 in phase
                // 3.
                if (this.scenePhase == 2) {
                    graphics.setColor(arcadeParamColor);
                    graphics.setFont(arcadeParamFont);
                    graphics.drawString(arcadeParamText1, SCREEN_WIDTH - arcadeParamMarginX, this.overlayImage.getHeight() - arcadeParamMarginY,
                            Graphics.RIGHT | Graphics.BOTTOM);
                }
            }

            if (this.scenePhase == 3) {
                int baseY;
                if (this.dragSpeedB != 0) {
                    // Same formula as the vertical bar, moving up and down instead of sideways;
                    // its width 6 + 2 × ((|dragSpeedB| - 1) / 2) is centred on CENTER_X.
                    baseY = CENTER_Y - this.arrowBaseOffset - this.arrowDragSign * (this.dragSpeedB / Math.abs(this.dragSpeedB)) + this.dragSpeedB * this.arrowSpeedFactor;
                } else {
                    baseY = CENTER_Y - this.arrowBaseOffset;
                }
                this.arrowY2 = baseY + arcadeArrowOffsetY;
                this.arrowWidth2 = this.arrowMinWidth + 2 * ((Math.abs(this.dragSpeedB) - 1) / 2);
                this.arrowX2 = CENTER_X - this.arrowWidth2 / 2 + arcadeArrowOffsetX;
                graphics.setColor(colorBlack);
                graphics.fillRect(this.arrowX2, this.arrowY2, this.arrowWidth2, this.arrowThickness);
                graphics.setColor(arcadeParamColor);
                graphics.setFont(arcadeParamFont);
                graphics.drawString(arcadeParamText2, SCREEN_WIDTH - arcadeParamMarginX, this.overlayImage.getHeight() - arcadeParamMarginY,
                        Graphics.RIGHT | Graphics.BOTTOM);
            }
        }

        // The dialog box is not drawn while a bar moves.
        if ((this.scenePhase != 2) && (this.scenePhase != 3)) {
            // A text of (null) is never shown: advanceFrame is called from paint and moves on at
            // once.
            if (this.frameTextLines[this.choiceIndex][0].equals("(null)")) {
                this.advanceFrame();
                return;
            }

            boolean showChoiceArrows = false;
            // Choice arrows show in state 1 for 'D', 'C' or 'J' frames with several texts, or in
            // arcade phase 1 with more than three texts, since two of an 'A' frame's texts are
            // results. 'J' frames never get them, as their choice comes from an earlier frame.
            if ((this.frameState == 1) && ((this.currentFrame.kind == CHR_D) || (this.currentFrame.kind == CHR_C) || (this.currentFrame.kind == CHR_J)) && (this.currentFrame.count > 1)
                    || (this.frameState == 1) && (this.scenePhase == 1) && (this.currentFrame.count > 3)) {
                showChoiceArrows = true;
            }
            if ((this.frameState == 1) && (this.currentFrame.kind == CHR_J)) {
                showChoiceArrows = false;
            }

            // Outside states 1 and 3 the box is only coloured in state 2, from the second half of
            // the speakers.
            if ((this.frameState != 1) && (this.frameState != 3)) {
                if (this.frameState == 2) {
                    // Follow-up texts use the second half of speakers, offset by count. A speaker
                    // dot selects the lady colour; no dot selects the info colour.
                    if (this.currentFrame.speakers[this.choiceIndex + this.currentFrame.count] >= 0) {
                        // dotImage is a row of square cells as wide as the image is tall; the
                        // speaker value picks the cell.
                        drawClippedImage(graphics, this.dotImage, 5, textTop - 1 - this.dotImage.getHeight(),
                                this.dotImage.getHeight(), this.dotImage.getHeight(),
                                this.dotImage.getHeight() * this.currentFrame.speakers[this.choiceIndex + this.currentFrame.count], 0);
                        graphics.setColor(dialogLadyColor);
                    } else {
                        graphics.setColor(dialogInfoColor);
                    }
                }
            } else {
                // A speaker value of 0 or more draws its dot cell; values below 0 draw none.
                if (this.currentFrame.speakers[this.choiceIndex] >= 0) {
                    drawClippedImage(graphics, this.dotImage, 5, textTop - 1 - this.dotImage.getHeight(),
                            this.dotImage.getHeight(), this.dotImage.getHeight(),
                            this.dotImage.getHeight() * this.currentFrame.speakers[this.choiceIndex], 0);
                }

                // A choice box uses the animated colour; otherwise a speaker picks the dark player
                // colour and no speaker the info colour.
                if (showChoiceArrows) {
                    graphics.setColor(this.currentBkgColor);
                } else if (this.currentFrame.speakers[this.choiceIndex] >= 0) {
                    graphics.setColor(dialogPlayerDarkColor);
                } else {
                    graphics.setColor(dialogInfoColor);
                }
            }

            // Rounded box filled with the chosen colour, then a white outer and a black inner
            // outline.
            graphics.fillRoundRect(0, textTop - 1, 175, SCREEN_HEIGHT - textTop, 21, 31);
            graphics.setColor(colorWhite);
            graphics.drawRoundRect(0, textTop - 1, 175, SCREEN_HEIGHT - textTop, 21, 31);
            graphics.setColor(colorBlack);
            graphics.drawRoundRect(1, textTop, 173, SCREEN_HEIGHT - textTop - 2, 21, 31);
            graphics.setColor(colorBlack);
            graphics.setFont(smallPlainFont);
            // Text is centred halfway between the box top and the screen bottom.
            drawTextBlock(graphics, this.frameTextLines[this.choiceIndex], CENTER_X, (SCREEN_HEIGHT + textTop) / 2, smallPlainFont, true, 0);

            if (showChoiceArrows) {
                // arrowAnimOffset / 100 moves each arrow in from its edge: 350 gives 3 pixels.
                drawClippedImage(graphics, this.arrowImage, 1 + this.arrowAnimOffset / 100,
                        (SCREEN_HEIGHT + textTop) / 2 - this.arrowImage.getHeight() / 4 - 1,
                        this.arrowImage.getWidth() / 2, this.arrowImage.getHeight() / 2, 0, 0);
                drawClippedImage(graphics, this.arrowImage, 175 - this.arrowImage.getWidth() / 2 - this.arrowAnimOffset / 100,
                        (SCREEN_HEIGHT + textTop) / 2 - this.arrowImage.getHeight() / 4 - 1,
                        this.arrowImage.getWidth() / 2, this.arrowImage.getHeight() / 2, this.arrowImage.getWidth() / 2, 0);
            }
        }

        // Drawn last, over the box and the arcade bars.
        this.drawHint(graphics, this.hintIndex);
    }

    /**
     * Draws icon i when bit i of flags is set and showArrows is on, never over the alternate
     * background: flags 5 draws icons 0 and 2, which share the position 30, 73.
     */
    private void drawHintIcons(Graphics graphics, boolean alternate, int flags) {
        if (this.showArrows && !alternate) {
            for (int i = 0; i < 4; i++) {
                if ((flags & iconBitmasks[i]) > 0) {
                    graphics.drawImage(this.hintIcons[i], HINT_ICON_X[i], HINT_ICON_Y[i], 0);
                }
            }
        }
    }

    /**
     * Wraps to 158 pixels and centres the block on CENTER_Y as white text with a black outline;
     * the block height uses the small bold font's height and the line step the plain one.
     */
    private void drawHint(Graphics graphics, int index) {
        if (index >= 0) {
            String[] lines = wrapText(hintTexts[index], smallPlainFont, 158);
            graphics.setFont(smallPlainFont);
            for (int i = 0; i < lines.length; i++) {
                graphics.setColor(colorWhite);
                drawOutlinedText(graphics, lines[i], CENTER_X,
                        CENTER_Y - lines.length * smallBoldFont.getHeight() / 2 + i * smallPlainFont.getHeight(),
                        Graphics.HCENTER | Graphics.TOP, colorBlack);
            }
        }
    }

    private void handleTextScreenKey(int keyCode) {
        // While the arcade tutorial hint (3) is up, any key only dismisses it and starts the first
        // bar from -100.
        if (this.hintIndex == 3) {
            this.dragAmount = -100;
            this.hintIndex = -1;
            this.animating = true;
            return;
        }

        // Any other key dismisses the current hint before it is handled.
        this.hintIndex = -1;

        // Raw codes -7 and 7 open the in-game menu.
        if ((keyCode == -7) || (keyCode == 7)) {
            this.openGameMenu(true);
            return;
        }

        if (this.getGameAction(keyCode) == Canvas.FIRE) {
            this.advanceFrame();
            return;
        }

        // Holds the number of choices available, -1 means 'do not react to left / right keys'.
        int choiceCount = -1;

        // 'D' and 'C' frames choose among all texts in state 1; an 'A' frame in phase 1 among
        // count - 2, since its last two texts are the results. A count of 4 gives choices 0 and 1.
        if (((this.currentFrame.kind == CHR_D) || (this.currentFrame.kind == CHR_C)) && (this.frameState == 1)) {
            choiceCount = this.currentFrame.count;
        }

        if ((this.currentFrame.kind == CHR_A) && (this.scenePhase == 1) && (this.frameState == 1)) {
            choiceCount = this.currentFrame.count - 2;
        }

        if (choiceCount > 0) {
            switch (this.getGameAction(keyCode)) {
                case Canvas.LEFT:
                    // LEFT and RIGHT wrap: moving left from 0 with 3 choices gives 2.
                    this.choiceIndex = wrapIndex(--this.choiceIndex, choiceCount);
                    this.repaint();
                    return;
                case Canvas.RIGHT:
                    this.choiceIndex = wrapIndex(++this.choiceIndex, choiceCount);
                    this.repaint();
                    return;
                default:
                    break;
            }
        }

        // 'A' frames ignore all other keys.
        if (this.currentFrame.kind == CHR_A) {
            return;
        }

        // Raw codes 1, 2, 5 and 6 bring no hint. The condition below holds whenever frameState is
        // 1, and then hint 1 shows each time, its shown flag being cleared.
        if ((keyCode != 1) && (keyCode != 6) && (keyCode != 2) && (keyCode != 5)) {
            if (((this.frameState == 1) && (this.currentFrame.lines.length > 1)) || (this.frameState == 1)) {
                tutorialShown[1] = false;
                this.hintIndex = 1;
                this.repaint();
            }
        }
    }

    private void advanceFrame() {
        // During phases 2 and 3 FIRE only acts while a bar is moving; while the tutorial hint
        // holds the bar, it does nothing.
        if (((this.scenePhase == 2) || (this.scenePhase == 3)) && !this.animating) {
            return;
        }

        // State 1 always goes to the follow-up texts first, even in an arcade frame.
        if (this.frameState == 1) {
            this.frameState = 2;
            this.setFrameTextLines(this.currentFrame.altLines);
            this.repaint();
            return;
        }

        if (this.inChoice) {
            if (this.scenePhase == 1) {
                // Each choice of an 'A' frame owns a pair of jumps: the icon mask at 2 × choice +
                // 1 and the target at 2 × choice + 2. Choice 1 takes the mask from jumps[3] and
                // later goes to jumps[4].
                this.jumpIndex = 2 * this.choiceIndex + 2;
                this.arrowFlags = this.currentFrame.jumps[2 * this.choiceIndex + 1];
                this.scenePhase = 2;
                stopSlide = true;
                stopFlicker = false;
                // Code 13 starts with the first bar; Continue restarts it in phases 2 and 3.
                new CanvasTask(this, 13).start();
                this.animating = true;
                // The first arcade run waits for its tutorial hint. handleTextScreenKey starts the arrow
                // once that hint is dismissed.
                if (!tutorialShown[3]) {
                    this.hintIndex = 3;
                    tutorialShown[3] = true;
                    this.animating = false;
                }

                this.frameState = 3;
                this.repaint();
                return;
            }
            if (this.scenePhase == 2) {
                // Stops the first bar and paints it at once with serviceRepaints, waits 750 ms,
                // then starts the second bar with the text set to a single dot.
                this.animating = false;
                this.repaint();
                this.serviceRepaints();
                this.frameState = 3;

                this.sleepFor(750);

                this.setFrameTextLines(new String[]{"."});
                this.scenePhase = 3;
                this.animating = true;
                return;
            }
            if (this.scenePhase == 3) {
                // Waits 400 ms after stopping the second bar. With sound on the music stops, the
                // sample plays and the loop spins until the player leaves the STARTED state, then
                // the music restarts.
                this.animating = false;
                this.repaint();
                this.serviceRepaints();

                this.sleepFor(400);

                if (soundOn) {
                    try {
                        musicPlayer.stop();
                        this.sleepFor(100);
                        soundPlayer.start();

                        while (soundPlayer.getState() == Player.STARTED) {
                        }
                        this.sleepFor(50);
                    } catch (MediaException e) {
                        e.printStackTrace();
                    }
                    try {
                        musicPlayer.start();
                    } catch (MediaException e) {
                        e.printStackTrace();
                    }
                }

                this.sleepFor(150);

                // Hit test on both absolute drags: with radius 3, dragSpeedA -2 and dragSpeedB 4
                // the run misses.
                this.lastCheckPassed = (Math.abs(this.dragSpeedA) <= winningAreaRadius) && (Math.abs(this.dragSpeedB) <= winningAreaRadius);

                this.useAlternateBackground = false;
                stopFlicker = true;
                this.scenePhase = 4;
                this.frameState = 2;

                // Shows the first result text, altLines[count - 2], and loads the background named
                // by the first character of lines[count - 2].
                this.choiceIndex = this.currentFrame.count - 2;

                this.setFrameTextLines(this.currentFrame.altLines);

                this.loadFrameImage(this.currentFrame.lines[this.choiceIndex].charAt(0));
                this.repaint();
                return;
            }
            if (this.scenePhase == 4) {
                // On a hit the second result, lines[count - 1], shows in state 1; the next FIRE
                // shows its follow-up, and the one after follows jumpIndex to the chosen target.
                if (this.lastCheckPassed) {
                    this.choiceIndex = this.currentFrame.count - 1;
                    this.frameState = 1;
                    this.setFrameTextLines(this.currentFrame.lines);
                    this.inChoice = false;
                    useAltMenu = false;
                    this.repaint();
                    return;
                }

                // On a miss the frame is left through the normal path below with choiceIndex 0 and
                // no override, so jumps[0] is the target after a missed run.
                this.inChoice = false;

                if (this.lastCheckPassed) {
                    this.scenePhase = -1;
                    this.arrowFlags = defaultArrowMode;
                    this.showArrows = false;
                }

                this.jumpIndex = -1;
                // A miss also enables the alternate menu.
                useAltMenu = true;
                this.choiceIndex = 0;
                this.frameState = 1;
            }
        }

        if (this.currentFrame == null) {
            // Starts at the frame in slot 0, with its text shown in state 1.
            this.currentFrame = (Frame) this.frames.firstElement();
            this.frameState = 1;
            this.useAlternateBackground = false;
            this.loadFrameImage(this.currentFrame.imageChar);
        } else if (!this.inChoice) {
            // An 'E' frame leads to the finish screen instead of a jump.
            if (this.currentFrame.kind == CHR_E) {
                new CanvasTask(this, 4, SCREEN_FINISH).start();
                return;
            }

            // Records the choice under the frame id; 'J' frames read it back later.
            this.frameChoices[this.currentFrame.id] = this.choiceIndex;

            if (this.currentFrame.kind == CHR_J) {
                // A 'J' frame takes its target from the choice recorded for the frame named by
                // jumps[0]: a recorded choice 1 gives jumpIndex 2, so the move goes to jumps[2].
                this.jumpIndex = this.frameChoices[this.currentFrame.jumps[0]] + 1;
            }

            if (this.jumpIndex > 0) {
                this.currentFrame = (Frame) this.frames.elementAt(this.currentFrame.jumps[this.jumpIndex]);
                this.jumpIndex = -1;
                // Leaving an arcade result for a frame of another kind ends the arcade phase and
                // hides the icons.
                if ((this.currentFrame.kind != CHR_A) && (this.scenePhase == 4)) {
                    this.scenePhase = -1;
                    this.showArrows = false;
                }
            } else {
                if (!this.inChoice && (this.currentFrame.kind != CHR_A) && (this.scenePhase == 4)) {
                    this.scenePhase = -1;
                    this.arrowFlags = defaultArrowMode;
                }

                // Without an override, the target is the jump at the chosen text's index.
                this.currentFrame = (Frame) this.frames.elementAt(this.currentFrame.jumps[this.choiceIndex]);
            }

            // '@' means the frame keeps the previous image
            if (this.currentFrame.imageChar != 64) {
                this.loadFrameImage(this.currentFrame.imageChar);
            }
        }

        if (!this.inChoice) {
            // 'D', 'C' and 'J' frames open in state 1, and 'A' frames reach state 1 through the
            // block below; other kinds show their text in state 3. Hint 0 and hint 2 appear once
            // each.
            if ((this.currentFrame.kind != CHR_D) && (this.currentFrame.kind != CHR_C) && (this.currentFrame.kind != CHR_J)
                    && ((this.currentFrame.kind != CHR_A) || (this.scenePhase != 1))) {
                this.frameState = 3;

                if (!tutorialShown[0]) {
                    this.hintIndex = 0;
                    tutorialShown[0] = true;
                }
            } else {
                this.frameState = 1;

                if ((this.currentFrame.kind != CHR_J) && !tutorialShown[2] &&
                        (this.currentFrame.lines.length > 1)) {
                    this.hintIndex = 2;
                    tutorialShown[2] = true;
                }
            }

            // The first 'A' frame reached becomes arcadeFrameId and enables the alternate menu
            // with its arcade entry.
            if (this.currentFrame.kind == CHR_A) {
                this.inChoice = true;
                this.scenePhase = 1;
                this.frameState = 1;
                this.showArrows = true;
                this.arrowFlags = this.currentFrame.jumps[1];
                if (arcadeFrameId < 0) {
                    arcadeFrameId = this.currentFrame.id;
                    useAltMenu = true;
                }
            }

            // A 'J' frame preselects the choice recorded for the frame jumps[0] names; all others
            // start at 0.
            this.choiceIndex = (this.currentFrame.kind == CHR_J) ? this.frameChoices[this.currentFrame.jumps[0]] : 0;

            if (this.currentFrame.kind == CHR_C) {
                // For a 'C' frame the extra last jump is the icon mask, not a target.
                this.arrowFlags = this.currentFrame.jumps[this.currentFrame.count];
                this.showArrows = true;
            }
        }

        // frameState is already set here, so the wrap width matches the new state.
        this.setFrameTextLines(this.currentFrame.lines);

        this.repaint();
    }

    private void loadFrameImage(int frameChar) {
        // Loads /X.png for image character X. The old image is released and garbage collected
        // first, so this field holds one frame image at a time; the same character as last time
        // loads nothing.
        if (this.lastImageFrame != frameChar) {
            this.backgroundImage = null;
            System.gc();

            try {
                this.backgroundImage = Image.createImage("/" + (char) frameChar + ".png");
            } catch (IOException e) {
                e.printStackTrace();
                // A failed load shows the error screen but still records the character.
                this.showError("Cant load image for this frame!\\/" + (char) frameChar + ".png");
            }

            this.lastImageFrame = frameChar;
        }
    }

    private void setFrameTextLines(String[] lines) {
        // Check if the text buffer is large enough.
        if (lines.length > this.frameTextLines.length) {
            this.frameTextLines = new String[lines.length][];
        }

        // Determine text width.
        int textWidth;
        int linesIndent;
        // A choice among several texts leaves room for the arrows: 176 minus the arrow image
        // width, indent 20. Otherwise 176 - 12 with indent 4 gives a line width of 160.
        if ((this.frameState == 1) && (lines.length > 1)) {
            textWidth = SCREEN_WIDTH - this.arrowImage.getWidth();
            linesIndent = 20;
        } else {
            textWidth = SCREEN_WIDTH - textMarginX;
            linesIndent = 4;
        }

        // Wrap each text to the available width.
        int lineWidth = textWidth - linesIndent;
        for (int lineIndex = 0; lineIndex < lines.length; ++lineIndex) {
            this.frameTextLines[lineIndex] = wrapText(lines[lineIndex], smallPlainFont, lineWidth);
        }
    }

    void showError(String message) {
        // Switches to the error screen; a later error replaces the message, and a key press then
        // quits.
        screenState = SCREEN_ERROR;
        this.errorMessage = message;
        this.repaint();
    }

    private void drawErrorScreen(Graphics g) {
        // The message is wrapped to 158 pixels and centred; backslashes in it become line breaks.
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

        g.setColor(0);

        drawTextBlock(g, wrapText(this.errorMessage, smallPlainFont, 158),
                CENTER_X, CENTER_Y, smallPlainFont, true, 0);
    }

    private static void quitApp() {
        // Calls destroyApp(true) on the MIDlet held in Main.currentMidlet.
        Main.currentMidlet.destroyApp(true);
    }

    /**
     * Splits text into lines not wider than the given width; a backslash forces a line break.
     */
    public static String[] wrapText(String text, Font font, int width) {
        Vector lines = new Vector(5);
        int lineStart = 0;
        int lastBreak = 0;

        // Widths are only checked at a space, dash or backslash, so a word wider than the limit
        // stays whole on its line. lastBreak keeps the last break that still fitted.
        for (int i = 0; i < text.length(); ++i) {
            int nextBreak;
            // A break character is taken while the text since lineStart still fits; ordinary
            // characters never end a line.
            if ((text.charAt(i) != ' ' && text.charAt(i) != '-' && text.charAt(i) != '\\')
                    || font.stringWidth(text.substring(lineStart, i)) <= width) {
                if (text.charAt(i) == '\\') {
                    lines.addElement(text.substring(lineStart, i));
                    lineStart = i + 1;
                    nextBreak = i + 1;
                } else {
                    if (text.charAt(i) != ' ' && text.charAt(i) != '-') continue;

                    nextBreak = i;
                }
            } else {
                // Too wide at a break: the line ends at the last fitting break, or here when there
                // was none, and scanning resumes after it.
                int lineEnd = lastBreak;
                if (lastBreak == lineStart) {
                    lineEnd = i;
                }

                lines.addElement(text.substring(lineStart, lineEnd));
                lineStart = i = lineEnd + 1;
                nextBreak = i;
            }

            lastBreak = nextBreak;
        }

        // A remainder that is too wide is split once more at lastBreak. If ab cd fits but ab cd ef
        // does not, the breaks at 2 and 5 fit and the result is ab cd and ef. An empty text gives
        // one empty line.
        if (font.stringWidth(text.substring(lineStart)) > width && lastBreak > 0 && lastBreak > lineStart) {
            lines.addElement(text.substring(lineStart, lastBreak));
            lines.addElement(text.substring(lastBreak + 1));
        } else {
            lines.addElement(text.substring(lineStart));
        }

        String[] result = new String[lines.size()];

        for (int i = 0; i < lines.size(); ++i) {
            result[i] = (String) lines.elementAt(i);
        }

        return result;
    }

    /**
     * Draws the dstWidht by dstHeight area of image starting at srcX, srcY, at dstX, dstY: the
     * clip is narrowed to that area inside the current clip, the image is drawn shifted by the
     * source offset, and the old clip is restored. For the right half of a 32 pixel wide image,
     * srcX 16 places the image at dstX - 16.
     */
    private static void drawClippedImage(Graphics graphics, Image image,
                                         int dstX, int dstY, int dstWidht, int dstHeight, int srcX, int srcY) {

        int cx = graphics.getClipX();
        int cy = graphics.getClipY();
        int cw = graphics.getClipWidth();
        int ch = graphics.getClipHeight();

        int ox = Math.max(dstX, cx);
        int oy = Math.max(dstY, cy);

        graphics.setClip(ox, oy, Math.min(dstX + dstWidht, cx + cw) - ox,
                Math.min(dstY + dstHeight, cy + ch) - oy);

        graphics.drawImage(image, dstX - srcX, dstY - srcY, Graphics.LEFT | Graphics.TOP);

        graphics.setClip(cx, cy, cw, ch);
    }

    /**
     * Centring starts lines × (height + spacing) / 2 above y: three 13 pixel lines at 104 begin at
     * 104 - 19 = 85. The caller's font is restored afterwards.
     */
    private static void drawTextBlock(Graphics graphics, String[] lines, int x, int y, Font font, boolean center, int lineSpacing) {
        int paintY = center ? y - lines.length * (font.getHeight() + lineSpacing) / 2 : y;
        Font f = graphics.getFont();
        graphics.setFont(font);
        for (int i = 0; i < lines.length; i++) {
            graphics.drawString(lines[i], x, paintY + i * (font.getHeight() + lineSpacing), Graphics.HCENTER | Graphics.TOP);
        }

        graphics.setFont(f);
    }

    /**
     * Folds any index into 0 to maxCount - 1, negatives included: -1 with 5 gives (-1 + 5) % 5 =
     * 4, and -6 gives (-6 + 2 × 5) % 5 = 4. A maxCount of 0 throws ArithmeticException.
     */
    public static int wrapIndex(int index, int maxCount) {
        return (index >= 0) ? (index % maxCount) : ((index + (1 - index / maxCount) * maxCount) % maxCount);
    }

    /**
     * Draws the string at offsets around the point in outlineColor, then restores the caller's
     * colour and draws the string on top at the point itself.
     */
    private static void drawOutlinedText(Graphics graphics, String s, int x, int y, int anchor, int outlineColor) {
        final int color = graphics.getColor();

        graphics.setColor(outlineColor);
        graphics.drawString(s, x + 1, y + 1, anchor);
        graphics.drawString(s, x - 1, y, anchor);
        graphics.drawString(s, x + 1, y, anchor);
        graphics.drawString(s, x, y - 1, anchor);
        graphics.drawString(s, x, y + 1, anchor);
        graphics.drawString(s, x - 1, y - 1, anchor);
        graphics.drawString(s, x - 1, y + 1, anchor);
        graphics.drawString(s, x + 1, y - 1, anchor);
        graphics.drawString(s, x + 1, y + 1, anchor);
        graphics.setColor(color);
        graphics.drawString(s, x, y, anchor);
    }

    // accessors for CanvasTask
    static int getMenuFieldHeight() { return menuFieldHeight; }
    static int getOptionsFieldHeight() { return optionsFieldHeight; }
    static int getFinishFieldHeight() { return finishFieldHeight; }
    static int getBrandDelay() { return brandLogoDisplayTime; }
    static int getScreenState() { return screenState; }
    static void setScreenState(int state) { screenState = state; }
    static int getMenuArrowMovementSize() { return menuArrowMovementSize; }
    static int getMenuArrowSideMargin() { return menuArrowSideMargin; }
    static int getMenuArrowMovementStep() { return menuArrowMovementStep; }
    static int getMenuIconsWidth() { return menuIconsWidth; }
    /**
     * getFrameDelay returns the menu base interval, getPeriod and getAmplitude the arcade step and
     * size, and getDivisor, getMinStep and getStepDivisor the menu opening speed, opening minimum
     * and closing speed.
     */
    static int getFrameDelay() { return menuAnimationBaseInterval; }
    static int getPeriod() { return arcadeArrowMovementStep; }
    static int getAmplitude() { return arcadeArrowMovementSize; }
    static int getDivisor() { return menuAnimationOpeningSpeed; }
    static int getMinStep() { return menuAnimationOpeningMinSpeed; }
    static int getStepDivisor() { return menuAnimationClosingSpeed; }

    /**
     * Setters used while loading: setHeadsImage supplies the speaker dot cells, setHudImage the
     * arcade overlay and setTransparentImage the panel image.
     */
    void setLogoReady(boolean ready) { logoLoaded = ready; }
    void setBrandLogo(Image image) { logoImage = image; }
    void setGameLogo(Image image) { gameLogoImage = image; }
    void setTitleImage(Image image) { titleImage = image; }
    void setProgress(int progress) { loadProgress = progress; }
    int getLoadStage() { return loadProgress; }
    Vector getFrames() { return frames; }
    /**
     * Replaces the array of recorded choices, which is indexed by frame id.
     */
    void setFrameChoices(int[] choices) { frameChoices = choices; }
    void setHeadsImage(Image image) { dotImage = image; }
    void setMainIcons(Image image) { iconStrip = image; }
    void setMainIconsSmall(Image image) { menuIconStrip = image; }
    void setArrowsImage(Image image) { arrowImage = image; }
    void setHudImage(Image image) { overlayImage = image; }
    Image[] getPartImages() { return hintIcons; }
    void setTransparentImage(Image image) { panelImage = image; }

    /**
     * The panel half height is stepped through these; drawBackground copies it into panelHeight on
     * the next paint.
     */
    int getPanelTargetHeight() { return panelTargetHeight; }
    int getHelpHeight() { return helpHeight; }
    void addPanelTargetHeight(int step) { panelTargetHeight += step; }
    void subtractPanelTargetHeight(int step) { panelTargetHeight -= step; }
    void setPanelTargetHeight(int height) { panelTargetHeight = height; }

    int getPendingIndex() { return initialSelection; }
    void setPendingIndex(int index) { initialSelection = index; }
    void setMenuCursor(int index) { menuCursor = index; }
    /**
     * Returns the value so a caller can assign it in the same expression.
     */
    int setMenuTarget(int i) { menuTarget = i; return i; }
    String[] getMenuItems() { return menuItems; }
    void setMenuLabels(String[] labels) { menuLabels = labels; }
    void setMenuDescriptions(String[] descriptions) { menuDescriptions = descriptions; }
    String[] getMenuLabels() { return menuLabels; }
    String[] getMenuDescriptions() { return menuDescriptions; }
    Image getArrowImage() { return arrowImage; }
    void setMenuKeys(String[] keys) { menuKeys = keys; }
    int[] getMenuIconFrames() { return menuIconFrames; }
    void setMenuIconIndices(int[] indices) { menuIconIndices = indices; }
    int getMenuMode() { return menuMode; }
    void setMenuLayout(int layout) { menuLayout = layout; }

    int getMenuTarget() { return menuTarget; }
    int getMenuCursor() { return menuCursor; }
    int getMenuScrollOffset() { return menuScrollOffset; }
    void addMenuScrollOffset(int delta) { menuScrollOffset += delta; }
    int getMenuIconSpacing() { return menuIconSpacing; }
    void addMenuCursor(int delta) { menuCursor += delta; }
    void subtractMenuScrollOffset(int delta) { menuScrollOffset -= delta; }
    void setMenuScrollOffset(int offset) { menuScrollOffset = offset; }
    void setMenuArrowStep(int step) { menuArrowStep = step; }
    int getMenuArrowStep() { return menuArrowStep; }
    /**
     * Pixel offset shared by the menu, options and help arrows; the help screen uses half of it.
     */
    void setArrowOffset(int offset) { arrowOffset = offset; }
    void addArrowOffset(int delta) { arrowOffset += delta; }
    int getArrowOffset() { return arrowOffset; }
    void addHighlightColor(int delta) { highlightColor += delta; }
    int getHighlightColorStep() { return highlightColorStep; }
    void setHighlightColorStep(int step) { highlightColorStep = step; }

    int getFrameState() { return frameState; }
    int getScenePhase() { return scenePhase; }
    /**
     * Offset in hundredths of a pixel, as drawTextScreen divides it by 100.
     */
    void addArrowAnimOffset(int delta) { arrowAnimOffset += delta; }
    int getArrowStep() { return arrowStep; }
    void setArrowStep(int step) { arrowStep = step; }
    void addCurrentBkgColor(int delta) { currentBkgColor += delta; }
    int getCurrentBkgColor() { return currentBkgColor; }
    void setCurrentBkgColor(int color) { currentBkgColor = color; }
    int getCurrentBkgChange() { return currentBkgChange; }
    void setCurrentBkgChange(int step) { currentBkgChange = step; }
    /**
     * While animating, paint copies this into the drag value of the current phase.
     */
    int getDragAmount() { return dragAmount; }
    void setDragAmount(int offset) { dragAmount = offset; }

    /**
     * Blocks until the sleep task started here clears the flag.
     */
    private void sleepFor(int delay) {
        // The flag is static, so every sleepFor on any thread waits on the same value. The loop
        // prints on each pass and occupies the calling thread, which is why advanceFrame calls
        // serviceRepaints before sleeping.
        sleeping = true;
        new CanvasTask(this, 8, delay).start();
        while (sleeping) {
            System.out.println("sleeping");
        }
    }
}
