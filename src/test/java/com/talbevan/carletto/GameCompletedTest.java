/*
 * Plays the last level from saved progress and checks that reaching its end shows the final
 * screen. It then checks that the game, with a score above zero, moves on to nickname entry and
 * finally to the menu.
 */
package com.talbevan.carletto;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GameCompletedTest extends MidletTest {
    @Test
    public void lastLevelEndsOnTheFinalScreenThenNicknameEntry() throws Exception {
        MenuScreen.saveProgress(9, 3, 0);
        // Going into Start Game's level list and back leaves the main menu with Continue on top,
        // so play() continues the saved level 9.
        press(Canvas.KEY_NUM8, RIGHT_SOFT, LEFT_SOFT);
        GameScreen game = play();
        assertEquals(9, game.level);
        assertEquals("Park level", get(game, "hudMessage"));
        pauseGame();
        set(game, "playerX", 7150);
        // Resuming with the player moved to x 7150 ends the level at once.
        press(LEFT_SOFT);
        waitFor("the final screen", () -> game.state == 10 && get(game, "finalImage") != null, 7000);
        assertEquals(9, game.level);
        waitFor("the nickname entry", () -> screenState() == 6, 7000);
        assertTrue(game.score > 0);
        waitFor("the menu on the display", () -> display().getCurrent() == GameMidlet.menuScreen, 2000);
    }
}
