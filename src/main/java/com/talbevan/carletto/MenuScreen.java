/*
 * Runs the game's front end on a full-screen canvas: splash images, the main and options menus,
 * wrapped instruction and high-score text, a level picker and multi-tap nickname entry. The
 * integer screenState chooses what paint draws and how keyPressed and handleSoftKey react, and
 * refreshMenu has to run after each change of state to reset the selection and rebuild the list or
 * text for it. Settings and progress are kept in a static byte array that is mirrored to a single
 * record in a record store. A background thread shows the two splash images, opens the main menu
 * and then ticks every 50 ms to blink the cursor and commit pending nickname letters.
 */
package com.talbevan.carletto;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class MenuScreen extends Canvas implements Runnable {

    /**
     * The menu box and soft labels are drawn only while this is true; run sets it after the splash
     * images, as do showMainMenu and showResult.
     */
    private boolean active = false;
    // obrazek tla
    private Image background;
    // --------------- ZAPISYWANIE CONFIGA -------------    
    private static byte[] storage = new byte[10];
    /**
     * Layout of storage: byte 1 level, byte 2 lives, bytes 3 and 4 the score's high and low bytes,
     * byte 5 the highest unlocked level, bytes 6 to 8 option flags as 0 or 1. storageSize is how
     * many bytes saveStorage writes; 0 means nothing is loaded yet.
     */
    private static int storageSize = 0;         // nie byl ladowany jeszcze
    /**
     * Index 0 is toggled by the Sounds row and index 1 by the Vibration row; the options menu
     * never toggles index 2 because its third row is Back.
     */
    public static boolean[] options = new boolean[3];
    // ---------------      MENU            --------------------    
    private static int level, lives, points, unlockedLevels;
    /**
     * When true, the main menu uses the item set with Continue, and Continue resumes the game
     * instead of restarting the stored level.
     */
    public boolean hasSavedGame = false;
    private Highscore highscore = null;
    // pozycje menu
    private String menuItems[][] = {{"Start Game", "Options", "Instructions", "Highscore", "Exit"},  // main menu items
        {"Continue", "Start Game", "Options", "Instructions", "Highscore", "Exit"},
        {"Sounds On", "Vibration On", "Back"}, // options menu
        {"Send to server", "Save locally", "Do not save"},
        new String[0]
    };
    /**
     * One pair per screen state, indexed by screenState minus 1: left soft key text, then right,
     * where null hides that side. Nickname entry rewrites its own pair as letters are typed or
     * erased.
     */
    private final String softLabels[][] = {{null, "Select"}, {"Back", "Select"}, {null, "Back"}, {null, "Back"}, {"Back", "Select"}, {"Cancel", null}, {null, "Select"}};
    // stan ekranu - zaczynamy od logo
    private int screenState = 0;
    Thread animThread;
    GameMidlet midlet;
    /**
     * Which row of menuItems is listed: 0 main menu, 1 main menu with Continue, 2 options, 3 save
     * choices, 4 the level list that refreshMenu builds.
     */
    private int menuSet = 0;
    /* Wymiary ramki. */
    /* Czcionki dla pozycji menu.*/
    private final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private final Font smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * The box width comes from the font and a sample string plus 5 pixels, not from the screen
     * width.
     */
    private final int menuWidth = font.stringWidth("Illumination off") + 5;
    private final int rowHeight = (font.getHeight() + 3);
    /**
     * The box holds five rows. For example, a rowHeight of 17 gives a listHeight of 85, so
     * visibleRows is (85 + 3) / 17 = 5.
     */
    private final int listHeight = 5 * rowHeight;
    private final int boxHeight = listHeight + 2;
    private final int contentWidth = menuWidth - 1;
    /* Zmienne wspolrzedne ramki. */
    private int boxX, boxY;
    /* Zmienne wspolrzedne tekstu listy. */
    private int contentX, contentY;
    /* Wspolrzedne pola nick. */
    private int inputX, inputY;
    private final int inputWidth = contentWidth - 10;
    private final int inputRowHeight = (smallFont.getHeight() + 2);
    /* Zestawy liter na klawiszach.*/
    private final String nameChars[][] = {{".0", " 1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"},
        {".0", " 1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"},
        {".0", " 1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"}
    };
    /**
     * Nickname entry state: cursorPos counts committed letters, so while a letter is still
     * cycling, nickname is one character longer than cursorPos. charRepeat is the position in the
     * current key's letter set, and caseMode selects the nameChars row.
     */
    private int lastKey = -1, cursorPos = 0, charRepeat = 0, blinkTick = 0, caseMode = 0, caseFlashTimer = 0;
    private long lastKeyTime = System.currentTimeMillis();
    private String nickname = "";
    /**
     * topRow is the first list row on screen and selectedIndex is the highlighted row; both index
     * menuItems[menuSet].
     */
    private int topRow = 0;
    private int selectedIndex = 0;
    private int visibleRows = (listHeight + 3) / rowHeight;
    /**
     * Pixel offset of wrapped text. It is 0 or negative, and it changes in steps of 10.
     */
    private int textScroll = 0;
    private Vector textLines = null;

    /** 
     * kontruktor
     *
     * @param incomingMidlet
     */
    public MenuScreen(GameMidlet incomingMidlet) {
        // Fills storage before reading it. loadStorage has to run before loadSettings and
        // loadOptions because both read the array it fills. A failure anywhere here leaves the
        // defaults set above.
        setFullScreenMode(true);
        try {
            midlet = incomingMidlet;
            options[0] = options[1] = options[2] = true;
            loadStorage();
            loadSettings();
            loadOptions();
            /* Tworzenie i wczytywanie najlepszych wynikow.*/
            highscore = new Highscore(this);
        } catch (Exception e) {
        }
        // Created outside the try, so the player exists even when loading fails; the menu calls
        // its startMusic and stopMusic.
        GameScreen.player = new SPlayer();
        animThread = new Thread(this);
        // The thread's run method shows the splash images for five seconds in total before the
        // main menu appears.
        animThread.start();
    }

    /**
     * Splits str into textLines so that each line fits contentWidth in the menu font. A word ends
     * at a space, comma, semicolon, '!', '?' or '/', and it keeps that character at its end. A
     * newline forces a line break, so "\n\n" produces an empty line between paragraphs. A single
     * word wider than the box goes on its own line unbroken, and the clip in paint cuts it off.
     */
    private void wrapText(final String str) { //funkcja po to by rozbic tekst na kilka linijek

        final int contentWidth = this.contentWidth;
        String tmpStr = "";
        String word = "";

        textLines = null;
        // Each call discards the lines of the previous text.
        textLines = new Vector();

        int index = 0;

        while (index < str.length()) {

            char character = str.charAt(index);

            if (character == '\n') {

                /* Jesli doklejenie slowa przepelni wiersz, to slowo idzie do osobnej linijki. */
                if (font.stringWidth(tmpStr + word) > contentWidth) {
                    // At a newline the pending word does not fit, so the current line and the word
                    // are stored as two separate lines.
                    textLines.addElement(tmpStr);
                    textLines.addElement(word);
                } else {
                    textLines.addElement(tmpStr + word);
                }

                tmpStr = "";
                word = "";
            } else if (character == ' ' || character == ',' || character == ';' || character == '!'
                    || character == '?' || character == '/') {
                /* Koniec slowa - doklej je do wiersza albo zacznij nowy wiersz. */

                final String temporary = word + character;

                // The word plus its delimiter joins the current line if the result fits. Otherwise
                // the line is stored and the word starts the next one.
                if (font.stringWidth(tmpStr + temporary) <= contentWidth) {
                    tmpStr += temporary;
                } else {
                    textLines.addElement(tmpStr);
                    tmpStr = temporary;
                }

                word = "";
            } else {
                /* Dodaj nowa literke. */
                word += character;
            }

            index++;
        }

        // Flushes whatever is left after the last character, using the same fit test as a newline.
        if (font.stringWidth(tmpStr + word) <= contentWidth) {
            textLines.addElement(tmpStr + word);
        } else {
            textLines.addElement(tmpStr);
            textLines.addElement(word);
        }
    }

    /**
     * Wczytywanie ustawien z rms
     */
    public final void loadStorage() {

        // Reset first so that a failed or empty read falls through to the defaults below.
        storageSize = 0;
        try {

            final RecordStore rs = RecordStore.openRecordStore(MenuScreen.rmsDbName, true);

            if (rs.getNumRecords() > 0) {
                /* Rekord jest, czytaj. */
                final RecordEnumeration re = rs.enumerateRecords(null, null, false);
                // Only the first enumerated record is read. It replaces the default array, so
                // storageSize becomes that record's length.
                storage = re.nextRecord();
                storageSize = storage.length;
            }
            /* Zamknij rms. */
            rs.closeRecordStore();
        } catch (final Exception e) {
        }

        /* Jesli nie bylo rekordow to podstaw domyslne ustawienia. */

        if (storageSize == 0) {
            // Defaults when nothing was stored: level, lives, score and unlocked levels are 0, and
            // all three options are on.
            try {
                storageSize = 10;
                storage[0] = storage[1] = storage[2] = storage[3] = storage[4] = storage[5] = 0;

                storage[6] = storage[7] = storage[8] = 1;
            } catch (final Exception e) {
            }
        }
    }

    /**
     * Deletes the whole store and recreates it with one record holding the first storageSize
     * bytes, so loadStorage finds a single record. An error from the delete, such as the store not
     * existing yet, is ignored.
     */
    public final static void saveStorage() {
        try {
            /* Reset zasobow. */
            RecordStore.deleteRecordStore(MenuScreen.rmsDbName);
        } catch (final Exception e) {
        }

        try {
            /* Tworz nowe dane zapamietujace. */
            final RecordStore rs = RecordStore.openRecordStore(MenuScreen.rmsDbName, true);
            /* Dodaj wczesniej przygotowane dane do zapamietywania. */
            rs.addRecord(MenuScreen.storage, 0, MenuScreen.storageSize);
            /* Zamknij. */
            rs.closeRecordStore();
        } catch (final Exception e) {
        }
    }

    /**
     * Rebuilds the static progress fields from storage. The score is two bytes, for example
     * storage[3] = 1 and storage[4] = 44 give 256 + 44 = 300.
     */
    public final void loadSettings() {
        if (storageSize > 0) {
            try {
                level = storage[1];
                lives = storage[2];
                points = 256 * storage[3] + storage[4];
                unlockedLevels = storage[5];
            } catch (final Exception e) {
            }
        }
    }

    /**
     * Static, so game code can record progress without a menu instance. It writes the storage
     * bytes and saves the whole record store immediately.
     */
    public final static void saveProgress(final int lvl, final int lives, final int score) {
        MenuScreen.lives = lives;
        MenuScreen.level = lvl;
        MenuScreen.points = score;
        // unlockedLevels only grows. Replaying an earlier level never locks the later ones again.
        if (MenuScreen.level > MenuScreen.unlockedLevels)
            MenuScreen.unlockedLevels = MenuScreen.level;
        storage[1] = (byte) level;
        storage[2] = (byte) lives;
        // The score is split into two bytes, for example 300 becomes 300 / 256 = 1 and 300 % 256 =
        // 44.
        storage[3] = (byte) (points / 256);
        storage[4] = (byte) (points % 256);
        storage[5] = (byte) unlockedLevels;

        saveStorage();
    }

    /*
     * Konkretne i - e zmienne w opcjach.
     */
    public final void loadOptions() {
        // All options start as on. Each is then read from its byte, and any value other than 1
        // counts as off.
        options[0] = options[1] = options[2] = true;
        if (storageSize > 0)
            for (int i = 0; i < options.length; i++) {
                options[i] = (storage[6 + i] == 1);
            }
    }

    /**
     * Writes the flags into bytes 6 to 8 and then saves the whole storage array, which also writes
     * the current progress bytes.
     */
    public final void saveOptions() {
        for (int i = 0; i < options.length; i++) {
            storage[6 + i] = (byte) ((options[i]) ? 1 : 0);
        }
        MenuScreen.saveStorage();
    }

    /**
     * Returns to the main menu: state 1, selection reset, this canvas made current and music
     * restarted.
     */
    public final void showMainMenu() {
        active = true;
        screenState = 1;
        this.refreshMenu();
        /* Oto i nasz menuScreen.*/
        GameMidlet.display.setCurrent(this);
        GameScreen.player.startMusic();

    }

    /**
     * A positive type opens nickname entry (state 6); otherwise the high-score list (state 4) is
     * shown.
     */
    public final void showResult(final int type) {
        active = true;
        if (type > 0)
            screenState = 6;
        else
            screenState = 4;

        refreshMenu();
        GameMidlet.display.setCurrent(this);
        GameScreen.player.startMusic();
    }

    /**
     * Static, and copied into GameScreen on the first paint; both stay 0 until then.
     */
    public static int screenWidth = 0, screenHeight = 0;

    public final void paint(final Graphics g) {

        // The first paint sizes everything from the canvas, centres the box and creates the
        // GameScreen. The menu's game actions use GameMidlet.gameScreen, so they depend on this
        // paint having run.
        if ((screenWidth == 0) && (screenHeight == 0)) {
            GameScreen.screenWidth = screenWidth = this.getWidth();
            GameScreen.screenHeight = screenHeight = this.getHeight();

            /* Ustalanie pozycji ekranu. */
            boxX = (screenWidth - menuWidth) / 2;
            boxY = (screenHeight - boxHeight) / 2;

            contentX = boxX + 1;
            contentY = boxY + 1;

            inputX = contentX + 5;
            // The input field sits below three text rows of inputRowHeight that hold the score
            // caption, the score value and the nickname prompt, plus a 10-pixel gap.
            inputY = contentY + (3 * inputRowHeight) + 10;

            GameMidlet.gameScreen = new GameScreen();
        }

        // run never clears the logo image it loads last, so the logo stays as the backdrop in
        // every later state.
        if (background != null) {
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(background, (screenWidth - background.getWidth()) / 2,
                    (screenHeight - background.getHeight()) / 2,
                    Graphics.TOP | Graphics.LEFT);

        }

        // Draws only when the menu is active and not in splash state 0, which also keeps the
        // softLabels index screenState - 1 from going negative.
        if (!((screenState == 0) || !active)) {
            /* Przygotuj ekran. */
            g.setColor(16776425);
            g.fillRect(boxX, boxY, menuWidth, boxHeight);
            g.setColor(0);
            g.drawRect(boxX, boxY, menuWidth, boxHeight);
            g.setFont(font);

            if ((screenState == 1) || (screenState == 2) || (screenState == 5) || (screenState == 7)) {
                /* Widoczne pozycje listy menu. */
                for (int t = topRow; t < topRow + visibleRows; t++) {
                    // Draws rows topRow up to topRow + visibleRows - 1 and skips indexes past the
                    // end of the list.
                    if (menuItems[menuSet].length > t) {
                        // pozycja zaznaczona dostaje tlo
                        if (selectedIndex == t) {
                            g.setColor(12303291);
                            g.fillRect(contentX, contentY + (rowHeight * (t - topRow)),
                                    contentWidth, rowHeight);
                            g.setColor(0);
                        } else
                            g.setColor(0);

                        // (rowHeight - font height) / 2 is 3 / 2 = 1, so the text sits one pixel
                        // below the row top.
                        g.drawString(menuItems[menuSet][t], contentX + 1, contentY
                                + (rowHeight * (t - topRow))
                                + ((rowHeight - font.getHeight()) / 2), Graphics.TOP
                                | Graphics.LEFT);
                    }
                }


            } else if ((screenState == 3) || (screenState == 4)) {

                // The clip keeps scrolled text inside the box. Each line is font height + 2 pixels
                // tall, at y = contentY + textScroll + i times that.
                g.setClip(contentX, contentY, contentWidth, listHeight);

                g.setColor(0);
                if (textLines != null)
                    for (int i = 0; i < textLines.size(); i++) {

                        // Skips lines whose bottom edge is still above the box after scrolling.
                        if ((textScroll) + ((i + 1) * (font.getHeight() + 2)) >= 0) // linie nad obszarem sa pomijane
                        {
                            // Stops at the first line that starts at or below the bottom of the
                            // box; every later line is lower still.
                            if ((textScroll) + (i * (font.getHeight() + 2)) >= listHeight) {
                                break;
                            }

                            g.drawString((String) textLines.elementAt(i),
                                    contentX + 1, contentY + textScroll + (i * (font.getHeight() + 2)),
                                    Graphics.TOP | Graphics.LEFT);
                        }

                    }
            }
            if (screenState == 6) {
                g.setClip(0, 0, screenWidth, screenHeight);

                g.setColor(16760369);
                g.fillRect(inputX, inputY, inputWidth, inputRowHeight);
                g.setColor(8421504);
                g.drawRect(inputX, inputY, inputWidth, inputRowHeight);

                /* Wypisz opisy. */

                g.setColor(0);
                g.setFont(smallFont);

                g.drawString("Your score:", contentX + 6, contentY + 2,
                        Graphics.TOP | Graphics.LEFT);

                g.drawString("" + GameMidlet.gameScreen.score, contentX + 6,
                        contentY + 2 + inputRowHeight, Graphics.TOP | Graphics.LEFT);

                g.drawString("Enter nickname:", contentX + 6, contentY + 2
                        + (2 * inputRowHeight), Graphics.TOP | Graphics.LEFT);

                /* Wypisz wpisany nick. */

                g.setColor(64);
                g.drawString(nickname, inputX + 2, inputY + inputRowHeight,
                        Graphics.BOTTOM | Graphics.LEFT);

                // run advances blinkTick every 50 ms through 0 to 3. The cursor shows on ticks 0
                // and 1, so it is on for about 100 ms and off for about 100 ms.
                if ((((blinkTick / 2) % 2) == 0)) {
                    g.fillRect(inputX + 3 + smallFont.stringWidth(nickname), inputY + inputRowHeight
                            - 1 - 8, 1, 8);
                }

                // keyPressed sets caseFlashTimer to 5 when '#' is pressed, so the case indicator
                // shows in the top-left corner for about 250 ms of run ticks.
                if (caseFlashTimer > 0) {
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, 22, 12);
                    g.setColor(0x000000);
                    g.drawRect(0, 0, 22, 12);
                    if (caseMode == 0) {
                        g.drawString("abc", 2, 2, Graphics.TOP | Graphics.LEFT);
                    } else if (caseMode == 1) {
                        g.drawString("Abc", 2, 2, Graphics.TOP | Graphics.LEFT);
                    } else if (caseMode == 2) {
                        g.drawString("ABC", 2, 2, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            // The left label's box starts at x = 0, and its border starts one pixel off-screen so
            // that only its top and right edges show.
            if (softLabels[screenState - 1][0] != null) {

                g.setColor(0);
                g.fillRect(0, screenHeight - font.getHeight() - 2, 1 + font.stringWidth(softLabels[screenState - 1][0]) + 3,
                        font.getHeight() + 2);
                g.setColor(12303291);
                g.drawRect(-1, screenHeight - font.getHeight() - 2,
                        1 + font.stringWidth(softLabels[screenState - 1][0]) + 4,
                        font.getHeight() + 3);
                g.drawString(softLabels[screenState - 1][0], 1, screenHeight - font.getHeight(),
                        Graphics.TOP | Graphics.LEFT);
            }
            if (softLabels[screenState - 1][1] != null) {
                g.setColor(0);
                g.fillRect(screenWidth - font.stringWidth(softLabels[screenState - 1][1]) - 4, screenHeight
                        - font.getHeight() - 2, 1 + font.stringWidth(softLabels[screenState - 1][1]) + 3,
                        font.getHeight() + 2);
                g.setColor(12303291);
                g.drawRect(screenWidth - font.stringWidth(softLabels[screenState - 1][1]) - 4, screenHeight
                        - font.getHeight() - 2, 1 + font.stringWidth(softLabels[screenState - 1][1]) + 4,
                        font.getHeight() + 3);
                g.drawString(softLabels[screenState - 1][1],
                        screenWidth - font.stringWidth(softLabels[screenState - 1][1]) - 1,
                        screenHeight - font.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Rewrites the text after the first space of the first two options rows, for example "Sounds
     * On" becomes "Sounds Off" when options[0] is false.
     */
    public final void updateOptionLabels() {

        for (int i = 0; i < (options.length - 1); i++) {
            menuItems[2][i] = menuItems[2][i].substring(0, menuItems[2][i].indexOf(" ")) + (" " + (options[i] ? "On" : "Off"));
        }
    }

    public final void refreshMenu() {

        switch (screenState) {
            case 1: //menu
                selectedIndex = 0;
                topRow = 0;
                // The Continue set is used when there is a saved game or at least one unlocked
                // level beyond the first.
                menuSet = (!hasSavedGame && unlockedLevels <= 0) ? 0 : 1;
                //jesli nie ma zapisanej gry ani postepu, to bez pozycji "Continue"
                break;
            case 2: //options
                selectedIndex = 0;
                topRow = 0;
                menuSet = 2;

                updateOptionLabels();
                break;
            case 3: //instructions


                wrapText("Instructions\nThis is a full version of the Jumper Jim game.\nYour goal is to help your hero to go through his way. "
                        + "Collecting cans will give him more energy, while touching trash bins, birds, balloons and any other obstacle "
                        + "will make him lose his energy. You will have to start the level from the beginning if the energy is empty! Don't "
                        + "forget to collect stars which are increasing your score. The time for completing the level is not limited, but "
                        + "the faster you finish it the better bonus you get.\n\nKeys:\nLEFT/RIGHT(4/6) - move left/right\nUP(2) - jump\n"
                        + "(1/3) - jump to the left/right\n(C) EXAMPLE STUDIO 2006");
                textScroll = 0;
                break;
            case 4: //highscores

                wrapText(highscore.getScoresText());

                textScroll = 0;

                break;
            case 5: //lista leveli

                // Uses the last menuItems slot. For example, unlockedLevels = 2 gives "Level 1" to
                // "Level 3" and then "Back" at index 3, which is the unlockedLevels + 1 that
                // handleSoftKey treats as Back.
                this.menuSet = menuItems.length - 1;
                menuItems[menuSet] = new String[unlockedLevels + 2];

                for (int i = 0; i <= unlockedLevels; i++) {
                    menuItems[menuSet][i] = "Level " + Integer.toString(i + 1);
                }
                menuItems[menuSet][unlockedLevels + 1] = "Back";

                selectedIndex = 0;
                topRow = 0;


                break;
            case 7: //wybor sposobu zapisu high score
                selectedIndex = 0;
                topRow = 0;
                this.menuSet = 3;
                break;
        }

        // serviceRepaints waits for the pending paint, so the new state is on screen before the
        // caller continues.
        repaint();
        serviceRepaints();
    }

    /**
     * Splash screens, then the loop blinking the nickname cursor
     *
     */
    public final void run() {

        // Splash sequence first: each image is painted right away, then held for 2 and 3 seconds.
        // The thread then loops forever; only an exception ends it, and that exception is dropped
        // silently.
        try {
            background = Image.createImage("/img/talbevan.png");
            repaint();
            serviceRepaints();
            Thread.sleep(2000);
            background = null;
            background = Image.createImage("/img/logo.png");
            repaint();
            serviceRepaints();
            Thread.sleep(3000);

            active = true;
            screenState = 1;

            refreshMenu();

            GameScreen.player.startMusic();
            while (true) {
                if (screenState == 6) {

                    blinkTick = ((blinkTick + 1) % 4);

                    // po 1.1 s bez klawisza litera jest zatwierdzona
                    if (System.currentTimeMillis() - lastKeyTime > 1100) {
                        // After 1.1 seconds without a key, the cycling letter is committed.
                        // Single-capital mode (caseMode 1) then falls back to lower case for the
                        // next letter.
                        if (cursorPos < nickname.length()) {
                            if (caseMode == 1) {
                                caseMode = 0;
                            }
                            cursorPos++;
                        }
                    }

                    if (caseFlashTimer > 0) {
                        caseFlashTimer--;
                    }

                    repaint();
                }

                Thread.sleep(50);
            }
        } catch (final Exception e) {
        }
    }

    /** 
     * obsluga select itp. klawiszy
     *
     * @param action
     */
    public final void handleSoftKey(final int action) {

        // action 0 is the left soft key; action 1 is the right soft key or FIRE.
        switch (this.screenState) {
            case 1: //main menu
                if (action == 1) {
                    // In the Continue set every item sits one row lower, so subtracting 1 maps it
                    // onto the plain set: Continue becomes -1, Start Game 0 and so on up to Exit
                    // 4.
                    if (menuSet != 0) {
                        selectedIndex--;
                    }
                    // Continue resumes a paused game or starts the stored level with the stored
                    // lives. The code below then sets screenState to -1 + 1 = 0, so paint shows no
                    // menu box.
                    if (selectedIndex == -1) {
                        if (hasSavedGame) {
                            GameMidlet.gameScreen.state = 1;
                        } else {
                            GameMidlet.gameScreen.startGame(level, lives);
                        }
                        hasSavedGame = false;
                        GameMidlet.display.setCurrent(GameMidlet.gameScreen);
                        GameScreen.player.stopMusic();
                    } else if (selectedIndex == 4) {
                        this.midlet.exit();
                    }

                    // With nothing unlocked, Start Game goes straight into level 0 with 3 lives.
                    // Otherwise it opens the level list. Options, Instructions and Highscore map
                    // to states 2, 3 and 4 through selectedIndex + 1.
                    if (selectedIndex == 0) {
                        if (unlockedLevels == 0) {
                            GameMidlet.gameScreen.startGame(0, 3);
                            GameScreen.player.stopMusic();
                            GameMidlet.display.setCurrent(GameMidlet.gameScreen);
                            return;
                        }
                        screenState = 5;
                    } else {
                        screenState = selectedIndex + 1;
                    }


                    this.refreshMenu();
                }
                break;
            case 2:
                // The left key or Select on the last row ("Back") leaves the options screen and
                // saves the options. Any other Select toggles the highlighted option.
                if ((action == 0) || ((action == 1) && (selectedIndex == (menuItems[2].length - 1)))) //Back
                {
                    screenState = 1;
                    refreshMenu();
                    this.saveOptions();
                } else {
                    options[selectedIndex] = !options[selectedIndex];
                    updateOptionLabels();
                    repaint();

                    // The Sounds option takes effect at once by starting or stopping the music.
                    if (selectedIndex == 0)
                        if (options[selectedIndex]) {
                            GameScreen.player.startMusic();
                        } else {
                            GameScreen.player.stopMusic();
                        }
                }
                break;
            case 3:
            case 4:
                screenState = 1;
                refreshMenu();
                break;
            case 5:
                // selectedIndex is the zero-based level number, so row "Level 1" starts level 0
                // with 3 lives.
                if ((action == 0) || ((action == 1)
                        && (selectedIndex == (unlockedLevels + 1)))) {
                    screenState = 1;
                    refreshMenu();
                } else {
                    GameScreen.player.stopMusic();
                    GameMidlet.gameScreen.startGame(selectedIndex, 3);
                    GameMidlet.display.setCurrent(GameMidlet.gameScreen);
                }
                break;
            case 6:
                // The left key erases one letter. Once the name is empty it offers a cancel that
                // returns to the main menu on the next press.
                if (action == 0) {
                    if (nickname.length() > 0) { // kasuj ostatnia litere

                        nickname = nickname.substring(0, nickname.length() - 1);
                        lastKey = -1;
                        cursorPos = nickname.length();
                        if (cursorPos == 0) {
                            softLabels[screenState - 1][0] = "cancel";
                            softLabels[screenState - 1][1] = null;
                        }
                        repaint();

                    } else {
                        screenState = 1;
                        refreshMenu();
                    }
                } else if (action == 1) {
                    // Save works only with a non-empty name. addScore places or raises that name's
                    // entry, the list is then rebuilt from the updated table and the table is
                    // written to its own record store.
                    if (nickname.length() > 0) {
                        highscore.addScore(nickname, GameMidlet.gameScreen.score);
                        screenState = 4;
                        refreshMenu();
                        highscore.save();
                    }
                }
                break;
        }

    }

    /** 
     * obsluga key eventa
     *
     * @param key
     */
    public final void keyPressed(final int key) {
        // lewy klawisz funkcyjny
        if (key == -6) {
            // Key codes -6 and -7 are taken as the left and right soft keys before any other
            // handling.
            handleSoftKey(0);
            return;
        }
        // prawy klawisz funkcyjny
        if (key == -7) {
            handleSoftKey(1);
            return;
        } else if (screenState == 6) {
            // A cap of 12 committed letters. The soft keys are handled above, so erasing still
            // works at the cap.
            if (cursorPos >= 12) {
                return;
            }
            if ((key >= Canvas.KEY_NUM0) && (key <= Canvas.KEY_NUM9)) {
                // The previous letter is already committed, so a fresh letter starts at the first
                // character of the key's set.
                if ((cursorPos == nickname.length())) {
                    charRepeat = 0;
                } else if (lastKey != key) // inny klawisz zatwierdza poprzednia litere
                {
                    // A different key commits the pending letter first. If that fills the 12
                    // letters, the new key is dropped.
                    if (caseMode == 1) {
                        caseMode = 0;
                    }
                    charRepeat = 0;
                    cursorPos++;
                    if (cursorPos == 12) {
                        return;
                    }
                } else {
                    // The same key again cycles through its set, for example key 2 in lower case
                    // gives a, b, c, 2 and then a again.
                    charRepeat = ((charRepeat + 1) % (nameChars[caseMode][key - Canvas.KEY_NUM0].length()));
                }

                // A pending letter is replaced in place; otherwise the new letter is appended.
                if (cursorPos < nickname.length()) {
                    nickname = nickname.substring(0, nickname.length() - 1)
                            + nameChars[caseMode][key - Canvas.KEY_NUM0].charAt(charRepeat); //overwrite
                } else {
                    nickname += nameChars[caseMode][key - Canvas.KEY_NUM0].charAt(charRepeat);
                }
                softLabels[screenState - 1][1] = "save";
                softLabels[screenState - 1][0] = "clear";
                repaint();
            } else if (key == Canvas.KEY_POUND) {
                // '#' commits any pending letter and cycles the case mode: lower (abc), one
                // capital (Abc), all capitals (ABC).
                if (cursorPos < nickname.length()) {
                    cursorPos++;
                }
                caseMode = (caseMode + 1) % 3;
                caseFlashTimer = 5;
                repaint();
            }

            // Every key in this state restarts the 1.1-second commit timer that run checks.
            lastKey = key;
            lastKeyTime = System.currentTimeMillis();
            return;

        }

        int gameAction = -1;

        try {
            // getGameAction throws IllegalArgumentException for an invalid key code. gameAction
            // then stays -1 and the switch ignores the key unless it is a number key mapped below.
            gameAction = this.getGameAction(key);
        } catch (final Exception e) {
        }

        /* Klawisze numeryczne jako kierunki. */

        if (key == Canvas.KEY_NUM2) {
            // Number keys 2, 4, 6, 8 and 5 act as up, left, right, down and fire. Left and right
            // have no effect in the menu.
            gameAction = Canvas.UP;
        }

        if (key == Canvas.KEY_NUM4) {
            gameAction = Canvas.LEFT;
        }

        if (key == Canvas.KEY_NUM6) {
            gameAction = Canvas.RIGHT;
        }

        if (key == Canvas.KEY_NUM8) {
            gameAction = Canvas.DOWN;
        }

        if (key == Canvas.KEY_NUM5) {
            gameAction = Canvas.FIRE;
        }

        switch (gameAction) {
            case Canvas.UP:
                if ((screenState == 1) || (screenState == 2) || (screenState == 5) || (screenState == 7)) { //UP

                    if (selectedIndex > 0) {
                        // Scrolls up one row when the selection is already on the top visible row.
                        if (topRow == selectedIndex) {
                            topRow--;
                        }

                        selectedIndex--;

                        repaint();
                        return;
                    }
                } else if ((screenState == 3) || (screenState == 4)) {
                    // textScroll goes back up to 0 in steps of 10 and never past it.
                    if (textScroll < 0) {
                        textScroll += 10;
                        repaint();
                        return;
                    }
                }
                break;
            case Canvas.DOWN:
                if ((screenState == 1) || (screenState == 2) || (screenState == 5) || (screenState == 7)) { //DOWN


                    if ((selectedIndex + 1) < menuItems[menuSet].length) {
                        // Scrolls when the next row would fall below the window. For example, with
                        // 5 visible rows and selectedIndex 4, 0 + 5 <= 5, so topRow becomes 1 and
                        // rows 1 to 5 are shown.
                        if ((topRow + visibleRows) <= (selectedIndex + 1)) {
                            topRow++;
                        }
                        selectedIndex++;
                        repaint();
                        return;
                    }
                } else if ((screenState == 3) || (screenState == 4)) {
                    // Scrolls while text still extends past the box. For example, 20 lines of 16
                    // pixels (320) in an 85-pixel box stop at textScroll = -240, since 320 - 240 =
                    // 80 fits.
                    if ((textScroll + (textLines.size() * (font.getHeight() + 2))) > listHeight) {
                        textScroll -= 10;
                    }
                    repaint();
                    return;
                }
                break;
            case Canvas.FIRE:
                handleSoftKey(1);
                break;
        }
    }
    /**
     * Name of the settings record store. Highscore opens a separate store under this name with
     * "_score" appended.
     */
    public static final String rmsDbName = "carlettodb";
}
