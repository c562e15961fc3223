/*
 * Finishes level one with a set clock and checks the time bonus, the score panel and the move to
 * the next level. It also checks the unlocked level and the saved progress record. The level is
 * finished by pausing, setting elapsedMillis and playerX, then resuming.
 */
package com.talbevan.carletto;

import static org.junit.Assert.*;

import org.junit.Test;

public class LevelCompleteTest extends MidletTest {
    @Test
    public void levelEndGivesTimeBonusThenNextLevelSavedAndUnlocked() throws Exception {
        GameScreen game = play();
        // level 1 leaves its whole table of pickups, at x 7200 where no level puts one
        short[][] pickups = (short[][]) get(game, "pickups");
        for (int i = 0; i < pickups.length; i++) {
            pickups[i] = new short[]{7200, 60, 0, 2};
        }
        finishLevel(game, 12000L);
        waitFor("the level's end", () -> game.state == 4, 1000);
        // Finishing after 12 s gives a bonus of 348, and since nothing else scored, the score
        // equals it.
        assertEquals(348, game.timeBonus);
        assertEquals(348, game.score);
        waitFor("the score panel", () -> game.state == 9, 3000);
        waitFor("the next level", () -> game.state == 7, 4000);
        assertEquals(1, game.level);
        assertEquals(1, game.mapIndex);
        assertEquals(3, game.lives);
        assertEquals("Winter level", get(game, "hudMessage"));
        // After level 2 loads, each pickup row is either placed below x 7200 by the new level or
        // switched off with -1 in column 2.
        for (short[] pickup : pickups) {
            assertTrue(pickup[0] < 7200 || pickup[2] == -1);
        }
        assertEquals(1, get(MenuScreen.class, "unlockedLevels"));
        byte[] record = savedRecord();
        // Bytes 1 to 5 of the record hold level 1, lives 3, the score as high byte then low byte
        // (348 = 1 * 256 + 92) and 1 unlocked level.
        assertArrayEquals(new byte[]{1, 3, 348 / 256, 348 % 256, 1}, new byte[]{record[1], record[2], record[3], record[4], record[5]});

        // past the time limit (340 s on level 2) there is no bonus
        waitFor("the level's intro to end", () -> game.state == 1, 5000);
        finishLevel(game, 341000L);
        waitFor("the level's end", () -> game.state == 4, 1000);
        assertEquals(0, game.timeBonus);
        // The score keeps the 348 from level one because no bonus is added.
        assertEquals(348, game.score);
    }

    /**
     * Pauses first so the fields are set between frames, then moves the player to x 7150 and
     * resumes, which ends the level.
     */
    private static void finishLevel(GameScreen game, long elapsedMillis) throws Exception {
        pauseGame();
        game.elapsedMillis = elapsedMillis;
        set(game, "playerX", 7150);
        press(LEFT_SOFT);
    }
}
