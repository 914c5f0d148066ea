/*
 * Plays a fresh game started with newGame(0, 0) and checks the following in turn: hero movement
 * and firing, draw-list order, kills, pickups, energy upgrades, the special, damage and cooldown,
 * scroll speed, the boss, and death followed by Continue. The tests run in name order on one
 * shared session. Several of them write fields directly (energy, stats, cooldown, cameraY,
 * positions) to reach a case at once instead of playing up to it. hero, stats and heroNum go
 * through the canvas hero field on each call, so every read sees the hero as it is at that moment.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 7 and 10: play (moving, firing, kills, pickups, upgrades, special, damage) and death with respawn. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayIT {
    /**
     * 48 and 53 are the character codes of '0' and '5', which MIDP uses as the key codes of those
     * number keys.
     */
    static final int KEY_0 = 48, KEY_5 = 53;

    @BeforeClass
    public static void start() throws Exception {
        GameDriver.toMainMenu();
        GameDriver.newGame(0, 0);
    }

    static Object hero() throws Exception {
        return GameDriver.hero();
    }

    /**
     * This returns the hero's own array, so a write such as stats()[5] = 2 changes the hero
     * directly.
     */
    static short[] stats() throws Exception {
        return (short[]) GameDriver.get(hero(), "stats");
    }

    static int heroNum(String f) throws Exception {
        return GameDriver.num(hero(), f);
    }

    @Test
    public void a_heroMovesByKeysAndTapsAndFires() throws Exception {
        int x = heroNum("posX");
        GameDriver.hold(GameDriver.RIGHT, 400);
        assertTrue("right moves the hero right", heroNum("posX") > x);
        x = heroNum("posX");
        GameDriver.hold(GameDriver.LEFT, 400);
        assertTrue(heroNum("posX") < x);
        x = heroNum("posX");
        // The tap's y is the hero's row on screen: its world posY minus cameraY.
        int y = heroNum("posY") - GameDriver.num("GameCanvas", "cameraY");
        GameDriver.tap(230, y);
        GameDriver.frames(3);
        assertTrue("a tap right of the hero presses right", heroNum("posX") > x);
        assertTrue("the weapon and the wingman fire", GameDriver.playerShot() != null);
        // Ten frames let the hero come to rest. After that, eight reads 30 ms apart require the
        // companion's posX to equal the hero's every time, not just once.
        GameDriver.frames(10);
        for (int i = 0; i < 8; i++) {
            assertEquals("the wingman settles on the still hero's column", heroNum("posX"), GameDriver.num(GameDriver.get(hero(), "companion"), "posX"));
            Thread.sleep(30);
        }
    }

    @Test
    public void ab_theDrawListPutsTheGreaterDepthFirst() throws Exception {
        // The game is paused through hideNotify and given 200 ms before the canvas arrays are
        // replaced, and RIGHT_SOFT in finally resumes it.
        java.lang.reflect.Method hide = javax.microedition.lcdui.Canvas.class.getDeclaredMethod("hideNotify");
        hide.setAccessible(true);
        hide.invoke(GameDriver.canvas);
        Thread.sleep(200);
        Object actors = GameDriver.get("GameCanvas", "actors");
        Class<?> sprite = Class.forName("Sprite", true, GameDriver.game);
        // A three-slot Sprite array is built through the game's class loader, so addToSortedList
        // sees only these three actors.
        Object[] three = (Object[]) java.lang.reflect.Array.newInstance(sprite, 3);
        // order is the canvas's own sortedActorIds array, and it is cloned inside the try so the
        // result is kept before actors is restored and the game resumes.
        short[] order = (short[]) GameDriver.get("GameCanvas", "sortedActorIds");
        try {
            GameDriver.set("GameCanvas", "actors", three);
            // sortedCount is reset to 0 (as a byte, its field type) so the list builds up from
            // empty.
            GameDriver.set("GameCanvas", "sortedCount", (byte) 0);
            for (int i = 0; i < 3; i++) {
                three[i] = sprite.getDeclaredConstructor().newInstance();
                GameDriver.set(three[i], "slot", (short) i);
                // Slots 0, 1 and 2 get depths 40, 30 and 20 with flag 16 and are added in that
                // order, so the expected order 0, 1, 2 keeps the greatest depth first.
                GameDriver.set(three[i], "depth", (short) (40 - 10 * i));
                GameDriver.set(three[i], "flags", (short) 16);
                GameDriver.call("GameCanvas", "addToSortedList", three[i]);
            }
            order = order.clone();
        } finally {
            // Restoring actors and unpausing in finally happens even when a reflection step
            // throws.
            GameDriver.set("GameCanvas", "actors", actors);
            GameDriver.key(GameDriver.RIGHT_SOFT);
        }
        assertEquals(0, order[0]);
        assertEquals(1, order[1]);
        assertEquals(2, order[2]);
    }

    @Test
    public void b_shotsKillAnEnemyThatPaysGold() throws Exception {
        GameDriver.waitFor("a kill", () -> GameDriver.num("GameCanvas", "killCount") > 0);
        GameDriver.waitFor("the death animation to pay", () -> GameDriver.num(hero(), "gold") > 0);
    }

    @Test
    public void c_aDroppedPickupFillsEnergy() throws Exception {
        GameDriver.waitFor("a pickup", () -> pickup() != null);
        Object p = pickup();
        // Moving the hero onto the pickup's position collects it, and both energy and
        // energyCollected going up show that the pickup was taken.
        GameDriver.call(hero(), "setPosition", (short) GameDriver.num(p, "posX"), (short) GameDriver.num(p, "posY"));
        GameDriver.waitFor("energy", () -> heroNum("energy") > 0);
        assertTrue(GameDriver.num("GameCanvas", "energyCollected") > 0);
    }

    /**
     * A pickup is an actor of category 109 with flag bit 16 set and bit 64 clear. The first match
     * in actors order is returned, or null when none matches.
     */
    static Object pickup() throws Exception {
        for (Object a : (Object[]) GameDriver.get("GameCanvas", "actors")) {
            if (a != null && GameDriver.num(a, "category") == 109 && (GameDriver.num(a, "flags") & 16) != 0
                    && (GameDriver.num(a, "flags") & 64) == 0) {
                return a;
            }
        }
        return null;
    }

    @Test
    public void d_energyPast400CarriesOverIntoAnUpgradeThatZeroApplies() throws Exception {
        // Energy 390 plus 30 is 420, which passes 400, so one pendingUpgrade is set and 420 - 400
        // = 20 stays as energy.
        GameDriver.set(hero(), "energy", (short) 390);
        GameDriver.call(hero(), "addEnergy", 30);
        assertEquals("the excess carries over", 20, heroNum("energy"));
        assertEquals(1, heroNum("pendingUpgrade"));
        assertEquals("the hint is shown", 1, GameDriver.num("LabelPainter", "currentMessage"));
        // With pendingUpgrade forced to 2, key 0 applies it, clears the pending value and leaves
        // parts[0] at id 1 with weapon id 1.
        GameDriver.set(hero(), "pendingUpgrade", (byte) 2);
        GameDriver.key(KEY_0);
        assertEquals(0, heroNum("pendingUpgrade"));
        Object[] parts = (Object[]) GameDriver.get(hero(), "parts");
        assertEquals("the cannon moved one level up its chain", 1, GameDriver.num(parts[0], "id"));
        assertEquals("the next weapon is equipped", 1, GameDriver.num(GameDriver.get(hero(), "weapon"), "weaponId"));
    }

    @Test
    public void e_anUpgradeOfAMaxedPartStaysPending() throws Exception {
        Object[] parts = (Object[]) GameDriver.get(hero(), "parts");
        // With parts[0] at id 2 and pendingUpgrade 2, hasPendingAction is expected to be false,
        // and key 0 changes neither value.
        GameDriver.set(parts[0], "id", (short) 2);
        GameDriver.set(hero(), "pendingUpgrade", (byte) 2);
        assertFalse(GameDriver.call(hero(), "hasPendingAction") == Boolean.TRUE);
        GameDriver.key(KEY_0);
        assertEquals(2, heroNum("pendingUpgrade"));
        assertEquals(2, GameDriver.num(parts[0], "id"));
        // Clearing pendingUpgrade here keeps later tests from applying the leftover upgrade.
        GameDriver.set(hero(), "pendingUpgrade", (byte) 0);
    }

    @Test
    public void f_fiveRunsTheSpecialAndSpendsOneCharge() throws Exception {
        // Stat 5 holds the special's charges: it goes from 2 before key 5 to 1 after the special's
        // state 4 ends in state 3.
        stats()[5] = 2;
        GameDriver.key(KEY_5);
        GameDriver.waitFor("the special", () -> heroNum("state") == 4);
        GameDriver.waitFor("its end", () -> heroNum("state") == 3);
        GameDriver.frames(5);
        assertEquals(1, stats()[5]);
        assertEquals(Boolean.FALSE, GameDriver.get("GameCanvas", "cutsceneActive"));
    }

    @Test
    public void g_aHitHurtsOnceUntilTheCooldownEnds() throws Exception {
        // Cooldown 0 lets the first hit land, and the second hit, sent straight after, meets the
        // cooldown that the first one set.
        GameDriver.set(hero(), "cooldown", (short) 0);
        int hp = stats()[0];
        int taken = GameDriver.num("GameCanvas", "damageTaken");
        GameDriver.call(hero(), "applyDamage", -10);
        assertEquals(hp - 10, stats()[0]);
        assertEquals(taken + 10, GameDriver.num("GameCanvas", "damageTaken"));
        GameDriver.call(hero(), "applyDamage", -10);
        assertEquals("a hit during the cooldown is ignored", hp - 10, stats()[0]);
        // The hp bar target is a whole percent of stat 1: for example, hp 100 and stat 1 200 after
        // a 10 hit give 100 * 90 / 200 = 45.
        assertEquals("the hp bar follows", 100 * (hp - 10) / stats()[1], GameDriver.num("LabelPainter", "targetHp"));
    }

    /**
     * This returns the first actor of that category in actors order, or null when there is none.
     */
    static Object actorOfCategory(int category) throws Exception {
        for (Object a : (Object[]) GameDriver.get("GameCanvas", "actors")) {
            if (a != null && GameDriver.num(a, "category") == category) {
                return a;
            }
        }
        return null;
    }

    @Test
    public void gb_theScrollSpeedActorStepsTheScrollToItsTarget() throws Exception {
        assertEquals(-1, GameDriver.num("GameCanvas", "scrollSpeed"));
        // Moving cameraY to 1150 is expected to trigger the actor that changes the scroll speed
        // from -1. The speed must then reach -2 and still be -2 three frames later.
        GameDriver.set("GameCanvas", "cameraY", 1150);
        GameDriver.waitFor("the new scroll speed", () -> GameDriver.num("GameCanvas", "scrollSpeed") == -2);
        GameDriver.frames(3);
        assertEquals("it stops at its target", -2, GameDriver.num("GameCanvas", "scrollSpeed"));
    }

    @Test
    public void gc_theBossTakesAQuarterOfEachHitAndItsDeathPays() throws Exception {
        // The boss is looked up by category 90 before the camera moves.
        Object boss = actorOfCategory(90);
        GameDriver.set("GameCanvas", "cameraY", 600);
        GameDriver.call(hero(), "setPosition", (short) 120, (short) 880);
        // Camera 600 and the hero at (120, 880) wake the boss, and no damage is applied until flag
        // bit 4096 is seen.
        GameDriver.waitFor("the boss to wake", () -> (GameDriver.num(boss, "flags") & 4096) != 0);
        short[] bossStats = (short[]) GameDriver.get(boss, "stats");
        int hp = bossStats[0];
        // A hit of 40 takes only 10 off the boss, a quarter of it.
        GameDriver.call(boss, "applyDamage", -40);
        assertEquals(hp - 10, bossStats[0]);
        int gold = heroNum("gold");
        // Energy is compared as energy + 400 * pendingUpgrade, so a rollover into an upgrade does
        // not hide the reward: 398 plus 4 becomes 2 with one pending, and 2 + 400 = 402 either
        // way.
        int energy = heroNum("energy") + 400 * heroNum("pendingUpgrade");
        // At hp 1, a hit of 8 (2 after the quarter) kills the boss into state 1, after which gold
        // must rise by boss stat 11 and energy by 4.
        bossStats[0] = 1;
        GameDriver.call(boss, "applyDamage", -8);
        assertEquals(1, GameDriver.num(boss, "state"));
        GameDriver.waitFor("the reward", () -> heroNum("gold") == gold + bossStats[11]);
        assertEquals(energy + 4, heroNum("energy") + 400 * heroNum("pendingUpgrade"));
    }

    @Test
    public void h_deathOpensTheGameOverMenuAndContinueRespawns() throws Exception {
        // Entry 5 of the effectStats row for the hero's stage is set to -1 so that the respawn
        // leaves parts[1] null. The original value goes back once play resumes.
        short[] heroRow = ((short[][]) GameDriver.get("GameDataLoader", "effectStats"))[heroNum("stage")];
        short secondPart = heroRow[5];
        heroRow[5] = -1;
        GameDriver.set(hero(), "cooldown", (short) 0);
        // hp 5 against a hit of 10 kills the hero into state 1, which opens node 3 in state 11,
        // and SELECT on its first row continues.
        stats()[0] = 5;
        GameDriver.call(hero(), "applyDamage", -10);
        assertEquals(1, heroNum("state"));
        GameDriver.waitState(11);
        assertEquals(3, GameDriver.num(GameDriver.get("LabelPainter", "current"), "nodeId"));
        GameDriver.frames(3);
        GameDriver.key(GameDriver.SELECT);
        GameDriver.waitState(3);
        heroRow[5] = secondPart;
        // After Continue, hp is refilled to stat 1 and the hero is in state 5.
        assertEquals(stats()[1], stats()[0]);
        assertEquals(5, heroNum("state"));
        Object[] parts = (Object[]) GameDriver.get(hero(), "parts");
        assertTrue("an unset part entry leaves its slot empty", parts[0] != null && parts[1] == null && parts[2] != null);
        assertEquals("", GameDriver.problems());
    }
}
