/*
 * Starts the MIDlet itself to time the splash screen and checks that the main menu, with its
 * music, follows. It then checks that a host pause and restart keep the same menu screen and
 * state.
 */
package com.talbevan.carletto;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class StartTest extends MidletTest {
    /** Hides MidletTest's start: this test starts the MIDlet itself. */
    @BeforeClass
    public static void startMidlet() {
    }

    @Test
    public void splashThenMainMenuWithMusicStartedOnce() throws Exception {
        long started = System.currentTimeMillis();
        Headless.main(new String[]{"--usesystemclassloader", "com.talbevan.carletto.GameMidlet"});
        waitFor("the splash", () -> GameMidlet.menuScreen != null && get(GameMidlet.menuScreen, "background") != null, 3000);
        assertEquals(0, screenState());
        waitFor("the splash on the display", () -> display().getCurrent() == GameMidlet.menuScreen, 1000);
        waitFor("the main menu", () -> screenState() == 1, 10000);
        // The splash stays at least 5 s before the main menu.
        assertTrue(System.currentTimeMillis() - started >= 5000);
        assertEquals("Start Game", shownMenu()[0]);
        waitFor("the menu music", () -> get(GameScreen.player, "playing") == Boolean.TRUE, 1000);

        // the host starts the MIDlet again after a pause: the menu stays as it was
        MenuScreen menu = GameMidlet.menuScreen;
        // pauseApp then startApp must not build a new menu screen or leave the main menu.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        assertSame(menu, GameMidlet.menuScreen);
        assertEquals(1, screenState());
    }
}
