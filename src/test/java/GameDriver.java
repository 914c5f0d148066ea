import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** Starts CMIDlet from the built jar in MicroEmulator (headless) and drives it as a player: keys, taps, waits. */
final class GameDriver {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final ByteArrayOutputStream log = new ByteArrayOutputStream();
    static MIDlet midlet;
    static ClassLoader game;
    static Canvas canvas;
    static org.microemu.DisplayAccess display;

    /** Starts the MIDlet once for this JVM and waits for the music question. */
    static void start() throws Exception {
        if (midlet != null) {
            return;
        }
        final PrintStream out = System.out;
        PrintStream tee = new PrintStream(new java.io.OutputStream() {
            public void write(int b) {
                log.write(b);
                out.write(b);
            }
        }, true);
        System.setOut(tee);
        System.setErr(tee);
        Thread t = new Thread(() -> org.microemu.app.Headless.main(new String[] {
            "--device", "org/microemu/device/large/device.xml", "--rms", "memory", System.getProperty("game.jar")}));
        t.setDaemon(true);
        t.start();
        long end = System.currentTimeMillis() + 30000;
        MIDlet m;
        do {
            Thread.sleep(100);
            m = org.microemu.MIDletBridge.getCurrentMIDlet();
        } while ((m == null || !m.getClass().getName().equals("CMIDlet")) && System.currentTimeMillis() < end);
        midlet = m;
        game = m.getClass().getClassLoader();
        waitFor("the canvas", () -> Display.getDisplay(midlet).getCurrent() instanceof Canvas);
        canvas = (Canvas) Display.getDisplay(midlet).getCurrent();
        display = org.microemu.MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        waitState(14);
    }

    /** From the start through the music question (left soft: music on) to the main menu. */
    static void toMainMenu() throws Exception {
        start();
        key(LEFT_SOFT);
        waitState(1);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Check c) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + get("GameCanvas", "gameState") + ")");
            }
            Thread.sleep(20);
        }
    }

    static void waitState(int s) throws Exception {
        waitFor("state " + s, () -> ((Number) get("GameCanvas", "gameState")).intValue() == s);
    }

    static int state() throws Exception {
        return num("GameCanvas", "gameState");
    }

    /** Main menu: moves the cursor to item i and confirms it. */
    static void menuItem(int i) throws Exception {
        while (num("GameCanvas", "menuIndex") != i) {
            key(num("GameCanvas", "menuIndex") < i ? DOWN : UP);
            waitFor("the move", () -> num("GameCanvas", "menuMoveState") == 0);
        }
        key(SELECT);
    }

    /** In play: the pause menu's main-menu row, confirmed. */
    static void quitToMainMenu() throws Exception {
        key(RIGHT_SOFT);
        waitState(11);
        key(DOWN);
        key(DOWN);
        key(SELECT);
        key(SELECT);
        waitState(1);
    }

    /** New game from the main menu with no save: hero type and skin, story skipped, until the hero is under control. */
    static void newGame(int type, int skin) throws Exception {
        menuItem(0);
        waitFor("hero select", () -> state() == 11 && get("LabelPainter", "introFinished") == Boolean.TRUE);
        for (int i = 0; i < type; i++) {
            key(RIGHT);
        }
        for (int i = 0; i < skin; i++) {
            key(DOWN);
        }
        key(SELECT);
        waitState(16);
        key(RIGHT_SOFT);
        waitState(3);
        waitFor("the hero to fly in", () -> num(hero(), "state") == 3);
    }

    /** Waits a few frames of the game. */
    static void frames(int n) throws Exception {
        int start = ((Number) get("GameCanvas", "frameCount")).intValue();
        long end = System.currentTimeMillis() + 10000;
        while (Math.abs(((Number) get("GameCanvas", "frameCount")).intValue() - start) < n && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        Thread.sleep(n * 45L);
    }

    /** Hands an event to MicroEmulator's event thread, as its keypad and screen do, and waits until that thread has run it. */
    private static void post(Consumer<org.microemu.DisplayAccess> event) throws Exception {
        if (get("GameCanvas", "running") == Boolean.FALSE) {
            return; // the MIDlet is ending, and its event thread with it
        }
        event.accept(display);
        CountDownLatch done = new CountDownLatch(1);
        display.getDisplay().callSerially(done::countDown);
        done.await(20, TimeUnit.SECONDS);
    }

    /** Waits until the frame loop has taken every queued key snapshot, then one frame more. */
    static void drained() throws Exception {
        waitFor("the key queue", () -> num("KeyState", "queueHead") == num("KeyState", "queueTail")
                || get("GameCanvas", "running") == Boolean.FALSE);
        Thread.sleep(60);
    }

    /** A key press and release, as on the phone; returns once the game has handled both. */
    static void key(int code) throws Exception {
        hold(code, 0);
    }

    static void hold(int code, int ms) throws Exception {
        post(d -> d.keyPressed(code));
        drained();
        Thread.sleep(ms);
        post(d -> d.keyReleased(code));
        drained();
    }

    static void tap(int x, int y) throws Exception {
        post(d -> d.pointerPressed(x, y));
        drained();
        post(d -> d.pointerReleased(x, y));
        Thread.sleep(60);
    }

    private static Field field(Object owner, String cls, String name) throws Exception {
        Class<?> c = owner != null ? owner.getClass() : Class.forName(cls, true, game);
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                if (c == null) {
                    throw e;
                }
            }
        }
    }

    static Object get(String cls, String name) throws Exception {
        return field(null, cls, name).get(null);
    }

    static void set(String cls, String name, Object value) throws Exception {
        field(null, cls, name).set(null, value);
    }

    static Object get(Object owner, String name) throws Exception {
        return field(owner, null, name).get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner, null, name).set(owner, value);
    }

    static int num(String cls, String name) throws Exception {
        return ((Number) get(cls, name)).intValue();
    }

    static int num(Object owner, String name) throws Exception {
        return ((Number) get(owner, name)).intValue();
    }

    static Object hero() throws Exception {
        return get("GameCanvas", "hero");
    }

    /** The player's shot in the lowest slot of GameCanvas.effects, or null. */
    static Object playerShot() throws Exception {
        for (Object e : (Object[]) get("GameCanvas", "effects")) {
            if (e != null && get(e, "fromPlayer") == Boolean.TRUE) {
                return e;
            }
        }
        return null;
    }

    /** The hero's stat i. */
    static int stat(int i) throws Exception {
        return ((short[]) get(hero(), "stats"))[i];
    }

    static Object call(Object owner, String name, Object... args) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(owner, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object call(String cls, String name, Object... args) throws Exception {
        for (Method m : Class.forName(cls, true, game).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Exception and ERROR lines the game printed; MicroEmulator's warning about the missing sound device is left out. */
    static String problems() {
        StringBuilder b = new StringBuilder();
        boolean audio = false;
        for (String line : log.toString().split("\n")) {
            if (line.startsWith("\tat ") || line.startsWith("\t...")) {
                continue;
            }
            boolean header = line.contains("Exception") || line.contains("Error") || line.startsWith("ERROR >>");
            if (header && (line.contains("Midi") || line.contains("SourceDataLine") || line.contains("Can not open line"))) {
                audio = true;
                continue;
            }
            if (header && !(audio && line.startsWith("Caused by"))) {
                b.append(line).append('\n');
            }
        }
        return b.toString();
    }
}
