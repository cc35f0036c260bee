/*
 * Drives the pause menu of one running game, reading its state from GameCanvas statics by
 * reflection. Name-ascending order runs step1 to step5 in sequence on that shared game. Step 1
 * starts the level, each later step begins and ends in play, and step 5 ends the MIDlet, so it
 * must run last.
 */
package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import actor.Actor;
import game.SoundManager;

// The pause menu and a hidden game in one run: each step starts and ends in play, exit comes last
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseMenuTest {

    // Opens the pause menu, moves to the item with 8 or 2 and chooses it with 5
    private static void pick(int item) throws Exception {
        // Opens the menu only from play (15); after a No answer the menu may already be up, so no
        // key is pressed then.
        if (GameCanvas.screenId == 15) {
            Play.press(Play.LEFT_SOFT);
        }
        assertTrue(Play.waitScreen(106, 5));
        // '8' raises the index and '2' lowers it, so going from 0 to 3 takes three '8' presses;
        // five tries cover the 0 to 4 range.
        for (int i = 0; i < 5 && Play.field("pauseMenuIndex") != item; i++) {
            Play.press(Play.field("pauseMenuIndex") < item ? '8' : '2');
        }
        Play.press(Play.FIRE);
    }

    private static int music() throws Exception {
        // Reads SoundManager's static midiPlayer by reflection and returns its Player state.
        Field f = SoundManager.class.getDeclaredField("midiPlayer");
        f.setAccessible(true);
        return ((Player) f.get(null)).getState();
    }

    @Test
    public void step1MenuMovesWith2And8AndContinueReturnsToPlay() throws Exception {
        Play.startLevel();
        int x = Actor.player.posX;
        Play.press(Play.LEFT_SOFT);
        assertTrue(Play.waitScreen(106, 5));
        // The fifth '8' and the fifth '2' press check that the index stays put at the ends, 4 and
        // 0.
        for (int item : new int[] {1, 2, 3, 4, 4}) {
            Play.press('8');
            assertEquals(item, Play.field("pauseMenuIndex"));
        }
        for (int item : new int[] {3, 2, 1, 0, 0}) {
            Play.press('2');
            assertEquals(item, Play.field("pauseMenuIndex"));
        }
        Play.press(Play.FIRE);
        assertTrue(Play.waitScreen(15, 5));
        assertEquals(x, Actor.player.posX);
        // The player faces right here, so turning with '4' shows that keys reach play again.
        assertFalse(Actor.player.facingLeft);
        Play.press('4'); // turns left (walking right would start the opening dialogue)
        assertTrue(Actor.player.facingLeft);
    }

    @Test
    public void step2TutorialsAndSettingComeBackToTheMenu() throws Exception {
        pick(1);
        assertTrue(Play.waitScreen(107, 5));
        Play.press(Play.RIGHT_SOFT);
        pick(2);
        assertTrue(Play.waitScreen(90, 5));
        Play.press(Play.RIGHT_SOFT);
        assertTrue(Play.waitScreen(106, 5));
        assertTrue(SoundManager.soundEnabled);
        Play.press(Play.RIGHT_SOFT);
        assertTrue(Play.waitScreen(15, 5));
    }

    @Test
    public void step3HiddenPausesAndStopsTheMusicAnyKeyResumes() throws Exception {
        Play.press('4'); // after the fade back into play
        assertEquals(Player.STARTED, music());
        Display display = Display.getDisplay(GameCanvas.midlet);
        // A Form in front of the canvas hides it; the game must pause without opening the menu, so
        // the screen stays 15.
        display.setCurrent(new Form("Call"));
        assertTrue(Play.until(() -> GameCanvas.screenId == 15 && display.getCurrent() instanceof Form, 2));
        assertEquals(true, Play.value("paused"));
        assertTrue(music() != Player.STARTED);
        // Showing the canvas again does not resume: for 500 ms neither the frame timer nor the
        // player may move.
        display.setCurrent(Play.canvas);
        int frame = Play.field("frameTimer"), x = Actor.player.posX;
        Thread.sleep(500);
        assertEquals(frame, Play.field("frameTimer"));
        assertEquals(x, Actor.player.posX);
        Play.press('0');
        assertEquals(false, Play.value("paused"));
        assertEquals(Player.STARTED, music());
        assertTrue(Play.field("frameTimer") > frame);
    }

    @Test
    public void step4BackToMenuAsksNoReturnsYesThenANewGameStartsClean() throws Exception {
        Play.moveTo(120);
        // Reaching x 120 must raise the score to 500 and the ammo to 20, changes that the later
        // new game has to undo.
        assertTrue(Play.until(() -> GameCanvas.score == 500 && Actor.ammo == 20, 2));
        // Leaves while the hint at the end of the dialogue waits for its key
        Play.moveTo(64);
        assertTrue(Play.waitScreen(104, 3));
        Play.talk(7, 9);
        assertEquals(true, Play.value("waitingKeyInput"));
        pick(3);
        assertTrue(Play.waitScreen(92, 5));
        // Moves the cursor off the default answer, which leads to the main menu as the later FIRE
        // shows, so this FIRE answers No.
        Play.press('8');
        Play.press(Play.FIRE);
        pick(3);
        assertTrue(Play.waitScreen(92, 5));
        Play.press(Play.FIRE);
        assertTrue(Play.waitScreen(3, 5));
        Play.newGame();
        // The new game must start clean: ammo 10, player at x 32 (posX holds it shifted left by
        // 8), two actors of type 114, score 0.
        assertEquals(10, Actor.ammo);
        assertEquals(32, Actor.player.posX >> 8);
        assertEquals(2, Play.count(114));
        assertEquals(0, GameCanvas.score);
    }

    @Test
    public void step5ExitAsksNoReturnsYesEndsTheMidlet() throws Exception {
        pick(4);
        assertTrue(Play.waitScreen(91, 5));
        Play.press('8');
        Play.press(Play.FIRE);
        pick(4);
        assertTrue(Play.waitScreen(91, 5));
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        Play.press(Play.FIRE);
        // Polls the MIDlet's destroyed flag, read by reflection, up to 40 times 50 ms, 2 s in all.
        for (int i = 0; i < 40 && !destroyed.getBoolean(GameCanvas.midlet); i++) {
            Thread.sleep(50);
        }
        assertTrue(destroyed.getBoolean(GameCanvas.midlet));
    }
}
