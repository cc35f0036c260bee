package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import actor.Actor;
import game.SmsSender;

// Issue 4, jobs 3 and 4 in one play of level 0
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelFightTest {

    @Test // job 3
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

    @Test // job 4
    public void step2HitDieLoseALifeThenGameOverOfferEndsUnpaid() throws Exception {
        Actor.chances = 2;
        Actor.player.hp[0] = 1;
        Play.moveTo(560);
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
}
