/*
 * Toggles Sounds and Vibration in the Options menu and checks their labels, the menu music, the
 * saved record and the values read back. The right soft key flips the selected option, and Back
 * saves both flags to bytes 6 and 7 of the record.
 */
package com.talbevan.carletto;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class OptionsTest extends MidletTest {
    @Test
    public void soundsAndVibrationAreToggledSavedAndReadBack() throws Exception {
        MenuScreen menu = GameMidlet.menuScreen;
        // Key 8 then the right soft key opens Options (screen state 2).
        press(Canvas.KEY_NUM8, RIGHT_SOFT);
        assertEquals(2, screenState());
        assertEquals("Sounds On", ((String[][]) get(menu, "menuItems"))[2][0]);

        // Turning Sounds off stops the menu music straight away.
        press(RIGHT_SOFT);
        assertFalse(MenuScreen.options[0]);
        assertEquals(Boolean.FALSE, get(GameScreen.player, "playing"));
        press(Canvas.KEY_NUM8, RIGHT_SOFT);
        assertFalse(MenuScreen.options[1]);
        assertEquals("Sounds Off", ((String[][]) get(menu, "menuItems"))[2][0]);
        assertEquals("Vibration Off", ((String[][]) get(menu, "menuItems"))[2][1]);

        press(Canvas.KEY_NUM8, RIGHT_SOFT);
        assertEquals(1, screenState());
        assertEquals(Boolean.FALSE, get(GameScreen.player, "playing"));
        // Back saves the record, with 0 in bytes 6 and 7 for both options off.
        byte[] record = savedRecord();
        assertEquals(0, record[6]);
        assertEquals(0, record[7]);

        // the next start reads them back
        MenuScreen.options[0] = MenuScreen.options[1] = true;
        // Setting both options true and then reading storage and options again shows the saved
        // false values win.
        menu.loadStorage();
        menu.loadOptions();
        assertFalse(MenuScreen.options[0]);
        assertFalse(MenuScreen.options[1]);

        // Sounds back on starts the music at once; Back from Options is the left soft key too
        press(Canvas.KEY_NUM8, RIGHT_SOFT, RIGHT_SOFT);
        assertEquals(Boolean.TRUE, get(GameScreen.player, "playing"));
        press(LEFT_SOFT);
        assertEquals(1, screenState());
        assertTrue(MenuScreen.options[0]);
    }
}
