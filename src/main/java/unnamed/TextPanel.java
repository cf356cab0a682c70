package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The text box of the SMS payment screen: wraps a text into lines of PayUtil.font, draws the
 * lines that fit in its rectangle in the current colour and scrolls one line at a time.
 */
public final class TextPanel {
    private int lineGap;
    private String[] lines;
    private int x, y, width, height, anchor;
    private int firstLine, visibleLines;

    public TextPanel() {
    }

    public TextPanel(byte lineGap) {
        this.lineGap = lineGap;
    }

    /** anchor: Graphics HCENTER / RIGHT / LEFT and VCENTER / BOTTOM / TOP for the block of lines. */
    public final void setText(String text, int x, int y, int width, int height, int anchor) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.anchor = anchor;
        Font font = PayUtil.font;
        Vector rows = new Vector();
        int start = 0;
        int lineWidth = 0;
        // Greedy wrapping by character width: a line breaks before the character that would pass
        // width.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A newline ends the line and is not kept in it.
            if (c == '\n') {
                rows.addElement(text.substring(start, i));
                start = i + 1;
                lineWidth = 0;
                continue;
            }
            int w = font.charWidth(c);
            // i > start keeps at least one character on each line, so a character wider than width
            // stands alone on its line.
            if (lineWidth + w > width && i > start) {
                rows.addElement(text.substring(start, i));
                start = i;
                lineWidth = 0;
            }
            lineWidth += w;
        }
        // The rest is always added as a line. Empty text gives one empty line, and a trailing
        // newline gives an empty last line.
        rows.addElement(text.substring(start));
        this.lines = new String[rows.size()];
        rows.copyInto(this.lines);
        this.firstLine = 0;
        // At least one line even if height is below one line. Example: height 60, font height 18
        // and gap 2 give 3 lines.
        this.visibleLines = Math.max(1, height / (font.getHeight() + this.lineGap));
    }

    /**
     * Moves one line at a time and stops when the first or the last line is already in view.
     */
    public final void scroll(boolean up) {
        if (up) {
            if (this.firstLine > 0) {
                this.firstLine--;
            }
        } else if (this.firstLine + this.visibleLines < this.lines.length) {
            this.firstLine++;
        }
    }

    public final void paint(Graphics g) {
        Font font = PayUtil.font;
        int lineHeight = font.getHeight() + this.lineGap;
        // Fewer than visibleLines near the end of the text.
        int count = Math.min(this.visibleLines, this.lines.length - this.firstLine);
        int top = this.y;
        if ((this.anchor & Graphics.VCENTER) != 0) {
            top = this.y + (this.height - count * lineHeight) / 2;
        } else if ((this.anchor & Graphics.BOTTOM) != 0) {
            top = this.y + this.height - count * lineHeight;
        }
        // The caller's clip is saved and restored, because clipRect only narrows it.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // Intersects with the current clip, so text stays inside both the panel and the caller's
        // area.
        g.clipRect(this.x, this.y, this.width, this.height);
        for (int i = 0; i < count; i++) {
            String line = this.lines[this.firstLine + i];
            int lineX = this.x;
            if ((this.anchor & Graphics.HCENTER) != 0) {
                lineX = this.x + (this.width - font.stringWidth(line)) / 2;
            } else if ((this.anchor & Graphics.RIGHT) != 0) {
                lineX = this.x + this.width - font.stringWidth(line);
            }
            g.drawString(line, lineX, top + i * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
