/*
 * Checks Exit end to end through GameDriver, reading GameCanvas menu fields by reflection after
 * each key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 2's Exit: it asks; back cancels; confirm ends the frame loop and destroys the MIDlet. */
public class ExitIT {
    @Test
    public void exitAsksThenDestroysTheMidlet() throws Exception {
        GameDriver.toMainMenu();
        // From the menu's starting row, one UP lands on index 8.
        GameDriver.key(GameDriver.UP);
        assertEquals(8, ((Number) GameDriver.get("GameCanvas", "menuIndex")).intValue());
        // Lets the cursor move settle before confirming.
        GameDriver.frames(4);
        GameDriver.key(GameDriver.SELECT);
        assertEquals(8, ((Number) GameDriver.get("GameCanvas", "menuState")).intValue());
        GameDriver.key(GameDriver.RIGHT_SOFT);
        assertEquals(-1, ((Number) GameDriver.get("GameCanvas", "menuState")).intValue());
        // The first SELECT reopens the question and the second confirms it.
        GameDriver.key(GameDriver.SELECT);
        GameDriver.key(GameDriver.SELECT);
        GameDriver.waitFor("the MIDlet to be destroyed", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != GameDriver.midlet);
        assertTrue(GameDriver.get("GameCanvas", "running") == Boolean.FALSE);
    }
}
