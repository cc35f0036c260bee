package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import actor.Actor;
import game.SmsSender;

// Bosses fight and die: the boss levels 1 (launcher 111), 5 (carrier 108) and 8 (spitter 109), one play
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BossFightTest {

    // Start, Lone Wolf, stage 1 level 1; the loading screen then loads the boss level instead
    static void enterBoss(int level) throws Exception {
        // Item 0 of the main menu starts a new game.
        Play.choose(0);
        Play.waitScreen(101, 5);
        Play.press(Play.FIRE);
        Play.waitScreen(102, 5);
        Play.press(Play.FIRE);
        loadInstead(level);
    }

    // Sets the level while the loading screen is before its save step (10) and map step (25)
    static void loadInstead(int level) throws Exception {
        assertTrue(Play.until(() -> GameCanvas.screenId == 12, 10));
        // Past step 10 the save has already run with the old level, so the swap must come earlier.
        assertTrue(Play.field("loadProgress") < 10);
        // Written straight into the static that the loader reads.
        GameCanvas.levelIndex = level;
        assertTrue(Play.waitScreen(15, 40));
        // Not asserted; awaitInput follows either way.
        Play.until(() -> Actor.player != null && Play.count(0) == 1, 5);
        Play.awaitInput();
    }

    // Shoots the boss until it took a hit, then leaves it one hit point and shoots on until its dialogue starts
    static void kill(int type, int hp, int firstLine, int lastLine) throws Exception {
        weaken(type, hp);
        assertTrue(Play.until(() -> GameCanvas.screenId == 104, 20));
        Play.canvas.keyReleased(Play.FIRE);
        talk(firstLine, lastLine);
    }

    static void weaken(int type, int hp) throws Exception {
        // The key stays held through kill, which releases it once the dialogue screen shows.
        Play.canvas.keyPressed(Play.FIRE);
        // Waits for a real hit, so the fight is under way before any health is forced.
        assertTrue(Play.until(() -> Play.actors(type).stream().anyMatch(a -> a.hp[0] < hp), 10));
        for (Actor boss : Play.actors(type)) {
            // Every actor of the type is set, for bosses fought as several actors, such as the
            // three launchers.
            boss.hp[0] = 1;
        }
        Actor.player.hp[0] = Actor.player.hp[1];
    }

    // The closing dialogue: the lines, then 5 to the end
    static void talk(int firstLine, int lastLine) throws Exception {
        // The closing dialogue comes only with a level change pending.
        assertTrue(GameCanvas.levelPending);
        Play.talk(firstLine, lastLine);
    }

    // Mission complete: counts the score, then 0 goes on to the level after
    static void next(int level) throws Exception {
        assertTrue(Play.waitScreen(103, 10));
        // At most 8 presses; it stops as soon as the counted score reaches the total.
        for (int i = 0; i < 8 && Play.field("countedScore") != Play.field("totalScore"); i++) {
            Play.press(Play.FIRE);
        }
        // '0' leaves the mission-complete screen for the next level's loading screen.
        Play.press('0');
        loadInstead(level);
    }

    @Test
    public void step1LauncherFightsDiesThenOffersTheFullVersion() throws Exception {
        Play.start();
        Play.waitScreen(1, 10);
        Play.press(Play.LEFT_SOFT);
        enterBoss(1);
        assertTrue(Play.waitScreen(104, 5)); // the boss's taunt
        Play.talk(19, 19);
        // The launcher boss is three type-111 actors.
        assertTrue(Play.until(() -> Play.count(111) == 3, 5));
        assertTrue(Play.until(() -> Play.count(115) > 0, 10));
        kill(111, 12, 20, 23);
        assertTrue(Play.waitScreen(32, 5));
        assertEquals("", Play.newStackTraces());
        Play.press(Play.LEFT_SOFT); // sends: MicroEmulator opens no sms:// connection, so it fails
        assertTrue(Play.waitScreen(3, 10));
        assertEquals(0, SmsSender.completedCounts[0]);
        // Drops the failed send's stack traces so the next step starts with none.
        Play.newStackTraces();
    }

    @Test
    public void step2CarrierMovesShootsDiesThenThePlaneComes() throws Exception {
        enterBoss(5);
        assertTrue(Play.until(() -> Play.count(108) == 1 && Play.count(107) == 1, 5));
        Actor carrier = Play.actors(108).get(0);
        // The carrier has moved in past x 300 (fixed point).
        assertTrue(Play.until(() -> carrier.posX < 300 << 8, 10));
        assertTrue(Play.until(() -> Play.count(115) > 0, 10));
        kill(108, 30, 50, 51);
        assertEquals(0, Play.count(108) + Play.count(107));
        assertTrue(Play.until(() -> Play.count(39) == 1 && Play.count(117) == 1, 2));
        assertEquals(19, Actor.player.type);
        // Leaves level 8 loading for step 3.
        next(8);
    }

    @Test
    public void step3SpitterShootsDiesThenMissionComplete() throws Exception {
        assertTrue(Play.until(() -> Play.count(109) == 1, 5));
        assertTrue(Play.until(() -> Play.count(115) > 0, 10));
        kill(109, 20, 68, 69);
        assertTrue(Play.waitScreen(103, 5));
        assertEquals(0, Play.count(39));
        assertEquals("", Play.newStackTraces());
    }
}
