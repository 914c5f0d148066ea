import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 2, 3, 4 and 13 from the main menu, driven by keys and taps. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuIT {
    /**
     * This runs once for the whole class, so later tests inherit the cursor and the open state
     * from earlier ones.
     */
    @BeforeClass
    public static void start() throws Exception {
        GameDriver.toMainMenu();
    }

    private static int menuIndex() throws Exception {
        return ((Number) GameDriver.get("GameCanvas", "menuIndex")).intValue();
    }

    private static int menuState() throws Exception {
        return ((Number) GameDriver.get("GameCanvas", "menuState")).intValue();
    }

    /** Moves the cursor to item i, one step at a time, waiting for each move animation. */
    private static void moveTo(int i) throws Exception {
        // The index is read again on each pass, so a jump over empty items (DOWN from 2 lands on
        // 5) still ends the loop. The target i must be an item the cursor can stop on.
        while (menuIndex() != i) {
            GameDriver.key(menuIndex() < i ? GameDriver.DOWN : GameDriver.UP);
            // Waiting for menuMoveState to return to 0 makes the next key count as a new step
            // rather than falling inside the running animation.
            GameDriver.waitFor("the move", () -> ((Number) GameDriver.get("GameCanvas", "menuMoveState")).intValue() == 0);
        }
    }

    @Test
    public void a_cursorSkipsTheEmptyItemsBothWaysAndTapsMoveIt() throws Exception {
        assertEquals("no save: the cursor starts on New game", 0, menuIndex());
        moveTo(2);
        GameDriver.key(GameDriver.DOWN);
        assertEquals("items 3 and 4 are empty", 5, menuIndex());
        // frames(4) between presses gives the move animation time to finish, in place of the wait
        // that moveTo uses.
        GameDriver.frames(4);
        GameDriver.key(GameDriver.UP);
        assertEquals(2, menuIndex());
        GameDriver.frames(4);
        GameDriver.key(GameDriver.UP);
        GameDriver.frames(4);
        // Counting from 2, the three UP presses go to 1, then to 0, and the third wraps from 0 to
        // 8.
        GameDriver.key(GameDriver.UP);
        GameDriver.frames(4);
        GameDriver.key(GameDriver.UP);
        assertEquals("up from the first item wraps to Exit", 8, menuIndex());
        GameDriver.frames(4);
        // The tap is given in screen coordinates, and the expected result depends on the cursor
        // sitting on 8 from the previous step.
        GameDriver.tap(100, 260);
        assertEquals("the third button rect presses down", 0, menuIndex());
    }

    @Test
    public void b_settingsTurnMusicOffAndOn() throws Exception {
        // Test a left the cursor on 0, so moveTo walks it down to item 2, whose SELECT opens
        // settings state 2.
        moveTo(2);
        GameDriver.key(GameDriver.SELECT);
        assertEquals(2, menuState());
        // The player is captured before the music is turned off, so its state can still be checked
        // after SoundManager lets go of it.
        Object music = GameDriver.get("SoundManager", "player");
        GameDriver.key(GameDriver.DOWN);
        GameDriver.key(GameDriver.SELECT);
        assertEquals(-1, menuState());
        // This compares identity with Boolean.TRUE, so both false and null pass, and a reflected
        // boolean field comes back as Boolean.TRUE or Boolean.FALSE.
        assertFalse(GameDriver.get("SoundManager", "enabled") == Boolean.TRUE);
        assertEquals("music off releases the player", javax.microedition.media.Player.CLOSED,
                ((javax.microedition.media.Player) music).getState());
        // SELECT reopens settings, and then UP and SELECT turn the music back on, which restarts
        // track id 0.
        GameDriver.key(GameDriver.SELECT);
        GameDriver.key(GameDriver.UP);
        GameDriver.key(GameDriver.SELECT);
        assertTrue(GameDriver.get("SoundManager", "enabled") == Boolean.TRUE);
        assertEquals(0, GameDriver.get("SoundManager", "currentId"));
    }

    @Test
    public void c_aboutAndHelpPages() throws Exception {
        // Item 6 opens state 6 and item 7 opens state 7, the same number as the chosen index.
        moveTo(6);
        GameDriver.key(GameDriver.SELECT);
        assertEquals(6, menuState());
        assertTrue(((String) GameDriver.get("ResourceLoader2", "aboutText")).length() > 0);
        GameDriver.key(GameDriver.RIGHT_SOFT);
        assertEquals(-1, menuState());
        moveTo(7);
        GameDriver.key(GameDriver.SELECT);
        assertEquals(7, menuState());
        // The page count is taken from the length of Codec.pages, so the loop follows whatever
        // length the help text has.
        int pages = ((int[]) GameDriver.get("Codec", "pages")).length;
        assertTrue("the help text takes at least two pages", pages >= 2);
        // On the help pages LEFT goes forward: after i presses pageIndex is i, so with 3 pages the
        // loop checks 1 and then 2.
        for (int i = 1; i < pages; i++) {
            GameDriver.key(GameDriver.LEFT);
            assertEquals(i, GameDriver.get("Codec", "pageIndex"));
        }
        // With 3 pages, one more LEFT on page 2 keeps it at 2, and RIGHT then goes back to 1.
        GameDriver.key(GameDriver.LEFT);
        assertEquals("past the last page it stays", pages - 1, GameDriver.get("Codec", "pageIndex"));
        GameDriver.key(GameDriver.RIGHT);
        assertEquals(pages - 2, GameDriver.get("Codec", "pageIndex"));
        GameDriver.key(GameDriver.RIGHT_SOFT);
        assertEquals(-1, menuState());
    }

    @Test
    public void d_interruptionPausesUntilRightSoft() throws Exception {
        // hideNotify is protected on Canvas, so it is called by reflection with setAccessible to
        // pause the game the way a system interruption would.
        java.lang.reflect.Method hide = javax.microedition.lcdui.Canvas.class.getDeclaredMethod("hideNotify");
        hide.setAccessible(true);
        hide.invoke(GameDriver.canvas);
        assertEquals(true, GameDriver.get("GameCanvas", "paused"));
        GameDriver.frames(3);
        GameDriver.key(GameDriver.SELECT);
        assertEquals("other keys leave it paused", true, GameDriver.get("GameCanvas", "paused"));
        GameDriver.key(GameDriver.RIGHT_SOFT);
        assertEquals(false, GameDriver.get("GameCanvas", "paused"));
        // An empty problems() string is the pass condition for anything GameDriver has gathered
        // during the class.
        assertEquals("", GameDriver.problems());
    }
}
