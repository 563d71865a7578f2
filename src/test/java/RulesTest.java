/*
 * Unit-level checks on ScenarioCanvas: how wrapText breaks lines, how wrapIndex folds indices into
 * a range, and the Frame fields built from scenario files, including the error message and screen
 * state that each broken file leaves. All tests share one loaded canvas, and the scenario tests
 * swap the file through load.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: text wrapping, cyclic indices and the scenario's header layout. */
public class RulesTest {

    /**
     * Shared by every test, so the scenario and screen state that one test loads stay for the
     * next.
     */
    private static ScenarioCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Game.loaded();
    }

    /**
     * Sets the scenario file name in the canvas configuration, reloads the configuration and then
     * the scenario, and returns the errorMessage field as it reads afterwards.
     */
    private static String load(String file) throws Exception {
        canvas.config.put("FILE_NAME_SCENARIO", file);
        canvas.loadConfiguration();
        canvas.loadScenario();
        return (String) Game.get("errorMessage");
    }

    @Test
    public void wrapTextBreaksAtBackslashesAndAtSpacesOrHyphensThatOverflow() {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        assertArrayEquals(new String[] {""}, ScenarioCanvas.wrapText("", font, 100));
        assertArrayEquals(new String[] {"Start", "New story"}, ScenarioCanvas.wrapText("Start\\New story", font, 1000));
        assertArrayEquals(new String[] {"aa bb cc dd"}, ScenarioCanvas.wrapText("aa bb cc dd", font, 1000));
        // Exactly the width of "aa bb", so adding " cc" overflows and the line breaks at that
        // space, which is dropped.
        int width = font.stringWidth("aa bb");
        assertArrayEquals(new String[] {"aa bb", "cc dd"}, ScenarioCanvas.wrapText("aa bb cc dd", font, width));
        assertArrayEquals(new String[] {"aa bb", "cc dd", "ee"}, ScenarioCanvas.wrapText("aa bb cc dd ee", font, width));
        // the break character stays on neither line; a word without a break is never split
        assertArrayEquals(new String[] {"well", "known"}, ScenarioCanvas.wrapText("well-known", font, font.stringWidth("well")));
        assertArrayEquals(new String[] {"unbreakable"}, ScenarioCanvas.wrapText("unbreakable", font, 5));
    }

    @Test
    public void wrapIndexFoldsAnyIndexIntoRange() {
        // With size 5, both -1 and -6 give 4, 7 gives 2, and -10, -5 and 0 give 0, so indices fold
        // from both directions.
        int[] indices = {-10, -6, -5, -1, 0, 4, 7};
        int[] wrapped = {0, 4, 0, 4, 0, 4, 2};
        for (int i = 0; i < indices.length; i++) {
            assertEquals(wrapped[i], ScenarioCanvas.wrapIndex(indices[i], 5));
        }
    }

    @Test
    public void scenarioHeadersGiveTextsChoicesAndJumpsByKind() throws Exception {
        load("/scenario.JUTF");
        Vector frames = canvas.getFrames();
        Frame plain = (Frame) frames.elementAt(0);
        assertEquals('K', plain.imageChar);
        assertEquals("A letter lies on the table of the locked room.", plain.lines[0]);
        assertNull(plain.altLines[0]);

        Frame dialog = (Frame) frames.elementAt(1);
        // Frame 1 has two jumps, to frames 2 and 3, and its second line has an alternate text that
        // differs from the line itself.
        assertArrayEquals(new int[] {0, 0, 1, -1}, dialog.speakers);
        assertArrayEquals(new int[] {2, 3}, dialog.jumps);
        assertEquals("Burn it.", dialog.lines[1]);
        assertEquals("The ashes smell of old paper.", dialog.altLines[1]);

        // C: the icon flags follow the targets; J: the recalled frame comes first
        assertArrayEquals(new int[] {5, 5, 3}, ((Frame) frames.elementAt(4)).jumps);
        assertArrayEquals(new int[] {1, 6, 6}, ((Frame) frames.elementAt(5)).jumps);

        // A: two choices give two more result texts, and a failure jump before each choice's pair
        Frame arcade = (Frame) frames.elementAt(6);
        assertEquals(4, arcade.count);
        assertEquals(8, arcade.speakers.length);
        assertArrayEquals(new int[] {8, 4, 7, 8, 7}, arcade.jumps);
        assertEquals("R", arcade.lines[2]);
        assertEquals("The pins settle.", arcade.altLines[2]);
    }

    @Test
    public void brokenScenariosShowTheError() throws Exception {
        assertEquals("Scenario file /missing.JUTF missing!", load("/missing.JUTF"));
        // Parse errors end with the text where parsing stopped, after a backslash that wrapText
        // turns into a line break.
        assertTrue(load("/no_hash.JUTF").endsWith("Can't parse header at\\[000 KD 2 AAAA 001 001"));
        assertTrue(load("/bad_jump.JUTF").endsWith("Can't parse some numbers at\\[000 KT 1 @@ 0x1"));
        assertEquals("Scenario file broken. The frame ID 0 already exists!", load("/duplicate.JUTF"));
        // After the duplicate-ID error, the first frame holds the text Second and the screen state
        // reads 99.
        assertEquals("Second", ((Frame) canvas.getFrames().elementAt(0)).lines[0]);
        assertEquals(99, ScenarioCanvas.getScreenState());
    }
}
