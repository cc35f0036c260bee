/*
 * Plays one game through later levels of each stage, the ending, the stage select and Continue,
 * with steps run in name order on shared state. finishLevel walks into the exit, taps FIRE until
 * the score count is done and, when asked, sets levelIndex one below the target so '0' loads that
 * level. playing then checks the load screen, the level index and the return to play.
 */
package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import actor.Actor;

// The next level of each stage, the ending, the stage select and continue, in one game
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest {

    // Walks into the level's exit and counts the mission through; the next level loads unless 'skipTo' says otherwise
    static void finishLevel(int skipTo) throws Exception {
        Play.moveTo(890);
        Play.hold('6', 500);
        assertTrue(Play.waitScreen(103, 5));
        // At most eight FIRE taps, stopping once countedScore has reached totalScore.
        for (int i = 0; i < 8 && Play.field("countedScore") != Play.field("totalScore"); i++) {
            Play.press(Play.FIRE);
        }
        // The next load takes levelIndex plus one: skipTo 6 sets 5, so level 6 loads; -1 keeps the
        // natural next level.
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
        // Levels 14 and 17 load three layers, every other level played here two.
        assertEquals(level == 14 || level == 17 ? 3 : 2, Play.field("layerCount"));
    }

    @Test
    public void step1MissionCompleteLoadsTheNextLevelOfEachStage() throws Exception {
        Play.startLevel();
        // Jumps to 6, 12 and 18, then checks that each plays on into 7, 13 and 19.
        for (int level : new int[] {6, 12, 18}) {
            finishLevel(level);
            playing(level);
            finishLevel(-1);
            playing(level + 1);
        }
    }

    @Test
    public void step2FinishingLevel23ShowsTheEndingAndUnlocksAHero() throws Exception {
        // Sets levelIndex to 23, so the load after this level shows the ending screen (75).
        finishLevel(24);
        assertTrue(Play.waitScreen(75, 5));
        // The lambda catches the checked exception of Play.field, which a BooleanSupplier cannot
        // throw.
        assertTrue(Play.until(() -> {
            try {
                return Play.field("storyCharsShown") > 0;
            } catch (Exception e) {
                return false;
            }
        }, 10));
        // The message shows through the last step of the fade
        Method drawStory = GameCanvas.class.getDeclaredMethod("drawStory", Graphics.class);
        drawStory.setAccessible(true);
        // Draws the story onto a 240 by 320 image and expects some pixel whose blue byte is above
        // 0xC0, so the message is visible.
        Image shot = Image.createImage(240, 320);
        drawStory.invoke(null, shot.getGraphics());
        int[] pixels = new int[240 * 320];
        shot.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        assertTrue(Arrays.stream(pixels).anyMatch(p -> (p & 0xFF) > 0xC0));
        assertTrue(Play.waitScreen(3, 20));
        assertTrue(((boolean[]) Play.value("heroUnlocked"))[0]);
        Play.choose(0);
        assertTrue(Play.waitScreen(101, 5));
        Play.press('4');
        assertEquals(0, Play.field("selectedHead"));
        Play.press(Play.RIGHT_SOFT);
    }

    @Test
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
        Play.backToMenu();
        // Wipes ammo, chances, hero and level so only a real load of the save can bring them back:
        // hero 0, the saved ammo, one chance, level 19.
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
