/*
 * Drives the store and the weapon-crate offer in one play of level 0, with steps run in name
 * order. Each offer is confirmed through confirm, which reads SmsSender's send state by reflection
 * and waits for the send to fail. unpaid then checks that lives, ammo, coins, stats and unlocks
 * all kept their starting values.
 */
package game2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import actor.Actor;
import game.SmsSender;

// The store and the weapon offer end unpaid (the game-over offer is LevelFightTest's), in one play of level 0
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoreTest {
    /**
     * Set by confirm before sendState reads it; sendState rethrows IllegalAccessException
     * unchecked so the lambda given to Play.until can call it.
     */
    private static Field state;

    private static int sendState() {
        try {
            return state.getByte(null);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    // Confirms the order with the left soft key: "Sending" (1), then the failure (3). The failed send
    // prints its stack trace before state 3, so holding System.err keeps it on "Sending" meanwhile.
    private static void confirm() throws Exception {
        state = SmsSender.class.getDeclaredField("state");
        state.setAccessible(true);
        assertEquals(0, sendState());
        synchronized (System.err) {
            Play.press(Play.LEFT_SOFT);
            assertEquals(1, sendState());
        }
        assertTrue(Play.until(() -> sendState() == 3, 2));
    }

    // Nothing was paid, nothing unlocked
    private static void unpaid() {
        // new short[7] is seven zeros: no order counted as completed.
        assertArrayEquals(new short[7], SmsSender.completedCounts);
        assertFalse(SmsSender.unlocked);
        assertFalse(Actor.unlocked[2]);
        assertEquals(0, Actor.statValues[2]);
        assertEquals(0, Actor.statValues[4]);
        assertEquals(1, Actor.chances);
        assertEquals(10, Actor.ammo);
        assertEquals(0, Actor.coins);
    }

    @Test
    public void step1StoreRowsOrderSendingFailsBackToStoreThenPlay() throws Exception {
        Play.startLevel();
        Play.press(Play.RIGHT_SOFT);
        assertTrue(Play.waitScreen(109, 5));
        // '8' moves down to row 3, and the fourth press shows that it stays there.
        for (int row : new int[] {1, 2, 3, 3}) {
            Play.press('8');
            assertEquals(row, Play.field("storeSelection"));
        }
        Play.press(Play.FIRE);
        assertTrue(Play.waitScreen(32, 5));
        Play.press(Play.RIGHT_SOFT);
        assertTrue(Play.waitScreen(109, 5));
        String[] names = {"Three lives", "Infinite ammo", "Ammo x99", "Coins x99"};
        // Each pass orders the current row, starting from row 3, which was kept after the first
        // visit, then moves up with '2'.
        for (int row = 3; row >= 0; row--) {
            assertEquals(row, Play.field("storeSelection"));
            Play.press(Play.FIRE);
            assertTrue(Play.waitScreen(32, 5));
            // The offer's first credit line is the row's name joined to fixed text, compared
            // exactly.
            assertEquals(names[row] + "Sent0Section, will take to send1Article", GameCanvas.creditLines[0]);
            confirm();
            // A failed send leaves the offer screen up until the right soft key.
            assertEquals(32, GameCanvas.screenId);
            Play.press(Play.RIGHT_SOFT);
            assertTrue(Play.waitScreen(109, 5));
            unpaid();
            Play.press('2');
        }
        assertEquals(0, Play.field("storeSelection"));
        Play.press(Play.RIGHT_SOFT);
        assertTrue(Play.waitScreen(15, 5));
    }

    @Test
    public void step2WeaponCrateOfferEndsUnpaidBackInPlay() throws Exception {
        // Reaching x 450 opens the weapon offer without any key; after the failure the game
        // returns to play by itself with the weapon still 0.
        Play.moveTo(450);
        assertTrue(Play.waitScreen(32, 5));
        assertEquals("New weaponSent0Section, will take to send1Article", GameCanvas.creditLines[0]);
        confirm();
        assertTrue(Play.waitScreen(15, 5));
        assertEquals(0, Actor.weapon);
        unpaid();
    }
}
