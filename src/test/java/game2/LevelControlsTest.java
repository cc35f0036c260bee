package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import actor.Actor;

// The opening hints, walking and jumping, then shooting, weapons and the robot, in one play of level 0
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelControlsTest {

    @Test
    public void step1OpeningDialogueWaitsForTheHintedKey() throws Exception {
        Play.startLevel();
        // Walking right runs into the opening dialogue.
        Play.hold('6', 500);
        assertTrue(Play.waitScreen(104, 3));
        assertNotNull(((Object[]) Play.value("dialogHeads"))[4]);
        Play.talk(7, 9);
        assertEquals(15, GameCanvas.screenId);
        // After the dialogue the level waits for '6', the hinted key.
        assertEquals(true, Play.value("waitingKeyInput"));
        assertEquals(1, Play.count(113));
        Play.press('6');
        assertEquals(false, Play.value("waitingKeyInput"));
    }

    @Test
    public void step2WalkJumpCrouchCrawlDropThroughAndStandUp() throws Exception {
        int x = Actor.player.posX;
        Play.hold('6', 300);
        assertTrue(Actor.player.posX > x);
        Play.moveTo(90);
        Play.canvas.keyPressed('2');
        // A 210 ms hold of '2' jumps; the player is then above ground level 224.
        Thread.sleep(210);
        Play.canvas.keyReleased('2');
        assertTrue(Actor.player.posY < 224 << 8);
        Play.hold('6', 300);
        Play.until(() -> Actor.player.subState == 0, 3);
        assertTrue(Actor.player.posX > 100 << 8);
        // >> 8 drops the fractional bits; 224 is the ground.
        assertEquals(224, Actor.player.posY >> 8);
        // Crawls before the soldier is in reach: he fires again while the player stays within it
        Play.press('8');
        x = Actor.player.posX;
        Play.hold('6', 400);
        assertTrue(Actor.player.posX > x);
        // subState 10 is the crawl.
        assertEquals(10, Actor.player.subState);
        assertTrue(Play.until(() -> Actor.player.frame == 22, 2));
        Play.press('2');
        assertTrue(Play.until(() -> Actor.player.subState == 0, 2));
        // Onto the one-way platform (tiles 14-17 of row 11), then down through it
        Play.moveTo(230);
        Play.hold('2', 210);
        assertTrue(Play.until(() -> Actor.player.posY >> 8 == 176 && Actor.player.subState == 0, 3));
        // The first '8' crouches (frame 22), the second drops through the platform.
        Play.press('8');
        assertEquals(22, Actor.player.frame);
        Play.press('8');
        assertTrue(Play.until(() -> Actor.player.posY >> 8 == 224 && Actor.player.subState == 0, 3));
    }

    // The frame of the newest shot (type 31), or -1
    private static int newestShot() {
        List<Actor> shots = Play.actors(31);
        return shots.isEmpty() ? -1 : shots.get(0).frame;
    }

    // Presses the key and tells whether a shot of that frame flew meanwhile
    private static boolean shoots(int key, int shotFrame) throws Exception {
        // First waits for a shot of another frame to be newest, so an old shot isn't taken for
        // this press's.
        Play.until(() -> newestShot() != shotFrame, 2);
        Play.canvas.keyPressed(key);
        boolean seen = Play.until(() -> newestShot() == shotFrame, 1);
        Play.canvas.keyReleased(key);
        // Waits until the player stands again, so the next press starts from rest.
        Play.until(() -> Actor.player.subState == 0, 2);
        return seen;
    }

    @Test
    public void step3ShootKnifeGrenadeSwitchWeaponFullAttackAndRobot() throws Exception {
        Play.moveTo(260);
        // Full attack, paid with a coin
        Actor.coins = 1;
        Play.until(() -> Actor.player.subState == 0 && Actor.player.frame == 0, 3);
        Play.canvas.keyPressed('7');
        assertTrue(Play.until(() -> Play.count(39) == 1, 1));
        Play.canvas.keyReleased('7');
        assertEquals(0, Actor.coins);
        // Waits until the full attack ends before shooting.
        assertTrue(Play.until(() -> Play.count(39) == 0, 10));
        assertTrue(shoots(Play.FIRE, 3));
        assertTrue(shoots('3', 16));
        assertTrue(shoots('1', 16));
        // The '1' shot leaves the player facing left.
        assertTrue(Actor.player.facingLeft);
        int ammo = Actor.ammo;
        assertTrue(shoots('#', 7));
        // '#' costs one ammo.
        assertEquals(ammo - 1, Actor.ammo);
        // The new weapon pickup, then up (3) and back to the pistol (*)
        Play.moveTo(400);
        assertTrue(Play.until(() -> Actor.weapon == 1, 2));
        assertTrue(shoots('3', 8));
        Play.press('*');
        assertEquals(0, Actor.weapon);
        // Knife next to the soldier
        Play.moveTo(560);
        Play.until(() -> Play.count(42) == 1, 3);
        Actor soldier = Play.actors(42).get(0);
        // 20 pixels left of the soldier, facing him.
        Play.moveTo((soldier.posX >> 8) - 20);
        Actor.player.facingLeft = false;
        Play.canvas.keyPressed(Play.FIRE);
        assertTrue(Play.until(() -> Actor.player.frame == 49, 1));
        Play.canvas.keyReleased(Play.FIRE);
        // Into the robot and out
        Play.moveTo(520);
        Play.until(() -> Actor.player.subState == 0, 2);
        Play.press('2');
        // Type 34 is the player inside the robot; '*' leaves it.
        assertTrue(Play.until(() -> Actor.player.type == 34, 3));
        Play.until(() -> Actor.player.frame == 0, 3);
        Play.press('*');
        assertTrue(Play.until(() -> Actor.player.type == 0, 3));
    }
}
