package PribeNex;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A run of text on one line of a page; a link when it belongs to an element.
 */
final class TextItem extends LayoutItem {

    String text;

    /** Colour of plain text; 0xff000000 means the page's text colour. */
    int color;

    int fontStyle;

    int fontSize;

    TextItem(String text, boolean hasLink, int elementIndex, int lineNumber, int itemIndex, NetworkManager screen) {
        super(hasLink, elementIndex, lineNumber, itemIndex, (byte) 0);
        this.text = text;
    }

    /**
     * A selected link gets the gradient bar, one pixel wider on each side. Other links are
     * underlined on their last pixel row. Util.smallFont is put back on g afterwards.
     */
    void draw(int y, int selected, Graphics g) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, this.fontStyle, this.fontSize));
        // Selection is matched by element index, so every item of one element highlights together.
        if (this.selectable && this.elementIndex == selected) {
            PageController.drawColorBars(g, this.x - 1, y, this.width + 2, this.height, PageController.selectedLinkGradient);
            g.setColor(PageController.selectedLinkColor);
        } else if (this.selectable) {
            g.setColor(PageController.linkColor);
            g.drawLine(this.x, y + this.height - 1, this.x + this.width, y + this.height - 1);
        } else if (this.color != 0xff000000) {
            g.setColor(this.color);
        } else {
            g.setColor(PageController.pageTextColor);
        }
        g.drawString(this.text, this.x, y, Graphics.TOP | Graphics.LEFT);
        g.setFont(Util.smallFont);
    }
}
