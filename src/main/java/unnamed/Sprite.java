package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image cut into frames of equal size, numbered row by row from the top left.
 */
public final class Sprite {
    public Image image;
    private int frameWidth;
    private int frameHeight;

    /**
     * One frame: the whole image, from PNG bytes.
     */
    public Sprite(byte[] data) {
        // One frame, as wide as the whole image.
        this(Image.createImage(data, 0, data.length), 1);
    }

    /**
     * Frames of frameWidth x frameHeight, from PNG bytes.
     */
    public Sprite(byte[] data, int frameWidth, int frameHeight) {
        this.image = Image.createImage(data, 0, data.length);
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
    }

    /**
     * frameCount frames side by side, from PNG bytes.
     */
    public Sprite(byte[] data, int frameCount) {
        this(Image.createImage(data, 0, data.length), frameCount);
    }

    /**
     * frameCount frames side by side.
     */
    public Sprite(Image image, int frameCount) {
        this.image = image;
        // Integer division drops leftover pixels. Example: a 100-pixel image in 3 frames gives
        // 33-pixel frames.
        this.frameWidth = image.getWidth() / frameCount;
        this.frameHeight = image.getHeight();
    }

    /**
     * Frames of frameWidth x frameHeight, from the image file at path.
     */
    public Sprite(String path, int frameWidth, int frameHeight) {
        try {
            this.image = Image.createImage(path);
        } catch (Exception e) {
            // On failure image stays null, and drawFrame then draws nothing.
            GameUtil.logError("Sprite:" + path + " " + e);
        }
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
    }

    public final int getWidth() {
        return this.frameWidth;
    }

    public final int getHeight() {
        return this.frameHeight;
    }

    /**
     * Draws frame 0 with its top left corner at x, y.
     */
    public final void draw(Graphics g, int x, int y) {
        this.drawFrame(g, 0, x, y);
    }

    /**
     * Draws a frame with its top left corner at x, y.
     */
    public final void drawFrame(Graphics g, int frame, int x, int y) {
        if (this.image == null) {
            return;
        }
        // Frames per row. Frame n is at column n % columns and row n / columns; with 10 columns,
        // frame 23 is at column 3, row 2.
        int columns = this.image.getWidth() / this.frameWidth;
        g.drawRegion(this.image, frame % columns * this.frameWidth, frame / columns * this.frameHeight,
                this.frameWidth, this.frameHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
