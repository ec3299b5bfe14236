/*
 * Declares none of the Nokia FullCanvas key constants, such as KEY_SOFTKEY1, that phone code may
 * read.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the phone's Nokia UI FullCanvas, which no registry serves: a Canvas that covers
 * the whole screen. MIDP 2.0's full-screen mode does that work.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
