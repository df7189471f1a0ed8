/*
 * Stand-in for the phone's Nokia UI FullCanvas: a Canvas in full-screen mode. The phone's keypad
 * also reports 2, 4, 6, 8 and 5 as the up, left, right, down and fire game actions, which the
 * emulator's default device leaves without one.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }

    public int getGameAction(int keyCode) {
        switch (keyCode) {
            case KEY_NUM2:
                return UP;
            case KEY_NUM4:
                return LEFT;
            case KEY_NUM6:
                return RIGHT;
            case KEY_NUM8:
                return DOWN;
            case KEY_NUM5:
                return FIRE;
        }
        return super.getGameAction(keyCode);
    }
}
