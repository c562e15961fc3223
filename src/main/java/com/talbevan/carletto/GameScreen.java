/*
 * Runs a side-scrolling platform game on a full-screen canvas, driven by its own thread that ticks
 * about every 50 ms. loadLevel builds each level from a resource of colored blocks and sprite
 * placements plus built-in platform and hazard tables, and resetLevel then puts the player at the
 * start. During play, run calls updateEnemies, updatePlayer and updatePickups, scrolls the cached
 * world picture, and render draws the player, pickups, enemies and HUD into an off-screen buffer
 * that paint copies to the screen. An integer state field moves the game through level intro,
 * play, pause, lost life, level end, game over and final screen, with timed sleeps in run
 * advancing it. Key handlers set held-key flags, start jumps or switch state, and the game thread
 * picks these up on its next tick.
 */
package com.talbevan.carletto;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The static screenWidth and screenHeight must be set before construction, because the constructor
 * sizes both off-screen buffers from them and the camera and HUD math read them on every frame.
 */
public class GameScreen extends Canvas implements Runnable {
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Reference x of the mm:ss clock, set at the end of loadLevel to screenWidth minus four digit
     * widths; the four digits are placed at -1.5, -0.5, +1.5 and +2.5 digit widths from it.
     */
    private int timerX;
    public static SPlayer player;
    private Image bottomImage;
    private Image spritesImage;
    private Image stuffImage;
    private Image healthImage;
    private Image digitsImage;
    private Image obstaclesImage;
    private Image finalImage;
    private Image gameOverImage;
    private Image topImage;
    private Image messageImage;
    Image backgroundImage;
    /**
     * Width of one background tile, used by drawWorldStrip to line the tiles up with world x so
     * the background scrolls with the camera.
     */
    int backgroundWidth;
    boolean backgroundTiled;
    /**
     * One row of 13 ints per enemy: 0 world x, 1 height above ground, 2 horizontal step per tick,
     * 3 vertical step of -1 or 1, 4 a value of 1 or 2 bounding the offset loop, 5 animation frame
     * 0 to 3, 6 spawn countdown (0 active, 1 spawn now, larger counts down), 7 and 8 random
     * offsets, 11 hits left, 12 sprite variant on map 2.
     */
    private int[][] enemies;
    /**
     * Starts at 10 so the constructor allocates 10 enemy rows; loadLevel then lowers it to a value
     * from 2 to 6 taken from its table, so the rows always suffice.
     */
    private int enemyCount = 10;
    /**
     * Width and height of one enemy frame in obs.png, and the vertical offset where this level's
     * frames begin in that sheet; all three come from loadLevel's per-level table.
     */
    private int obstacleWidth;
    private int obstacleHeight;
    private int obstacleOffset;
    /**
     * bufferImage holds the frame that is composed each tick and shown by paint; scrollBufferImage
     * keeps only the world picture at the current camera position, with no player, pickups,
     * enemies or HUD, so that scrolling can reuse it.
     */
    private Image bufferImage;
    private Image scrollBufferImage;
    private Graphics bufferGraphics;
    private Graphics scrollGraphics;
    private Thread gameThread;
    /**
     * Upward step per tick while jumping; a full jump climbs 10+9+...+1 = 55 pixels. When
     * jumpIndex equals the table length, no jump is in progress.
     */
    private final int[] jumpTable = {10, 9, 8, 7, 6, 5, 4, 3, 2, 1};
    private int jumpIndex;
    /**
     * level runs from 0 to 9 and selects the enemy settings; mapIndex is level % 5 and selects the
     * map tables and resource files.
     */
    public int level = 0;
    public int mapIndex = 0;
    /**
     * Values used by the code: 0 idle, 1 playing, 2 waiting after a fatal fall, 3 game over
     * screen, 4 level reached its end, 6 paused, 7 level intro message, 9 score panel, 10 final
     * screen.
     */
    public int state = 0;
    public int previousState = 0;
    /**
     * Held-key flags written by the key handlers and read on each tick by updatePlayer; left and
     * right come from the arrow keys or 4 and 6, key1 and key3 from the diagonal jump keys.
     */
    private boolean leftHeld = false;
    private boolean rightHeld = false;
    private boolean key1Held = false;
    private boolean key3Held = false;
    /**
     * True while the player is descending or has just reached the top of a jump; a new jump can
     * only start while it is false.
     */
    private boolean falling = false;
    /**
     * Set by hitPlayer. While it is true, input is ignored, motion runs against speed and speed
     * decays, and the next landing clears it.
     */
    private boolean crashed = false;
    /**
     * Set by the game thread and the key handlers, cleared by render; run only renders and
     * repaints when it is set.
     */
    private boolean needsRedraw = false;
    private Random random = new Random();
    public int score;
    public int lives;
    public int energy;
    public int timeBonus;
    public long elapsedMillis;
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    /**
     * Row height for the score panel: font height plus 2 pixels of spacing.
     */
    private int lineHeight = font.getHeight() + 1 + 1;
    /**
     * Indexes used: 0 after a hit or a fatal fall, 2 at level end, 3 while paused.
     */
    private final String[] messages = new String[]{"Oops!", "Game Over", "Level completed!", "Pause", "Are you sure?", "Game Completed!"};
    /**
     * Reduced by 100 on every pass of run; resetLevel sets 1500, so the intro message lasts 15
     * passes.
     */
    private int messageTimer = 0;
    private int messageIndex = 0;
    /**
     * 0 means facing right (last nonzero speed positive), 1 means facing left; it keeps its value
     * while speed is zero and picks both the sprite rows and the knockback side.
     */
    private int direction = 0;
    private int playerWidth;
    private int playerHeight;
    private int stuffWidth;
    private int stuffHeight;
    private int healthBarWidth;
    private int healthBarHeight;
    private int digitWidth;
    private int digitHeight;
    /**
     * Converts heights above ground into screen y: an object at height h whose image is H tall is
     * drawn with its top at baseY + groundLevel - H - h.
     */
    private int groundLevel = 128;
    /**
     * Column in sprites.png: 0 standing on ground, 1 moving on ground, 2 rising in a jump, 3
     * falling, 4 hit or out of energy.
     */
    private int playerFrame = 0;
    /**
     * Tick counter that wraps at 1,000,000; the animation rates are derived from it (tick / 7,
     * tick % 2, tick % 3).
     */
    private int tick = 0;
    /**
     * playerX is the world x of the player's left edge and playerY the height of the feet above
     * ground; savedX and savedY store the last landing spot, where the player returns after
     * falling off the map.
     */
    private int playerX;
    private int playerY;
    private int savedY;
    private int savedX;
    /**
     * cameraX is the world x at the screen's left edge; cameraDelta is its change during the last
     * updatePlayer and tells drawScrolledFrame how far to shift.
     */
    private int cameraX;
    private int cameraDelta = 0;
    /**
     * Milliseconds of post-hit blinking, counted down in run; hazard and enemy checks are skipped
     * until it reaches zero.
     */
    private long blinkMillis = 0L;
    /**
     * Horizontal pixels per tick, from -6 to 6, changed by one per tick.
     */
    private int speed = 0;
    /**
     * Counts ticks since the last landing or jump step and is also the fall distance for the
     * current tick, so a fall speeds up 1, 2, 3... pixels per tick.
     */
    private int fallTicks = 0;
    /**
     * Screen y where the background strip and the world data begin: top image height plus
     * playHeight.
     */
    private int baseY = 0;
    /**
     * Per sprite: width, height, source x and source y inside levelImage; loadLevel replaces it.
     */
    private short[][] spriteInfo = new short[][]{new short[0], new short[0], new short[0]};
    /**
     * placementStart..placementEnd and blockStart..blockEnd are sliding index windows over the
     * placements and blocks near the strip being drawn; drawWorldStrip moves them step by step,
     * which is cheap because the camera moves a few pixels per tick.
     */
    private int placementCount;
    private int blockCount;
    private int spriteCount;
    private int placementStart;
    private int placementEnd;
    private int blockStart;
    private int blockEnd;
    /**
     * Widest sprite, used as the left margin when choosing placements that may reach into a strip.
     */
    private int maxSpriteWidth;
    /**
     * Level palette of packed 0xRRGGBB ints, with colorCount entries, read from the level
     * resource.
     */
    private int[] colors;
    private int colorCount = 0;
    /**
     * World width in pixels for each map; reaching it ends the level.
     */
    private int[] levelLengths = new int[]{7200, 7200, 7200, 7200, 7200};
    /**
     * Fill color drawn behind each map's world before the background tiles and blocks.
     */
    private int[] levelColors = new int[]{10932989, 12968703, 3750220, 0, 0};
    /**
     * Height of the black message strip between the top image and the background, computed in
     * loadLevel.
     */
    private int playHeight = 0;
    /**
     * hudMessage shows in the message strip for 5 seconds after hudMessageShownAt; after that the
     * level name shows.
     */
    private long hudMessageShownAt = 0L;
    private String hudMessage = "";
    private String[] levelNames = new String[]{"City level", "Winter level", "Beach level", "Outdoors level", "Park level"};
    /**
     * Per map, each platform is {start x, height above ground, length}. Entry 0 gives the start
     * height in resetLevel and the lowest enemy height in updateEnemies. updatePlayer lands on any
     * of them, and loadLevel walks them in array order to find what lies under each pickup.
     */
    private short[][][] platforms = new short[][][]{{new short[]{0, 45, 261}, new short[]{330, 14, 780}, new short[]{460, 29, 114}, new short[]{1174, 14, 1300}, new short[]{1708, 33, 14}, new short[]{1973, 29, 114}, new short[]{2520, 14, 470}, new short[]{2993, 45, 267}, new short[]{3300, 45, 300}, new short[]{3632, 14, 1040}, new short[]{3736, 33, 14}, new short[]{4326, 29, 114}, new short[]{4714, 14, 156}, new short[]{4886, 48, 632}, new short[]{5033, 60, 114}, new short[]{5368, 33, 14}, new short[]{5555, 48, 576}, new short[]{5753, 60, 114}, new short[]{6152, 38, 128}, new short[]{6308, 14, 704}, new short[]{6510, 29, 114}, new short[]{7052, 14, 148}}, {new short[]{0, 14, 225}, new short[]{261, 40, 279}, new short[]{545, 14, 1212}, new short[]{1242, 25, 63}, new short[]{1331, 25, 65}, new short[]{1421, 25, 63}, new short[]{1785, 22, 99}, new short[]{1924, 22, 124}, new short[]{2078, 14, 579}, new short[]{2694, 22, 99}, new short[]{2810, 14, 2864}, new short[]{3357, 25, 63}, new short[]{3447, 25, 63}, new short[]{3537, 25, 63}, new short[]{4266, 40, 279}, new short[]{4575, 40, 279}, new short[]{5700, 22, 99}, new short[]{5844, 22, 129}, new short[]{5994, 14, 723}, new short[]{6282, 25, 63}, new short[]{6371, 25, 63}, new short[]{6462, 25, 63}, new short[]{6753, 22, 99}, new short[]{6875, 14, 325}}, {new short[]{0, 12, 2028}, new short[]{702, 28, 328}, new short[]{1655, 28, 375}, new short[]{2080, 12, 834}, new short[]{2058, 28, 232}, new short[]{2636, 28, 291}, new short[]{2974, 12, 191}, new short[]{2955, 28, 225}, new short[]{3230, 12, 3970}, new short[]{3205, 28, 154}, new short[]{3710, 40, 767}, new short[]{5436, 28, 324}, new short[]{6817, 40, 383}}, {new short[]{0, 30, 245}, new short[]{260, 20, 750}, new short[]{1035, 33, 35}, new short[]{1088, 33, 91}, new short[]{1205, 33, 90}, new short[]{1320, 33, 55}, new short[]{1395, 33, 35}, new short[]{1455, 30, 325}, new short[]{1792, 20, 2127}, new short[]{2919, 33, 122}, new short[]{3304, 33, 112}, new short[]{3925, 30, 245}, new short[]{4190, 20, 1260}, new short[]{4564, 37, 103}, new short[]{4719, 37, 101}, new short[]{5255, 33, 115}, new short[]{5477, 33, 34}, new short[]{5530, 33, 92}, new short[]{5647, 33, 87}, new short[]{5767, 33, 48}, new short[]{5835, 33, 40}, new short[]{5885, 30, 340}, new short[]{6241, 33, 41}, new short[]{6297, 33, 93}, new short[]{6413, 33, 91}, new short[]{6534, 33, 50}, new short[]{6603, 33, 40}, new short[]{6665, 20, 535}}, {new short[]{0, 35, 680}, new short[]{684, 48, 751}, new short[]{1435, 35, 225}, new short[]{1655, 26, 55}, new short[]{1710, 35, 225}, new short[]{1930, 26, 60}, new short[]{1990, 35, 2110}, new short[]{4120, 36, 670}, new short[]{4790, 45, 65}, new short[]{4854, 39, 31}, new short[]{4889, 45, 187}, new short[]{5075, 39, 34}, new short[]{5113, 45, 102}, new short[]{5217, 39, 32}, new short[]{5250, 45, 914}, new short[]{6170, 35, 247}, new short[]{6415, 26, 50}, new short[]{6470, 35, 230}, new short[]{6700, 26, 45}, new short[]{6750, 35, 450}}};
    /**
     * Per map, each hazard is {x, bottom height, height}: a vertical segment at one world x that
     * hurts the player when the leading half of the sprite crosses it.
     */
    private short[][][] hazards = new short[][][]{{new short[]{462, 15, 13}, new short[]{576, 15, 13}, new short[]{798, 10, 20}, new short[]{834, 10, 20}, new short[]{1121, 10, 34}, new short[]{1171, 10, 20}, new short[]{1458, 10, 20}, new short[]{1494, 10, 20}, new short[]{1708, 19, 12}, new short[]{1721, 19, 12}, new short[]{1974, 15, 13}, new short[]{2088, 15, 13}, new short[]{2465, 10, 34}, new short[]{2515, 10, 20}, new short[]{2646, 10, 20}, new short[]{2682, 10, 20}, new short[]{3636, 10, 10}, new short[]{3736, 19, 12}, new short[]{3749, 19, 12}, new short[]{3990, 10, 20}, new short[]{4026, 10, 20}, new short[]{4326, 15, 13}, new short[]{4440, 15, 13}, new short[]{4661, 10, 34}, new short[]{4711, 10, 20}, new short[]{5034, 47, 13}, new short[]{5148, 47, 13}, new short[]{5368, 50, 12}, new short[]{5381, 50, 12}, new short[]{5753, 47, 13}, new short[]{5867, 47, 13}, new short[]{6156, 30, 12}, new short[]{6312, 10, 10}, new short[]{6510, 15, 13}, new short[]{6624, 15, 13}, new short[]{6810, 10, 20}, new short[]{6846, 10, 20}, new short[]{7001, 10, 34}, new short[]{7051, 10, 20}}, {new short[]{91, 10, 9}, new short[]{129, 10, 9}, new short[]{225, 0, 20}, new short[]{544, 14, 10}, new short[]{726, 0, 15}, new short[]{758, 0, 15}, new short[]{928, 0, 16}, new short[]{938, 10, 15}, new short[]{1054, 0, 15}, new short[]{1100, 0, 15}, new short[]{1225, 0, 20}, new short[]{1295, 0, 20}, new short[]{1319, 0, 20}, new short[]{1385, 0, 20}, new short[]{1408, 0, 20}, new short[]{1492, 0, 20}, new short[]{1582, 0, 20}, new short[]{1613, 0, 20}, new short[]{1756, 0, 20}, new short[]{1785, 0, 30}, new short[]{1882, 0, 30}, new short[]{1923, 0, 30}, new short[]{2057, 0, 30}, new short[]{2082, 0, 20}, new short[]{2225, 0, 20}, new short[]{2270, 0, 20}, new short[]{2458, 0, 20}, new short[]{2467, 0, 30}, new short[]{2482, 0, 20}, new short[]{2513, 0, 20}, new short[]{2657, 0, 20}, new short[]{2697, 0, 30}, new short[]{2791, 0, 30}, new short[]{2814, 0, 20}, new short[]{2926, 0, 20}, new short[]{2964, 0, 20}, new short[]{3133, 0, 20}, new short[]{3142, 0, 30}, new short[]{3247, 0, 20}, new short[]{3278, 0, 20}, new short[]{3339, 0, 15}, new short[]{3411, 0, 15}, new short[]{3430, 0, 15}, new short[]{3500, 0, 15}, new short[]{3521, 0, 15}, new short[]{3600, 0, 20}, new short[]{3736, 0, 20}, new short[]{3774, 0, 20}, new short[]{3890, 0, 20}, new short[]{3933, 0, 20}, new short[]{4213, 0, 20}, new short[]{4860, 0, 30}, new short[]{5005, 0, 20}, new short[]{5033, 0, 20}, new short[]{5158, 0, 20}, new short[]{5167, 0, 30}, new short[]{5242, 0, 20}, new short[]{5284, 0, 30}, new short[]{5672, 0, 20}, new short[]{5703, 0, 30}, new short[]{5797, 0, 30}, new short[]{5843, 0, 30}, new short[]{5972, 0, 30}, new short[]{5997, 0, 20}, new short[]{6103, 0, 20}, new short[]{6112, 0, 30}, new short[]{6263, 0, 20}, new short[]{6337, 0, 15}, new short[]{6354, 0, 15}, new short[]{6428, 0, 15}, new short[]{6444, 0, 15}, new short[]{6530, 0, 20}, new short[]{6715, 0, 20}, new short[]{6756, 0, 30}, new short[]{6850, 0, 30}, new short[]{6874, 0, 20}, new short[]{6937, 0, 20}, new short[]{6968, 0, 20}}, {new short[]{141, 0, 27}, new short[]{161, 0, 27}, new short[]{338, 0, 25}, new short[]{380, 0, 25}, new short[]{561, 0, 25}, new short[]{583, 0, 25}, new short[]{685, 0, 27}, new short[]{1030, 0, 27}, new short[]{1170, 0, 28}, new short[]{1174, 0, 28}, new short[]{1316, 0, 25}, new short[]{1360, 0, 25}, new short[]{1485, 0, 27}, new short[]{1504, 0, 27}, new short[]{1640, 0, 27}, new short[]{2288, 0, 27}, new short[]{2437, 0, 25}, new short[]{2479, 0, 25}, new short[]{2619, 0, 27}, new short[]{3360, 0, 27}, new short[]{3501, 0, 27}, new short[]{3520, 0, 27}, new short[]{3725, 0, 27}, new short[]{3913, 40, 15}, new short[]{3941, 40, 15}, new short[]{4137, 40, 15}, new short[]{4167, 40, 15}, new short[]{4455, 0, 27}, new short[]{4621, 0, 25}, new short[]{4664, 0, 25}, new short[]{4845, 0, 27}, new short[]{4865, 0, 27}, new short[]{4985, 0, 25}, new short[]{5007, 0, 25}, new short[]{5258, 0, 25}, new short[]{5262, 0, 25}, new short[]{5418, 0, 27}, new short[]{5760, 0, 27}, new short[]{5965, 0, 25}, new short[]{5987, 0, 25}, new short[]{6126, 0, 25}, new short[]{6130, 0, 25}, new short[]{6245, 0, 25}, new short[]{6289, 0, 25}, new short[]{6469, 0, 25}, new short[]{6491, 0, 25}, new short[]{6553, 0, 27}, new short[]{6571, 0, 27}, new short[]{6835, 0, 27}, new short[]{7020, 40, 15}, new short[]{7050, 40, 15}}, {new short[]{250, 0, 20}, new short[]{352, 0, 30}, new short[]{379, 0, 30}, new short[]{522, 0, 30}, new short[]{541, 0, 30}, new short[]{737, 0, 30}, new short[]{763, 0, 30}, new short[]{1010, 0, 30}, new short[]{1790, 0, 20}, new short[]{1889, 0, 30}, new short[]{1915, 0, 30}, new short[]{2060, 0, 30}, new short[]{2078, 0, 30}, new short[]{2269, 0, 35}, new short[]{2568, 0, 35}, new short[]{2724, 0, 30}, new short[]{2760, 0, 30}, new short[]{2913, 0, 30}, new short[]{3030, 0, 20}, new short[]{3180, 0, 30}, new short[]{3197, 0, 30}, new short[]{3297, 0, 30}, new short[]{3423, 0, 30}, new short[]{3588, 0, 30}, new short[]{3625, 0, 30}, new short[]{3713, 0, 30}, new short[]{3739, 0, 30}, new short[]{3935, 0, 21}, new short[]{4175, 0, 20}, new short[]{4290, 0, 30}, new short[]{4315, 0, 30}, new short[]{4450, 0, 30}, new short[]{4550, 0, 30}, new short[]{4665, 0, 30}, new short[]{4708, 0, 30}, new short[]{4820, 0, 30}, new short[]{5005, 0, 30}, new short[]{5131, 0, 30}, new short[]{5150, 0, 30}, new short[]{5248, 0, 30}, new short[]{5375, 0, 30}, new short[]{5455, 0, 30}, new short[]{6670, 0, 30}, new short[]{7041, 0, 30}, new short[]{7067, 0, 30}}, {new short[]{138, 0, 44}, new short[]{151, 0, 44}, new short[]{264, 0, 44}, new short[]{276, 0, 44}, new short[]{418, 0, 44}, new short[]{431, 0, 44}, new short[]{676, 0, 39}, new short[]{852, 0, 57}, new short[]{869, 0, 57}, new short[]{979, 0, 57}, new short[]{1001, 0, 57}, new short[]{1149, 0, 57}, new short[]{1160, 0, 57}, new short[]{1317, 0, 57}, new short[]{1334, 0, 57}, new short[]{1429, 0, 40}, new short[]{1538, 0, 44}, new short[]{1551, 0, 44}, new short[]{1653, 0, 29}, new short[]{1707, 0, 29}, new short[]{1818, 0, 44}, new short[]{1831, 0, 44}, new short[]{1933, 0, 29}, new short[]{1987, 0, 29}, new short[]{2083, 0, 44}, new short[]{2096, 0, 44}, new short[]{2297, 0, 44}, new short[]{2310, 0, 44}, new short[]{2465, 0, 44}, new short[]{2479, 0, 44}, new short[]{2633, 0, 44}, new short[]{2647, 0, 44}, new short[]{2893, 0, 44}, new short[]{2910, 0, 44}, new short[]{3206, 0, 44}, new short[]{3218, 0, 44}, new short[]{3417, 0, 44}, new short[]{3431, 0, 44}, new short[]{3585, 0, 44}, new short[]{3599, 0, 44}, new short[]{3753, 0, 44}, new short[]{3767, 0, 44}, new short[]{3873, 0, 44}, new short[]{3890, 0, 44}, new short[]{4110, 0, 40}, new short[]{4239, 0, 44}, new short[]{4252, 0, 44}, new short[]{4494, 0, 44}, new short[]{4506, 0, 44}, new short[]{4789, 0, 44}, new short[]{4845, 0, 40}, new short[]{4884, 0, 40}, new short[]{4989, 0, 50}, new short[]{5010, 0, 50}, new short[]{5069, 0, 40}, new short[]{5107, 0, 40}, new short[]{5209, 0, 40}, new short[]{5247, 0, 40}, new short[]{5377, 0, 50}, new short[]{5394, 0, 50}, new short[]{5573, 0, 50}, new short[]{5585, 0, 50}, new short[]{5774, 0, 50}, new short[]{5795, 0, 50}, new short[]{5965, 0, 50}, new short[]{5982, 0, 50}, new short[]{6161, 0, 40}, new short[]{6298, 0, 44}, new short[]{6311, 0, 44}, new short[]{6413, 0, 29}, new short[]{6467, 0, 29}, new short[]{6578, 0, 44}, new short[]{6591, 0, 44}, new short[]{6693, 0, 29}, new short[]{6747, 0, 29}, new short[]{6858, 0, 44}, new short[]{6871, 0, 44}, new short[]{6983, 0, 44}, new short[]{6996, 0, 44}}};
    /**
     * Each entry is {world x, height above ground, state, type}. State is -1 hidden, 0 ready, or 1
     * to 4 collect animation frame; type is 1 energy, 2 score, 0 unused.
     */
    private short[][] pickups = new short[100][4];
    /**
     * Placements are stored as pairs (x, y * 256 + sprite index) from spriteOffset, followed by
     * blocks as triples (x, y * 256 + width, height * 256 + color index) from blockOffset, all in
     * one 7200-entry array.
     */
    private short[] worldData;
    public Image levelImage;
    private int spriteOffset = 0;
    private int blockOffset = 0;
    /**
     * Holds the frame start time, then is reused in run to hold the frame's duration for pacing.
     */
    private long frameStartMillis;

