package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import actor.Actor;

// Issue 5, jobs 1, 4 and 5 in one game
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest {

    // Walks into the level's exit and counts the mission through; the next level loads unless 'skipTo' says otherwise
    private static void finishLevel(int skipTo) throws Exception {
        Play.moveTo(890);
        Play.hold('6', 500);
        assertTrue(Play.waitScreen(103, 5));
        for (int i = 0; i < 8 && Play.field("countedScore") != Play.field("totalScore"); i++) {
            Play.press(Play.FIRE);
        }
        if (skipTo >= 0) {
            GameCanvas.levelIndex = skipTo - 1;
        }
        Play.press('0');
    }

    private static void playing(int level) throws Exception {
        assertTrue(Play.waitScreen(12, 5));
        assertEquals(level, GameCanvas.levelIndex);
        assertTrue(Play.waitScreen(15, 40));
        assertTrue(Play.until(() -> Actor.player != null, 5));
        Play.awaitInput();
        assertNotNull(Play.value("worldProgressImage"));
        assertEquals(level == 14 || level == 17 ? 3 : 2, Play.field("layerCount"));
    }

    @Test // job 1
    public void step1MissionCompleteLoadsTheNextLevelOfEachStage() throws Exception {
        Play.startLevel();
        for (int level : new int[] {6, 12, 18}) {
            finishLevel(level);
            playing(level);
            finishLevel(-1);
            playing(level + 1);
        }
    }

    @Test // job 4
    public void step2FinishingLevel23ShowsTheEndingAndUnlocksAHero() throws Exception {
        finishLevel(24);
        assertTrue(Play.waitScreen(75, 5));
        assertTrue(Play.until(() -> {
            try {
                return Play.field("storyCharsShown") > 0;
            } catch (Exception e) {
                return false;
            }
        }, 10));
        assertTrue(Play.waitScreen(3, 20));
        assertTrue(((boolean[]) Play.value("heroUnlocked"))[0]);
        Play.choose(0);
        assertTrue(Play.waitScreen(101, 5));
        Play.press('4');
        assertEquals(0, Play.field("selectedHead"));
        Play.press(Play.RIGHT_SOFT);
    }

    @Test // job 5
    public void step3StageSelectOffersReachedLevelsAndContinueRestoresTheSave() throws Exception {
        assertTrue(Play.waitScreen(3, 5));
        Play.choose(0);
        assertTrue(Play.waitScreen(101, 5));
        Play.press('6');
        Play.press(Play.FIRE);
        assertTrue(Play.waitScreen(102, 8));
        for (int i = 0; i < 3; i++) {
            Play.press('6');
        }
        Play.press('8');
        assertEquals(3, Play.field("stageIndex"));
        assertEquals(1, Play.field("stageRow"));
        Play.press(Play.FIRE);
        playing(19);
        // Back to the menu, then Continue from the save of level 19
        Play.press(Play.LEFT_SOFT);
        for (int i = 0; i < 3; i++) {
            Play.press('8');
        }
        Play.press(Play.FIRE);
        assertTrue(Play.waitScreen(92, 5));
        Play.press(Play.FIRE);
        int ammo = Actor.ammo;
        Actor.ammo = 0;
        Actor.chances = 0;
        GameCanvas.heroIndex = 2;
        GameCanvas.levelIndex = 0;
        Play.choose(1);
        playing(19);
        assertEquals(0, GameCanvas.heroIndex);
        assertEquals(ammo, Actor.ammo);
        assertEquals(1, Actor.chances);
    }
}
