/*
 * Checks the pause and in-game menu keys. Both keys do nothing during the level intro, pausing
 * stops the level clock, and the right soft key opens the menu with its music. Continue resumes
 * the same level with the clock running and the menu music stopped.
 */
package com.talbevan.carletto;

import static org.junit.Assert.*;

import org.junit.Test;

public class PauseMenuTest extends MidletTest {
    @Test
    public void pauseAndMenuStopThePlayAndContinueGoesBack() throws Exception {
        GameScreen game = GameMidlet.gameScreen;
        press(RIGHT_SOFT);
        waitFor("the game on the display", () -> display().getCurrent() == game, 2000);
        press(LEFT_SOFT, RIGHT_SOFT);
        // During the intro (state 7) the left and right soft keys are ignored.
        assertEquals("no pause or menu in the intro", 7, game.state);
        waitFor("the level's intro to end", () -> game.state == 1, 5000);

        pauseGame();
        // While paused, elapsedMillis stays the same for 300 ms.
        long elapsed = game.elapsedMillis;
        Thread.sleep(300);
        assertEquals(elapsed, game.elapsedMillis);
        press(LEFT_SOFT);
        assertEquals(1, game.state);

        // The right soft key pauses the game (state 6) and shows the menu, whose first item is
        // Continue.
        press(RIGHT_SOFT);
        assertEquals(6, game.state);
        waitFor("the menu on the display", () -> display().getCurrent() == GameMidlet.menuScreen, 2000);
        assertEquals(1, screenState());
        assertEquals("Continue", shownMenu()[0]);
        assertEquals(Boolean.TRUE, get(GameScreen.player, "playing"));

        // Continue resumes level 0 and stops the menu music; once the game is on the display, the
        // clock moves again.
        press(RIGHT_SOFT);
        assertEquals(1, game.state);
        assertEquals(0, game.level);
        assertEquals(Boolean.FALSE, get(GameScreen.player, "playing"));
        waitFor("the game on the display", () -> display().getCurrent() == game, 2000);
        long before = game.elapsedMillis;
        waitFor("the clock", () -> game.elapsedMillis > before, 1000);
    }
}
