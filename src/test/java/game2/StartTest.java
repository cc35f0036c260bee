/*
 * Starts the MIDlet in the emulator, waits up to 5 s for the canvas's screen graphics, then checks
 * that the frame timer advances within 500 ms.
 */
package game2;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void midletShowsThePaintingGameCanvas() throws Exception {
        assertNotNull(Play.start());
        for (int i = 0; i < 100 && GameCanvas.screenGraphics == null; i++) {
            Thread.sleep(50);
        }
        assertNotNull(GameCanvas.screenGraphics);
        int frames = Play.field("frameTimer");
        Thread.sleep(500);
        assertTrue(Play.field("frameTimer") > frames);
    }
}
