/*
 * Follows New Game to the loading screen. In the character select only slot 1 is unlocked, so 4
 * and 6 leave the cursor there, and that slot's bio names Lone Wolf and scrolls by itself.
 * Confirming the hero and then the stage must set heroIndex and levelIndex to 0. The recorded
 * screens must run 3, 101, 102, 12 in a row.
 */
package game2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void startOffersOnlyLoneWolfThenStageSelectThenLoading() throws Exception {
        Play.start();
        assertTrue(Play.waitScreen(1, 10));
        Play.press(Play.LEFT_SOFT);
        assertTrue(Play.waitScreen(3, 5));
        Play.newStackTraces(); // the start is MenuTest's
        Play.choose(0);
        assertTrue(Play.waitScreen(101, 5));
        assertArrayEquals(new boolean[] {false, true, false, false}, (boolean[]) Play.value("heroUnlocked"));
        for (int key : new int[] {'4', '6', '6'}) {
            Play.press(key);
            assertEquals(1, Play.field("selectedHead"));
        }
        assertTrue(((String[]) Play.value("characterBios"))[1].contains("\"Lone Wolf\""));
        int bio = Play.field("bioScrollX");
        Thread.sleep(200);
        assertNotEquals(bio, Play.field("bioScrollX"));
        Play.press(Play.FIRE);
        assertTrue(Play.waitScreen(102, 8));
        // Head slot 1 is selected, yet the hero index it sets is 0.
        assertEquals(0, GameCanvas.heroIndex);
        Play.press(Play.FIRE);
        assertTrue(Play.waitScreen(12, 5));
        assertEquals(0, GameCanvas.heroIndex);
        assertEquals(0, GameCanvas.levelIndex);
        assertTrue(Play.screens.toString(), Play.screens.toString().contains("3, 101, 102, 12"));
        assertEquals("", Play.newStackTraces());
    }
}
