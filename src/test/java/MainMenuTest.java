import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 3: the carousel scrolls and wraps with LEFT/RIGHT, the arrows march, and FIRE opens the entry. */
public class MainMenuTest {

    @Test
    public void scrollsWrapsAndOpensTheEntry() throws Exception {
        Game.mainMenu();
        assertEquals("Start", Game.menuLabel());
        Game.waitFor(() -> (Integer) Game.get("arrowOffset") == 0);
        Game.waitFor(() -> (Integer) Game.get("arrowOffset") > 0);

        Game.press(Canvas.LEFT);
        assertEquals("Exit", Game.menuLabel());
        Game.waitFor(() -> (Integer) Game.get("menuCursor") == 4 && (Integer) Game.get("menuScrollOffset") == 0);
        Game.press(Canvas.RIGHT);
        Game.press(Canvas.RIGHT);
        // the scroll moves the icons on its way to the next entry
        Game.waitFor(() -> (Integer) Game.get("menuScrollOffset") != 0);
        Game.waitFor(() -> (Integer) Game.get("menuCursor") == 1 && (Integer) Game.get("menuScrollOffset") == 0);
        assertEquals("Options", Game.menuLabel());

        Game.press(Canvas.FIRE);
        Game.waitScreen(6, 1);
    }
}
