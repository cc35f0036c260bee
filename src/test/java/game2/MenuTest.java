/*
 * Walks the main menu in one run of the game, ordered by method name so each step starts on screen
 * 3 where the last one left it. Every step ends by asserting that Play.newStackTraces returns an
 * empty string, so any logged exception fails it. The steps cover menu wrap-around, the sound
 * setting, tutorial pages, scrolling credits, the vendor link and the exit prompt.
 */
package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

import game.SmsSender;
import game.SoundManager;
import game.dialogue.DialogueScripts;

// The main menu and its items in one run of the game: each step starts and ends on the main menu, exit comes last
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @Test
    public void step1LogoSoundChoiceLoadingThenMenuCyclingWith4And6() throws Exception {
        Play.start();
        assertTrue(Play.waitScreen(1, 10));
        Play.press(Play.LEFT_SOFT);
        assertTrue(SoundManager.soundEnabled);
        assertTrue(Play.waitScreen(3, 5));
        assertFalse(DialogueScripts.hintTexts[Play.field("loadingTextIndex")].isEmpty());
        // Six presses of 6 reach item 6 and the seventh wraps to 0; 4 from 0 then wraps to 6.
        for (int item : new int[] {1, 2, 3, 4, 5, 6, 0}) {
            Play.press('6');
            assertEquals(item, Play.field("mainMenuIndex"));
        }
        Play.press('4');
        assertEquals(6, Play.field("mainMenuIndex"));
        assertEquals("[0, 1, 5, 3]", Play.screens.toString());
        assertEquals("", Play.newStackTraces());
    }

    @Test
    public void step2SettingTurnsAudioOffThenOn() throws Exception {
        Play.choose(2);
        assertTrue(Play.waitScreen(90, 5));
        // Here 8 then fire turns sound off; on the second visit fire alone turns it back on.
        Play.press('8');
        Play.press(Play.FIRE);
        assertFalse(SoundManager.soundEnabled);
        assertTrue(Play.waitScreen(3, 5));
        Play.choose(2);
        assertTrue(Play.waitScreen(90, 5));
        Play.press(Play.FIRE);
        assertTrue(SoundManager.soundEnabled);
        assertTrue(Play.waitScreen(3, 5));
        assertEquals("", Play.newStackTraces());
    }

    @Test
    public void step3TutorialsTurnTwelvePagesAnimatingFromPage3() throws Exception {
        Play.choose(3);
        assertTrue(Play.waitScreen(107, 5));
        // The help animation must be the same object as entry 118 of the animations array.
        assertSame(((Object[]) Play.value("animations"))[118], Play.value("helpAnimation"));
        for (int page = 1; page <= 12; page++) {
            Play.press('6');
            // Page and animation index stop at 11, so the twelfth press of 6 changes nothing.
            assertEquals(Math.min(page, 11), Play.field("helpIndex"));
            assertEquals(Math.min(page, 11), Play.field("helpAnimIndex"));
        }
        Play.press('4');
        assertEquals(10, Play.field("helpIndex"));
        Set<Integer> frames = new HashSet<>();
        // Samples the frame 20 times, 35 ms apart; more than one value shows page 10 animates.
        for (int i = 0; i < 20; i++, Thread.sleep(35)) {
            frames.add(Play.field("helpAnimFrame"));
        }
        assertTrue(frames.size() > 1);
        Play.press(Play.RIGHT_SOFT);
        assertTrue(Play.waitScreen(3, 5));
        assertEquals("", Play.newStackTraces());
    }

    @Test
    public void step4AboutScrollsTheCredits() throws Exception {
        Play.choose(4);
        assertTrue(Play.waitScreen(108, 5));
        assertEquals("Copyright(c) 2010", GameCanvas.creditLines[Play.field("creditLineCount") - 1]);
        int y = Play.field("creditsScrollY");
        Thread.sleep(500);
        // Half a second later the offset is smaller, so the credits move up.
        assertTrue(Play.field("creditsScrollY") < y);
        Play.press(Play.RIGHT_SOFT);
        assertTrue(Play.waitScreen(3, 5));
        assertEquals("", Play.newStackTraces());
    }

    @Test
    public void step5VendorItemRequestsTheConfiguredUrl() throws Exception {
        List<String> shown = new CopyOnWriteArrayList<>();
        // Collects the text of each message the emulator shows; the vendor item reports the link
        // through one.
        Message.addListener((level, title, text, thrown) -> shown.add(text));
        Play.choose(5);
        for (int i = 0; i < 40 && shown.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals("http://127.0.0.1:8080/", SmsSender.vendorUrl);
        assertTrue(shown.toString(), shown.toString().endsWith(": http://127.0.0.1:8080/]"));
        assertEquals(3, GameCanvas.screenId);
        assertEquals("", Play.newStackTraces());
    }

    @Test
    public void step6ExitAsksThenNoReturnsAndYesEndsTheMidlet() throws Exception {
        Play.choose(6);
        assertTrue(Play.waitScreen(91, 5));
        // 8 then fire answers No; on the second visit fire alone answers Yes.
        Play.press('8');
        Play.press(Play.FIRE);
        assertTrue(Play.waitScreen(3, 5));
        Play.choose(6);
        assertTrue(Play.waitScreen(91, 5));
        // The MIDlet's private destroyed flag, read by reflection, shows whether Yes ended the
        // game.
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertFalse(destroyed.getBoolean(GameCanvas.midlet));
        Play.press(Play.FIRE);
        for (int i = 0; i < 40 && !destroyed.getBoolean(GameCanvas.midlet); i++) {
            Thread.sleep(50);
        }
        assertTrue(destroyed.getBoolean(GameCanvas.midlet));
        assertEquals("", Play.newStackTraces());
    }
}
