package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The screen that shows an ItemList: the list calls back into it while drawing.
 */
public interface Host {
    /**
     * Draws one entry of the list with its row at (x, y); returns true when the host drew it.
     */
    boolean paintItem(Graphics g, Object item, int x, int y);

    /**
     * Called before the list is drawn; returns true when the host drew the current group itself.
     */
    boolean paintCursor(Graphics g);
}
