package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import actor.Actor;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs the real MIDlet in a headless MicroEmulator and presses the phone's keys on its canvas
final class Play {
    /**
     * Negative codes for the soft keys and fire; digit keys are passed as their chars.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5;
    static GameCanvas canvas;
    static final ByteArrayOutputStream errors = new ByteArrayOutputStream();
    /**
     * How much of 'errors' newStackTraces has already handed out.
     */
    static int errorsSeen;
    // Every screen shown since the start, in order (sampled every 5 ms; a screen lasts at least one 70 ms frame)
    static final List<Integer> screens = Collections.synchronizedList(new ArrayList<>());

    static GameCanvas start() throws Exception {
        PrintStream console = System.err;
        // Every byte goes both to the buffer and to the real console.
        System.setErr(new PrintStream(new OutputStream() {
            public void write(int b) {
                errors.write(b);
                console.write(b);
            }
        }, true));
        // Daemon, so the JVM can end with the emulator still running; 240 x 320 matches the
        // screenshots in ProgressTest.
        Thread emulator = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                "--resizableDevice", "240", "320", "MIDLET.Midlet"}));
        emulator.setDaemon(true);
        emulator.start();
        // Up to 10 s; if the canvas never shows, start returns null.
        for (int i = 0; i < 200 && canvas == null; i++) {
            Thread.sleep(50);
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            // the MIDlet makes its own Display: a second getDisplay call racing it could replace it
            if (midlet != null && MIDletBridge.getMIDletAccess(midlet).getDisplayAccess() != null
                    && Display.getDisplay(midlet).getCurrent() instanceof GameCanvas) {
                canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
            }
        }
        Thread sampler = new Thread(() -> {
            // Never ends; it records only changes, so each screen goes in once per visit, and the
            // -1 start makes the first screen always count.
            for (int last = -1;; LockSupport.parkNanos(5_000_000)) {
                int screen = GameCanvas.screenId;
                if (screen != last) {
                    screens.add(last = screen);
                }
            }
        });
        sampler.setDaemon(true);
        sampler.start();
        return canvas;
    }

    /**
     * Static GameCanvas fields as int; value() serves booleans and arrays.
     */
    static int field(String name) throws Exception {
        return ((Number) value(name)).intValue();
    }

    static Object value(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    // The stack traces printed on System.err since the last call ("" if none), less javax.sound ones:
    // this machine has no sound device, and MicroEmulator prints that when it opens a MIDI player
    static String newStackTraces() {
        String all = errors.toString();
        // Only text after what the last call saw, so each trace is returned once.
        String fresh = all.substring(errorsSeen);
        errorsSeen = all.length();
        StringBuilder kept = new StringBuilder();
        // Splits only at lines not starting with a tab, space or "Caused by", keeping a trace, its
        // "at" lines and its causes together; text without an "at" line is dropped.
        for (String trace : fresh.split("\n(?![\t ]|Caused by)")) {
            if (trace.contains("\tat ") && !trace.startsWith("javax.sound.")) {
                kept.append(trace).append('\n');
            }
        }
        return kept.toString();
    }

    // Moves the main menu cursor to the item with 6, then chooses it with 5
    static void choose(int item) throws Exception {
        waitScreen(3, 5);
        // Gives up after 7 presses; 5 then picks whatever item is current.
        for (int i = 0; i < 7 && field("mainMenuIndex") != item; i++) {
            press('6');
        }
        press(FIRE);
    }

    // Waits for a running fade to end, holds the key for three frames, then waits until the game took it
    static void press(int key) throws Exception {
        awaitInput();
        canvas.keyPressed(key);
        // 210 ms is three 70 ms frames; the sleep after the release gives three more for the game
        // to act.
        Thread.sleep(210);
        canvas.keyReleased(key);
        // A slow frame (opening the music) may still hold the key states in the queue
        for (int i = 0; i < 100 && field("keyQueueHead") != field("keyQueueTail"); i++) {
            Thread.sleep(20);
        }
        Thread.sleep(210);
    }

    // From the sound choice through Start, Lone Wolf and stage 1 level 1 into play
    static void startLevel() throws Exception {
        start();
        waitScreen(1, 10);
        // Answers the sound choice with the left soft key.
        press(LEFT_SOFT);
        newGame();
    }

    // From the main menu through Start, Lone Wolf and stage 1 level 1 into play
    static void newGame() throws Exception {
        choose(0);
        waitScreen(101, 5);
        press(FIRE);
        waitScreen(102, 5);
        press(FIRE);
        // Loading a level can take up to 40 s.
        waitScreen(15, 40);
        // The opening briefing
        until(() -> GameCanvas.screenId == 104, 5);
        talk(0, 6);
        until(() -> Actor.player != null, 5);
        awaitInput();
    }

    // The dialogue of these lines is shown: 5 to its end. Each tap takes two frames (pressed, released):
    // one shows the whole page, the next turns it
    static void talk(int firstLine, int lastLine) throws Exception {
        assertEquals(104, GameCanvas.screenId);
        assertEquals(firstLine, GameCanvas.textFirstLine);
        assertEquals(lastLine, GameCanvas.textLastLine);
        for (int i = 0; i < 300 && GameCanvas.screenId == 104; i++) {
            awaitInput();
            // No sleep between press and release: the game sees them in two frames through its key
            // queue.
            canvas.keyPressed(FIRE);
            canvas.keyReleased(FIRE);
            for (int j = 0; j < 100 && field("keyQueueHead") != field("keyQueueTail"); j++) {
                Thread.sleep(10);
            }
        }
    }

    // From play through the pause menu's Back to menu (its fourth item) and Yes to the main menu
    static void backToMenu() throws Exception {
        press(LEFT_SOFT);
        // Three presses reach Back to menu only if the menu opens on Continue (0).
        for (int i = 0; i < 3; i++) {
            press('8');
        }
        press(FIRE);
        assertTrue(waitScreen(92, 5));
        press(FIRE);
    }

    // Waits until a running fade ends and the game takes keys again
    static void awaitInput() throws Exception {
        // inputReady is 0 during a fade; after 2 s this returns without failing.
        for (int i = 0; i < 100 && field("inputReady") == 0; i++) {
            Thread.sleep(20);
        }
    }

    static void hold(int key, int millis) throws Exception {
        canvas.keyPressed(key);
        Thread.sleep(millis);
        canvas.keyReleased(key);
        Thread.sleep(140);
    }

    // Puts the player and the camera at a map position
    static void moveTo(int x) throws Exception {
        // The camera sits 48 pixels left of the player, never below 0; x = 120 gives cameraX 72
        // and posX 30720.
        GameCanvas.cameraX = Math.max(0, x - 48);
        Actor.player.posX = x << 8;
        GameCanvas.clearScreenPending = true;
        // Four frames for the game to draw the new position.
        Thread.sleep(280);
    }

    static boolean until(BooleanSupplier condition, int seconds) throws Exception {
        for (int i = 0; i < seconds * 20 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        // Checked once more after the wait, so the result is the state at the timeout.
        return condition.getAsBoolean();
    }

    // The active actors of a type
    static int count(int type) {
        return actors(type).size();
    }

    static List<Actor> actors(int type) {
        List<Actor> found = new ArrayList<>();
        // The active actors form a list linked through shellNext from activeHead; a negative index
        // ends it.
        for (int i = GameCanvas.activeHead; i >= 0; i = GameCanvas.shellNext[i]) {
            if (GameCanvas.actors[i].type == type) {
                found.add(GameCanvas.actors[i]);
            }
        }
        return found;
    }

    static boolean waitScreen(int screen, int seconds) throws Exception {
        for (int i = 0; i < seconds * 20 && GameCanvas.screenId != screen; i++) {
            Thread.sleep(50);
        }
        // Lets the frame that changed the screen (and loaded it) end
        for (int i = 0, frame = field("frameTimer"); i < 100 && field("frameTimer") == frame; i++) {
            Thread.sleep(10);
        }
        // False on timeout instead of an exception; callers that need the screen assert it.
        return GameCanvas.screenId == screen;
    }
}
