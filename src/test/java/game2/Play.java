package game2;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs the real MIDlet in a headless MicroEmulator and presses the phone's keys on its canvas
final class Play {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5;
    static GameCanvas canvas;

    static GameCanvas start() throws Exception {
        Thread emulator = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                "--resizableDevice", "240", "320", "MIDLET.Midlet"}));
        emulator.setDaemon(true);
        emulator.start();
        for (int i = 0; i < 200 && canvas == null; i++) {
            Thread.sleep(50);
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null && Display.getDisplay(midlet).getCurrent() instanceof GameCanvas) {
                canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
            }
        }
        return canvas;
    }

    static int field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return ((Number) f.get(null)).intValue();
    }

    // Waits for a running fade to end, then holds the key for three frames
    static void press(int key) throws Exception {
        for (int i = 0; i < 100 && field("inputReady") == 0; i++) {
            Thread.sleep(20);
        }
        canvas.keyPressed(key);
        Thread.sleep(210);
        canvas.keyReleased(key);
        Thread.sleep(210);
    }

    static boolean waitScreen(int screen, int seconds) throws Exception {
        for (int i = 0; i < seconds * 20 && GameCanvas.screenId != screen; i++) {
            Thread.sleep(50);
        }
        return GameCanvas.screenId == screen;
    }
}
