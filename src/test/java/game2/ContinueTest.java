/*
 * Declines sound on screen 1, then takes main menu item 1, Continue. With no save (savedHeroIndex
 * -1), loading (screen 12) must start with hero 0 and level 0.
 */
package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import game.SoundManager;

public class ContinueTest {

    @Test
    public void continueWithNoSaveLoadsLevel0AsHero0() throws Exception {
        Play.start();
        assertTrue(Play.waitScreen(1, 10));
        Play.press(Play.RIGHT_SOFT);
        assertFalse(SoundManager.soundEnabled);
        assertTrue(Play.waitScreen(3, 5));
        assertEquals(-1, Play.field("savedHeroIndex"));
        Play.newStackTraces(); // the start is MenuTest's
        Play.choose(1);
        assertTrue(Play.waitScreen(12, 5));
        assertEquals(0, GameCanvas.heroIndex);
        assertEquals(0, GameCanvas.levelIndex);
        assertEquals("", Play.newStackTraces());
    }
}
