/*
 * Runs the packaged game through GameDriver: one test walks the start from the logos to the main
 * menu, and the other checks that AnimationData.read gives the same fields whether a split file
 * arrives whole or one byte per read.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.jar.JarFile;

import org.junit.Test;

/** Job 1 and 14: the real start through the logos and the music question to the main menu. */
public class StartIT {
    @Test
    public void startsThroughTheMusicQuestionToTheMainMenu() throws Exception {
        GameDriver.start();
        assertTrue("the forum SDK object is made at start", GameDriver.get("ForumController", "forum") != null);
        GameDriver.key(GameDriver.LEFT_SOFT);
        // The left soft key is expected to answer the music question so that sound stays enabled
        // with track 0 current.
        GameDriver.waitState(1);
        assertEquals(true, GameDriver.get("SoundManager", "enabled"));
        assertEquals(0, GameDriver.get("SoundManager", "currentId"));
        GameDriver.frames(10);
        assertEquals("", GameDriver.problems());
    }

    @Test
    public void aSplitFileReadsAlikeFromAStreamThatDeliversOneByteAtATime() throws Exception {
        GameDriver.start();
        byte[] file;
        try (JarFile jar = new JarFile(System.getProperty("game.jar"))) {
            // The jar entry must record its size, because that size fixes the buffer that
            // readFully then fills exactly.
            file = new byte[(int) jar.getEntry("bin/split/11.a").getSize()];
            new DataInputStream(jar.getInputStream(jar.getEntry("bin/split/11.a"))).readFully(file);
        }
        InputStream trickle = new FilterInputStream(new ByteArrayInputStream(file)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Each bulk read returns at most one byte, so a reader that expects one read to
                // fill its buffer would give different data.
                return super.read(b, off, Math.min(len, 1));
            }
        };
        Object whole = GameDriver.call("AnimationData", "read", new DataInputStream(new ByteArrayInputStream(file)));
        Object slow = GameDriver.call("AnimationData", "read", new DataInputStream(trickle));
        for (String f : new String[] {"frameData", "frameLengths", "groupIndex", "groupSizes", "groupStart", "stats"}) {
            // deepEquals compares arrays element by element, nested arrays included.
            assertTrue(f, Objects.deepEquals(GameDriver.get(whole, f), GameDriver.get(slow, f)));
        }
    }
}
