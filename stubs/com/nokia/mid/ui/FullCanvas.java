/*
 * Stand-in for the Nokia UI API's full-screen canvas, which no package registry serves.
 * It is a MIDP 2.0 Canvas that puts itself in full-screen mode.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
