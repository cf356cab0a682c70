package PribeNex;

import javax.microedition.lcdui.Graphics;

/**
 * One laid-out piece of a page (text, image, input, button or banner) at its place.
 */
abstract class LayoutItem {

    /** Tag names of the page elements; an element's type is its index here. */
    static String[] typeNames = {"text", "txtinput", "button", "var", "br", "img", "title", "result", null, "goto",
            null, null, null, null, null, null, null, "line", "space", "data"};

    /**
     * draw places the item at this x but takes its row from its y argument.
     */
    int x;

    int y;

    int width;

    int height;

    /** True for items that take the focus (links, inputs, buttons). */
    boolean selectable;

    /** Index of the page element the item belongs to, -1 for none (PageLayout's selectedIndex counts these). */
    int elementIndex;

    /** Number of the layout line the item stands on. */
    int lineNumber;

    /** The element type the item shows (1 input, 2 button, ...). */
    byte kind;

    /**
     * kind indexes typeNames: 1 "txtinput" for InputItem, 5 "img" for ImageItem.
     */
    LayoutItem(boolean selectable, int elementIndex, int lineNumber, int itemIndex, byte kind) {
        this.selectable = selectable;
        this.elementIndex = elementIndex;
        this.lineNumber = lineNumber;
        this.kind = kind;
    }

    /**
     * InputItem answers its box length instead of width.
     */
    int getWidth() {
        return this.width;
    }

    int getHeight() {
        return this.height;
    }

    /** Draws the item at screen row y; selected is the index of the focused element. */
    abstract void draw(int y, int selected, Graphics g);
}
