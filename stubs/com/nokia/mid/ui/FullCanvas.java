/*
 * Stand-in for Nokia's FullCanvas (Nokia UI API), which no registry serves: a plain Canvas that
 * puts itself in full-screen mode, so that the game runs on MicroEmulator's MIDP 2.0.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
