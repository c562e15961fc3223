/*
 * Checks that Start Game without progress begins level one with 3 lives, full energy and no score,
 * and that the menu music stops. It then loads each of the five level files and checks that every
 * platform and hazard in the tables appears as a block in worldData, and that the block count
 * matches. A platform's row is checked against its first block, and a hazard is checked against a
 * block lifted by its own row's y value.
 */
package com.talbevan.carletto;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartGameTest extends MidletTest {
    @Test
    public void startGameWithoutProgressPlaysLevelOneWithThreeLives() throws Exception {
        GameScreen game = GameMidlet.gameScreen;
        press(RIGHT_SOFT);
        // The right soft key starts the intro (state 7) at once and stops the menu music before
        // the game is shown.
        assertEquals(7, game.state);
        assertEquals(0, game.level);
        assertEquals(3, game.lives);
        assertEquals(100, game.energy);
        assertEquals(0, game.score);
        assertEquals(Boolean.FALSE, get(GameScreen.player, "playing"));
        waitFor("the game on the display", () -> display().getCurrent() == game, 2000);
        waitFor("the level's intro to end", () -> game.state == 1, 5000);
        assertEquals(45, get(game, "playerY"));
        assertEquals("City level", get(game, "hudMessage"));
    }

    @Test
    public void eachLevelFileLoadsEveryPlatformAndHazard() throws Exception {
        GameScreen game = GameMidlet.gameScreen;
        // Rows indexed by map: a platform row holds x, height and width; a hazard row holds x, a
        // raise above the ground and height.
        short[][][] platforms = (short[][][]) get(game, "platforms"), hazards = (short[][][]) get(game, "hazards");
        for (int map = 0; map < 5; map++) {
            game.mapIndex = map;
            game.loadLevel();
            short[] world = (short[]) get(game, "worldData");
            int offset = (Integer) get(game, "blockOffset"), count = (Integer) get(game, "blockCount");
            int pieces = hazards[map].length;
            for (short[] platform : platforms[map]) {
                // A platform's width is split into blocks of at most 255, so (width + 254) / 255
                // rounds up: 300 gives 2 blocks and 255 gives 1.
                pieces += (platform[2] + 254) / 255;
                // Only the platform's first block is checked; its top y is 128 minus the
                // platform's height.
                assertTrue(hasBlock(world, offset, count, platform[0], 128 - platform[1], platform[1]));
            }
            for (short[] hazard : hazards[map]) {
                // A hazard's block starts at 128 minus its raise and its height.
                assertTrue(hasBlock(world, offset, count, hazard[0], 128 - hazard[1] - hazard[2], hazard[2]));
            }
            assertEquals(pieces, count);
        }
    }

    /**
     * Blocks are three shorts each from offset: x, then y and height stored times 256, so dividing
     * by 256 gives whole pixels.
     */
    private static boolean hasBlock(short[] world, int offset, int count, int x, int y, int height) {
        for (int i = offset; i < offset + count * 3; i += 3) {
            if (world[i] == x && world[i + 1] / 256 == y && world[i + 2] / 256 == height) {
                return true;
            }
        }
        return false;
    }
}
