/*
 * Checks the highscore table as the menu shows it and as Highscore keeps it. It covers the empty
 * message, rows added through addScore and listed by score on the next opening, and a limit of ten
 * rows with one row per name. It also checks that a saved table is read back by a new Highscore.
 */
package com.talbevan.carletto;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class HighscoreTest extends MidletTest {
    @Test
    public void listShowsNoScoresThenTheFilledTable() throws Exception {
        MenuScreen menu = GameMidlet.menuScreen;
        press(Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8, RIGHT_SOFT);
        assertEquals(4, screenState());
        assertTrue(get(menu, "textLines").toString().contains("No highscores"));
        press(LEFT_SOFT);
        assertEquals(1, screenState());

        Highscore highscore = (Highscore) get(menu, "highscore");
        highscore.addScore("ann", 120);
        highscore.addScore("bob", 300);
        // Three presses of 8 select Highscore, and key 5 opens it like the right soft key,
        // rebuilding textLines from the two added rows.
        press(Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        assertEquals("[Local scores:,  1. bob - 300,  2. ann - 120, ]", get(menu, "textLines").toString());
    }

    @Test
    public void tableKeepsTenBestSortedWithOneRowEachNameAndSurvivesRestart() throws Exception {
        Highscore highscore = new Highscore(GameMidlet.menuScreen);
        for (int i = 1; i <= 10; i++) {
            highscore.addScore("p" + i, i * 10);
        }
        // With ten rows full, low's 5 stays out and p3's 20 leaves its 30 as it is. p2 moves up to
        // 55, p10's 100 keeps its row, and top's 200 pushes p1's 10 out.
        highscore.addScore("low", 5);
        highscore.addScore("p3", 20);
        highscore.addScore("p2", 55);
        highscore.addScore("p10", 100);
        highscore.addScore("top", 200);
        String expected = "Local scores:\n 1. top - 200\n 2. p10 - 100\n 3. p9 - 90\n 4. p8 - 80\n 5. p7 - 70\n"
                + " 6. p6 - 60\n 7. p2 - 55\n 8. p5 - 50\n 9. p4 - 40\n 10. p3 - 30\n";
        assertEquals(expected, highscore.getScoresText());
        highscore.save();
        // A new Highscore reads the table that save() stored, so the same ten rows come back.
        assertEquals(expected, new Highscore(GameMidlet.menuScreen).getScoresText());
    }
}
