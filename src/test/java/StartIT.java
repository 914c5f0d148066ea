import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1 and 14: the real start through the logos and the music question to the main menu. */
public class StartIT {
    @Test
    public void startsThroughTheMusicQuestionToTheMainMenu() throws Exception {
        GameDriver.start();
        assertTrue("the forum SDK object is made at start", GameDriver.get("ForumController", "forum") != null);
        GameDriver.key(GameDriver.LEFT_SOFT);
        GameDriver.waitState(1);
        assertEquals(true, GameDriver.get("SoundManager", "enabled"));
        assertEquals(0, GameDriver.get("SoundManager", "currentId"));
        GameDriver.frames(10);
        assertEquals("", GameDriver.problems());
    }
}
