// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), built on MicroEmulator's MIDP 2.0.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A canvas that covers the whole display, so getWidth() and getHeight() give the full screen.
 */
public abstract class FullCanvas extends Canvas {

    /**
     * Commands can still be added here, unlike Nokia's FullCanvas.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
