/*
 * Stand-in for com.nokia.mid.ui.DirectGraphics of the Nokia UI API, which no registry serves and
 * MicroEmulator lacks. It holds only what the game calls (DrawUtil, SpriteAnimation), done with
 * plain MIDP 2.0 Graphics: drawImage with a flip/rotation (Graphics.drawRegion and a Sprite
 * transform) and fillPolygon with an ARGB colour (a fillTriangle fan when opaque; when
 * translucent, each pixel row drawn from a one-row ARGB image, which the Graphics blends:
 * MicroEmulator's drawRGB writes alpha pixels without blending).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;

    private Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * Draws the whole image turned by manipulation: FLIP_HORIZONTAL / FLIP_VERTICAL combined with
     * ROTATE_90 / 180 / 270 (counter-clockwise, the flip taken after the turn, as the callers'
     * offsets assume). The anchor applies to the turned image; 0 means TOP | LEFT.
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        this.g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), toTransform(manipulation), x, y, anchor);
    }

    private static int toTransform(int manipulation) {
        boolean mirror = (manipulation & FLIP_HORIZONTAL) != 0;
        int rotation = manipulation & 0x1FF;
        if ((manipulation & FLIP_VERTICAL) != 0) {
            // a vertical flip is a horizontal flip after a half turn
            mirror = !mirror;
            rotation += 180;
        }
        switch (rotation % 360) {
            case 90:
                return mirror ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT270;
            case 180:
                return mirror ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
            case 270:
                return mirror ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT90;
            default:
                return mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        }
    }

    /**
     * Fills the polygon of nPoints corners taken from xPoints[xOffset..] and yPoints[yOffset..]
     * with argbColor. The Graphics colour is left as it was.
     */
    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
        int alpha = argbColor >>> 24;
        if (alpha == 0 || nPoints < 3) {
            return;
        }
        if (alpha == 0xFF) {
            int oldColor = this.g.getColor();
            this.g.setColor(argbColor & 0xFFFFFF);
            // The opaque fill is a fan of triangles from the first corner, so a polygon that is
            // not convex from that corner comes out other than under the Nokia fillPolygon, which
            // fills the outline itself.
            for (int i = 1; i < nPoints - 1; i++) {
                this.g.fillTriangle(xPoints[xOffset], yPoints[yOffset], xPoints[xOffset + i], yPoints[yOffset + i],
                        xPoints[xOffset + i + 1], yPoints[yOffset + i + 1]);
            }
            this.g.setColor(oldColor);
            return;
        }
        // translucent: each pixel row inside the polygon (even-odd rule) drawn from an ARGB row
        int top = this.g.getClipY();
        int bottom = top + this.g.getClipHeight();
        int left = this.g.getClipX();
        int right = left + this.g.getClipWidth();
        if (right <= left) {
            return;
        }
        int[] pixels = new int[right - left];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = argbColor;
        }
        Image row = Image.createRGBImage(pixels, pixels.length, 1, true);
        int[] cross = new int[nPoints];
        for (int y = top; y < bottom; y++) {
            int count = 0;
            for (int i = 0; i < nPoints; i++) {
                int j = (i + 1) % nPoints;
                int x1 = xPoints[xOffset + i], y1 = yPoints[yOffset + i];
                int x2 = xPoints[xOffset + j], y2 = yPoints[yOffset + j];
                if ((y1 <= y && y < y2) || (y2 <= y && y < y1)) {
                    int x = x1 + (y - y1) * (x2 - x1) / (y2 - y1);
                    int k = count++;
                    while (k > 0 && cross[k - 1] > x) {
                        cross[k] = cross[k - 1];
                        k--;
                    }
                    cross[k] = x;
                }
            }
            for (int k = 0; k + 1 < count; k += 2) {
                int from = Math.max(cross[k], left);
                int to = Math.min(cross[k + 1], right);
                if (to > from) {
                    this.g.drawRegion(row, 0, 0, to - from, 1, Sprite.TRANS_NONE, from, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }
}
