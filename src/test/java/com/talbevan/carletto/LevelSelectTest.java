/*
 * Checks that saved progress adds Continue to the main menu and resumes the saved level and lives.
 * It also checks that Start Game lists one entry more than the number of unlocked levels plus
 * Back, and starts a chosen level with 3 lives.
 */
package com.talbevan.carletto;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LevelSelectTest extends MidletTest {
    @Test
    public void continueResumesSavedProgressAndStartGameListsUnlockedLevels() throws Exception {
        MenuScreen menu = GameMidlet.menuScreen;
        // progress saved in an earlier run, read as the next start reads it
        MenuScreen.saveProgress(2, 2, 0);
        set(MenuScreen.class, "level", 0);
        set(MenuScreen.class, "lives", 0);
        set(MenuScreen.class, "unlockedLevels", 0);
        // Reading storage and settings again, after the static fields are cleared, fills them from
        // the saved record as the next start would.
        menu.loadStorage();
        menu.loadSettings();
        press(Canvas.KEY_NUM8, RIGHT_SOFT, LEFT_SOFT);
        assertArrayEquals(new String[]{"Continue", "Start Game", "Options", "Instructions", "Highscore", "Exit"}, shownMenu());

        GameScreen game = play();
        assertEquals(2, game.level);
        assertEquals(2, game.lives);

        // The right soft key during play goes back to the menu.
        press(RIGHT_SOFT);
        waitFor("the menu on the display", () -> display().getCurrent() == menu, 2000);
        press(Canvas.KEY_NUM8, RIGHT_SOFT);
        assertEquals(5, screenState());
        // Progress saved at level 2 lists Level 1 to Level 3 in the level menu.
        assertArrayEquals(new String[]{"Level 1", "Level 2", "Level 3", "Back"}, shownMenu());
        press(LEFT_SOFT);
        assertEquals(1, screenState());
        // Start Game, then three moves down to Back and the right soft key, returns to the main
        // menu.
        press(Canvas.KEY_NUM8, RIGHT_SOFT, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8, RIGHT_SOFT);
        assertEquals("Back", 1, screenState());

        // Start Game, then one move down to Level 2; play() selects it, which starts a new game
        // with 3 lives.
        press(Canvas.KEY_NUM8, RIGHT_SOFT, Canvas.KEY_NUM8);
        play();
        assertEquals(1, game.level);
        assertEquals(3, game.lives);
        assertEquals("Winter level", get(game, "hudMessage"));
    }
}
