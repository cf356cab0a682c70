/*
 * Stand-in for com.nokia.mid.ui.DirectUtils of the Nokia UI API, which no registry serves and
 * MicroEmulator lacks. It holds only what the game calls (DrawUtil, SpriteAnimation):
 * getDirectGraphics, whose DirectGraphics does its work with plain MIDP 2.0 Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
