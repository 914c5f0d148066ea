/*
 * Plays looping background music through the Mobile Media API. It holds one Player at a time,
 * built from a resource path by createPlayer and kept in static fields with its track id and
 * VolumeControl. playTrack reuses the player when the same id is asked for again; otherwise it
 * closes the player through stopPlayer and builds a new one. setVolume, pause and resume all work
 * through playTrack and stopPlayer. enabled gates playTrack, pause and resume, and setVolume turns
 * it off at volume zero.
 */
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/** MIDI/audio playback controller */
public final class SoundManager implements PlayerListener {

    /** Whether audio is enabled */
    public static boolean enabled;
    /** Volume level (0-100) */
    public static byte volume;
    private static SoundManager instance = null;

    private static VolumeControl volumeControl = null;

    private static byte activeCount = 0;
    private static Player player = null;
    private static int currentId = -1;

    /** Sound effect file names (not referenced) */
    private static final String[] SFX_NAMES = {
            "a1.wav", "a2.wav", "a3.wav", "a4.wav",
            "ac.wav", "am.wav", "hurt.wav", "skill.wav",
            "sprint.wav", "levup.wav", "dialog.wav"
    };

    static {
        enabled = false;
        volume = 50;
    }

    /** Supported audio formats */
    private static final String[][] MIME_TYPES = {
            {"mid", "audio/midi"},
            {"amr", "audio/amr"},
            {"wav", "audio/x-wav"}
    };

    /** Initialize the sound manager. Call once at startup. */
    public static final void init() {
        instance = new SoundManager();
    }

    // ================================================================
    // PlayerListener callbacks
    // ================================================================

    public void playerUpdate(Player source, String event, Object evtData) {
        if (event.equals("started")) {
            // nothing to do on start
        } else if (event.equals("endOfMedia")) {
            // Each finished playback lowers activeCount and detaches the shared listener instance.
            activeCount = (byte) (activeCount - 1);
            source.removePlayerListener(instance);
        }
    }

    // ================================================================
    // Playback controls
    // ================================================================

    /** Play background music track (MIDI file numbered trackId.mid) */
    public static void playTrack(int trackId) {
        if (!enabled) {
            return;
        }
        // A new player is built only for a different track or after stopPlayer dropped the old
        // one. stopPlayer clears enabled, so it is set again before loading.
        if (trackId != currentId || player == null) {
            stopPlayer();
            enabled = true;
            player = createPlayer(
                    new StringBuffer("/bin/sound/")
                            .append(trackId).append(".mid").toString()
            );
        }
        currentId = trackId;
        Player p = player;
        // No player could be made for the track: the error is printed and nothing plays.
        if (p == null) {
            return;
        }

        try {
            switch (p.getState()) {
                // REALIZED falls through to PREFETCHED, so an idle player loops forever from time
                // zero. Because stop returns a started player to PREFETCHED, resume also lands
                // here and restarts the track from its beginning.
                case Player.REALIZED /*200*/:

                case Player.PREFETCHED /*300*/:

                    p.setLoopCount(-1);
                    p.setMediaTime(0L);
                    p.start();
                    break;
                case Player.STARTED /*400*/:
                    // A track already playing is rewound when asked for again, unless it is within
                    // its first 50 microseconds, the unit getMediaTime uses.
                    if (p.getMediaTime() > 50) {
                        p.setMediaTime(0L);
                        break;
                    }
                    break;
            }
        } catch (Exception e) {
            Exception exc = e;
            exc.printStackTrace();
        }
        volumeControl = null;
        // The control is fetched again on each call, so it belongs to the current player;
        // setVolume uses it whenever player is set.
        volumeControl = (VolumeControl) ((Controllable) player).getControl("VolumeControl");

        volumeControl.setMute(false);
        volumeControl.setLevel(volume);
    }

    /** Stop and close the current player and disable audio */
    private static void stopPlayer() {
        enabled = false;
        if (player == null) {
            return;
        }

        Player p = player;

        try {
            p.stop();
        } catch (Exception e) {
            Exception exc = e;
            exc.printStackTrace();
        }
        // The stopped player is released; playTrack makes a new one.
        p.close();
        player = null;
        currentId = -1;
    }

    /** Set volume (0 = disable, 1-100 = volume level) */
    public static void setVolume(byte level) {
        // Zero or less stores volume 0 and stops playback, so -5 gives 0.
        if (level <= 0) {
            volume = 0;
            if (enabled) {
                stopPlayer();
            }
            return;
        }
        // Levels above 100 are clamped, so 120 stores 100. Turning sound back on starts the
        // current map's track, or track 0 when there is no map.
        volume = level > 100 ? (byte) 100 : level;
        if (!enabled) {
            enabled = true;
            if (GameCanvas.currentMap != null) {
                playTrack(GameCanvas.currentMap.musicTrack);
            } else {
                playTrack(0);
            }
        }

        if (player != null) {
            volumeControl.setLevel(volume);
        }
    }

    /** Pause current playback */
    public static void pause() {
        if (!enabled) {
            return;
        }
        try {
            player.stop();
        } catch (Exception e) {
            Exception exc = e;
            exc.printStackTrace();
        }
    }

    /** Resume playback of current track */
    public static void resume() {
        if (!enabled) {
            return;
        }
        try {
            if (GameCanvas.currentMap != null) {
                playTrack(GameCanvas.currentMap.musicTrack);
            } else {
                playTrack(0);
            }
        } catch (Exception e) {
            Exception exc = e;
            exc.printStackTrace();
        }
    }

    /** Create a Player for the given resource path */
    private static Player createPlayer(String resPath) {
        InputStream is = "".getClass().getResourceAsStream(resPath);
        Player p = null;
        try {
            String mime = null;
            // The suffix table is scanned from its last entry down, so "/bin/sound/3.mid" matches
            // "mid" and gets audio/midi. A path with no listed suffix passes a null type to
            // Manager.createPlayer.
            int i = MIME_TYPES.length;
            while (true) {
                i--;
                if (i >= 0) {
                    if (resPath.endsWith(MIME_TYPES[i][0])) {
                        mime = MIME_TYPES[i][1];
                        break;
                    }
                } else {
                    break;
                }
            }
            p = Manager.createPlayer(is, mime);

            // Realizing and prefetching here leaves a new player in PREFETCHED, the state
            // playTrack starts from. On failure the error is printed and whatever player exists,
            // possibly null, is returned.
            p.realize();

            p.prefetch();

            is.close();
        } catch (Exception e) {
            Exception exc = e;
            exc.printStackTrace();
        }
        return p;
    }
}
