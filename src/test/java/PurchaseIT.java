/*
 * Covers the pause menu, the in-game menu pages, the game-over revive row and the main-menu item
 * 5. Each of these leads to the purchase screen (state 15) and back. BillingChannel.paid stays
 * false except around the single purchase in test e, so only that purchase changes
 * Achievements.unlocked. The tests run in name order on one game from newGame(0, 0). node and
 * level read the open menu node and row from LabelPainter.current, and buyAndBack confirms on the
 * purchase screen and then backs out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 8, 9, 10 (revive row) and 11: pause menu, in-game menu and the purchase screen with the unpaid billing stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseIT {
    /**
     * 35 is the character code of '#', which MIDP uses as the pound key code.
     */
    static final int KEY_HASH = 35;

    @BeforeClass
    public static void start() throws Exception {
        GameDriver.toMainMenu();
        GameDriver.newGame(0, 0);
    }

    static int node() throws Exception {
        return GameDriver.num(GameDriver.get("LabelPainter", "current"), "nodeId");
    }

    static int level() throws Exception {
        return GameDriver.num(GameDriver.get("LabelPainter", "current"), "level");
    }

    static boolean[] unlocked() throws Exception {
        return (boolean[]) GameDriver.get("Achievements", "unlocked");
    }

    /** Buys on the open purchase screen of page p, then goes back to state s. */
    static void buyAndBack(int p, int s) throws Exception {
        // This waits for purchase state 15, checks which Achievements page opened, presses SELECT
        // to buy and RIGHT_SOFT to leave, and then waits for the state s the caller expects.
        GameDriver.waitState(15);
        assertEquals(p, GameDriver.num("Achievements", "page"));
        GameDriver.key(GameDriver.SELECT);
        GameDriver.key(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(s);
    }

    @Test
    public void a_pauseMenuRows() throws Exception {
        // From play, RIGHT_SOFT opens node 0 in state 11, and SELECT on its first row goes back to
        // play.
        GameDriver.key(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(11);
        assertEquals(0, node());
        GameDriver.key(GameDriver.SELECT);
        GameDriver.waitState(3);
        GameDriver.key(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(11);
        // One DOWN reaches the row at level 6, where LEFT and RIGHT move the volume by 20.
        GameDriver.key(GameDriver.DOWN);
        assertEquals(6, level());
        int volume = GameDriver.num("SoundManager", "volume");
        GameDriver.key(GameDriver.LEFT);
        assertEquals(volume - 20, GameDriver.num("SoundManager", "volume"));
        GameDriver.key(GameDriver.RIGHT);
        assertEquals(volume, GameDriver.num("SoundManager", "volume"));
        // The volume is lowered to 0 and then raised once, after which a player must exist again
        // and play the current map's musicTrack.
        while (GameDriver.num("SoundManager", "volume") > 0) {
            GameDriver.key(GameDriver.LEFT);
        }
        GameDriver.key(GameDriver.RIGHT);
        assertTrue("the scene's music comes back", GameDriver.get("SoundManager", "player") != null);
        assertEquals(GameDriver.num(GameDriver.get("GameCanvas", "currentMap"), "musicTrack"), GameDriver.num("SoundManager", "currentId"));
        // SELECT here shows message kind 4, and the next SELECT closes it.
        GameDriver.key(GameDriver.SELECT);
        assertEquals(4, GameDriver.num("GameCanvas", "messageKind"));
        GameDriver.key(GameDriver.SELECT);
        GameDriver.key(GameDriver.DOWN);
        GameDriver.key(GameDriver.SELECT);
        assertEquals(Boolean.TRUE, GameDriver.get("LabelPainter", "confirmReturn"));
        // Answering no with RIGHT_SOFT stays in state 11, and a second RIGHT_SOFT returns to play.
        GameDriver.key(GameDriver.RIGHT_SOFT);
        assertEquals("back cancels the question", Boolean.FALSE, GameDriver.get("LabelPainter", "confirmReturn"));
        assertEquals(11, GameDriver.state());
        GameDriver.key(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(3);
    }

    @Test
    public void b_inGameMenuPagesAnswerUnpaid() throws Exception {
        // LEFT_SOFT opens node 6, whose first three rows lead to purchase pages 3, 2 and (as test
        // e shows) 4.
        GameDriver.key(GameDriver.LEFT_SOFT);
        GameDriver.waitState(11);
        assertEquals(6, node());
        GameDriver.key(GameDriver.SELECT);
        buyAndBack(3, 11);
        assertFalse(unlocked()[3]);
        assertEquals("back returns with the menu still open", 6, node());
        GameDriver.key(GameDriver.DOWN);
        GameDriver.key(GameDriver.SELECT);
        buyAndBack(2, 11);
        GameDriver.key(GameDriver.DOWN);
        GameDriver.key(GameDriver.SELECT);
        GameDriver.waitState(15);
        GameDriver.key(GameDriver.SELECT);
        // While unpaid, the result text must contain the fixed substring and page 4 stays locked.
        assertTrue(((String) GameDriver.get("Achievements", "result")).contains("失败"));
        assertFalse(unlocked()[4]);
        GameDriver.key(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(11);
        GameDriver.key(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(3);
    }

    @Test
    public void c_hashWithoutTheUnlockOnlySaysSo() throws Exception {
        // Without unlocked[4], # only shows message kind 3 and heroType stays 0, and SELECT closes
        // the message.
        GameDriver.key(KEY_HASH);
        assertEquals(3, GameDriver.num("GameCanvas", "messageKind"));
        assertEquals(0, GameDriver.num("GameCanvas", "heroType"));
        GameDriver.key(GameDriver.SELECT);
    }

    @Test
    public void d_gameOverReviveRowOpensThePurchase() throws Exception {
        // Cooldown 0 and hp 1 make the hit of 10 fatal, which opens game-over node 3.
        GameDriver.set(GameDriver.hero(), "cooldown", (short) 0);
        ((short[]) GameDriver.get(GameDriver.hero(), "stats"))[0] = 1;
        GameDriver.call(GameDriver.hero(), "applyDamage", -10);
        GameDriver.waitState(11);
        assertEquals(3, node());
        GameDriver.frames(3);
        // DOWN picks the revive row, which opens page 1. Since it is unpaid, the hero stays in
        // state 1, and UP then SELECT continues until the hero reaches state 3.
        GameDriver.key(GameDriver.DOWN);
        GameDriver.key(GameDriver.SELECT);
        buyAndBack(1, 11);
        assertEquals("unpaid: no revive", 1, GameDriver.num(GameDriver.hero(), "state"));
        GameDriver.key(GameDriver.UP);
        GameDriver.key(GameDriver.SELECT);
        GameDriver.waitState(3);
        GameDriver.waitFor("the hero to fly in", () -> GameDriver.num(GameDriver.hero(), "state") == 3);
    }

    @Test
    public void e_aPaidUnlockLetsHashSwitchTheHero() throws Exception {
        // paid is set only for this purchase and reset straight after it, so the unlock is the
        // only paid result.
        GameDriver.set("BillingChannel", "paid", true);
        GameDriver.key(GameDriver.LEFT_SOFT);
        GameDriver.waitState(11);
        GameDriver.key(GameDriver.DOWN);
        GameDriver.key(GameDriver.DOWN);
        GameDriver.key(GameDriver.SELECT);
        buyAndBack(4, 11);
        GameDriver.set("BillingChannel", "paid", false);
        assertTrue(unlocked()[4]);
        GameDriver.key(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(3);
        GameDriver.key(KEY_HASH);
        // Once unlocked, # switches heroType to 1 and the hero to frameSet 10.
        assertEquals(1, GameDriver.num("GameCanvas", "heroType"));
        assertEquals(10, GameDriver.num(GameDriver.hero(), "frameSet"));
    }

    @Test
    public void f_mainMenuGameCentreOpensThePurchaseOverBlack() throws Exception {
        GameDriver.quitToMainMenu();
        // menuItem(5) followed by SELECT reaches state 15 with no currentMap loaded. Five frames
        // pass before SELECT buys, and since it is unpaid unlocked[0] stays false.
        GameDriver.menuItem(5);
        GameDriver.key(GameDriver.SELECT);
        GameDriver.waitState(15);
        assertEquals(null, GameDriver.get("GameCanvas", "currentMap"));
        GameDriver.frames(5);
        GameDriver.key(GameDriver.SELECT);
        assertFalse(unlocked()[0]);
        GameDriver.key(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(1);
        assertEquals("", GameDriver.problems());
    }
}
