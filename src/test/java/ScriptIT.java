/*
 * Follows the scene scripts of a new game started with newGame(0, 0). The script actor starts a
 * dialog, which types out into a choice, and the answer picks the next text. The result screen
 * then counts up the play's numbers, and the next scene loads, saves and plays to its end. Each
 * test waits for the state the previous one led to, so they pass only in name order on one
 * session. Counters.runningScript and choiceResults expose the script's progress.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 12: scene scripts from a new game: dialog, choice, result screen, next scene (saved), music, game clear. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptIT {
    @BeforeClass
    public static void start() throws Exception {
        GameDriver.toMainMenu();
        GameDriver.newGame(0, 0);
    }

    @Test
    public void a_theScriptActorInViewStartsItsDialog() throws Exception {
        GameDriver.waitFor("a kill", () -> GameDriver.num("GameCanvas", "killCount") > 0);
        // fly to the end of scene 0, where the script actor waits
        GameDriver.set("GameCanvas", "cameraY", 200);
        // Camera 200 and the hero at (120, 450) are expected to lead to state 9 with runningScript
        // set, its flag bit 2048 on, and dialog text 0.
        GameDriver.call(GameDriver.hero(), "setPosition", (short) 120, (short) 450);
        GameDriver.waitState(9);
        Object actor = GameDriver.get("Counters", "runningScript");
        assertNotNull(actor);
        assertTrue("a running script is not started twice", (GameDriver.num(actor, "flags") & 2048) != 0);
        assertEquals(0, GameDriver.num("GameCanvas", "dialogTextId"));
    }

    @Test
    public void b_theDialogTypesOutPageByPage() throws Exception {
        // More than 3 visible characters shows typing has started, and a scroll start above 0
        // shows a second page. State 13 follows.
        GameDriver.waitFor("typing", () -> GameDriver.num("GameCanvas", "dialogVisibleChars") > 3);
        GameDriver.waitFor("the second page", () -> GameDriver.num("GameCanvas", "dialogScrollStart") > 0);
        GameDriver.waitState(13);
    }

    @Test
    public void c_theChosenAnswerPicksTheScriptPath() throws Exception {
        GameDriver.waitFor("the choice box", () -> GameDriver.get("GameCanvas", "dialogActive") == Boolean.TRUE);
        // DOWN then SELECT picks answer 1, which is stored in choiceResults[0] and makes the
        // script go on to text 2.
        GameDriver.key(GameDriver.DOWN);
        GameDriver.key(GameDriver.SELECT);
        assertEquals(1, ((int[]) GameDriver.get("Counters", "choiceResults"))[0]);
        GameDriver.waitState(9);
        assertEquals("answer 1 jumps to the third text", 2, GameDriver.num("GameCanvas", "dialogTextId"));
    }

    @Test
    public void d_theResultScreenCountsToThePlaysNumbers() throws Exception {
        GameDriver.waitState(4);
        int kills = GameDriver.num("GameCanvas", "killCount");
        int total = GameDriver.num("GameCanvas", "enemyTotal");
        int damage = GameDriver.num("GameCanvas", "damageTaken");
        assertEquals("every hittable actor of the scene counts", 8, total);
        // For example, 6 kills of 8 with 30 damage and stat 1 at 150 give 6 * 100 / 8 = 75 plus
        // max(0, 100 - 3000 / 150) = 80, so 155.
        int expected = kills * 100 / total + Math.max(0, 100 - damage * 100 / GameDriver.stat(1));
        assertEquals(expected, GameDriver.num("GameCanvas", "scorePercent"));
        // nodes[9] must finish, and both shown counters must reach the real values, before SELECT
        // moves to state 12.
        GameDriver.waitFor("the result form", () -> GameDriver.get(((Object[]) GameDriver.get("LabelPainter", "nodes"))[9], "finished") == Boolean.TRUE);
        GameDriver.waitFor("the count", () -> GameDriver.num("GameCanvas", "shownKills") == kills
                && GameDriver.num("GameCanvas", "shownDamage") == damage);
        GameDriver.key(GameDriver.SELECT);
        GameDriver.waitState(12);
    }

    @Test
    public void e_theFadeLeadsIntoTheSavedNextSceneWhichEndsInGameClear() throws Exception {
        // State 12 fades into scene 1 with the hero at x 120, and state 9 there switches to track
        // 1. State 6 ends the scene, SELECT leads to the main menu, and Continue must return to
        // scene 1.
        GameDriver.waitState(3);
        assertEquals(1, GameDriver.num("GameCanvas", "sceneId"));
        assertEquals(120, GameDriver.num(GameDriver.hero(), "posX"));
        GameDriver.waitState(9);
        assertEquals("scene 1 plays its own track", 1, GameDriver.num("SoundManager", "currentId"));
        GameDriver.waitState(6);
        GameDriver.key(GameDriver.SELECT);
        GameDriver.waitState(1);
        GameDriver.menuItem(1);
        GameDriver.waitState(3);
        assertEquals("Continue lands in the scene saved on entry", 1, GameDriver.num("GameCanvas", "sceneId"));
        assertEquals("", GameDriver.problems());
    }
}
