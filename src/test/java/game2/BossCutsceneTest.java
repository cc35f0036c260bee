/*
 * Runs one play through two boss levels. JUnit's name-ascending order makes step2 continue from
 * the level 11 that step1 loads through BossFightTest.next. Step1 swaps level 14 in during
 * loading, waits for the shooter to fire (115) and surface (116), then kills it. Step2 only
 * weakens the spitter. It then samples the cutscene every 70 ms to check that the commander walks
 * left and the camera pans before both actors settle at fixed spots.
 */
package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import actor.Actor;

// Bosses fight and die, and a boss cutscene plays: the shooter (110) on level 14, then the spitter's (109) cutscene on level 11
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BossCutsceneTest {

    @Test
    public void step1ShooterShootsDivesDiesThenMissionComplete() throws Exception {
        Play.start();
        Play.waitScreen(1, 10);
        Play.press(Play.LEFT_SOFT);
        BossFightTest.enterBoss(14);
        assertTrue(Play.until(() -> Play.count(110) == 1, 5));
        assertTrue(Play.until(() -> Play.count(115) > 0, 10));
        assertTrue(Play.until(() -> Play.count(116) > 0, 30)); // it dives and comes up in the sand
        // Full health before the kill keeps the shooter's hits during the fight from ending the
        // run first.
        Actor.player.hp[0] = Actor.player.hp[1];
        BossFightTest.kill(110, 20, 88, 91);
        assertTrue(Play.waitScreen(103, 5));
        assertEquals("", Play.newStackTraces());
        BossFightTest.next(11);
    }

    @Test
    public void step2SpitterDiesThenItsScriptMovesTheActorsWithTheCameraThenTheyTalk() throws Exception {
        assertTrue(Play.until(() -> Play.count(109) == 1, 5));
        // Uses weaken, not kill: this death starts a cutscene instead of the dialogue screen that
        // kill waits for.
        BossFightTest.weaken(109, 20);
        assertTrue(Play.until(() -> GameCanvas.cutscene, 10));
        // Releases the fire key that weaken left held down.
        Play.canvas.keyReleased(Play.FIRE);
        // object 19 is what the camera follows; object 20, the commander, walks in from the right
        assertSame(GameCanvas.actors[GameCanvas.findActorShell(19)], GameCanvas.followedActor);
        assertTrue(Play.until(() -> GameCanvas.findActorShell(20) >= 0, 1));
        Actor commander = GameCanvas.actors[GameCanvas.findActorShell(20)];
        assertEquals(119, commander.type);
        int lastX = Integer.MAX_VALUE;
        int maxCamera = 0;
        int moves = 0;
        while (GameCanvas.cutscene) {
            // Counts samples in which the commander moved left since the last one.
            if (commander.posX < lastX) {
                moves++;
            }
            lastX = commander.posX;
            maxCamera = Math.max(maxCamera, GameCanvas.cameraX);
            Thread.sleep(70);
        }
        assertTrue(moves > 10);
        assertTrue(maxCamera > 200);
        // Positions carry 8 fractional bits, so these are pixels 170 and 130.
        assertEquals(170 << 8, commander.posX);
        assertEquals(130 << 8, Actor.player.posX);
        assertTrue(Play.waitScreen(104, 2));
        assertTrue(GameCanvas.cameraX < 130);
        BossFightTest.talk(76, 78);
        assertTrue(Play.until(() -> Play.count(39) == 1 && Play.count(117) == 1, 2));
        assertTrue(Play.waitScreen(103, 5));
        assertEquals("", Play.newStackTraces());
    }
}
