/*
 * Entry point of the MIDlet. The constructor caches the Display in a shared static field. The
 * first startApp builds and shows the menu screen, and later calls leave it in place. exit clears
 * the display before telling the platform the MIDlet has finished.
 */
package com.talbevan.carletto;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    public static Display display;
    public static GameScreen gameScreen;
    public static MenuScreen menuScreen;

    public GameMidlet() {
        display = Display.getDisplay(this);
    }

    public final void startApp() {
        if (menuScreen == null) {
            menuScreen = new MenuScreen(this);
            display.setCurrent(menuScreen);
        }
    }

    public final void pauseApp() {
    }

    public final void exit() {
        destroyApp(false);
        notifyDestroyed();
    }

    @Override
    protected final void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
    }
}
