/*
 * Loads an animation description of part rectangles, frames and actions from a binary resource and
 * plays it. advance counts ticks through the current action's frame list, drawCurrentFrame draws
 * that frame's parts relative to a point, and the set methods switch actions. Part images come
 * from a FrameLoader under the given key and sit in a static cache shared by every instance with
 * that key until one of them calls release. Frames also carry four-value records and two-value
 * points, which callers read through the getTransform and getHit accessors.
 */
package unnamed;

import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimation {
    /**
     * Shared by all instances: maps each key to the images loaded for it.
     */
    private static Hashtable imageCache = new Hashtable();
    private FrameLoader parser = null;
    private Image staticImage = null;
    private Image[] multiImage = null;
    /**
     * Four shorts per rectangle: x, y, width and height, as drawCurrentFrame reads them back.
     */
    private short[] frameRects = null;
    /**
     * Per frame: [0] length; [1..3] primary, secondary and tertiary counts; [4..7] four header
     * values; then four shorts per primary part, four per secondary record and two per tertiary
     * point.
     */
    private short[][] frameData = null;
    /**
     * Per action: [0] length, [1] frame count, [2] flag, [3] a value that must be 0 for drawing,
     * then one (frame id, duration) pair per frame.
     */
    private short[][] actionData = null;
    private short frameIndex = 0;
    private short actionIndex = 0;
    private short tick = 0;
    private boolean isMulti = false;
    /**
     * The two setters keep actionIndex equal to baseAction plus actionOffset: base 4 with offset 2
     * plays action 6.
     */
    public byte baseAction = 0;
    public byte actionOffset = 0;
    private String resourcePath = null;
    private String key = null;

    public SpriteAnimation(String resourcePath, String key, boolean multiFrame) {
        try {
            this.resourcePath = resourcePath;
            this.key = key;
            isMulti = true;
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(resourcePath));
            // Skips a leading int and two bytes that nothing here uses.
            stream.readInt();
            stream.readByte();
            stream.readByte();
            int rectCount = stream.readInt();
            frameRects = new short[rectCount << 2];
            int i;
            for (i = 0; i < rectCount; i++) {
                frameRects[i << 2] = (short) stream.readShort();
                frameRects[(i << 2) + 1] = (short) stream.readShort();
                frameRects[(i << 2) + 2] = (short) stream.readShort();
                frameRects[(i << 2) + 3] = (short) stream.readShort();
            }
            int frameCount = stream.readInt();
            frameData = new short[frameCount][];
            for (i = 0; i < frameCount; i++) {
                int primaryCount = stream.readInt();
                int secondaryCount = stream.readInt();
                int tertiaryCount = stream.readInt();
                // 2 primary parts, 1 secondary record and 3 points give 8 + 8 + 4 + 6 = 26 shorts.
                int size = 8 + (primaryCount << 2) + (secondaryCount << 2) + (tertiaryCount << 1);
                frameData[i] = new short[size];
                frameData[i][0] = (short) size;
                frameData[i][1] = (short) primaryCount;
                frameData[i][2] = (short) secondaryCount;
                frameData[i][3] = (short) tertiaryCount;
                frameData[i][4] = (short) stream.readShort();
                frameData[i][5] = (short) stream.readShort();
                frameData[i][6] = (short) stream.readShort();
                frameData[i][7] = (short) stream.readShort();
                int pos = 8;
                for (int j = 0; j < primaryCount; j++) {
                    frameData[i][pos] = (short) stream.readShort();
                    frameData[i][pos + 1] = (short) stream.readShort();
                    frameData[i][pos + 2] = (short) stream.readShort();
                    frameData[i][pos + 3] = (short) stream.readShort();
                    pos += 4;
                }
                for (int j = 0; j < secondaryCount; j++) {
                    frameData[i][pos] = (short) stream.readShort();
                    frameData[i][pos + 1] = (short) stream.readShort();
                    frameData[i][pos + 2] = (short) stream.readShort();
                    frameData[i][pos + 3] = (short) stream.readShort();
                    pos += 4;
                }
                for (int j = 0; j < tertiaryCount; j++) {
                    frameData[i][pos] = (short) stream.readShort();
                    frameData[i][pos + 1] = (short) stream.readShort();
                    pos += 2;
                }
            }
            int actionCount = stream.readInt();
            actionData = new short[actionCount][];
            for (i = 0; i < actionCount; i++) {
                int actionFrames = stream.readInt();
                byte actionFlag;
                // An action whose flag is not 1 aborts loading through the catch below, keeping
                // the arrays read so far but loading no images.
                if ((actionFlag = (byte) stream.readByte()) == 1) {
                    // 3 frames give a length of 10, with frame 2's id at [8] and its duration at
                    // [9]. The int read next is narrowed to a short.
                    int length = 4 + (actionFrames << 1);
                    actionData[i] = new short[length];
                    actionData[i][0] = (short) length;
                    actionData[i][1] = (short) actionFrames;
                    actionData[i][2] = (short) actionFlag;
                    actionData[i][3] = (short) stream.readInt();
                    int pos = 4;
                    for (int j = 0; j < actionFrames; j++) {
                        actionData[i][pos] = (short) stream.readShort();
                        actionData[i][pos + 1] = (short) stream.readShort();
                        pos += 2;
                    }
                } else {
                    throw new Exception("action paramter error\n");
                }
            }
            stream.close();
            String cacheKey;
            cacheKey = key;
            if (isMulti) {
                parser = new FrameLoader();
                parser.load(cacheKey);
                // The first instance for a key loads every image, and later ones reuse the cached
                // array. A null image stops the loop and leaves the remaining slots null.
                if (!imageCache.containsKey(cacheKey)) {
                    multiImage = new Image[parser.frameCount];
                    for (i = 0; i < parser.frameCount; i++) {
                        multiImage[i] = parser.getImage(i);
                        if (multiImage[i] == null) {
                            break;
                        }
                    }
                    imageCache.put(cacheKey, multiImage);
                } else {
                    multiImage = (Image[]) imageCache.get(cacheKey);
                }
                parser = null;
            } else if (imageCache.get(cacheKey) == null) {
                staticImage = Image.createImage(key);
                imageCache.put(cacheKey, staticImage);
            } else {
                staticImage = (Image) imageCache.get(cacheKey);
            }
        } catch (Exception e) {
            // A failure only prints the resource path with an error text; fields not yet assigned
            // stay null.
            System.out.println(new StringBuffer().append(resourcePath).append("\u53f7\u52a8\u753b\u51fa\u73b0\u9519\u8bef\uff01\uff01").toString());
        }
    }

    public final void drawCurrentFrame(Graphics graphics, int x, int y) {
        // Draws nothing unless the current action's [3] value is 0.
        if (actionData[actionIndex][3] == 0) {
            short frameId = getCurrentFrameId();
            short primaryCount = frameData[frameId][1];
            int pos = 8;
            for (int i = 0; i < primaryCount; i++) {
                short rectIndex = frameData[frameId][pos];
                int drawX = frameData[frameId][pos + 1] + x;
                int drawY = frameData[frameId][pos + 2] + y;
                short transform = frameData[frameId][pos + 3];
                short srcX = frameRects[rectIndex << 2];
                short srcY = frameRects[(rectIndex << 2) + 1];
                short srcW = frameRects[(rectIndex << 2) + 2];
                short srcH = frameRects[(rectIndex << 2) + 3];
                // Skips any part lying entirely outside a 240 by 320 area that starts at the
                // origin.
                if (320 >= drawY && 0 <= drawY + srcH && 240 >= drawX && 0 <= drawX + srcW) {
                    if (isMulti) {
                        // Each rectangle index selects its own image, drawn from that image's
                        // top-left corner, so only the rectangle's width and height matter here.
                        drawTransformed(graphics, multiImage[rectIndex], 0, 0, srcW, srcH, transform, drawX, drawY, 20);
                    } else {
                        drawTransformed(graphics, staticImage, srcX, srcY, srcW, srcH, transform, drawX, drawY, 20);
                    }
                }
                pos += 4;
            }
        }
    }

    public final void advance() {
        tick++;
        // With duration 3 the frame changes on every third call, and a duration of 0 or 1 changes
        // it on every call. After the last frame it wraps to 0.
        if (tick >= getFrameDuration()) {
            tick = 0;
            frameIndex++;
            if (frameIndex >= getActionFrameCount()) {
                frameIndex = 0;
            }
        }
    }

    public final short getActionIndex() {
        return actionIndex;
    }

    public final short getFrameIndex() {
        return frameIndex;
    }

    private short getActionFrameCount() {
        // An out-of-range action index is clamped to the last action and stays changed;
        // getCurrentFrameId and getFrameDuration apply the same clamp.
        if (actionIndex >= actionData.length) {
            actionIndex = (short) (actionData.length - 1);
        }
        return actionData[actionIndex][1];
    }

    public final short getCurrentFrameId() {
        if (actionIndex >= actionData.length) {
            actionIndex = (short) (actionData.length - 1);
        }
        return actionData[actionIndex][4 + (frameIndex << 1)];
    }

    private short getFrameDuration() {
        if (actionIndex >= actionData.length) {
            actionIndex = (short) (actionData.length - 1);
        }
        return actionData[actionIndex][4 + (frameIndex << 1) + 1];
    }

    public final short getHitX(int frameId, int index) {
        short primaryCount = frameData[frameId][1];
        short secondaryCount = frameData[frameId][2];
        short pointCount = frameData[frameId][3];
        if (index >= pointCount) {
            throw new ArrayIndexOutOfBoundsException(new StringBuffer().append("\u52a8\u753b\uff1a").append(resourcePath).append(" \u7b2c").append(frameId).append(" \u5e27\uff0c\u53c2\u8003\u70b9\u5171\uff1a").append(pointCount).append(" <= ").append(index).append(" \u6570\u7ec4\u8d8a\u754c\u3002").toString());
        }
        // Points follow the primary and secondary parts: with 2 primary parts and 1 secondary
        // record, point 1's x is at 8 + 8 + 4 + 2 = 22 and its y at 23.
        return frameData[frameId][8 + (primaryCount << 2) + (secondaryCount << 2) + (index << 1)];
    }

    public final short getHitY(int frameId, int index) {
        short primaryCount = frameData[frameId][1];
        short secondaryCount = frameData[frameId][2];
        short pointCount = frameData[frameId][3];
        if (index >= pointCount) {
            throw new ArrayIndexOutOfBoundsException(new StringBuffer().append("\u52a8\u753b\uff1a").append(resourcePath).append(" \u7b2c").append(frameId).append(" \u5e27\uff0c\u53c2\u8003\u70b9\u5171\uff1a").append(pointCount).append(" <= ").append(index).append(" \u6570\u7ec4\u8d8a\u754c\u3002").toString());
        }
        return frameData[frameId][8 + (primaryCount << 2) + (secondaryCount << 2) + (index << 1) + 1];
    }

    public final int getTransformA(int frameIndex, int index) {
        // Secondary records start right after the primary parts. The index is checked against the
        // secondary count at both ends, and the four getters return the record's four shorts in
        // order.
        if (index < 0 || index >= frameData[frameIndex][2]) {
            throw new ArrayIndexOutOfBoundsException();
        }
        return frameData[frameIndex][8 + (frameData[frameIndex][1] << 2) + (index << 2)];
    }

    public final int getTransformB(int frameIndex, int index) {
        if (index < 0 || index >= frameData[frameIndex][2]) {
            throw new ArrayIndexOutOfBoundsException();
        }
        return frameData[frameIndex][8 + (frameData[frameIndex][1] << 2) + (index << 2) + 1];
    }

    public final int getTransformC(int frameIndex, int index) {
        if (index < 0 || index >= frameData[frameIndex][2]) {
            throw new ArrayIndexOutOfBoundsException();
        }
        return frameData[frameIndex][8 + (frameData[frameIndex][1] << 2) + (index << 2) + 2];
    }

    public final int getTransformD(int frameIndex, int index) {
        if (index < 0 || index >= frameData[frameIndex][2]) {
            throw new ArrayIndexOutOfBoundsException();
        }
        return frameData[frameIndex][8 + (frameData[frameIndex][1] << 2) + (index << 2) + 3];
    }

    private static void drawTransformed(Graphics graphics, Image image, int sx, int sy, int w, int h, int transform, int dx, int dy, int anchor) {
        int rotation = 0;
        int offsetX = 0;
        int offsetY = 0;
        // Each case gives a DirectGraphics manipulation value and the offset of the source
        // rectangle inside the transformed image, so that rectangle lands at (dx, dy). For case 2,
        // image width 32 with sx 8 and w 16 gives an offset of 32 - 24 = 8. A transform outside
        // 0..7 draws the image untransformed at (dx, dy) through DirectGraphics.
        switch (transform) {
            case 0:
                // Draws the whole image shifted by the source position, without clipping.
                graphics.drawImage(image, dx - sx, dy - sy, 0);
                return;
            case 1:
                rotation = 8372;
                offsetX = sx;
                offsetY = image.getHeight() - (sy + h);
                break;
            case 2:
                rotation = 8192;
                offsetX = image.getWidth() - (sx + w);
                offsetY = sy;
                break;
            case 3:
                rotation = 180;
                offsetX = image.getWidth() - (sx + w);
                offsetY = image.getHeight() - (sy + h);
                break;
            case 4:
                rotation = 8462;
                offsetX = sy;
                offsetY = sx;
                break;
            case 5:
                rotation = 270;
                offsetX = image.getHeight() - (sy + h);
                offsetY = sx;
                break;
            case 6:
                rotation = 90;
                offsetX = sy;
                offsetY = image.getWidth() - (sx + w);
                break;
            case 7:
                rotation = 8282;
                offsetX = image.getHeight() - (sy + h);
                offsetY = image.getWidth() - (sx + w);
        }
        DirectUtils.getDirectGraphics(graphics).drawImage(image, dx - offsetX, dy - offsetY, 0, rotation);
    }

    public final void setBaseAction(int newAction) {
        // Any change of action restarts playback at frame 0, tick 0.
        frameIndex = 0;
        tick = 0;
        baseAction = (byte) newAction;
        actionIndex = (byte) (baseAction + actionOffset);
    }

    public final void setActionOffset(int offset) {
        frameIndex = 0;
        tick = 0;
        actionOffset = (byte) offset;
        actionIndex = (byte) (baseAction + actionOffset);
    }

    public final void setActionIndex(int newAction) {
        frameIndex = 0;
        tick = 0;
        // Sets the index directly, so baseAction and actionOffset keep their old values and the
        // next setActionOffset recomputes from the old base.
        actionIndex = (byte) newAction;
    }

    public final int getSecondaryPartCount(byte frameIndex) {
        return frameData[frameIndex][2];
    }

    public final int getTertiaryPartCount(byte frameIndex) {
        return frameData[frameIndex][3];
    }

    public final boolean drawPartsAndCheckEnd(Graphics graphics, int[] positions) {
        // Positions hold x,y pairs and an odd final entry is ignored. The frame is drawn at each
        // pair without advancing.
        for (int i = 0; i < positions.length >> 1; i++) {
            drawCurrentFrame(graphics, positions[i << 1], positions[(i << 1) + 1]);
        }
        // True on the last tick of the last frame: for 3 frames whose last duration is 2, that is
        // frameIndex 2 and tick 1.
        if (frameIndex >= getActionFrameCount() - 1 && tick >= getFrameDuration() - 1) {
            return true;
        }
        return false;
    }

    public final void release() {
        // Removing the key makes the next instance with this key load its images again, while
        // other live instances keep the array they already hold.
        if (imageCache.containsKey(key)) {
            imageCache.remove(key);
        }
        parser = null;
        staticImage = null;
        multiImage = null;
        frameRects = null;
        frameData = null;
        actionData = null;
        resourcePath = null;
        key = null;
    }

}
