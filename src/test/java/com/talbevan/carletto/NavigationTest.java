/*
 * Moves through the main menu with the arrow keys and the number keys, opens Instructions, scrolls
 * them to the bottom and goes back. The checks read selectedIndex and textScroll after each group
 * of presses.
 */
package com.talbevan.carletto;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class NavigationTest extends MidletTest {
    @Test
    public void menuMovesWithinItsItemsAndOpensInstructionsThatScroll() throws Exception {
        MenuScreen menu = GameMidlet.menuScreen;
        int up = menu.getKeyCode(Canvas.UP), down = menu.getKeyCode(Canvas.DOWN);
        // Up on the first item does not wrap and leaves the selection at 0.
        press(up);
        assertEquals(0, get(menu, "selectedIndex"));
        // Key 8 moves down like the down key, and five moves stop at index 4, the last item.
        press(down, Canvas.KEY_NUM8, down, down, down);
        assertEquals(4, get(menu, "selectedIndex"));
        // Key 2 moves up like the up key: from 4 to 3, then to 2.
        press(Canvas.KEY_NUM2, up);
        assertEquals(2, get(menu, "selectedIndex"));

        press(Canvas.KEY_NUM5);
        assertEquals(3, screenState());
        assertEquals("Instructions", ((Vector) get(menu, "textLines")).elementAt(0));
        press(up);
        assertEquals(0, get(menu, "textScroll"));
        // Each down press scrolls the text 10 pixels, so two presses give -20 and one up press
        // gives -10.
        press(down, down);
        assertEquals(-20, get(menu, "textScroll"));
        press(up);
        assertEquals(-10, get(menu, "textScroll"));
        // A hundred presses reach the bottom, where a further down press leaves textScroll
        // unchanged.
        for (int i = 0; i < 100; i++) {
            press(down);
        }
        int bottom = (Integer) get(menu, "textScroll");
        assertTrue(bottom < -10 && bottom > -1000);
        press(down);
        assertEquals(bottom, get(menu, "textScroll"));

        // Going back resets the menu selection to the first item.
        press(RIGHT_SOFT);
        assertEquals(1, screenState());
        assertEquals(0, get(menu, "selectedIndex"));
    }
}