    public GameScreen() {
        // The buffers take their size from the static screen dimensions, so those must already be
        // set.
        this.setFullScreenMode(true);
        this.worldData = new short[7200];
        this.bufferImage = Image.createImage(screenWidth, screenHeight);
        this.bufferGraphics = this.bufferImage.getGraphics();
        this.scrollBufferImage = Image.createImage(screenWidth, screenHeight);
        this.scrollGraphics = this.scrollBufferImage.getGraphics();

        try {
            this.messageImage = Image.createImage("/img/message.png");
            this.bottomImage = Image.createImage("/img/bottom.png");
            this.topImage = Image.createImage("/img/top.png");
            this.spritesImage = Image.createImage("/img/sprites.png");
            this.stuffImage = Image.createImage("/img/stuff.png");
            this.healthImage = Image.createImage("/img/health.png");
            this.obstaclesImage = Image.createImage("/img/obs.png");
            this.digitsImage = Image.createImage("/img/digits.png");
            Image.createImage("/img/fon.png");
        } catch (Exception e) {
        }

        // Allocates ten rows; later levels use six or fewer, so the array is never resized.
        this.enemies = new int[this.enemyCount][13];
        // sprites.png is a grid of 5 frames by 4 rows and stuff.png a grid of 5 by 2; one cell
        // gives the player and pickup sizes.
        this.playerWidth = this.spritesImage.getWidth() / 5;
        this.playerHeight = this.spritesImage.getHeight() / 4;
        this.stuffWidth = this.stuffImage.getWidth() / 5;
        this.stuffHeight = this.stuffImage.getHeight() / 2;
        this.healthBarWidth = this.healthImage.getWidth();
        this.healthBarHeight = this.healthImage.getHeight();
        // Started last so all images and arrays exist before the loop runs; it stays idle in state
        // 0 until startGame.
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    /**
     * Loads everything the current mapIndex and level need: background and level images, random
     * pickups, enemy settings, palette, sprite table, placements and blocks. It must run before
     * resetLevel, which draws the world from this data. All steps share one try, so a failure
     * skips the remaining steps but timerX is still set.
     */
    public final void loadLevel() {
        try {
            this.backgroundTiled = true;
            this.backgroundImage = null;
            // Each old image or array is dropped and collected before the new one is allocated, so
            // the two never have to fit in memory together.
            System.gc();
            if (this.backgroundTiled) {
                this.backgroundImage = Image.createImage("/img/t" + this.mapIndex + ".png");
                this.backgroundWidth = this.backgroundImage.getWidth();
            }

            this.levelImage = null;
            System.gc();
            this.levelImage = Image.createImage("/img/i" + this.mapIndex + ".png");
            // Whatever is left between the top image, background strip and bottom image becomes
            // the message strip; the world begins right below it at baseY.
            this.playHeight = screenHeight - this.backgroundImage.getHeight() - this.topImage.getHeight() - this.bottomImage.getHeight();
            this.baseY = this.topImage.getHeight() + this.playHeight;
            this.hudMessage = this.levelNames[this.mapIndex];
            // Stack of the ends and heights of the platforms covering the current pickup position
            short[] platformEnds = new short[10];
            short[] platformHeights = new short[10];
            // The bottom stack entry spans the whole level at height 0, so the stack never
            // empties, because every pickupX is below the level length, and spots over bare ground
            // get no pickup.
            platformEnds[0] = (short)this.levelLengths[this.mapIndex];
            platformHeights[0] = 0;
            int depth = 0;
            short pickupX = 0;
            short pickupCount = 0;
            int platformIndex = 0;

            // Candidate x positions advance by 40 to 189 pixels until the level length is reached.
            while ((pickupX = (short)(pickupX + (40 + this.randomInt(150)))) < this.levelLengths[this.mapIndex]) {
                // Pops platforms whose end lies before this x, exposing the one beneath.
                while(platformEnds[depth] < pickupX) {
                    --depth;
                }

                // Pushes each platform that starts before x and still reaches it, so the top of
                // the stack is the platform most recently scanned that covers x.
                while(platformIndex < this.platforms[this.mapIndex].length && this.platforms[this.mapIndex][platformIndex][0] < pickupX) {
                    if (this.platforms[this.mapIndex][platformIndex][0] + this.platforms[this.mapIndex][platformIndex][2] >= pickupX) {
                        ++depth;
                        platformEnds[depth] = (short)(this.platforms[this.mapIndex][platformIndex][0] + this.platforms[this.mapIndex][platformIndex][2]);
                        platformHeights[depth] = this.platforms[this.mapIndex][platformIndex][1];
                    }

                    ++platformIndex;
                }

                short platformHeight;
                // For example, on map 0 at x = 100, platform {0, 45, 261} is on top, so the pickup
                // gets height 45 plus 0..64, which is 45 to 109.
                if ((platformHeight = platformHeights[depth]) != 0) {
                    this.pickups[pickupCount][0] = pickupX;
                    // Height is random from the platform height up to 109; all platform heights
                    // are below 110, so the bound stays positive.
                    this.pickups[pickupCount][1] = (short)(platformHeight + this.randomInt(110 - platformHeight));
                    this.pickups[pickupCount][2] = 0;
                    // One in four chance of an energy pickup (type 1); the rest are score pickups
                    // (type 2).
                    this.pickups[pickupCount][3] = (short)(this.randomInt(4) == 0 ? 1 : 2);
                    ++pickupCount;
                }

                // Stops once all 100 slots are filled, even if the level goes on.
                if (pickupCount >= this.pickups.length) {
                    break;
                }
            }

            // Entries past this level's pickups stay hidden, also after resetLevel()
            for(int i = pickupCount; i < this.pickups.length; ++i) {
                this.pickups[i][2] = -1;
                this.pickups[i][3] = 0;
            }

            // Per level: enemy count, enemy width, enemy height, enemy sprite offset
            int[][] levelConfig = new int[][]{{2, 20, 21, 0}, {2, 20, 13, 21}, {3, 10, 20, 34}, {3, 20, 16, 54}, {4, 21, 15, 86}, {4, 20, 21, 0}, {5, 20, 13, 21}, {5, 10, 20, 34}, {6, 20, 16, 54}, {6, 21, 15, 86}};
            // Levels 5 to 9 reuse the sizes and sheet offsets of levels 0 to 4 with more enemies.
            this.enemyCount = levelConfig[this.level][0];
            this.obstacleWidth = levelConfig[this.level][1];
            this.obstacleHeight = levelConfig[this.level][2];
            this.obstacleOffset = levelConfig[this.level][3];
            this.digitWidth = this.digitsImage.getWidth() / 10;
            this.digitHeight = this.digitsImage.getHeight();
            // Resource layout: color count byte, RGB triples, sprite count byte, 4 bytes per
            // sprite, a 2-byte placement count with 3 bytes per placement, then a 2-byte block
            // count with 5 bytes per block.
            InputStream in = this.getClass().getResourceAsStream("/l/l" + this.mapIndex);
            // A count byte of 0 means a full 256-color palette.
            this.colorCount = in.read();
            if (this.colorCount == 0) {
                this.colorCount = 256;
            }

            this.colors = null;
            System.gc();
            this.colors = new int[this.colorCount];

            for(int i = 0; i < this.colorCount; ++i) {
                int red = in.read();
                int green = in.read();
                int blue = in.read();
                // Packs the three bytes as 0xRRGGBB for Graphics.setColor.
                this.colors[i] = red * 256 * 256 + green * 256 + blue;
            }

            // Count is one byte, so a level has at most 255 sprites.
            this.spriteCount = in.read();
            this.spriteInfo = null;
            System.gc();
            this.spriteInfo = new short[this.spriteCount][4];
            this.maxSpriteWidth = -1;

            for(int i = 0; i < this.spriteCount; ++i) {
                for(int j = 0; j < 4; ++j) {
                    this.spriteInfo[i][j] = (short)in.read();
                    // Tracks the widest sprite while reading; the check runs after each byte, but
                    // only column 0, the width, takes part.
                    if (this.spriteInfo[i][0] > this.maxSpriteWidth) {
                        this.maxSpriteWidth = this.spriteInfo[i][0];
                    }
                }
            }

            // Sprite placements: x (wrapping every 256 is unrolled), then y * 256 + sprite index
            this.placementCount = in.read() * 256 + in.read();
            this.placementStart = 0;
            this.placementEnd = this.placementCount - 1;
            this.spriteOffset = 0;
            int xOffset = 0;
            short previousX = 0;

            // Each placement is read as x low byte, then y byte and sprite index byte combined
            // into y * 256 + index.
            for(int i = 0; i < this.placementCount; ++i) {
                for(int j = 0; j < 2; ++j) {
                    this.worldData[i * 2 + j] = (short)in.read();
                }

                this.worldData[i * 2 + 1] = (short)(this.worldData[i * 2 + 1] * 256 + in.read());
                // Raw x holds only 8 bits, so a drop from the previous value marks the next
                // 256-pixel page; raw values 250 then 10 become 250 and 266.
                if (previousX > this.worldData[i * 2]) {
                    xOffset += 256;
                }

                previousX = this.worldData[i * 2];
                this.worldData[i * 2] += xOffset;
            }

            // Colored blocks: x, y * 256 + width, height * 256 + color index
            this.blockOffset = this.placementCount * 2;
            // Blocks follow the placements in worldData, so placements and blocks together must
            // fit in 7200 entries.
            this.blockCount = in.read() * 256 + in.read();
            this.blockStart = 0;
            this.blockEnd = this.blockCount - 1;
            xOffset = 0;
            previousX = 0;

            // Each block is read as 5 bytes: x low byte, y and width, then height and color index.
            for(int i = 0; i < this.blockCount; ++i) {
                this.worldData[this.blockOffset + i * 3] = (short)in.read();
                this.worldData[this.blockOffset + i * 3 + 1] = (short)(in.read() * 256 + in.read());
                this.worldData[this.blockOffset + i * 3 + 2] = (short)(in.read() * 256 + in.read());
                // Same 256-pixel page unwrapping as for placements.
                if (previousX > this.worldData[this.blockOffset + i * 3]) {
                    xOffset += 256;
                }

                previousX = this.worldData[this.blockOffset + i * 3];
                this.worldData[this.blockOffset + i * 3] += xOffset;
            }

            in.close();
        } catch (Exception e) {
        }

        // Depends on digitWidth from this load, so it is set last.
        this.timerX = screenWidth - 4 * this.digitWidth;
    }

    /**
     * Starts a new game at the given level with the given lives and zero score, then loads and
     * resets the level, which ends in the intro state.
     */
    public final void startGame(int level, int lives) {
        System.out.println("startGame");
        this.score = 0;
        this.level = level;
        this.mapIndex = level % 5;
        this.lives = lives;
        System.out.println("startGame 1");
        this.loadLevel();
        System.out.println("startGame 2");
        this.resetLevel();
        System.out.println("startGame ended");
    }

    /**
     * Puts the level back to its start without reloading resources: it reschedules enemies,
     * restores score pickups, refills energy, clears input and motion, paints the full world view
     * and enters the intro state. Used when starting, after a lost life and after loading the next
     * level.
     */
    public final void resetLevel() {
        for(int i = 0; i < this.enemyCount; ++i) {
            // Each enemy waits 50 to 249 ticks before spawning.
            this.enemies[i][6] = 50 + this.randomInt(200);
        }

        for(int i = 0; i < this.pickups.length; ++i) {
            // Only score pickups return; collected energy pickups and the unused tail entries stay
            // hidden.
            if (this.pickups[i][3] == 2) {
                this.pickups[i][2] = 0;
            }
        }

        this.energy = 100;
        this.fallTicks = 0;
        this.speed = 0;
        this.key3Held = false;
        this.key1Held = false;
        this.rightHeld = false;
        this.leftHeld = false;
        this.playerFrame = 0;
        this.crashed = false;
        this.falling = false;
        this.messageTimer = 0;
        // Length means no jump is in progress, so UP can start one once play begins.
        this.jumpIndex = this.jumpTable.length;
        this.cameraX = 0;
        this.playerX = 0;
        this.savedX = 0;
        // The player starts at x 0 standing on the first platform.
        this.savedY = this.playerY = this.platforms[this.mapIndex][0][1];
        this.cameraDelta = 0;
        this.blinkMillis = 0L;
        // Paints the whole screen width of world into bufferImage and copies it to the scroll
        // buffer; drawScrolledFrame later only redraws edge strips and relies on this full
        // picture.
        this.drawWorldStrip(0, screenWidth);
        this.scrollGraphics.drawImage(this.bufferImage, 0, 0, 0);
        this.state = 7;
        // The intro lasts until run has cut messageTimer to zero, 15 passes, then run switches to
        // play.
        this.messageTimer = 1500;
        this.elapsedMillis = 0L;
    }

    /**
     * Called by run after the score panel. After level 9 it shows the final screen; otherwise it
     * saves progress for the next level, then loads and resets it.
     */
    public final void nextLevel() {
        if (this.level == 9) {
            this.state = 10;
            this.levelImage = null;
            try {
                this.finalImage = Image.createImage("/img/final.png");
            } catch (Exception e) {
            }

            // Lets run render the final image in the next pass.
            this.needsRedraw = true;
        } else {
            ++this.level;
            this.mapIndex = this.level % 5;
            // Progress is saved with the new level number before loading, so resuming starts at
            // the next level with the current lives and score.
            MenuScreen.saveProgress(this.level, this.lives, this.score);
            this.loadLevel();
            this.resetLevel();
        }
    }

    /**
     * Advances every enemy by one tick through its cycle: wait (column 6 counting down), spawn at
     * 1, move while at 0, and return to waiting with a new countdown once off screen.
     */
    public final void updateEnemies() {
        for(int i = 0; i < this.enemyCount; ++i) {
            // Spawns just off the left edge moving right at 1..3 px per tick, or just off the
            // right edge moving left at the same speeds.
            if (this.enemies[i][6] == 1) {
                if (this.randomInt(2) == 0) {
                    this.enemies[i][0] = this.cameraX - 10;
                    this.enemies[i][2] = 1 + this.randomInt(3);
                } else {
                    this.enemies[i][0] = this.cameraX + screenWidth + 10;
                    this.enemies[i][2] = -1 - this.randomInt(3);
                }

                // Height lies between just above half a player over the first platform and
                // groundLevel - 1; for platform height 45 and playerHeight 20, the base is 56 and
                // the result is 56 to 127.
                this.enemies[i][1] = this.platforms[this.mapIndex][0][1] + this.playerHeight / 2 + 1 + this.randomInt(this.groundLevel - this.platforms[this.mapIndex][0][1] - this.playerHeight / 2 - 1);
                this.enemies[i][11] = 1;
                // Only map 2 uses a second sprite variant; others use variant 0.
                this.enemies[i][12] = this.mapIndex == 2 ? this.randomInt(2) : 0;
                this.enemies[i][3] = -1 + this.randomInt(2) * 2;
                this.enemies[i][4] = 1 + this.randomInt(2);
                if (this.mapIndex == 2) {
                    // Map 2 enemies always get 1, so their offset loop never runs.
                    this.enemies[i][4] = 1;
                }

                this.enemies[i][6] = 0;
                this.enemies[i][5] = 0;

                // Runs once when column 4 is 2, filling the pair at columns 7 and 8 with x in
                // -10..9 and y in -7..6.
                for(int j = 0; j < this.enemies[i][4] - 1; ++j) {
                    this.enemies[i][7 + j * 2] = -10 + this.randomInt(20);
                    this.enemies[i][8 + j * 2] = -7 + this.randomInt(14);
                }
            } else if (this.enemies[i][6] <= 0) {
                // Goes back to waiting for 50 to 199 ticks once it is 30 px past the screen edge
                // it heads for, or 50 px beyond either edge.
                if ((this.enemies[i][2] > 0 && this.enemies[i][0] >= this.cameraX + screenWidth + 30 || this.enemies[i][2] < 0 && this.enemies[i][0] <= this.cameraX - 30 || this.enemies[i][0] <= this.cameraX - 50 || this.enemies[i][0] >= this.cameraX + screenWidth + 50)) {
                    this.enemies[i][6] = 50 + this.randomInt(150);
                } else {
                    this.enemies[i][0] += this.enemies[i][2];
                    if (this.tick % 2 == 0) {
                        // Animation frame advances every other tick, cycling 0 to 3.
                        this.enemies[i][5] = (this.enemies[i][5] + 1) % 4;
                    }

                    // Drifts vertically every third tick, but only while it stays above the first
                    // platform plus one player height.
                    if (this.tick % 3 == 0 && this.enemies[i][1] + this.enemies[i][3] > this.platforms[this.mapIndex][0][1] + this.playerHeight) {
                        this.enemies[i][1] += this.enemies[i][3];
                    }
                }
            } else {
                --this.enemies[i][6];
            }
        }

    }

    /**
     * Returns the percentage of [start, start + length) covered by [otherStart, otherStart +
     * otherLength), using integer division; length must not be zero. Example: start 100, length
     * 20, other 110 with length 50 reaches the last branch and gives (120 - 110) * 100 / 20 = 50.
     */
    public final int overlapPercent(int start, int length, int otherStart, int otherLength) {
        if (otherStart <= start && otherStart + otherLength >= start + length) {
            return 100;
        } else if (otherStart + otherLength <= start || start + length <= otherStart) {
            return 0;
        } else if (otherStart <= start && start <= otherStart + otherLength && otherStart + otherLength <= start + length) {
            return (otherStart + otherLength - start) * 100 / length;
        } else {
            return otherStart + otherLength <= start + length ? otherLength * 100 / length : (start + length - otherStart) * 100 / length;
        }
    }

    /**
     * Applies a hit: sets crashed, starts 2000 ms of blinking, knocks the player back, shows the
     * first message, bounces and takes 5 energy.
     */
    public final void hitPlayer() {
        this.crashed = true;
        this.blinkMillis = 2000L;
        // Speed gets the facing sign, but updatePlayer subtracts speed while crashed, so a player
        // facing right is pushed left and the reverse; the push then decays by one per tick.
        if (this.direction == 0) {
            this.speed = 5;
        } else if (this.direction == 1) {
            this.speed = -5;
        }

        this.hudMessage = this.messages[0];
        this.hudMessageShownAt = System.currentTimeMillis();
        // Resumes the jump table at index 4, giving a bounce of 6+5+4+3+2+1 = 21 pixels.
        this.jumpIndex = this.jumpTable.length - 6;
        // Energy never drops below zero; at zero, updatePlayer stops movement, jumping and
        // landing.
        if (this.energy > 5) {
            this.energy -= 5;
        } else {
            this.energy = 0;
        }

        SPlayer.vibrate(100);
    }

    /**
     * One tick of player logic: collisions, horizontal speed, jump or gravity, landing or fall
     * penalty, camera follow and level-end check, in that order. Every collision checks positions
     * from before this tick's move. Sets cameraDelta for the scroll that run performs next.
     */
    public final void updatePlayer() {
        int previousCameraX = this.cameraX;
        boolean movingRight = this.rightHeld || this.key3Held;
        boolean movingLeft = this.leftHeld || this.key1Held;
        // Collisions are tested only while the player can be hurt: not crashed, with energy, and
        // not blinking.
        if (!this.crashed && this.energy != 0 && this.blinkMillis <= 0L) {
            int i;
            for(i = 0; i < this.hazards[this.mapIndex].length; ++i) {
                // A hazard hits when its x falls in the player's half on the side of motion (left
                // half facing left, right half facing right) and its vertical span overlaps the
                // player's.
                if ((this.playerX < this.hazards[this.mapIndex][i][0] && this.playerX + this.playerWidth / 2 >= this.hazards[this.mapIndex][i][0] && this.direction == 1 || this.playerX + this.playerWidth / 2 < this.hazards[this.mapIndex][i][0] && this.playerX + this.playerWidth >= this.hazards[this.mapIndex][i][0] && this.direction == 0) && this.playerY < this.hazards[this.mapIndex][i][1] + this.hazards[this.mapIndex][i][2] && this.playerY + this.playerHeight > this.hazards[this.mapIndex][i][1]) {
                    this.hitPlayer();
                    break;
                }
            }

            for(i = 0; i < this.enemyCount; ++i) {
                // Only active enemies with hits left count; one hit uses up the enemy's column 11,
                // so it passes harmlessly afterwards.
                if (this.enemies[i][6] == 0 && this.enemies[i][0] <= this.playerX + this.playerWidth && this.enemies[i][0] + this.obstacleWidth >= this.playerX && this.enemies[i][1] <= this.playerY + this.playerHeight && this.enemies[i][1] + this.obstacleHeight >= this.playerY && this.enemies[i][11] > 0) {
                    --this.enemies[i][11];
                    this.hitPlayer();
                    break;
                }
            }
        }

        // Speed changes by one per tick toward ±6; holding both directions adds and subtracts, so
        // speed stays the same.
        if (!this.crashed && movingRight && this.speed < 6 && this.energy != 0) {
            ++this.speed;
        }

        if (!this.crashed && movingLeft && this.speed > -6 && this.energy != 0) {
            --this.speed;
        }

        // With no direction held, or while crashed, speed moves one step toward zero per tick.
        if ((!movingLeft && !movingRight) || this.crashed) {
            if (this.speed > 0) {
                --this.speed;
            } else if (this.speed < 0) {
                ++this.speed;
            }
        }

        if (this.speed > 0) {
            this.direction = 0;
        } else if (this.speed < 0) {
            this.direction = 1;
        }

        if (this.crashed) {
            this.playerX -= this.speed;
        } else {
            this.playerX += this.speed;
        }

        // Keeps the sprite inside the world, from 0 to level length minus player width.
        if (this.playerX < 0) {
            this.playerX = 0;
        }

        if (this.playerX + this.playerWidth > this.levelLengths[this.mapIndex]) {
            this.playerX = this.levelLengths[this.mapIndex] - this.playerWidth;
        }

        // While a jump is in progress, the player rises by the table step and gravity is skipped;
        // at zero energy this branch is skipped so the player drops.
        if (this.jumpIndex < this.jumpTable.length && this.energy != 0) {
            this.playerY += this.jumpTable[this.jumpIndex];
            ++this.jumpIndex;
            // Last step of the jump: falling is set so no new jump starts before landing.
            if (this.jumpIndex == this.jumpTable.length) {
                this.falling = true;
            }

            this.fallTicks = 0;
            this.playerFrame = 2;
        } else {
            // Finds the closest platform at or below the feet that covers more than half the
            // player's width; nearestDrop is the gap down to it, or 10000 if none.
            int nearestDrop = 10000;

            for(int i = 0; i < this.platforms[this.mapIndex].length; ++i) {
                if (this.platforms[this.mapIndex][i][1] <= this.playerY && this.playerY - this.platforms[this.mapIndex][i][1] < nearestDrop && this.overlapPercent(this.playerX, this.playerWidth, this.platforms[this.mapIndex][i][0], this.platforms[this.mapIndex][i][2]) > 50) {
                    nearestDrop = this.playerY - this.platforms[this.mapIndex][i][1];
                }
            }

            ++this.fallTicks;
            // Lands when the gap fits within this tick's fall distance. At zero energy the player
            // can never land, keeps falling and ends in the fall penalty below.
            if (nearestDrop <= this.fallTicks && this.energy != 0) {
                if (this.crashed) {
                    this.crashed = false;
                    this.speed = 0;
                }

                this.falling = false;
                this.fallTicks = 0;
                // Snaps the feet onto the platform and saves this spot as the respawn point.
                this.playerY -= nearestDrop;
                this.savedY = this.playerY;
                this.savedX = this.playerX;
                if (this.speed == 0) {
                    this.playerFrame = 0;
                } else {
                    this.playerFrame = 1;
                }
            } else {
                this.falling = true;
                // Falls fallTicks pixels this tick, so a fall goes 1, 2, 3... pixels per tick.
                this.playerY -= this.fallTicks;
                // Below -100 the player has left the map: with more than 30 energy, 20 is taken
                // and the player returns to the last landing spot; otherwise energy is set to zero
                // and state 2 starts the lost-life wait.
                if (this.playerY <= -100) {
                    player.playTrack(1);
                    if (this.energy > 30) {
                        this.energy -= 20;
                        this.playerY = this.savedY;
                        this.playerX = this.savedX;
                    } else {
                        this.energy = 0;
                        this.state = 2;
                        SPlayer.vibrate(500);
                    }
                }

                this.playerFrame = 3;
            }
        }

        if (this.crashed || this.energy == 0) {
            this.playerFrame = 4;
        }

        // Centers the player on screen, clamped to the level ends; with screenWidth 176 and
        // playerWidth 20 the offset is 78, so playerX 50 gives cameraX 0.
        if (this.playerX - (screenWidth - this.playerWidth) / 2 < 0) {
            this.cameraX = 0;
        } else if (this.playerX + (screenWidth + this.playerWidth) / 2 > this.levelLengths[this.mapIndex]) {
            this.cameraX = this.levelLengths[this.mapIndex] - screenWidth;
        } else {
            this.cameraX = this.playerX - (screenWidth - this.playerWidth) / 2;
        }

        // The level ends when the player is within half a screen of the right end; time limit is
        // 360 - 20 * level seconds, e.g. 320 s on level 2, so 200 s elapsed earns a bonus of 120
        // added to score.
        if (this.playerX + screenWidth / 2 > this.levelLengths[this.mapIndex]) {
            this.state = 4;
            int timeLimit = 360 - this.level * 20;
            if (this.elapsedMillis / 1000L < timeLimit) {
                this.timeBonus = (int)(timeLimit - this.elapsedMillis / 1000L);
            } else {
                this.timeBonus = 0;
            }

            this.score += this.timeBonus;
        }

        // Measured from the camera at the start of the tick, so it can be negative, zero or
        // positive.
        this.cameraDelta = this.cameraX - previousCameraX;
    }

    /**
     * Game loop. Each pass adds play time, handles the current state (timed waits for transitions,
     * or one gameplay tick in state 1), counts down the message timer, renders if needed, then
     * sleeps to keep about 50 ms per pass.
     */
    public final void run() {
        long lastTickMillis = 0L;

        while(true) {
            this.frameStartMillis = System.currentTimeMillis();

            try {
                if (this.state == 1) {
                    long now;
                    // Only gaps under a second are counted, so time spent in other states that
                    // lasts a second or more is not added to elapsedMillis or taken from the blink
                    // time.
                    if ((now = System.currentTimeMillis()) - lastTickMillis < 1000L) {
                        this.elapsedMillis += now - lastTickMillis;
                        if (this.blinkMillis > 0L) {
                            this.blinkMillis -= now - lastTickMillis;
                        }
                    }

                    lastTickMillis = now;
                }

                // Level end plays a track, waits 2 s and shows the score panel (state 9), which
                // waits 3 s and then calls nextLevel.
                if (this.state == 4) {
                    player.playTrack(3);
                    Thread.sleep(2000L);
                    this.state = 9;
                    this.needsRedraw = true;
                } else if (this.state == 9) {
                    Thread.sleep(3000L);
                    this.nextLevel();
                } else if (this.state == 10) {
                    player.playTrack(4);
                    Thread.sleep(5000L);
                    this.state = 0;
                    GameMidlet.menuScreen.showResult(this.score);
                    this.finalImage = null;
                } else if (this.state == 3) {
                    player.playTrack(2);
                    Thread.sleep(3000L);
                    this.state = 0;
                    GameMidlet.menuScreen.showResult(this.score);
                    this.gameOverImage = null;
                } else if (this.state == 2) {
                    Thread.sleep(2000L);
                    this.loseLife();
                    this.needsRedraw = true;
                } else if (this.state == 7) {
                    if (this.messageTimer <= 0) {
                        this.state = 1;
                    } else {
                        this.needsRedraw = true;
                    }
                } else if (this.state == 1) {
                    // Enemies move before the player, so collisions use the enemies' new
                    // positions; the scroll happens before render so sprites and HUD draw over
                    // fresh world pixels.
                    this.tick = (this.tick + 1) % 1000000;
                    this.updateEnemies();
                    this.updatePlayer();
                    this.updatePickups();
                    this.drawScrolledFrame(this.cameraDelta);
                    this.needsRedraw = true;
                }

                if (this.messageTimer > 0) {
                    this.messageTimer -= 100;
                }

                if (this.needsRedraw) {
                    this.render();
                    this.repaint();
                    this.serviceRepaints();
                }

                // The pass duration replaces the start time; the thread sleeps whatever is left of
                // 50 ms, or 10 ms if the pass ran longer.
                this.frameStartMillis = System.currentTimeMillis() - this.frameStartMillis;
                if (this.frameStartMillis < 50L) {
                    Thread.sleep(50L - this.frameStartMillis);
                } else {
                    Thread.sleep(10L);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns a value from 0 to bound - 1; bound must be positive, since zero makes the % throw
     * ArithmeticException.
     */
    public final int randomInt(int bound) {
        return Math.abs(this.random.nextInt()) % bound;
    }

    /**
     * Draws the message box centered, with the text centered in it; during the intro (state 7) it
     * shows "Level N", counting from 1, instead of the indexed message.
     */
    public final void drawMessage(Graphics g, int index) {
        g.drawImage(this.messageImage, (screenWidth - this.messageImage.getWidth()) / 2, (screenHeight - this.messageImage.getHeight()) / 2, 0);
        g.setFont(this.font);
        g.setColor(0);
        if (this.state == 7) {
            String text = "Level " + Integer.toString(this.level + 1);
            g.drawString(text, (screenWidth - this.font.stringWidth(text)) / 2, (screenHeight - this.font.getHeight()) / 2 + 2, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawString(this.messages[index], (screenWidth - this.font.stringWidth(this.messages[index])) / 2, (screenHeight - this.font.getHeight()) / 2 + 2, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Redraws world columns left..left + width of the screen into bufferImage for the current
     * cameraX: fill color, background tiles, colored blocks, then sprites from levelImage. The
     * clip limits all drawing to the strip.
     */
    private void drawWorldStrip(int left, int width) {
        this.bufferGraphics.setClip(left, 0, width, screenHeight);
        this.bufferGraphics.setColor(this.levelColors[this.mapIndex]);
        this.bufferGraphics.fillRect(left, 0, width, screenHeight);
        int index;
        int clipLeft;
        if (this.backgroundTiled) {
            // Starting x is moved back by the camera's position within one tile so the tiles stay
            // fixed to world x; cameraX 100, left 0 and tile width 64 give a start of -36.
            for(int x = left - (this.cameraX + left) % this.backgroundWidth; x < screenWidth; x += this.backgroundWidth) {
                this.bufferGraphics.drawImage(this.backgroundImage, x, this.baseY, 0);
            }
        }

        // Move the visible ranges of blocks and sprites to match the strip
        while(this.blockStart > 0 && this.worldData[this.blockOffset + (this.blockStart - 1) * 3] >= this.cameraX + left - 255) {
            --this.blockStart;
        }

        while(this.blockStart < this.blockCount - 1 && this.worldData[this.blockOffset + this.blockStart * 3] < this.cameraX + left - 255) {
            ++this.blockStart;
        }

        while(this.blockEnd > 0 && this.worldData[this.blockOffset + this.blockEnd * 3] >= this.cameraX + left + width) {
            --this.blockEnd;
        }

        while(this.blockEnd < this.blockCount - 1 && this.worldData[this.blockOffset + (this.blockEnd + 1) * 3] < this.cameraX + left + width) {
            ++this.blockEnd;
        }

        // Sprites use the widest sprite width as their left margin for the same reason.
        while(this.placementStart > 0 && this.worldData[this.spriteOffset + (this.placementStart - 1) * 2] >= this.cameraX + left - this.maxSpriteWidth) {
            --this.placementStart;
        }

        while(this.placementStart < this.placementCount - 1 && this.worldData[this.spriteOffset + this.placementStart * 2] < this.cameraX + left - this.maxSpriteWidth) {
            ++this.placementStart;
        }

        while(this.placementEnd > 0 && this.worldData[this.spriteOffset + this.placementEnd * 2] >= this.cameraX + left + width) {
            --this.placementEnd;
        }

        while(this.placementEnd < this.placementCount - 1 && this.worldData[this.spriteOffset + (this.placementEnd + 1) * 2] < this.cameraX + left + width) {
            ++this.placementEnd;
        }

        int clipRight;
        for(index = this.blockStart; index <= this.blockEnd; ++index) {
            // Draws a block only if its color index is in the palette and its span x..x + width
            // overlaps the strip; width is the low byte of the second entry.
            if (this.worldData[this.blockOffset + index * 3 + 2] % 256 < this.colorCount && this.worldData[this.blockOffset + index * 3] < this.cameraX + left + width && this.worldData[this.blockOffset + index * 3] + this.worldData[this.blockOffset + index * 3 + 1] % 256 > this.cameraX + left) {
                this.bufferGraphics.setColor(this.colors[this.worldData[this.blockOffset + index * 3 + 2] % 256]);
                if (this.worldData[this.blockOffset + index * 3] - this.cameraX < left) {
                    clipLeft = left;
                } else {
                    clipLeft = this.worldData[this.blockOffset + index * 3] - this.cameraX;
                }

                if (this.worldData[this.blockOffset + index * 3] - this.cameraX + this.worldData[this.blockOffset + index * 3 + 1] % 256 > left + width) {
                    clipRight = left + width;
                } else {
                    clipRight = this.worldData[this.blockOffset + index * 3] - this.cameraX + this.worldData[this.blockOffset + index * 3 + 1] % 256;
                }

                // The rectangle is cut to the strip; y and height are the high bytes of the second
                // and third entries, placed from baseY.
                this.bufferGraphics.fillRect(clipLeft, this.worldData[this.blockOffset + index * 3 + 1] / 256 + this.baseY, clipRight - clipLeft, this.worldData[this.blockOffset + index * 3 + 2] / 256);
            }
        }

        for(index = this.placementStart; index <= this.placementEnd; ++index) {
            // Draws a placement only if its sprite index is in the table and its width reaches
            // into the strip.
            if (this.worldData[this.spriteOffset + index * 2 + 1] % 256 < this.spriteCount && this.cameraX + left + width > this.worldData[this.spriteOffset + index * 2] && this.worldData[this.spriteOffset + index * 2] + this.spriteInfo[this.worldData[this.spriteOffset + index * 2 + 1] % 256][0] > this.cameraX + left) {
                if (this.worldData[this.spriteOffset + index * 2] - this.cameraX < left) {
                    clipLeft = left;
                } else {
                    clipLeft = this.worldData[this.spriteOffset + index * 2] - this.cameraX;
                }

                if (this.worldData[this.spriteOffset + index * 2] - this.cameraX + this.spriteInfo[this.worldData[this.spriteOffset + index * 2 + 1] % 256][0] > left + width) {
                    clipRight = left + width;
                } else {
                    clipRight = this.worldData[this.spriteOffset + index * 2] - this.cameraX + this.spriteInfo[this.worldData[this.spriteOffset + index * 2 + 1] % 256][0];
                }

                // The clip is the sprite's rectangle cut to the strip, and levelImage is shifted
                // by the sprite's source x and y so that only that region shows. Example: world x
                // 300, cameraX 250, sprite {30, 20, 60, 0} clips to screen x 50..80 and draws the
                // image at x -10.
                this.bufferGraphics.setClip(clipLeft, this.worldData[this.spriteOffset + index * 2 + 1] / 256 + this.baseY, clipRight - clipLeft, this.spriteInfo[this.worldData[this.spriteOffset + index * 2 + 1] % 256][1]);
                this.bufferGraphics.drawImage(this.levelImage, this.worldData[this.spriteOffset + index * 2] - this.cameraX - this.spriteInfo[this.worldData[this.spriteOffset + index * 2 + 1] % 256][2], this.worldData[this.spriteOffset + index * 2 + 1] / 256 - this.spriteInfo[this.worldData[this.spriteOffset + index * 2 + 1] % 256][3] + this.baseY, 0);
            }
        }

    }

    /**
     * Scrolls the world picture by delta: shifts the previous world picture left by delta and
     * redraws only the uncovered strip, e.g. delta 3 redraws the rightmost 3 columns. With delta 0
     * the copy simply wipes last frame's sprites and HUD.
     */
    private void drawScrolledFrame(int delta) {
        this.bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
        this.bufferGraphics.drawImage(this.scrollBufferImage, -delta, 0, 0);
        if (delta < 0) {
            this.drawWorldStrip(0, -delta);
        } else if (delta > 0) {
            this.drawWorldStrip(screenWidth - delta, delta);
        }

        if (delta != 0) {
            // Saves the updated world picture before render adds sprites and HUD, keeping the
            // scroll buffer world-only.
            this.scrollGraphics.drawImage(this.bufferImage, 0, 0, 0);
        }

    }

    /**
     * Composes the frame in bufferImage when needsRedraw is set: a full-screen image for the final
     * and game-over states, otherwise player, pickups, enemies and HUD over the world, then any
     * overlay message and the bottom image.
     */
    private void render() {
        if (this.needsRedraw) {
            this.needsRedraw = false;
            if (this.state == 10) {
                this.bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
                this.bufferGraphics.setColor(0);
                this.bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
                this.bufferGraphics.drawImage(this.finalImage, (screenWidth - this.finalImage.getWidth()) / 2, (screenHeight - this.finalImage.getHeight()) / 2, 0);
            } else if (this.state == 3) {
                this.bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
                this.bufferGraphics.setColor(0);
                this.bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
                this.bufferGraphics.drawImage(this.gameOverImage, (screenWidth - this.gameOverImage.getWidth()) / 2, (screenHeight - this.gameOverImage.getHeight()) / 2, 0);
            } else {
                // Blink while recovering from a hit
                if (this.blinkMillis <= 0L || this.blinkMillis % 300L > 150L) {
                    // Clips to one sprite cell at the player's screen position and shifts the
                    // sheet so that cell shows.
                    this.bufferGraphics.setClip(this.playerX - this.cameraX, this.baseY + this.groundLevel - this.playerHeight - this.playerY, this.playerWidth, this.playerHeight);
                    if (this.playerFrame != 4) {
                        // Rows 0 and 1 face right, rows 2 and 3 face left; the row within each
                        // pair switches every 7 ticks.
                        this.bufferGraphics.drawImage(this.spritesImage, this.playerX - this.cameraX - this.playerWidth * this.playerFrame, this.baseY + this.groundLevel - this.playerHeight - this.playerY - this.playerHeight * (2 * this.direction) - this.playerHeight * (this.tick / 7 % 2), 0);
                    } else if (this.jumpIndex < this.jumpTable.length) {
                        // For frame 4, the first row of the facing pair is used during the bounce
                        // and the second once the bounce is over.
                        this.bufferGraphics.drawImage(this.spritesImage, this.playerX - this.cameraX - this.playerWidth * this.playerFrame, this.baseY + this.groundLevel - this.playerHeight - this.playerY - this.playerHeight * (2 * this.direction), 0);
                    } else {
                        this.bufferGraphics.drawImage(this.spritesImage, this.playerX - this.cameraX - this.playerWidth * this.playerFrame, this.baseY + this.groundLevel - this.playerHeight - this.playerY - this.playerHeight * (2 * this.direction) - this.playerHeight, 0);
                    }
                }

                // Pickups are generated in increasing x, so the loop stops at the first one beyond
                // the screen's right edge.
                for(int i = 0; i < this.pickups.length && this.pickups[i][0] < this.cameraX + screenWidth; ++i) {
                    if (this.pickups[i][2] != -1 && this.pickups[i][0] + this.stuffWidth >= this.cameraX) {
                        this.bufferGraphics.setClip(this.pickups[i][0] - this.cameraX, this.baseY + this.groundLevel - this.pickups[i][1] - this.stuffHeight, this.stuffWidth, this.stuffHeight);
                        // The column is the pickup state (0 ready, 1 to 4 collect frames) and the
                        // row is type - 1.
                        this.bufferGraphics.drawImage(this.stuffImage, this.pickups[i][0] - this.cameraX - this.stuffWidth * this.pickups[i][2], this.baseY + this.groundLevel - this.pickups[i][1] - this.stuffHeight * (1 + this.pickups[i][3] - 1), 0);
                    }
                }

                for(int i = 0; i < this.enemyCount; ++i) {
                    if (this.enemies[i][6] == 0) {
                        this.bufferGraphics.setClip(this.enemies[i][0] - this.cameraX, this.baseY + this.groundLevel - this.enemies[i][1] - this.obstacleHeight, this.obstacleWidth, this.obstacleHeight);
                        // Maps 0 to 2 use a row chosen by the level's sheet offset, with map 2's
                        // variant 3 columns further right; maps 1 and 2 show frame 3 as frame 2.
                        if (this.mapIndex >= 0 && this.mapIndex <= 2) {
                            this.bufferGraphics.drawImage(this.obstaclesImage, this.enemies[i][0] - this.cameraX - this.obstacleWidth * (this.mapIndex == 0 ? this.enemies[i][5] : (this.enemies[i][5] == 3 ? 2 : this.enemies[i][5])) - this.enemies[i][12] * 3 * this.obstacleWidth, this.baseY + this.groundLevel - this.enemies[i][1] - this.obstacleHeight - this.obstacleOffset, 0);
                        } else {
                            // Maps 3 and 4 take frames 0, 1, 2, 2 and use the next row down when
                            // the enemy moves right.
                            this.bufferGraphics.drawImage(this.obstaclesImage, this.enemies[i][0] - this.cameraX - this.obstacleWidth * (this.enemies[i][5] == 3 ? 2 : this.enemies[i][5]), this.baseY + this.groundLevel - this.enemies[i][1] - this.obstacleHeight * (1 + (this.enemies[i][2] > 0 ? 1 : 0)) - this.obstacleOffset, 0);
                        }
                    }
                }

                this.bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
                this.bufferGraphics.drawImage(this.topImage, 0, 0, 0);
                this.bufferGraphics.setClip(3, 17, this.digitWidth, this.digitHeight);
                // Shows the lives count as one glyph of the 10-glyph digit strip, so only 0 to 9
                // display correctly.
                this.bufferGraphics.drawImage(this.digitsImage, 3 - this.lives * this.digitWidth, 17, 0);
                this.bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
                this.bufferGraphics.setColor(0);
                this.bufferGraphics.drawImage(this.healthImage, 5 + this.digitWidth, 15, 0);
                this.bufferGraphics.setColor(0);
                if (this.energy >= 0 && this.energy <= 100) {
                    // Covers the empty part of the health image in black; with an inner width of
                    // 50 and energy 60, the black part starts 30 px in and is 20 px wide.
                    this.bufferGraphics.fillRect(5 + this.digitWidth + this.energy * (this.healthBarWidth - 2) / 100, 16, this.healthBarWidth - 2 - this.energy * (this.healthBarWidth - 2) / 100, this.healthBarHeight - 2);
                }

                // Elapsed time as mm:ss
                this.bufferGraphics.setClip(this.timerX - 3 * this.digitWidth / 2, 17, this.digitWidth, this.digitHeight);
                // Digits read tens of minutes, minutes, tens of seconds (mod 6) and seconds;
                // 754000 ms shows 1, 2, 3, 4, which is 12:34.
                this.bufferGraphics.drawImage(this.digitsImage, this.timerX - 3 * this.digitWidth / 2 - this.digitWidth * ((int)(this.elapsedMillis / 600000L) % 10), 17, 0);
                this.bufferGraphics.setClip(this.timerX - 1 * this.digitWidth / 2, 17, this.digitWidth, this.digitHeight);
                this.bufferGraphics.drawImage(this.digitsImage, this.timerX - 1 * this.digitWidth / 2 - this.digitWidth * ((int)(this.elapsedMillis / 60000L) % 10), 17, 0);
                this.bufferGraphics.setClip(this.timerX + 3 * this.digitWidth / 2, 17, this.digitWidth, this.digitHeight);
                this.bufferGraphics.drawImage(this.digitsImage, this.timerX + 3 * this.digitWidth / 2 - this.digitWidth * ((int)(this.elapsedMillis / 10000L) % 6), 17, 0);
                this.bufferGraphics.setClip(this.timerX + 5 * this.digitWidth / 2, 17, this.digitWidth, this.digitHeight);
                this.bufferGraphics.drawImage(this.digitsImage, this.timerX + 5 * this.digitWidth / 2 - this.digitWidth * ((int)(this.elapsedMillis / 1000L) % 10), 17, 0);
                int digitCount = 4;
                int digitIndex = 0;

                // Draws up to four score digits with leading zeros skipped and the group centered;
                // score 57 skips two digits and draws 5 and 7, score 0 still draws one 0, and
                // scores of 10000 or more show their last four digits.
                for(int divisor = 1000; divisor > 0; divisor /= 10) {
                    if (this.score < divisor && divisor != 1) {
                        --digitCount;
                    } else {
                        this.bufferGraphics.setClip(screenWidth / 2 - this.digitWidth * digitCount / 2 + this.digitWidth * digitIndex + 4, 17, this.digitWidth, this.digitHeight);
                        this.bufferGraphics.drawImage(this.digitsImage, screenWidth / 2 - this.digitWidth * digitCount / 2 + this.digitWidth * (digitIndex - this.score / divisor % 10) + 4, 17, 0);
                        ++digitIndex;
                    }
                }

                this.bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
                this.bufferGraphics.setColor(0);
                this.bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
                // Clears the message strip between the top image and the background, then outlines
                // it.
                this.bufferGraphics.fillRect(0, this.topImage.getHeight(), screenWidth, this.playHeight);
                this.bufferGraphics.setColor(8104570);
                this.bufferGraphics.drawRect(0, this.topImage.getHeight(), screenWidth, this.playHeight);
                // A message set within the last 5 seconds is shown; after that the level name
                // shows.
                if (System.currentTimeMillis() - this.hudMessageShownAt <= 5000L) {
                    this.bufferGraphics.drawString(this.hudMessage, (screenWidth - this.font.stringWidth(this.hudMessage)) / 2, this.topImage.getHeight() + (this.playHeight - this.font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                } else {
                    this.bufferGraphics.drawString(this.levelNames[this.mapIndex], (screenWidth - this.font.stringWidth(this.levelNames[this.mapIndex])) / 2, this.topImage.getHeight() + (this.playHeight - this.font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                }

                // Score panel for the pause after a level: time in seconds, time bonus and total
                // score.
                if (this.state == 9) {
                    this.bufferGraphics.setColor(12303104);
                    this.bufferGraphics.fillRoundRect(5, screenHeight / 2 - 2 * this.lineHeight, screenWidth - 10, 4 * this.lineHeight, 5, 5);
                    this.bufferGraphics.setColor(0);
                    this.bufferGraphics.drawRoundRect(5, screenHeight / 2 - 2 * this.lineHeight, screenWidth - 10, 4 * this.lineHeight, 5, 5);
                    this.bufferGraphics.setFont(this.font);
                    this.bufferGraphics.drawString("Score", (screenWidth - this.font.stringWidth("Score")) / 2, screenHeight / 2 - 2 * this.lineHeight, Graphics.TOP | Graphics.LEFT);
                    this.bufferGraphics.drawString("Time : " + Integer.toString((int)(this.elapsedMillis / 1000L)), 15, screenHeight / 2 - this.lineHeight, Graphics.TOP | Graphics.LEFT);
                    this.bufferGraphics.drawString("Bonus : " + Integer.toString(this.timeBonus), 15, screenHeight / 2, Graphics.TOP | Graphics.LEFT);
                    this.bufferGraphics.drawString("Score : " + Integer.toString(this.score), 15, screenHeight / 2 + this.lineHeight, Graphics.TOP | Graphics.LEFT);
                }

                if (this.messageTimer > 0) {
                    this.drawMessage(this.bufferGraphics, this.messageIndex);
                }
            }

            // Pause, fatal-fall and level-end messages are drawn over whatever was composed above.
            if (this.state == 6) {
                this.drawMessage(this.bufferGraphics, 3);
            }

            if (this.state == 2) {
                this.drawMessage(this.bufferGraphics, 0);
            }

            if (this.state == 4) {
                this.drawMessage(this.bufferGraphics, 2);
            }

            // The bottom image is drawn last, over everything else.
            this.bufferGraphics.setClip(0, GameScreen.screenHeight-this.bottomImage.getHeight(), GameScreen.screenWidth, this.bottomImage.getHeight());
            this.bufferGraphics.drawImage(this.bottomImage, 0,  GameScreen.screenHeight-this.bottomImage.getHeight(), 0);

        }
    }

    /**
     * For each visible pickup: a ready pickup touching the player grants energy (+10, capped at
     * 100) or 10 points and starts its animation; an animating pickup steps one frame per tick and
     * hides after frame 4.
     */
    public final void updatePickups() {
        for(int i = 0; i < this.pickups.length; ++i) {
            if (this.pickups[i][2] != -1) {
                if (this.pickups[i][2] == 0) {
                    // Boxes are compared in height-above-ground units, with the pickup at height y
                    // up to y + stuffHeight.
                    if (this.playerY + this.playerHeight >= this.pickups[i][1] && this.pickups[i][1] + this.stuffHeight >= this.playerY && this.playerX + this.playerWidth >= this.pickups[i][0] && this.pickups[i][0] + this.stuffWidth >= this.playerX) {
                        if (this.pickups[i][3] == 1) {
                            if (this.energy <= 90) {
                                this.energy += 10;
                            } else {
                                this.energy = 100;
                            }

                            this.hudMessage = "Energy up";
                            this.hudMessageShownAt = System.currentTimeMillis();
                        } else {
                            this.score += 10;
                            this.hudMessage = "Score up";
                            this.hudMessageShownAt = System.currentTimeMillis();
                        }

                        this.pickups[i][2] = 1;
                    }
                } else if (this.pickups[i][2] > 0) {
                    // Play the collect animation, then hide the pickup
                    if (this.pickups[i][2] != 4) {
                        // Frames 1 to 4 each last one tick, then the pickup is hidden.
                        ++this.pickups[i][2];
                    } else {
                        this.pickups[i][2] = -1;
                    }
                }
            }
        }

    }

    /**
     * Takes a life; with lives left the level restarts, otherwise saved progress is cleared and
     * the game-over screen is loaded, which run shows for 3 s.
     */
    public final void loseLife() throws Exception {
        --this.lives;
        if (this.lives > 0) {
            this.resetLevel();
        } else {
            MenuScreen.saveProgress(0, 0, 0);
            this.state = 3;
            this.levelImage = null;
            this.gameOverImage = Image.createImage("/img/gameover.png");
        }
    }

    /**
     * Copies the frame composed by render; all drawing happens in the off-screen buffer on the
     * game thread.
     */
    public final void paint(Graphics g) {
        g.drawImage(this.bufferImage, 0, 0, 0);
    }

    /**
     * Toggles pause: from pause it returns to the saved state; from any state except idle it saves
     * the state and pauses. Idle stays idle, though a redraw is still requested.
     */
    public final void togglePause() {
        if (this.state == 6) {
            this.state = this.previousState;
        } else if (this.state != 0) {
            if (this.state != 6) {
                this.previousState = this.state;
            }

            this.state = 6;
        }

        this.needsRedraw = true;
    }

    /**
     * Pauses the game, remembering the state from before unless already paused, marks a saved game
     * as available and shows the main menu.
     */
    public final void openMenu() {
        if (this.state != 6) {
            this.previousState = this.state;
        }

        this.state = 6;
        GameMidlet.menuScreen.hasSavedGame = true;
        GameMidlet.menuScreen.showMainMenu();
    }

    /**
     * During the intro, key codes -7 and -6 are ignored; otherwise they open the menu or toggle
     * pause. Number keys 2, 4, 5, 6 and 8 override the device mapping; 1 and 3 fall through to the
     * diagonal-jump handling.
     */
    protected final void keyPressed(int keyCode) {
        if (this.state != 7) {
            if (keyCode == -7) {
                this.openMenu();
                return;
            }

            if (keyCode == -6) {
                this.togglePause();
                return;
            }
        }

        int action = -1;

        try {
            action = this.getGameAction(keyCode);
        } catch (Exception e) {
        }

        if (keyCode == Canvas.KEY_NUM2) {
            action = Canvas.UP;
        }

        if (keyCode == Canvas.KEY_NUM4) {
            action = Canvas.LEFT;
        }

        if (keyCode == Canvas.KEY_NUM6) {
            action = Canvas.RIGHT;
        }

        if (keyCode == Canvas.KEY_NUM8) {
            action = Canvas.DOWN;
        }

        if (keyCode == Canvas.KEY_NUM5) {
            action = Canvas.FIRE;
        }

        if (keyCode == Canvas.KEY_NUM1 || keyCode == Canvas.KEY_NUM3) {
            action = -1;
        }

        switch(action) {
            case Canvas.UP:
                // A jump starts only while playing, standing, and not already jumping.
                if (this.state == 1 && !this.falling && this.jumpIndex == this.jumpTable.length) {
                    this.jumpIndex = 0;
                    return;
                }
                break;
            case Canvas.LEFT:
                this.leftHeld = true;
                return;
            case Canvas.RIGHT:
                this.rightHeld = true;
                return;
            case Canvas.DOWN:
            case Canvas.FIRE:
                return;
            default:
                // Keys 1 and 3 jump and move diagonally
                switch(keyCode) {
                    case Canvas.KEY_NUM1:
                        // Keys 1 and 3 try to start a jump and also set their held flag, which
                        // updatePlayer treats as left or right.
                        if (this.state == 1 && !this.falling && this.jumpIndex == this.jumpTable.length) {
                            this.jumpIndex = 0;
                        }

                        this.key1Held = true;
                        break;
                    case Canvas.KEY_NUM3:
                        if (this.state == 1 && !this.falling && this.jumpIndex == this.jumpTable.length) {
                            this.jumpIndex = 0;
                        }

                        this.key3Held = true;
                }
        }

    }

    /**
     * Clears the held flag for the released key, using the same key-to-action mapping as
     * keyPressed.
     */
    protected final void keyReleased(int keyCode) {
        int action = -1;

        try {
            action = this.getGameAction(keyCode);
        } catch (Exception e) {
        }

        if (keyCode == Canvas.KEY_NUM2) {
            action = Canvas.UP;
        }

        if (keyCode == Canvas.KEY_NUM4) {
            action = Canvas.LEFT;
        }

        if (keyCode == Canvas.KEY_NUM6) {
            action = Canvas.RIGHT;
        }

        if (keyCode == Canvas.KEY_NUM8) {
            action = Canvas.DOWN;
        }

        if (keyCode == Canvas.KEY_NUM5) {
            action = Canvas.FIRE;
        }

        switch(action) {
            case Canvas.LEFT:
                this.leftHeld = false;
                return;
            case Canvas.RIGHT:
                this.rightHeld = false;
                return;
            default:
                switch(keyCode) {
                    case Canvas.KEY_NUM1:
                        this.key1Held = false;
                        break;
                    case Canvas.KEY_NUM3:
                        this.key3Held = false;
                }

        }
    }
}
