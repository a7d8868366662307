package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the phone's own FullCanvas, which no registry serves: a Canvas that covers the
 * whole screen, here through MIDP 2.0 full screen mode.
 */
public abstract class FullCanvas extends Canvas {

    /**
     * Commands may be added to this class, unlike Nokia's FullCanvas, which throws.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
