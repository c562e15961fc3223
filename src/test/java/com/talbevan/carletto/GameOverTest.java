/*
 * Covers what follows a game over: nickname entry, the highscore table, cancelling, and a score of
 * 0. Keys 2 and 3 type letters by multi-tap, # changes the case mode, the left soft key deletes a
 * letter or cancels, and the right soft key saves the score to the highscore list.
 */
package com.talbevan.carletto;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GameOverTest extends MidletTest {
    @Test
    public void gameOverLeadsToNicknameEntryAndTheHighscores() throws Exception {
        MenuScreen menu = GameMidlet.menuScreen;
        GameScreen game = play();
        pauseGame();
        // One life and 30 energy make the pit fall that playerY -95 causes on resuming cost the
        // last life, so the game ends with lives at 0.
        game.lives = 1;
        game.energy = 30;
        game.score = 120;
        set(game, "playerY", -95);
        press(LEFT_SOFT);
        waitFor("game over", () -> game.state == 3, 3000);
        assertEquals(0, game.lives);
        waitFor("the nickname entry", () -> screenState() == 6, 4000);
        waitFor("the menu on the display", () -> display().getCurrent() == menu, 2000);
        // After the game over the saved level and lives are both back to 0, so the menu has no
        // progress to continue.
        assertEquals(0, get(MenuScreen.class, "level"));
        assertEquals(0, get(MenuScreen.class, "lives"));

        // abc: multi-tap, another key goes on; Abc: one capital; ABC: capitals (2 2 is B, then 3 is D)
        press(Canvas.KEY_POUND, Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM3);
        assertEquals("Bd", get(menu, "nickname"));
        press(Canvas.KEY_POUND, Canvas.KEY_POUND, Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM3);
        assertEquals("BdBD", get(menu, "nickname"));
        // After the two # presses the nickname takes capitals only, which caseMode 2 records.
        assertEquals(2, get(menu, "caseMode"));
        // With letters in the nickname the left soft key deletes the last one: BdBD becomes BdB.
        press(LEFT_SOFT);
        assertEquals("BdB", get(menu, "nickname"));
        // The right soft key saves the nickname with the score and opens the highscore list, which
        // now shows BdB with 120 in first place.
        press(RIGHT_SOFT);
        assertEquals(4, screenState());
        assertTrue(get(menu, "textLines").toString().contains("1. BdB - 120"));
    }

    @Test
    public void aLetterStandsAfterAPauseAndCancelSavesNothing() throws Exception {
        MenuScreen menu = GameMidlet.menuScreen;
        menu.showResult(50);
        // showResult may leave letters in the nickname, so they are deleted until it is empty.
        while (!"".equals(get(menu, "nickname"))) {
            press(LEFT_SOFT);
        }
        press(Canvas.KEY_NUM4);
        // Waiting 1.3 s lets g stand as a letter, so the next two presses of 4 start a new letter
        // and cycle to h, giving gh.
        Thread.sleep(1300);
        press(Canvas.KEY_NUM4, Canvas.KEY_NUM4);
        assertEquals("gh", get(menu, "nickname"));
        // Two deletes empty the nickname, and entry stays open (state 6); only a left soft press
        // on an empty nickname cancels.
        press(LEFT_SOFT, LEFT_SOFT);
        assertEquals(6, screenState());
        press(LEFT_SOFT);
        assertEquals(1, screenState());
        // The cancelled score of 50 is in no row of the table.
        assertFalse(((Highscore) get(menu, "highscore")).getScoresText().contains("50"));
    }

    @Test
    public void scoreOfNothingGoesStraightToTheHighscores() throws Exception {
        // showResult(0) skips nickname entry and opens the highscore list directly.
        GameMidlet.menuScreen.showResult(0);
        assertEquals(4, screenState());
    }
}
