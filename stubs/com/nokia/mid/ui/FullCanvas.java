/*
 * Stand-in for the phone's Nokia UI API, which no registry serves: a plain
 * MIDP canvas that takes the whole screen, enough for the game to run in
 * MicroEmulator.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
