package com.talbevan.carletto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.Timeout;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts Jumper Jim in MicroEmulator's windowless host and plays it through the host's key path. */
abstract class MidletTest {
    /**
     * The host's key codes for the left and right soft keys.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** A game that stops answering fails its test instead of hanging the build. */
    @Rule
    public final Timeout timeout = Timeout.seconds(60);

    @BeforeClass
    public static void startMidlet() throws Exception {
        // The system class loader makes GameMidlet's statics read by the tests those of the
        // running MIDlet.
        Headless.main(new String[]{"--usesystemclassloader", "com.talbevan.carletto.GameMidlet"});
        // The splash comes first; the main menu is screen state 1.
        waitFor("the main menu", () -> screenState() == 1, 10000);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases each key, then waits until the host has handed them all to the game. */
    static void press(int... keys) throws Exception {
        for (int key : keys) {
            display().keyPressed(key);
            display().keyReleased(key);
        }
        // callSerially runs after the key events already queued, so the latch opens only when all
        // keys were handled.
        CountDownLatch handled = new CountDownLatch(1);
        GameMidlet.display.callSerially(handled::countDown);
        assertTrue(handled.await(5, TimeUnit.SECONDS));
    }

    /** Start Game (or whatever the menu has selected), then waits until the level is played. */
    static GameScreen play() throws Exception {
        press(RIGHT_SOFT);
        GameScreen game = GameMidlet.gameScreen;
        waitFor("the game on the display", () -> display().getCurrent() == game, 2000);
        waitFor("the level's intro to end", () -> game.state == 1, 5000);
        return game;
    }

    /** Pauses the game (left soft key) and lets the frame in flight end, so that a test may set the game's fields. */
    static void pauseGame() throws Exception {
        press(LEFT_SOFT);
        assertEquals(6, GameMidlet.gameScreen.state);
        Thread.sleep(100);
    }

    static int screenState() throws Exception {
        // -1 while the MIDlet has not yet made its menu screen.
        return GameMidlet.menuScreen == null ? -1 : (Integer) get(GameMidlet.menuScreen, "screenState");
    }

    /** The items of the menu that MenuScreen shows now. */
    static String[] shownMenu() throws Exception {
        return ((String[][]) get(GameMidlet.menuScreen, "menuItems"))[(Integer) get(GameMidlet.menuScreen, "menuSet")];
    }

    /** The options and progress record, as the game saved it in the record store. */
    static byte[] savedRecord() throws Exception {
        RecordStore store = RecordStore.openRecordStore(MenuScreen.rmsDbName, false);
        // The game keeps one record; only the first one is read.
        byte[] record = store.enumerateRecords(null, null, false).nextRecord();
        store.closeRecordStore();
        return record;
    }

    static Object get(Object owner, String name) throws Exception {
        return field(owner, name).get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner, name).set(owner, value);
    }

    private static Field field(Object owner, String name) throws Exception {
        // A Class owner reaches its static fields, any other object its instance fields.
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        // The fields read and set here are private.
        field.setAccessible(true);
        return field;
    }

    /**
     * Polls every 20 ms and fails with what it waited for once the time is up.
     */
    static void waitFor(String what, Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            // The condition is checked before the deadline, so a condition true on the last poll
            // still passes.
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
