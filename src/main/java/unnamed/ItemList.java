package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A menu of several levels. groups[n] holds the entries of level n (groups[0] is unused); an entry
 * whose category is n > 0 opens groups[n], any other entry is a leaf. The list reads the keys itself
 * (UP/DOWN move, FIRE or the left soft key pick, the right soft key goes back) and the host learns
 * what happened from handleKeys().
 */
public final class ItemList {
    private static final int WIDTH = 180;
    private static final int BAR_WIDTH = 4;

    private Vector[] groups;
    public int group = 1;                   // group shown
    public int index = 0;                   // cursor in the group shown
    public Vector openedEntries = new Vector();   // entries that opened the groups above the one shown
    /**
     * Pairs pushed as group, then cursor; goUp pops them in reverse.
     */
    private IntStack parents = new IntStack(4);  // group and cursor of each level above
    public int pendingAction = 0;           // set to 1 by the host once it has handled a pick: go up a level
    public int pendingValue = -1;           // cursor to put after the pending action, -1 keeps it
    public boolean drawPanel = false;       // draw a panel behind the rows
    private int firstRow = 0;
    private int shownRows = 0;

    public ItemList(Vector[] groups) {
        this.groups = groups;
    }

    /**
     * Back to the first entry of the first group.
     */
    public final void reload() {
        this.group = 1;
        this.index = 0;
        this.firstRow = 0;
        this.pendingAction = 0;
        this.pendingValue = -1;
        this.openedEntries.removeAllElements();
        this.parents.clear();
    }

    public final void move(int step) {
        int size = this.groups[this.group].size();
        if (size > 0) {
            // Wraps around both ends. With size 5 and index 0, step -1 gives (0 - 1 + 5) % 5 = 4.
            this.index = (this.index + step % size + size) % size;
        }
    }

    private boolean goUp() {
        if (this.parents.size == 0) {
            return false;
        }
        // The cursor was pushed last, so it comes off first.
        this.index = this.parents.pop();
        this.group = this.parents.pop();
        // Kept in step with parents, one entry per level opened.
        this.openedEntries.removeElementAt(this.openedEntries.size() - 1);
        return true;
    }

    /**
     * Applies the keys pressed since the last call and tells what they did: 0 nothing, 1 a group
     * opened, 2 a leaf was picked (group and index tell which), 3 back pressed in the first group,
     * 4 went back up a level.
     */
    public final int handleKeys() {
        // A pick is undone only on the next call, after the host has handled it; pendingValue can
        // then move the cursor in the parent group.
        if (this.pendingAction == 1) {
            this.pendingAction = 0;
            goUp();
            if (this.pendingValue >= 0) {
                this.index = this.pendingValue;
                this.pendingValue = -1;
            }
        }
        Vector list = this.groups[this.group];
        // The group may have shrunk since the last call. For an empty group this yields -1, which
        // the next check turns into 0.
        if (this.index >= list.size()) {
            this.index = list.size() - 1;
        }
        if (this.index < 0) {
            this.index = 0;
        }
        int result = 0;
        if (KeyState.consumeKey(0, true)) {
            move(-1);
        } else if (KeyState.consumeKey(2, true)) {
            move(1);
        } else if (KeyState.consumeKey(4, true) || KeyState.consumeKey(5, true)) {
            if (list.size() > 0) {
                Object entry = list.elementAt(this.index);
                int next = ((Goods) entry).category;
                // A category beyond groups, or one naming a null group, is treated as a leaf.
                if (next > 0 && next < this.groups.length && this.groups[next] != null) {
                    this.parents.add(this.group);
                    this.parents.add(this.index);
                    this.openedEntries.addElement(entry);
                    this.group = next;
                    this.index = 0;
                    this.firstRow = 0;
                    result = 1;
                } else {
                    result = 2;
                }
            }
        } else if (KeyState.consumeKey(6, true)) {
            result = goUp() ? 4 : 3;
        } else {
            // No key was handled, so KeyState is left alone.
            return 0;
        }
        // Clears any other key pressed in the same frame, so one frame gives at most one action.
        KeyState.reset();
        return result;
    }

    /**
     * Width of the scroll bar at the right of the rows (0 when every row fits).
     */
    public final int getBarWidth() {
        return this.shownRows < this.groups[this.group].size() ? BAR_WIDTH : 0;
    }

    /**
     * Draws the group shown with its left edge at x and its top at y (y < 0: centred).
     */
    public final void draw(Host host, Graphics g, int x, int y) {
        g.setClip(0, 0, 240, 320);
        if (host.paintCursor(g)) {
            return;
        }
        Vector list = this.groups[this.group];
        int rowHeight = GameConstants.paddedUnit;
        // Screen height from y, less 20, in whole rows. With y < 0 and a row height of 20: (320 -
        // 20) / 20 = 15 rows.
        int rows = ((y < 0 ? 320 : 320 - y) - 20) / rowHeight;
        this.shownRows = list.size() < rows ? list.size() : rows;
        int top = y < 0 ? (320 - this.shownRows * rowHeight) / 2 : y;
        if (this.index < this.firstRow) {
            this.firstRow = this.index;
        } else if (this.index >= this.firstRow + this.shownRows) {
            this.firstRow = this.index - this.shownRows + 1;
        }
        // Keeps the last page full. shownRows never exceeds the size, so firstRow stays at 0 or
        // above.
        if (this.firstRow > list.size() - this.shownRows) { // the group has shrunk
            this.firstRow = list.size() - this.shownRows;
        }
        if (this.drawPanel) {
            GameUtil.drawWindow(g, x, top - 2, WIDTH, this.shownRows * rowHeight + 4, GameUtil.palette);
        }
        int width = WIDTH - getBarWidth();
        for (int row = 0; row < this.shownRows; row++) {
            int rowY = top + row * rowHeight;
            Object entry = list.elementAt(this.firstRow + row);
            if (this.firstRow + row == this.index) {
                g.setColor(16776960);
                g.drawRect(x + 1, rowY, width - 3, rowHeight - 1);
            }
            // The fallback casts the entry to Goods to draw its name.
            if (!host.paintItem(g, entry, x, rowY)) {
                g.setClip(0, 0, 240, 320);
                g.setColor(GameUtil.textColor);
                BaseScreen.drawText(g, ((Goods) entry).name, x + 4, rowY + 1, 20);
            }
        }
        if (getBarWidth() > 0) {
            int barHeight = this.shownRows * rowHeight;
            g.setClip(0, 0, 240, 320);
            g.setColor(GameUtil.textColor);
            g.drawRect(x + width, top, BAR_WIDTH - 1, barHeight - 1);
            // Thumb placed and sized in proportion. With 30 entries, 15 shown, firstRow 15 and a
            // 300-pixel bar, it starts at 150 and is 150 tall. The bar is drawn only when size >
            // shownRows, so size is never 0 here.
            g.fillRect(x + width, top + barHeight * this.firstRow / list.size(), BAR_WIDTH, barHeight * this.shownRows / list.size());
        }
    }
}
