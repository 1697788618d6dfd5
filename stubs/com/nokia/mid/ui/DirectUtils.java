/*
 * Stand-in for the phone's own Nokia UI class com.nokia.mid.ui.DirectUtils, which no package
 * registry serves. Its one caller ignores the result, so it hands back the Graphics it gets.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {

    private DirectUtils() {
    }

    /**
     * Nokia's returns a DirectGraphics instead.
     */
    public static Object getDirectGraphics(Graphics graphics) {
        return graphics;
    }
}
