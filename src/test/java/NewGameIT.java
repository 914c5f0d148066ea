/*
 * Covers starting a new game and resuming one, with the save tracked through
 * RecordStorage.initialized. The tests run in name order on one session. Test a checks Continue
 * with no save, and b calls newGame(2, 3) and expects a save on entering scene 0. Test c quits and
 * continues to get the same hero back, d checks that New game over a save asks first and then
 * deletes it, and e goes through hero select again after quitting play. storeOpen looks into
 * MicroEmulator's record store manager by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 5 and 6: new game through hero select, story and loading; the save on entering a scene; Continue. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameIT {
    @BeforeClass
    public static void start() throws Exception {
        GameDriver.toMainMenu();
    }

    /** Whether MicroEmulator's in-memory record store of that name is open. */
    static boolean storeOpen(String name) throws Exception {
        // This reads the manager's private recordStores table, and a name with no entry counts as
        // not open.
        Object manager = org.microemu.MIDletBridge.getRecordStoreManager();
        java.lang.reflect.Field stores = manager.getClass().getDeclaredField("recordStores");
        stores.setAccessible(true);
        Object store = ((java.util.Hashtable<?, ?>) stores.get(manager)).get(name);
        // The cast to RecordStoreImpl ties this check to MicroEmulator's own store class.
        return store != null && ((org.microemu.util.RecordStoreImpl) store).isOpen();
    }

    @Test
    public void a_continueWithoutASaveSaysSo() throws Exception {
        assertFalse("the look for a save at start closes the empty store", storeOpen("PRMS_ROL"));
        // Saving under a store name that the game never created is expected to return false and to
        // leave initialized unset.
        assertEquals("a save that is not written is not reported", false, GameDriver.call("RecordStorage", "save", "PRMS_NONE", 1));
        assertFalse(GameDriver.get("RecordStorage", "initialized") == Boolean.TRUE);
        GameDriver.log.reset(); // the failed write's printed trace is expected
        GameDriver.menuItem(1);
        // Continue with no save shows message state 1 of kind 2. SELECT closes it (state -1), and
        // the game stays in state 1.
        assertEquals(1, GameDriver.num("GameCanvas", "messageState"));
        assertEquals(2, GameDriver.num("GameCanvas", "messageKind"));
        GameDriver.key(GameDriver.SELECT);
        assertEquals(-1, GameDriver.num("GameCanvas", "messageState"));
        assertEquals(1, GameDriver.state());
    }

    @Test
    public void b_newGamePlaysTheChosenHeroAndSavesOnEntry() throws Exception {
        // The checks below expect stage 2, frameSet 11, companion animId 3 and hero stat 1 at 150
        // from this choice.
        GameDriver.newGame(2, 3);
        Object hero = GameDriver.hero();
        assertEquals(2, GameDriver.num(hero, "stage"));
        assertEquals(11, GameDriver.num(hero, "frameSet"));
        assertEquals(3, GameDriver.num(GameDriver.get(hero, "companion"), "animId"));
        assertEquals(150, GameDriver.stat(1));
        assertEquals(0, GameDriver.num("GameCanvas", "sceneId"));
        assertTrue("scene 0 saves on entry", GameDriver.get("RecordStorage", "initialized") == Boolean.TRUE);
    }

    @Test
    public void c_continueRestoresTheSavedHeroAndScene() throws Exception {
        GameDriver.quitToMainMenu();
        assertEquals("the cursor starts on Continue", 1, GameDriver.num("GameCanvas", "menuIndex"));
        // Clearing hero before Continue means the values checked after state 3 can only come from
        // the save, not from the hero still held in memory.
        GameDriver.set("GameCanvas", "hero", null);
        GameDriver.key(GameDriver.SELECT);
        GameDriver.waitState(3);
        Object hero = GameDriver.hero();
        assertEquals(2, GameDriver.num(hero, "stage"));
        assertEquals(11, GameDriver.num(hero, "frameSet"));
        assertEquals(3, GameDriver.num(GameDriver.get(hero, "companion"), "animId"));
        assertEquals(0, GameDriver.num("GameCanvas", "sceneId"));
    }

    @Test
    public void d_newGameOverASaveAsksFirst() throws Exception {
        GameDriver.quitToMainMenu();
        GameDriver.menuItem(0);
        assertEquals(2, GameDriver.num("GameCanvas", "messageState"));
        // RIGHT_SOFT answers the question with cancel, which keeps the save and stays in state 1,
        // and SELECT on the same item asks again.
        GameDriver.key(GameDriver.RIGHT_SOFT);
        assertEquals("cancel keeps the save", Boolean.TRUE, GameDriver.get("RecordStorage", "initialized"));
        assertEquals(1, GameDriver.state());
        GameDriver.key(GameDriver.SELECT);
        assertEquals(2, GameDriver.num("GameCanvas", "messageState"));
        // LEFT_SOFT confirms, which moves the game on to state 11 and removes the save.
        GameDriver.key(GameDriver.LEFT_SOFT);
        GameDriver.waitState(11);
        assertFalse("confirm deletes the save", GameDriver.get("RecordStorage", "initialized") == Boolean.TRUE);
        assertEquals("", GameDriver.problems());
    }

    @Test
    public void e_heroSelectAfterQuittingPlayMovesThePreviewShots() throws Exception {
        // This continues from test d in state 11. After introFinished, SELECT reaches state 16 and
        // RIGHT_SOFT reaches play (state 3), and then a second new game returns to state 11.
        GameDriver.waitFor("hero select", () -> GameDriver.get("LabelPainter", "introFinished") == Boolean.TRUE);
        GameDriver.key(GameDriver.SELECT);
        GameDriver.waitState(16);
        GameDriver.key(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(3);
        GameDriver.quitToMainMenu();
        GameDriver.menuItem(0);
        GameDriver.key(GameDriver.LEFT_SOFT);
        GameDriver.waitState(11);
        GameDriver.frames(20);
        GameDriver.waitFor("a shot of the preview ship", () -> GameDriver.playerShot() != null);
        Object shot = GameDriver.playerShot();
        Object y = GameDriver.get(shot, "posY");
        // The shot passes once it either moves from the y read first or loses its hitBox, so a
        // shot that gets removed does not count as stuck.
        GameDriver.waitFor("the shot in the lowest slot to move", () -> GameDriver.get(shot, "hitBox") == null || !y.equals(GameDriver.get(shot, "posY")));
        assertEquals("", GameDriver.problems());
    }
}
