/*
 * Layout row that draws either a text repeated across the available width or, when the text is
 * null, a two-tone horizontal divider. setContent must run before draw, because draw centres its
 * content vertically within the stored areaHeight.
 */
package PribeNex;

import javax.microedition.lcdui.Graphics;

public final class TextBanner extends LayoutItem {

    private String text;
    private int areaHeight;
    int textHeight;
    private int color;

    public TextBanner(boolean selectable, int elementIndex, int lineNumber, int itemIndex, byte kind) {
        super(selectable, elementIndex, lineNumber, itemIndex, kind);
    }

    protected final void setContent(String text, int xOffset, int areaHeight, int textColor) {
        if (text != null) {
            this.text = "";
            this.textHeight = Util.smallFont.getHeight();
            int textWidth = Util.smallFont.stringWidth(text);
            int screenWidth = PageController.width - (xOffset << 1);
            // Integer division drops any partial copy: with a width of 240 and xOffset 10 the area
            // is 220, so a 50-pixel text is repeated 4 times, and a text wider than the area
            // leaves an empty string.
            int repeat = screenWidth / textWidth;
            for (int i = 0; i < repeat; i++) {
                this.text = new StringBuffer().append(this.text).append(text).toString();
            }
        } else {
            // A height of 2 centres the divider's two one-pixel lines.
            textHeight = 2;
        }
        this.x = xOffset;
        this.areaHeight = areaHeight;
        this.color = textColor;
    }

    final void draw(int y, int selected, Graphics g) {
        // For example, with areaHeight 20 and textHeight 14 the content is drawn at y + 3.
        int textY = y + (areaHeight - textHeight >> 1);
        if (text != null) {
            // A colour equal to this value falls back to the page text colour.
            if (color != -16777216) {
                g.setColor(color);
            } else {
                g.setColor(PageController.pageTextColor);
            }
            g.drawString(text, x, textY, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(0x042548);
            g.drawLine(x, textY, PageController.width - x, textY);
            g.setColor(0x205692);
            g.drawLine(x, textY + 1, PageController.width - x, textY + 1);
        }
    }
}
