/*
 * Plays level one in the running game, each test starting paused at the level's start with no
 * enemies or pickups. A test then places what it needs, resumes, and watches playerX, playerY,
 * energy, score and state. Key holds go through the host's display, and heights are sampled while
 * the game runs. The tests cover walking and jumping, energy cans and stars, hazards and enemies,
 * and a pit fall with and without enough energy.
 */
package com.talbevan.carletto;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class PlayTest extends MidletTest {
    private GameScreen game;

    @Before
    public void playLevelOne() throws Exception {
        game = GameMidlet.gameScreen;
        // Only the first test in the class finds the game not started (state 0); later tests find
        // it already running.
        if (game.state == 0) {
            play();
        }
        // each test starts paused at the level's start
        waitFor("play", () -> game.state == 1, 5000);
        pauseGame();
        // resetLevel restarts the level while paused, so the game has to reach play again and be
        // paused a second time.
        game.resetLevel();
        waitFor("play", () -> game.state == 1, 5000);
        pauseGame();
        // no enemy or pickup comes in unless a test puts it there
        set(game, "enemyCount", 0);
        // Column 2 set to -1 switches a pickup off.
        for (short[] pickup : (short[][]) get(game, "pickups")) {
            pickup[2] = -1;
        }
    }

    /**
     * The left soft key ends the pause, so play is back in state 1.
     */
    private void resume() throws Exception {
        press(LEFT_SOFT);
        assertEquals(1, game.state);
    }

    /**
     * Holds the key for the given time, then press() with no keys waits until the host has handled
     * the release, and returns playerX.
     */
    private int hold(int key, long millis) throws Exception {
        display().keyPressed(key);
        Thread.sleep(millis);
        display().keyReleased(key);
        press();
        return (Integer) get(game, "playerX");
    }

    /**
     * Samples playerY every 10 ms for the given time; the start of -1000 lies below any height the
     * player takes.
     */
    private int highestY(long millis) throws Exception {
        int highest = -1000;
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10)) {
            highest = Math.max(highest, (Integer) get(game, "playerY"));
        }
        return highest;
    }

    @Test
    public void playerWalksAndJumps() throws Exception {
        set(game, "playerX", 100);
        resume();
        // Holding right for 400 ms moves the player past x 110, and holding 4 for 1 s moves it
        // back left.
        int x = hold(game.getKeyCode(Canvas.RIGHT), 400);
        assertTrue(x > 110);
        assertTrue(hold(Canvas.KEY_NUM4, 1000) < x);
        Thread.sleep(500);
        // After landing the player stands at y 45, the ground height at the level's start.
        assertEquals(45, get(game, "playerY"));

        // Keys 2 and up both jump, each rising above y 80, and the player lands on y 45 again.
        press(Canvas.KEY_NUM2);
        assertTrue(highestY(1500) > 80);
        assertEquals(45, get(game, "playerY"));
        press(game.getKeyCode(Canvas.UP));
        assertTrue(highestY(1500) > 80);

        x = (Integer) get(game, "playerX");
        // Key 3 jumps to the right and key 1 to the left, each rising above y 60.
        assertTrue(hold(Canvas.KEY_NUM3, 300) > x);
        assertTrue(highestY(1500) > 60);
        x = (Integer) get(game, "playerX");
        assertTrue(hold(Canvas.KEY_NUM1, 300) < x);
        assertTrue(highestY(1500) > 60);
    }

    @Test
    public void pickupsGiveEnergyUpToHundredOrScore() throws Exception {
        short[][] pickups = (short[][]) get(game, "pickups");
        // A pickup row holds x, y, a state that -1 switches off, and a kind: kind 1 adds 10
        // energy, so 50 becomes 60.
        game.energy = 50;
        short x = (short) (int) (Integer) get(game, "playerX");
        pickups[0] = new short[]{x, 45, 0, 1};
        resume();
        waitFor("the energy can", () -> game.energy == 60, 1000);
        assertEquals("Energy up", get(game, "hudMessage"));
        waitFor("the can to go", () -> pickups[0][2] == -1, 1000);

        pauseGame();
        game.energy = 95;
        pickups[1] = new short[]{x, 45, 0, 1};
        pickups[2] = new short[]{x, 50, 0, 2};
        resume();
        // Energy at 95 plus a can is capped at 100, and the star (kind 2) adds 10 to the score
        // only once.
        waitFor("the star", () -> game.score == 10, 1000);
        assertEquals(100, game.energy);
        Thread.sleep(500);
        assertEquals(10, game.score);
    }

    @Test
    public void hazardsAndEnemiesCostFiveEnergy() throws Exception {
        // walking into the first hazard on the low street
        set(game, "playerX", 445);
        set(game, "playerY", 14);
        // The hazard takes 5 energy, and the player is pushed back below x 445.
        resume();
        waitFor("the hazard", () -> game.energy == 95, 1000);
        assertEquals("Oops!", get(game, "hudMessage"));
        assertTrue((Integer) get(game, "playerX") < 445);

        pauseGame();
        set(game, "blinkMillis", 0L);
        // Column 0 is set to the player's x, so the enemy overlaps the player; column 11 starts at
        // 1 and is cleared to 0 by the hit.
        int[] enemy = ((int[][]) get(game, "enemies"))[0];
        enemy[0] = (Integer) get(game, "playerX");
        enemy[1] = 20;
        enemy[2] = 0;
        enemy[6] = 0;
        enemy[11] = 1;
        set(game, "enemyCount", 1);
        game.energy = 50;
        resume();
        waitFor("the enemy", () -> game.energy == 45, 1000);
        assertEquals(0, enemy[11]);
    }

    @Test
    public void pitCostsTwentyEnergyOrALife() throws Exception {
        // Falling into the pit with full energy costs 20 and puts the player back at savedY.
        int savedY = (Integer) get(game, "savedY");
        set(game, "playerY", -95);
        resume();
        waitFor("the pit", () -> game.energy == 80, 1000);
        assertEquals(savedY, get(game, "playerY"));

        pauseGame();
        // With 30 energy the pit instead ends this life (state 2, energy 0). The next life's intro
        // (state 7) then comes with 2 lives and energy back at 100.
        game.energy = 30;
        set(game, "playerY", -95);
        resume();
        waitFor("the fall", () -> game.state == 2, 1000);
        assertEquals(0, game.energy);
        waitFor("the next life", () -> game.state == 7, 3000);
        assertEquals(2, game.lives);
        assertEquals(100, game.energy);
    }
}
