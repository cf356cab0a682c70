/*
 * Wraps a string into lines by measured pixel width and shows a window of those lines with an
 * optional scrollbar. setText calls wrapText, which records each line as a start and end index
 * pair in lineBounds. If there are more lines than fit, setText wraps again with the width reduced
 * by barWidth so the bar fits beside the text. paint draws visibleLines lines starting at
 * firstLine, and scroll or onKey move firstLine by one line.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class PagedTextView {
    private int barWidth = 4;
    private int barHeight;
    private int barPadding = 7;
    /**
     * The arrow sizes are computed once from the initial bar width and padding.
     */
    private int arrowWidth = this.barWidth - 2;
    private int arrowHeight = this.barPadding - 2;
    private static final int lineHeight = Config.fontSize;
    private String text = null;
    private int textColor;
    private int originX;
    private int originY;
    private int width;
    private int maxLineWidth;
    private int height;
    private boolean scrollable = false;
    private int topOffset = 0;
    private int alignment = 0;
    private int lineSpacing;
    private int firstLine;
    private int lineCount;
    private int visibleLines = 0;
    private int[] lineBounds = null;
    private int trackColor = 16777215;
    private int thumbColor = 16711680;

    /**
     * Scrolling down stops once the last line is in view, so firstLine never passes lineCount
     * minus visibleLines.
     */
    public final void scroll(boolean up) {
        if (up) {
            if (this.firstLine > 0) {
                this.firstLine--;
                return;
            }
            return;
        }
        if (this.firstLine + this.visibleLines < this.lineCount) {
            this.firstLine++;
        }
    }

    public final void onKey(int key) {
        if (key == 1) {
            scroll(true);
        } else if (key == 6) {
            scroll(false);
        }
    }

    public final void paint(Graphics g) {
        // 绘制处理
        // 作用：绘制文本内容和滚动条
        g.setClip(0, 0, 240, 320);
        g.setColor(this.textColor);
        int lineY = this.originY + this.topOffset;
        // Bit 1 of alignment centres the widest line within the box, bit 4 replaces that with
        // originX, and with neither bit set the text starts at x 5; alignment 20 sets only bit 4.
        int x = 5;
        if ((this.alignment & 1) != 0) {
            x = this.originX + ((this.width - this.maxLineWidth) / 2);
        }
        if ((this.alignment & 4) != 0) {
            x = this.originX;
        }
        for (int i = this.firstLine; i < this.firstLine + this.visibleLines && i < this.lineCount; i++) {
            // lineBounds holds two entries per line, the start at 2i and the exclusive end at
            // 2i+1.
            String line = this.text.substring(this.lineBounds[i << 1], this.lineBounds[(i << 1) + 1]);
            int lineLength = BaseScreen.measureText(line);
            int lineX = x + ((this.alignment & 1) != 0 ? (this.maxLineWidth - lineLength) / 2 : 0);
            BaseScreen.drawText(g, line, lineX, lineY, 20);
            lineY += lineHeight + this.lineSpacing;
        }
        if (this.scrollable && this.lineCount > 0) {
            // The track sits in the barWidth strip to the right of the narrowed text width,
            // starting at x originX + width - 1.
            int barRight = ((this.originX + this.width) + this.barWidth) - 1;
            int trackY = this.originY;
            int trackHeight = this.height;
            // For example, 10 lines with 4 visible, firstLine 3 and height 52 give scrollPercent
            // 31, visiblePercent 40 and a usable height of 38, so the thumb is 15 high and starts
            // 18 pixels below trackY.
            int scrollPercent = (this.firstLine * 100) / this.lineCount + 1;
            int visiblePercent = (this.visibleLines * 100) / this.lineCount;
            int trackX = barRight - this.barWidth;
            this.barHeight = trackHeight;
            g.setClip(0, 0, 240, 320);
            int oldColor = g.getColor();
            g.setColor(this.trackColor);
            g.fillRect(trackX, trackY, this.barWidth, trackHeight);
            g.setColor(this.thumbColor);
            int centerX = trackX + (this.barWidth / 2);
            DrawUtil.drawSlant(g, centerX, trackY + 2, this.arrowWidth, this.arrowHeight, 1);
            DrawUtil.drawSlant(g, centerX, (trackY + trackHeight) - 2, this.arrowWidth, this.arrowHeight, 2);
            int oldColor2 = g.getColor();
            int usableHeight = this.barHeight - (this.barPadding << 1);
            int scrollTop = trackY + this.barPadding + Math.max(1, (scrollPercent * usableHeight) / 100);
            int height = (visiblePercent * usableHeight) / 100;
            // A thumb that rounds to zero is drawn 2 high, and any thumb is capped at the usable
            // height.
            if (height == 0) {
                height = 2;
            } else if (height > usableHeight) {
                height = usableHeight;
            }
            g.setColor(0);
            g.fillRect(trackX + 1, scrollTop, this.barWidth - 1, height);
            g.setColor(oldColor2);
            g.setColor(this.trackColor);
            g.drawRect(trackX, trackY, this.barWidth, trackHeight);
            int tickTop = (trackY + this.barPadding) + 1;
            g.drawLine(trackX, tickTop, trackX + this.barWidth, tickTop);
            int tickBottom = ((trackY + this.barHeight) - this.barPadding) - 1;
            g.drawLine(trackX, tickBottom, trackX + this.barWidth, tickBottom);
            g.setColor(oldColor);
        }
    }

    public final void setText(String text, int x, int y, int width, int height, int color, int align) {
        // Clearing scrollable first means the first pass wraps at the full width.
        this.scrollable = false;
        wrapText(text, x, y, width, height, 1, color, align);
        if (this.visibleLines < this.lineCount) {
            this.scrollable = true;
            wrapText(text, x, y, width - this.barWidth, height, 1, color, align);
        }
    }

    private void wrapText(String text, int x, int y, int w, int height, int spacing, int color, int align) {
        this.text = text;
        this.textColor = color;
        this.originX = x;
        this.originY = y;
        this.width = w;
        this.maxLineWidth = 0;
        this.height = height;
        this.alignment = align;
        this.lineCount = 0;
        this.firstLine = 0;
        this.lineSpacing = 1;
        // Each line takes lineHeight plus one spacing pixel, so with lineHeight 12 a 52-pixel box
        // shows 4 lines.
        this.visibleLines = height / (lineHeight + 1);
        // Bounds are written as ints to a byte stream because the line count is unknown in
        // advance, then read back into an array.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        int currentWidth = 0;
        int lineStart = 0;
        try {
            // 换行时不自增，下一轮从记录的断点继续
            for (int i = 0; i < text.length(); ) {
                int charWidth = BaseScreen.charWidth(text.charAt(i));
                boolean breakLine = false;
                boolean isNewline = text.charAt(i) == '\n' || text.charAt(i) == '\r';
                if (isNewline) {
                    breakLine = true;
                }
                int extra = 0;
                // Besides real newline characters, a backslash followed by n also ends a line, and
                // extra makes the scan skip both characters.
                if (i + 1 < text.length() && text.charAt(i) == '\\' && text.charAt(i + 1) == 'n') {
                    breakLine = true;
                    extra = 1;
                }
                currentWidth += charWidth;
                // On overflow the current character is excluded and not consumed, so it begins the
                // next line; on a break, the break character itself is the end index.
                if (currentWidth > this.width || breakLine) {
                    dos.writeInt(lineStart);
                    if (breakLine) {
                        dos.writeInt(i);
                        int next = i + 1;
                        if (next < text.length()) {
                            char c = text.charAt(next);
                            // A CR LF or LF CR pair counts as one break, while two identical
                            // newline characters in a row produce an empty line.
                            if (isNewline && c != text.charAt(i) && (c == '\r' || c == '\n')) {
                                next = i + 2;
                            }
                        }
                        i = next + extra;
                    } else {
                        currentWidth -= charWidth;
                        dos.writeInt(i);
                    }
                    if (currentWidth > this.maxLineWidth) {
                        this.maxLineWidth = currentWidth;
                    }
                    currentWidth = 0;
                    lineStart = i;
                } else {
                    i++;
                }
            }
            // Text after the last break becomes the final line; a string ending in a break adds no
            // extra line.
            if (currentWidth > 0) {
                dos.writeInt(lineStart);
                dos.writeInt(text.length());
            }
        } catch (Exception e) {
        }
        byte[] data = baos.toByteArray();
        this.lineBounds = new int[data.length / 4];
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        try {
            for (int j = 0; j < data.length / 4; j++) {
                this.lineBounds[j] = dis.readInt();
            }
            this.lineCount = this.lineBounds.length / 2;
        } catch (Exception e2) {
            this.lineBounds = null;
        }
        int visible = this.visibleLines;
        // Bit 2 of alignment centres only the lines actually present, so short text is centred
        // vertically: 2 lines in a 52-pixel box give topOffset 13.
        if ((this.alignment & 2) != 0 && visible > this.lineCount) {
            visible = this.lineCount;
        }
        this.topOffset = ((height - (visible * (lineHeight + 1))) + 1) / 2;
        // maxLineWidth falls back to the full width when nothing was measured or when it exceeds
        // the width.
        if (this.maxLineWidth == 0 || this.maxLineWidth > this.width) {
            this.maxLineWidth = this.width;
        }
    }
}
