/*
 * Plays level 0 to its exit and follows the result through the tally, the level 1 load and the
 * save, then back to the stage select. The soldier (type 41) is shot first, so missionStats[0]
 * counts one kill. Fire is pressed until the counted score reaches the total, at most eight times.
 * loadSave is private, so it is called by reflection. Its true result and savedLevel 1 show that
 * loading wrote the save.
 */
package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

import actor.Actor;

// The exit counts the mission, saves and loads level 1; the stage select offers nothing past the full-version offer
public class LevelExitTest {

    @Test
    public void exitCountsTheMissionSavesAndLoadsLevel1() throws Exception {
        Play.startLevel();
        Play.moveTo(250);
        Play.until(() -> Actor.player.subState == 0 && Play.count(41) == 1, 5);
        Play.canvas.keyPressed(Play.FIRE);
        assertTrue(Play.until(() -> GameCanvas.missionStats[0] == 1, 10));
        Play.canvas.keyReleased(Play.FIRE);
        Play.moveTo(600);
        Play.moveTo(890);
        Play.hold('6', 500);
        assertTrue(Play.waitScreen(103, 5));
        assertEquals(1, GameCanvas.missionStats[0]);
        int total = Play.field("totalScore");
        assertTrue(total >= 100);
        for (int i = 0; i < 8 && Play.field("countedScore") != total; i++) {
            Play.press(Play.FIRE);
        }
        assertEquals(total, Play.field("countedScore"));
        int score = GameCanvas.score;
        Play.press('0');
        assertTrue(Play.waitScreen(12, 5));
        assertEquals(1, GameCanvas.levelIndex);
        // By the time loading starts, the tallied total has been added to the running score.
        assertEquals(score + total, GameCanvas.score);
        assertTrue(Play.waitScreen(15, 40));
        Method loadSave = GameCanvas.class.getDeclaredMethod("loadSave");
        loadSave.setAccessible(true);
        assertEquals(true, loadSave.invoke(null));
        assertEquals(1, Play.field("savedLevel"));
        // Unpaid, the stage select offers level 0 only
        assertTrue(Play.waitScreen(104, 5));
        Play.talk(19, 19);
        Play.backToMenu();
        Play.choose(0);
        assertTrue(Play.waitScreen(101, 5));
        Play.press(Play.FIRE);
        assertTrue(Play.waitScreen(102, 8));
        Play.press('8');
        Play.press('6');
        assertEquals(0, Play.field("stageRow"));
        assertEquals(0, Play.field("stageIndex"));
    }
}
