/*
 * Static drawing helpers over MIDP Graphics and the Nokia DirectGraphics extension: plain or
 * rotated images, one window of an image under a temporary clip, a widening triangle of lines, and
 * a translucent fill in the current colour.
 */
package unnamed;

import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DrawUtil {
    private static int[] polyX = new int[4];
    private static int[] polyY = new int[4];

    public static void drawRotated(Graphics graphics, Image image, int x, int y, int rotation) {
        if (rotation == 0) {
            graphics.drawImage(image, x, y, 20);
            return;
        }
        // Rotation 0 uses plain Graphics; any other value goes through DirectGraphics. Anchor 20
        // is TOP|LEFT.
        DirectUtils.getDirectGraphics(graphics).drawImage(image, x, y, 20, rotation);
    }

    public static void drawClipWindow(Graphics graphics, Image image, int x, int y, int clipX, int clipY, int clipW, int clipH) {
        drawClipWindowAt(graphics, image, x, y, clipX, clipY, clipW, clipH, 0);
    }

    public static void drawClipWindowAt(Graphics graphics, Image image, int x, int y, int clipX, int clipY, int clipW, int clipH, int rotation) {
        if (image == null) {
            return;
        }
        int oldX = graphics.getClipX();
        int oldY = graphics.getClipY();
        int oldW = graphics.getClipWidth();
        int oldH = graphics.getClipHeight();
        // The new clip replaces the caller's clip rather than intersecting it. Shifting the image
        // by (clipX, clipY) puts that image point at (x, y).
        graphics.setClip(x, y, clipW, clipH);
        drawRotated(graphics, image, x - clipX, y - clipY, rotation);
        graphics.setClip(oldX, oldY, oldW, oldH);
    }

    public static void drawSlant(Graphics graphics, int x, int y, int width, int height, int direction) {
        int dy = 1;
        int drawW = 0;
        int drawH = 0;
        if (direction == 2) {
            dy = -1;
        }
        // Each row starts one pixel further left and is two pixels longer, widening downward, or
        // upward when direction is 2. Width 4 gives three rows spanning 0, 2 and 4 pixels.
        while (drawW <= width && drawH <= height) {
            graphics.drawLine(x, y, x + drawW, y);
            x--;
            drawW += 2;
            y += dy;
            drawH++;
        }
    }

    public static void fillOverlay(Graphics graphics, int ignored, int alpha) {
        int level;
        // Alpha is clamped to 0..16 and multiplied by 16: 10 gives 160, 16 gives 256 which is cut
        // to 255, and a negative gives 0.
        if ((level = alpha > 16 ? 16 : alpha) < 0) {
            level = 0;
        } else {
            level <<= 4;
        }
        if (level > 255) {
            level = 255;
        }
        int color = graphics.getColor();
        polyX[0] = 0;
        polyY[0] = 0;
        polyX[1] = 240;
        polyY[1] = 0;
        polyX[2] = polyX[1];
        polyY[2] = 320;
        polyX[3] = 0;
        polyY[3] = polyY[2];
        // The level becomes the top ARGB byte over the current colour.
        DirectUtils.getDirectGraphics(graphics).fillPolygon(polyX, 0, polyY, 0, 4, color | level << 24);
    }
}
