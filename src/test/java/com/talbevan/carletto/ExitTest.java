/*
 * Checks that the main menu's Exit item ends the MIDlet, seen through the emulator's current
 * MIDlet, which stops being a GameMidlet.
 */
package com.talbevan.carletto;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends MidletTest {
    @Test
    public void exitEndsTheMidlet() throws Exception {
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
        // Key 8 moves the selection down one item, so four presses go from Start Game to Exit, the
        // fifth item when there is no saved progress.
        press(Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8);
        display().keyPressed(RIGHT_SOFT);
        waitFor("the MIDlet's end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet), 3000);
    }
}
