/*
 * Plays level 0 in three steps that share one game, kept in order by method name. Step1 lets the
 * first soldier (41) wound the player before it dies. Then walking back to x 120 must add 10 ammo
 * and 500 points. Step2 leaves two chances and one hit point, so the player dies twice. The first
 * death spends a chance and refills health. The second reaches the offer screen (32), where the
 * left soft key sends and no completed send is counted. Step3 checks that a new game clears
 * missionStats.
 */
package game2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import actor.Actor;
import game.SmsSender;

// Enemies fight back, the game-over offer ends unpaid, then a new game starts clean
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelFightTest {

    @Test
    public void step1EnemiesSpawnShootBackAndDieWhilePickupsCount() throws Exception {
        Play.startLevel();
        assertEquals(0, Play.count(41));
        Play.moveTo(250);
        assertTrue(Play.until(() -> Play.count(41) == 1, 3));
        assertTrue(Play.until(() -> Actor.player.hp[0] < 10, 10));
        Play.until(() -> Actor.player.subState == 0, 3);
        Play.canvas.keyPressed(Play.FIRE);
        assertTrue(Play.until(() -> GameCanvas.missionStats[0] == 1, 10));
        Play.canvas.keyReleased(Play.FIRE);
        assertEquals(0, Play.count(41));
        int score = GameCanvas.score;
        int ammo = Actor.ammo;
        Play.moveTo(120);
        assertTrue(Play.until(() -> Actor.ammo == ammo + 10, 2));
        assertEquals(score + 500, GameCanvas.score);
    }

    @Test
    public void step2HitDieLoseALifeThenGameOverOfferEndsUnpaid() throws Exception {
        Actor.chances = 2;
        Actor.player.hp[0] = 1;
        Play.moveTo(560);
        // Waits for frame 25 and then 26 before checking that one chance was spent and health was
        // refilled.
        assertTrue(Play.until(() -> Actor.player.frame == 25, 15));
        assertTrue(Play.until(() -> Actor.player.frame == 26, 5));
        assertEquals(1, Actor.chances);
        assertEquals(Actor.player.hp[1], Actor.player.hp[0]);
        Actor.player.hp[0] = 1;
        assertTrue(Play.waitScreen(32, 20));
        assertEquals(0, Actor.chances);
        Play.press(Play.LEFT_SOFT);
        assertTrue(Play.waitScreen(3, 5));
        assertEquals(0, SmsSender.completedCounts[1]);
    }

    @Test
    public void step3NewGameAfterGameOverCountsFromZeroAndMeetsTheFirstSoldier() throws Exception {
        Play.newGame();
        assertArrayEquals(new int[4], GameCanvas.missionStats);
        Play.moveTo(560);
        assertTrue(Play.until(() -> Play.count(42) == 1, 3));
    }
}
