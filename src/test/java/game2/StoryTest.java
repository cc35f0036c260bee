package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import actor.Actor;

// The story: a new game opens with the briefing, and the full-attack hint on level 2 pays the coin that key 7 needs
public class StoryTest {

    @Test
    public void briefingOpensTheGameAndTheLevel2HintGivesTheCoinForTheFullAttack() throws Exception {
        Play.startLevel(); // shows the briefing, lines 0-6, before play
        // Skips to level 2, whose hint appears as play starts.
        ProgressTest.finishLevel(2);
        assertTrue(Play.waitScreen(15, 40));
        assertEquals(2, GameCanvas.levelIndex);
        assertTrue(Play.until(() -> GameCanvas.screenId == 104, 5));
        assertEquals(0, Actor.coins);
        Play.talk(24, 26);
        assertEquals(1, Actor.coins);
        // Key 7 is pressed once the player is idle; the wait's result is not checked.
        Play.until(() -> Actor.player.subState == 0 && Actor.player.frame == 0, 3);
        Play.canvas.keyPressed('7');
        // The full attack must make one actor of type 39 and spend the coin.
        assertTrue(Play.until(() -> Play.count(39) == 1, 1));
        Play.canvas.keyReleased('7');
        assertEquals(0, Actor.coins);
    }
}
