/*
 * A pause menu screen for the game. A row of eight tabs at the top (selectedIndex 0..7) leads to
 * eight pages: a list read from application properties, a party overview, equipment, items, skill
 * upgrades, a tabbed progress panel, a system menu, and a menu whose pages are run by the arena
 * object. handleKey changes shared cursor fields (inTopMenu, selectedIndex, scrollOffset,
 * cursorRow, slotIndex, heroIndex, inPickMode, selectedItem, itemList). When needsRefresh is set,
 * update switches menuState to match the tab; it also recomputes the equipment comparison marks.
 * render reads the same fields every frame and places everything at the hit points and rectangles
 * of mainAnim's actions. init must run before render or update, and release undoes init.
 */
package unnamed;

import Engine.Midlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenuScreen extends BaseScreen {

    /**
     * One String[4] per property line parsed in init. Element 0 is parsed as an int and used as
     * the icon frame, element 2 is drawn as the row text, and element 3 is drawn right-aligned.
     * Element 1 is stored but never drawn.
     */
    public Vector entries = new Vector();
    /**
     * Incremented once per parsed property line, so it stays equal to entries.size(). State 0
     * compares it with the row count to decide whether to draw the down arrow.
     */
    public byte smsCount = 0;
    /**
     * Selects the page that render, update and handleKey work on. Values 0..7 are set from the
     * tabs, 12 is the sound settings page, 13 is the exit confirmation, and 14..17 are arena
     * pages. Values 8..11 draw only the tab frame and ignore keys.
     */
    public byte menuState = 0;
    /**
     * originX and originY are the centre of the 240x320 canvas. Every mainAnim frame and every hit
     * point or rectangle offset is added to them.
     */
    private int originX = 120;
    private int originY = 160;
    /**
     * The tab under the top cursor, wrapping over 0..7. It starts at 1, the party overview, which
     * the confirm keys refuse to enter because that page has no inner cursor.
     */
    public int selectedIndex = 1;
    /**
     * Position in scriptScreen.activeActors of the hero shown on the equipment, item and skill
     * pages. The left and right actions wrap it over the party size.
     */
    private int heroIndex = 0;
    /**
     * Meaning depends on the page. In state 2 it is the equipment slot being filled, or -1 while a
     * slot is still being chosen. In state 3 it is the item tab 0..2. In state 5 it is the panel
     * tab 0..4, which is also the hit point used for the tab cursor.
     */
    private int slotIndex = 0;
    /**
     * Index of the first visible list row. In states 6 and 7 there is no scrolling, and this field
     * is itself the cursor over the five labels.
     */
    public int scrollOffset = 0;
    /**
     * Cursor row inside the visible window, so the selected list element is always scrollOffset +
     * cursorRow.
     */
    public int cursorRow = 0;
    /**
     * savedTrack and savedLoop are captured in init so that sound which was turned back on in the
     * settings page can restart the track that was playing.
     */
    private int savedTrack = 0;
    private int savedLoop = -1;
    /**
     * In state 2 this holds the item last examined or equipped. In state 4 a non-null value
     * switches the page from the skill list to the upgrade detail view.
     */
    private Goods selectedItem = null;
    /**
     * Supplies the page art: each action index used here is one page layout. Its hit points and
     * rectangles give every text, bar and cursor position.
     */
    private SpriteAnimation mainAnim = null;
    /**
     * cursorAnimA is drawn over the tabs and cursorAnimB inside pages. update advances only the
     * one whose mode is active.
     */
    private SpriteAnimation cursorAnimA = null;
    private SpriteAnimation cursorAnimB = null;
    /**
     * Portrait animations indexed by party position. paintHero picks one with the hero's position,
     * so the order must match activeActors.
     */
    private SpriteAnimation[] slotAnims = new SpriteAnimation[3];
    private Image hpBarImage = null;
    private Image mpBarImage = null;
    private Image barBackImage = null;
    /**
     * A horizontal strip of 15 icon frames. Entry rows pick a frame by their element 0.
     */
    private Image itemIconImage = null;
    /**
     * Strip of 13 glyph frames; the frame width is width / 13. digitImage below is a 10-frame
     * strip used for the money and points totals.
     */
    private Image numberImage = null;
    private Image digitImage = null;
    private Image expBarImage = null;
    private Image expBackImage = null;
    /**
     * Four frames side by side. The scroll arrows use frames 0 and 1, assuming square frames. The
     * hero card uses frames 2 and 3.
     */
    private Image arrowImage = null;
    /**
     * Eight frames, one per tab icon, drawn in tab order.
     */
    private Image seicoImage = null;
    /**
     * Rows of the list on the current page. In state 2, element 0 is the String[] unequip row and
     * every later element is a Goods; other pages hold only Goods.
     */
    private Vector itemList = null;
    /**
     * Vertical pixel offset subtracted from wrapped description text. Key handlers reset it to -20
     * so new text starts one 20-px row low and then scrolls up frame by frame.
     */
    private int textScroll = 0;
    /**
     * Same role as textScroll, but for the middle description box of state 5, so the two boxes on
     * that page scroll independently.
     */
    private int detailScroll = 0;
    private Image subBarImage = null;
    private Image subBoardImage = null;
    /**
     * The order matches the scrollOffset cases 0..4 of state 6 in handleKey: save, load, settings,
     * help, exit.
     */
    private final String[] menuLabels = {"存储进度", "读取进度", "设置", "帮助", "退出"};
    /**
     * Labels for state 7. The row index chosen among them is passed to arena.onMenuSelect.
     */
    private final String[] qqMenuLabels = {"QQ社区", "成就菜单", "联网挑战", "积分排行", "上传成绩"};
    /**
     * True while the cursor is on the tab row. Keys then change tabs, and the page cursors are
     * hidden.
     */
    public boolean inTopMenu = true;
    /**
     * Set when the tab changes and cleared by the next update, which sets the page state for that
     * tab. It starts true, so the first update applies selectedIndex.
     */
    private boolean needsRefresh = true;
    // Stat comparison marks: ";" when the new item is higher, "<" when lower, "" when equal
    private String[] statDiffMarks;
    /**
     * In state 3, false means the cursor is on the tab row and true means it is in the item list.
     * States 2 and 4 set it true when opened, so paintHero draws the pulsing hero-switch arrows
     * there.
     */
    private boolean inPickMode = false;
    /**
     * Width and height of one arrowImage frame, set in init.
     */
    private int arrowWidth;
    private int arrowHeight;
    /**
     * Size of one seico tab-icon frame, set in init.
     */
    private int seicoFrameWidth = 0;
    private int seicoFrameHeight = 0;
    // Arrow animation direction and offset
    private static boolean pulseDirection = false;
    private static int pulseOffset = 0;

    /**
     * Puts the screen on the party overview with the tab cursor active, then loads every image and
     * animation that render uses. Everything runs inside one try block, so an exception ends
     * loading silently and leaves the later fields unset.
     */
    public final void init() {
        try {
            // Recorded before any settings change, so that sound which was muted and later
            // re-enabled can restart the same track and loop.
            savedTrack = game.audio.currentTrack;
            savedLoop = game.audio.currentLoop;
            menuState = 1;
            heroIndex = 0;
            this.selectedIndex = 1;
            this.inPickMode = false;
            this.inTopMenu = true;
            ((GameMain) this.game).arena.init();
            this.mainAnim = new SpriteAnimation("/system/ani/4.sp2", "/system/ani/4", true);
            this.cursorAnimA = new SpriteAnimation("/system/ani/1.sp2", "/system/ani/1", true);
            this.cursorAnimB = new SpriteAnimation("/system/ani/2.sp2", "/system/ani/2", true);
            // Action 0 is the frame that render draws first on every page.
            this.mainAnim.setActionIndex(0);
            this.hpBarImage = Image.createImage("/system/100.png");
            this.mpBarImage = Image.createImage("/system/101.png");
            this.numberImage = Image.createImage("/system/102.png");
            this.digitImage = Image.createImage("/system/105.png");
            this.itemIconImage = Image.createImage("/system/10.png");
            this.barBackImage = Image.createImage("/system/99.png");
            Image.createImage("/system/106.png");
            this.expBarImage = Image.createImage("/system/108.png");
            this.expBackImage = Image.createImage("/system/107.png");
            this.arrowImage = Image.createImage("/system/13.png");
            this.seicoImage = Image.createImage("/system/seico.png");
            this.subBarImage = Image.createImage("/system/subar.png");
            this.subBoardImage = Image.createImage("/system/suboard.png");
            // The arrow strip holds four frames side by side. For example, a 64-px wide image
            // gives 16-px frames.
            this.arrowWidth = arrowImage.getWidth() / 4;
            this.arrowHeight = arrowImage.getHeight();
            // The tab strip holds eight frames, so frame i starts at i * seicoFrameWidth.
            this.seicoFrameWidth = seicoImage.getWidth() / 8;
            this.seicoFrameHeight = seicoImage.getHeight();
            // Builds one portrait per active hero from the hero's spriteName and selects action 2.
            // The slot index k is the same party position that render later passes to paintHero.
            for (int k = 0; k < ((GameMain) this.game).scriptScreen.activeActors.size(); k++) {
                String id = ((Hero) ((GameMain) this.game).scriptScreen.activeActors.elementAt(k)).spriteName;
                this.slotAnims[k] = new SpriteAnimation(new StringBuffer().append("/system/ani/3_").append(id).append(".sp2").toString(), new StringBuffer().append("/system/ani/3_").append(id).toString(), true);
                this.slotAnims[k].setActionIndex(2);
            }
            this.itemList = new Vector();
            // Six marks: maximum HP, maximum MP and the four stat lines drawn by paintHero, in
            // that order.
            statDiffMarks = new String[6];
            // Clearing both first keeps a repeated init from appending a second copy of the
            // entries.
            this.smsCount = 0;
            this.entries.removeAllElements();
            String line;
            // Entries come from the SMS-Intro31..50 properties, up to the first missing one;
            // each holds four fields separated by spaces and ended by ';'
            for (int smsIdx = 31; smsIdx < 51
                    && (line = Midlet.readProperty(new StringBuffer().append("SMS-Intro").append(smsIdx).toString())) != null; smsIdx++) {
                // Each line splits at its first three spaces and its ';'. For example, "1 A Name
                // 10;" has spaces at 1, 3 and 8 and ';' at 11, giving {"1", "A", "Name", "10"}. A
                // line without three spaces or a ';' makes indexOf return -1, the substring call
                // throws, and the catch below ends the parsing.
                this.smsCount++;
                int firstSpace = line.indexOf(32);
                int secondSpace = line.indexOf(32, firstSpace + 1);
                int thirdSpace = line.indexOf(32, secondSpace + 1);
                int semicolon = line.indexOf(59);
                String idText = line.substring(0, firstSpace);
                String valueA = line.substring(firstSpace + 1, secondSpace);
                String valueB = line.substring(secondSpace + 1, thirdSpace);
                String valueC = line.substring(thirdSpace + 1, semicolon);
                this.entries.addElement(new String[]{idText, valueA, valueB, valueC});
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Drops the references that init created and releases the arena and animations, so init must
     * run again before the screen is drawn.
     */
    public final void release() {
        ((GameMain) this.game).arena.release();
        this.mainAnim.release();
        this.mainAnim = null;
        this.cursorAnimA.release();
        this.cursorAnimA = null;
        this.cursorAnimB.release();
        this.cursorAnimB = null;
        this.arrowImage = null;
        this.hpBarImage = null;
        this.mpBarImage = null;
        this.numberImage = null;
        this.digitImage = null;
        this.itemIconImage = null;
        this.barBackImage = null;
        this.expBarImage = null;
        this.expBackImage = null;
        this.seicoImage = null;
        this.subBarImage = null;
        this.subBoardImage = null;
        this.itemList = null;
        this.statDiffMarks = null;
        // Portraits are released for the current party size, the same count init used to create
        // them.
        for (int k = 0; k < ((GameMain) this.game).scriptScreen.activeActors.size(); k++) {
            this.slotAnims[k].release();
            this.slotAnims[k] = null;
        }
        this.entries.removeAllElements();
    }

    /**
     * Repaints the whole screen each frame. It clears to black, draws the shared frame with the
     * money and points totals and the eight tab icons, then draws the page selected by menuState.
     * Several cases change mainAnim's action, so every hit point is read only after the matching
     * setActionIndex call.
     */
    public final void render(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        // Action 0 is re-selected every frame because the previous frame may have left another
        // page's action selected.
        this.mainAnim.setActionIndex(0);
        this.mainAnim.drawCurrentFrame(graphics, originX, originY);
        // Money is drawn at hit point 8 and points at hit point 10. The digit frame width is
        // digitImage width / 10.
        GameUtil.drawNumber(graphics, this.digitImage, ((GameMain) this.game).scriptScreen.money, originX + this.mainAnim.getHitX(this.mainAnim.getCurrentFrameId(), 8), originY + this.mainAnim.getHitY(this.mainAnim.getCurrentFrameId(), 8), this.digitImage.getWidth() / 10, this.digitImage.getHeight(), 20);
        GameUtil.drawNumber(graphics, this.digitImage, ((GameMain) this.game).scriptScreen.points, originX + this.mainAnim.getHitX(this.mainAnim.getCurrentFrameId(), 10), originY + this.mainAnim.getHitY(this.mainAnim.getCurrentFrameId(), 10), this.digitImage.getWidth() / 10, this.digitImage.getHeight(), 20);
        graphics.setColor(740154);
        // getTransformA..D are used as the x, y, width and height of a rectangle relative to the
        // origin; rectangle 0 of action 0 is filled first.
        graphics.fillRect(originX + this.mainAnim.getTransformA(this.mainAnim.getCurrentFrameId(), 0), originY + this.mainAnim.getTransformB(this.mainAnim.getCurrentFrameId(), 0), this.mainAnim.getTransformC(this.mainAnim.getCurrentFrameId(), 0), this.mainAnim.getTransformD(this.mainAnim.getCurrentFrameId(), 0));
        // Tab i shows frame i of the icon strip at hit point i, clipped to one frame. With 24-px
        // frames, tab 3 draws the strip 72 px to the left. The selected tab is raised by 7 px.
        for (int i = 0; i < 8; i++) {
            int slotX = originX + this.mainAnim.getHitX(this.mainAnim.getCurrentFrameId(), i);
            int slotY = originY + this.mainAnim.getHitY(this.mainAnim.getCurrentFrameId(), i) - (i == this.selectedIndex ? 7 : 0);
            graphics.setClip(slotX, slotY, this.seicoFrameWidth, this.seicoFrameHeight);
            graphics.drawImage(this.seicoImage, slotX - this.seicoFrameWidth * i, slotY, 20);
        }
        // The loop leaves the clip on the last icon, so it is widened again before drawing
        // anything else.
        graphics.setClip(0, 0, 240, 320);
        if (this.inTopMenu) {
            // The tab cursor sits at the selected tab's own hit point.
            this.cursorAnimA.drawCurrentFrame(graphics, originX + this.mainAnim.getHitX(this.mainAnim.getCurrentFrameId(), this.selectedIndex), originY + this.mainAnim.getHitY(this.mainAnim.getCurrentFrameId(), this.selectedIndex));
        }
        String itemDesc = null;
        switch (this.menuState) {
            // State 0: the property-based list, with an icon, a name and a right-aligned value on
            // each 20-px row.
            case 0:
                this.mainAnim.setActionIndex(8);
                this.mainAnim.drawCurrentFrame(graphics, originX, originY);
                graphics.setColor(14471315);
                graphics.fillRect(originX + this.mainAnim.getTransformA(this.mainAnim.getCurrentFrameId(), 1), originY + this.mainAnim.getTransformB(this.mainAnim.getCurrentFrameId(), 1), this.mainAnim.getTransformC(this.mainAnim.getCurrentFrameId(), 1), this.mainAnim.getTransformD(this.mainAnim.getCurrentFrameId(), 1));
                int textX = originX + this.mainAnim.getTransformA(this.mainAnim.getCurrentFrameId(), 0);
                int textY = originY + this.mainAnim.getTransformB(this.mainAnim.getCurrentFrameId(), 0);
                int textW = this.mainAnim.getTransformC(this.mainAnim.getCurrentFrameId(), 0);
                int textH;
                // Visible rows are the rectangle height / 20. For example, a 100-px rectangle
                // shows 5 rows.
                int rowCount = (textH = this.mainAnim.getTransformD(this.mainAnim.getCurrentFrameId(), 0)) / 20;
                graphics.setColor(0);
                graphics.setClip(textX, textY, textW, textH);
                // Draws only the visible window scrollOffset .. scrollOffset + rowCount - 1,
                // stopping early at the end of the list.
                for (int row = this.scrollOffset; row < rowCount + this.scrollOffset && row < this.entries.size(); row++) {
                    int level = Integer.parseInt(((String[]) this.entries.elementAt(row))[0]);
                    String name = ((String[]) this.entries.elementAt(row))[2];
                    String price = ((String[]) this.entries.elementAt(row))[3];
                    // The clip is one icon frame (width / 15) just left of the text and centred in
                    // the 20-px row. For example, a 16-px tall icon gets a 2-px top margin.
                    graphics.setClip(textX - this.itemIconImage.getWidth() / 15, textY + (20 - this.itemIconImage.getHeight()) / 2, this.itemIconImage.getWidth() / 15, this.itemIconImage.getHeight());
                    // Shifting the strip left by one frame width per level brings frame `level`
                    // under the clip. Level 0 shows the first frame.
                    graphics.drawImage(this.itemIconImage, textX - this.itemIconImage.getWidth() / 15 - this.itemIconImage.getWidth() / 15 * level, textY + (20 - this.itemIconImage.getHeight()) / 2, 20);
                    graphics.setClip(0, 0, 240, 320);
                    graphics.drawString(name, textX, textY, 20);
                    // Anchor 24 right-aligns the value at the rectangle's right edge.
                    graphics.drawString(price, textX + textW, textY, 24);
                    textY += 20;
                }
                int cursorY = originY + this.mainAnim.getTransformB(this.mainAnim.getCurrentFrameId(), 0);
                if (!this.inTopMenu) {
                    // The row cursor is drawn only after the page has been entered from the tab
                    // row.
                    this.cursorAnimB.drawCurrentFrame(graphics, textX, cursorY + this.cursorRow * 20);
                }
                // The up arrow appears once the list is scrolled. Anchor 36 puts the image's
                // bottom on hit point 0's y. The square clip just above it, one image height wide,
                // shows frame 0.
                if (this.scrollOffset > 0) {
                    graphics.setClip(originX + this.mainAnim.getHitX(this.mainAnim.getCurrentFrameId(), 0) - this.arrowImage.getHeight() / 2, originY + this.mainAnim.getHitY(this.mainAnim.getCurrentFrameId(), 0) - this.arrowImage.getHeight(), this.arrowImage.getHeight(), this.arrowImage.getHeight());
                    graphics.drawImage(this.arrowImage, originX + this.mainAnim.getHitX(this.mainAnim.getCurrentFrameId(), 0) - this.arrowImage.getHeight() / 2, originY + this.mainAnim.getHitY(this.mainAnim.getCurrentFrameId(), 0), 36);
                }
                // The down arrow needs both a selected row that is not the last entry and more
                // entries than fit in the rectangle.
                if (this.scrollOffset + this.cursorRow < this.smsCount - 1 && this.smsCount > this.mainAnim.getTransformD(this.mainAnim.getCurrentFrameId(), 0) / 20) {
                    graphics.setClip(originX + this.mainAnim.getHitX(this.mainAnim.getCurrentFrameId(), 1) - this.arrowImage.getHeight() / 2, originY + this.mainAnim.getHitY(this.mainAnim.getCurrentFrameId(), 1), this.arrowImage.getHeight(), this.arrowImage.getHeight());
                    // Drawing the strip 1.5 frame heights left of the hit point while the clip
                    // starts 0.5 left of it moves the image one frame, so frame 1 shows.
                    graphics.drawImage(this.arrowImage, originX + this.mainAnim.getHitX(this.mainAnim.getCurrentFrameId(), 1) - this.arrowImage.getHeight() / 2 * 3, originY + this.mainAnim.getHitY(this.mainAnim.getCurrentFrameId(), 1), 20);
                }
                graphics.setColor(0);
                graphics.setClip(0, 0, 240, 320);
                // Anchor 17 centres the title on hit point 2. Half a line height is subtracted so
                // the text is vertically centred on that point.
                graphics.drawString("选择超级秘籍", originX + this.mainAnim.getHitX(this.mainAnim.getCurrentFrameId(), 2), originY + this.mainAnim.getHitY(this.mainAnim.getCurrentFrameId(), 2) - TextMetrics.lineHeight / 2, 17);
                break;
            // State 1: the party overview, one hero card per active hero.
            case 1:
                this.mainAnim.setActionIndex(2);
                this.mainAnim.drawCurrentFrame(graphics, originX, originY);
                for (int i = 0; i < ((GameMain) this.game).scriptScreen.activeActors.size(); i++) {
                    // paintHero leaves action 1 selected, so action 2 has to be selected again
                    // before hit point i is read for each card.
                    this.mainAnim.setActionIndex(2);
                    paintHero(graphics, (Hero) ((GameMain) this.game).scriptScreen.activeActors.elementAt(i), i, originX + this.mainAnim.getHitX(this.mainAnim.getCurrentFrameId(), i), originY + this.mainAnim.getHitY(this.mainAnim.getCurrentFrameId(), i));
                }
                break;
            // State 2: equipment. It shows the hero card, one row per equipment slot, and the list
            // of goods for the chosen slot.
            case 2:
                this.mainAnim.setActionIndex(3);
                this.mainAnim.drawCurrentFrame(graphics, originX, originY);
                Hero hero = (Hero) ((GameMain) this.game).scriptScreen.activeActors.elementAt(heroIndex);
                paintHero(graphics, hero, heroIndex, originX + this.mainAnim.getHitX(this.mainAnim.getCurrentFrameId(), 0), originY + this.mainAnim.getHitY(this.mainAnim.getCurrentFrameId(), 0));
                // paintHero switched to action 1; re-select action 3 so that the rectangles below
                // come from the equipment layout.
                this.mainAnim.setActionIndex(3);
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(14471315);
                graphics.fillRect(originX + this.mainAnim.getTransformA(this.mainAnim.getCurrentFrameId(), 3), originY + this.mainAnim.getTransformB(this.mainAnim.getCurrentFrameId(), 3), this.mainAnim.getTransformC(this.mainAnim.getCurrentFrameId(), 3), this.mainAnim.getTransformD(this.mainAnim.getCurrentFrameId(), 3));
                textX = originX + this.mainAnim.getTransformA(this.mainAnim.getCurrentFrameId(), 0);
                textY = originY + this.mainAnim.getTransformB(this.mainAnim.getCurrentFrameId(), 0);
                textW = this.mainAnim.getTransformC(this.mainAnim.getCurrentFrameId(), 0);
                textH = this.mainAnim.getTransformD(this.mainAnim.getCurrentFrameId(), 0);
                graphics.setColor(16777215);
                graphics.setClip(textX, textY, textW, textH);
                // Each slot takes one 20-px row. An id of 0 draws the empty-slot label; any other
                // id draws that item's name.
                for (int slot = 0; slot < GameUtil.equipSlotCount; slot++) {
                    if (hero.equipment[slot] == 0) {
                        graphics.setClip(0, 0, 240, 320);
                        graphics.setColor(16777215);
                        graphics.drawString("无装备", textX, textY, 20);
                        textY += 20;
                    } else {
                        graphics.setClip(0, 0, 240, 320);
                        graphics.setColor(16777215);
                        GameUtil.drawText(graphics, GameData.getItem(hero.equipment[slot]).name, textX, textY);
                        textY += 20;
                    }
                }
                // While a slot is being chosen, the cursor is on the slot rows and the equipped
                // item's description is shown in rectangle 2.
                if (slotIndex == -1) {
                    cursorY = originY + this.mainAnim.getTransformB(this.mainAnim.getCurrentFrameId(), 0);
                    if (!this.inTopMenu) {
                        this.cursorAnimB.drawCurrentFrame(graphics, textX, cursorY + this.cursorRow * 20);
                    }
                    int descX = originX + this.mainAnim.getTransformA(this.mainAnim.getCurrentFrameId(), 2);
                    int descY = originY + this.mainAnim.getTransformB(this.mainAnim.getCurrentFrameId(), 2);
                    int descW = this.mainAnim.getTransformC(this.mainAnim.getCurrentFrameId(), 2);
                    int descH = this.mainAnim.getTransformD(this.mainAnim.getCurrentFrameId(), 2);
                    // Characters per line is the box width divided by the fixed character width.
                    // Descriptions wrap by character count, not by words.
                    int charsPerLine = descW / TextMetrics.charWidth;
                    if (hero.equipment[this.cursorRow] != 0) {
                        itemDesc = GameData.getItem(hero.equipment[this.cursorRow]).description;
                    }
                    if (itemDesc != null) {
                        int lineCount;
                        // lineCount is the ceiling of length / charsPerLine. For example, 50
                        // characters at 12 per line gives 5 lines. Scrolling starts only when that
                        // exceeds the box height / 20. A 60-px box fits 3 lines, so 5 lines
                        // scroll.
                        if ((lineCount = itemDesc.length() % charsPerLine == 0 ? itemDesc.length() / charsPerLine : itemDesc.length() / charsPerLine + 1) > descH / 20) {
                            // The offset grows by one pixel per frame. Past lineCount*20 - descH +
                            // 20 (60 for 5 lines in a 60-px box) it jumps back to -20 and the text
                            // restarts below the box.
                            if (textScroll++ > lineCount * 20 - descH + 20) {
                                textScroll = -20;
                            }
                        } else {
                            // Text that fits stays still at offset 0.
                            textScroll = 0;
                        }
                        graphics.setColor(0);
                        graphics.setClip(descX, descY, descW, descH);
                        // Character ci goes to column ci % charsPerLine and line ci /
                        // charsPerLine; the clip hides the lines scrolled outside the box.
                        for (int ci = 0; ci < itemDesc.length(); ci++) {
                            graphics.drawChar(itemDesc.charAt(ci), descX + ci % charsPerLine * TextMetrics.charWidth, descY + ci / charsPerLine * TextMetrics.lineHeight - textScroll, 20);
                        }
                    }
                }
                // The goods list for the current slot is drawn in rectangle 1 whenever the list is
                // not empty.
                if (itemList.size() != 0) {
                    textX = originX + this.mainAnim.getTransformA(this.mainAnim.getCurrentFrameId(), 1);
                    textY = originY + this.mainAnim.getTransformB(this.mainAnim.getCurrentFrameId(), 1);
                    textW = this.mainAnim.getTransformC(this.mainAnim.getCurrentFrameId(), 1);
                    int listRows = (textH = this.mainAnim.getTransformD(this.mainAnim.getCurrentFrameId(), 1)) / 20;
                    graphics.setColor(16777215);
                    graphics.setClip(textX, textY, textW, textH);
                    for (int row = this.scrollOffset; row < listRows + this.scrollOffset && row < itemList.size(); row++) {
                        // Row 0 is the String[] unequip entry and every other row is a Goods, so
                        // the two need different casts.
                        if (row == 0) {
                            graphics.setColor(16777215);
                            graphics.setClip(0, 0, 240, 320);
                            graphics.drawString(((String[]) this.itemList.elementAt(row))[0], textX, textY, 20);
                        } else {
                            graphics.setColor(16777215);
                            graphics.setClip(0, 0, 240, 320);
                            GameUtil.drawText(graphics, ((Goods) this.itemList.elementAt(row)).name, textX, textY);
                        }
                        textY += 20;
                    }
                    // Once a slot has been chosen, the cursor moves to this list and the
                    // description box follows the selected row.
                    if (slotIndex != -1) {
                        int detailY = originY + this.mainAnim.getTransformB(this.mainAnim.getCurrentFrameId(), 1);
                        if (!this.inTopMenu) {
                            this.cursorAnimB.drawCurrentFrame(graphics, textX, detailY + this.cursorRow * 20);
                        }
                        graphics.setClip(0, 0, 240, 320);
                        int descX = originX + this.mainAnim.getTransformA(this.mainAnim.getCurrentFrameId(), 2);
                        int descY = originY + this.mainAnim.getTransformB(this.mainAnim.getCurrentFrameId(), 2);
                        int descW = this.mainAnim.getTransformC(this.mainAnim.getCurrentFrameId(), 2);
                        int descH = this.mainAnim.getTransformD(this.mainAnim.getCurrentFrameId(), 2);
                        int charsPerLine = descW / TextMetrics.charWidth;
                        String text2;
                        // Row 0 has no Goods, so a fixed hint replaces its description.
                        if (this.scrollOffset + this.cursorRow == 0) {
                            text2 = "选此功能卸下当前装备";
                        } else {
                            text2 = ((Goods) this.itemList.elementAt(this.scrollOffset + this.cursorRow)).description;
                        }
                        if (text2 != null) {
                            int lineCount2;
                            if ((lineCount2 = text2.length() % charsPerLine == 0 ? text2.length() / charsPerLine : text2.length() / charsPerLine + 1) > descH / 20) {
                                if (textScroll++ > lineCount2 * 20 - descH + 20) {
                                    textScroll = -20;
                                }
                            } else {
                                textScroll = 0;
                            }
                            graphics.setColor(0);
                            graphics.setClip(descX, descY, descW, descH);
                            for (int ci2 = 0; ci2 < text2.length(); ci2++) {
                                graphics.drawChar(text2.charAt(ci2), descX + ci2 % charsPerLine * TextMetrics.charWidth, descY + ci2 / charsPerLine * TextMetrics.lineHeight - textScroll, 20);
                            }
                        }
                    }
                    // Scroll arrows for this list use hit points 1 and 2 of action 3 and the same
                    // frame trick as state 0.
                    if (this.scrollOffset > 0) {
                        graphics.setClip(originX + this.mainAnim.getHitX(this.mainAnim.getCurrentFrameId(), 1) - this.arrowImage.getHeight() / 2, originY + this.mainAnim.getHitY(this.mainAnim.getCurrentFrameId(), 1) - this.arrowImage.getHeight(), this.arrowImage.getHeight(), this.arrowImage.getHeight());
                        graphics.drawImage(this.arrowImage, originX + this.mainAnim.getHitX(this.mainAnim.getCurrentFrameId(), 1) - this.arrowImage.getHeight() / 2, originY + this.mainAnim.getHitY(this.mainAnim.getCurrentFrameId(), 1), 36);
                    }
                    if (this.scrollOffset + this.cursorRow < itemList.size() - 1 && itemList.size() > this.mainAnim.getTransformD(this.mainAnim.getCurrentFrameId(), 1) / 20) {
                        graphics.setClip(originX + this.mainAnim.getHitX(this.mainAnim.getCurrentFrameId(), 2) - this.arrowImage.getHeight() / 2, originY + this.mainAnim.getHitY(this.mainAnim.getCurrentFrameId(), 2), this.arrowImage.getHeight(), this.arrowImage.getHeight());
                        graphics.drawImage(this.arrowImage, originX + this.mainAnim.getHitX(this.mainAnim.getCurrentFrameId(), 2) - this.arrowImage.getHeight() / 2 * 3, originY + this.mainAnim.getHitY(this.mainAnim.getCurrentFrameId(), 2), 20);
                    }
                }
                break;
            // State 3: items. It has three tabs, the hero the item will be used on, and a list
            // with counts.
            case 3:
                this.mainAnim.setActionIndex(4);
                this.mainAnim.drawCurrentFrame(graphics, originX, originY);
                graphics.setColor(14471315);
                graphics.fillRect(originX + this.mainAnim.getTransformA(this.mainAnim.getCurrentFrameId(), 2), originY + this.mainAnim.getTransformB(this.mainAnim.getCurrentFrameId(), 2), this.mainAnim.getTransformC(this.mainAnim.getCurrentFrameId(), 2), this.mainAnim.getTransformD(this.mainAnim.getCurrentFrameId(), 2));
                // Outside pick mode the cursor marks the item tab at hit point slotIndex (0..2).
                if (!this.inTopMenu && !this.inPickMode) {
                    this.cursorAnimB.drawCurrentFrame(graphics, originX + this.mainAnim.getHitX(this.mainAnim.getCurrentFrameId(), slotIndex), originY + this.mainAnim.getHitY(this.mainAnim.getCurrentFrameId(), slotIndex));
                }
                // The target hero card is drawn at hit point 3 and its arrows pulse while in pick
                // mode.
                paintHero(graphics, (Hero) ((GameMain) this.game).scriptScreen.activeActors.elementAt(heroIndex), heroIndex, originX + this.mainAnim.getHitX(this.mainAnim.getCurrentFrameId(), 3), originY + this.mainAnim.getHitY(this.mainAnim.getCurrentFrameId(), 3));
                this.mainAnim.setActionIndex(4);
                // Everything after this reads the element at scrollOffset + cursorRow, so an empty
                // list stops after the hero card.
                if (itemList.size() == 0) {
                    break;
                }
                textX = originX + this.mainAnim.getTransformA(this.mainAnim.getCurrentFrameId(), 0);
                textY = originY + this.mainAnim.getTransformB(this.mainAnim.getCurrentFrameId(), 0);
                textW = this.mainAnim.getTransformC(this.mainAnim.getCurrentFrameId(), 0);
                int pickRows = (textH = this.mainAnim.getTransformD(this.mainAnim.getCurrentFrameId(), 0)) / 20;
                graphics.setColor(16777215);
                graphics.setClip(textX, textY, textW, textH);
                for (int row = this.scrollOffset; row < pickRows + this.scrollOffset && row < itemList.size(); row++) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(16777215);
                    GameUtil.drawText(graphics, ((Goods) this.itemList.elementAt(row)).name, textX, textY);
                    // The item count is right-aligned at the rectangle's right edge.
                    graphics.drawString(String.valueOf(((Goods) this.itemList.elementAt(row)).count), textX + textW, textY, 24);
                    textY += 20;
                }
                cursorY = originY + this.mainAnim.getTransformB(this.mainAnim.getCurrentFrameId(), 0);
                if (!this.inTopMenu && this.inPickMode) {
                    this.cursorAnimB.drawCurrentFrame(graphics, textX, cursorY + this.cursorRow * 20);
                }
                graphics.setClip(0, 0, 240, 320);
                int descX = originX + this.mainAnim.getTransformA(this.mainAnim.getCurrentFrameId(), 1);
                int descY = originY + this.mainAnim.getTransformB(this.mainAnim.getCurrentFrameId(), 1);
                int descW = this.mainAnim.getTransformC(this.mainAnim.getCurrentFrameId(), 1);
                int descH = this.mainAnim.getTransformD(this.mainAnim.getCurrentFrameId(), 1);
                int charsPerLine = descW / TextMetrics.charWidth;
                String desc;
                // The description box follows the item under the cursor, using the same wrap and
                // scroll rules as state 2.
                if ((desc = ((Goods) this.itemList.elementAt(this.scrollOffset + this.cursorRow)).description) != null) {
                    int lineCount;
                    if ((lineCount = desc.length() % charsPerLine == 0 ? desc.length() / charsPerLine : desc.length() / charsPerLine + 1) > descH / 20) {
                        if (textScroll++ > lineCount * 20 - descH + 20) {
                            textScroll = -20;
                        }
                    } else {
                        textScroll = 0;
                    }
                    graphics.setColor(0);
                    graphics.setClip(descX, descY, descW, descH);
                    for (int ci = 0; ci < desc.length(); ci++) {
                        graphics.drawChar(desc.charAt(ci), descX + ci % charsPerLine * TextMetrics.charWidth, descY + ci / charsPerLine * TextMetrics.lineHeight - textScroll, 20);
                    }
                }
                // Scroll arrows for the item list use hit points 4 and 5 of action 4.
                if (this.scrollOffset > 0) {
                    graphics.setClip(originX + this.mainAnim.getHitX(this.mainAnim.getCurrentFrameId(), 4) - this.arrowImage.getHeight() / 2, originY + this.mainAnim.getHitY(this.mainAnim.getCurrentFrameId(), 4) - this.arrowImage.getHeight(), this.arrowImage.getHeight(), this.arrowImage.getHeight());
                    graphics.drawImage(this.arrowImage, originX + this.mainAnim.getHitX(this.mainAnim.getCurrentFrameId(), 4) - this.arrowImage.getHeight() / 2, originY + this.mainAnim.getHitY(this.mainAnim.getCurrentFrameId(), 4), 36);
                }
                if (this.scrollOffset + this.cursorRow < itemList.size() - 1 && itemList.size() > this.mainAnim.getTransformD(this.mainAnim.getCurrentFrameId(), 0) / 20) {
                    graphics.setClip(originX + this.mainAnim.getHitX(this.mainAnim.getCurrentFrameId(), 5) - this.arrowImage.getHeight() / 2, originY + this.mainAnim.getHitY(this.mainAnim.getCurrentFrameId(), 5), this.arrowImage.getHeight(), this.arrowImage.getHeight());
                    graphics.drawImage(this.arrowImage, originX + this.mainAnim.getHitX(this.mainAnim.getCurrentFrameId(), 5) - this.arrowImage.getHeight() / 2 * 3, originY + this.mainAnim.getHitY(this.mainAnim.getCurrentFrameId(), 5), 20);
                }
                break;
            // State 4: skills. It shows a list of the hero's skill items, or, once one is
            // selected, a full-screen upgrade detail.
            case 4:
                this.mainAnim.setActionIndex(5);
                this.mainAnim.drawCurrentFrame(graphics, originX, originY);
                paintHero(graphics, (Hero) ((GameMain) this.game).scriptScreen.activeActors.elementAt(heroIndex), heroIndex, originX + this.mainAnim.getHitX(this.mainAnim.getCurrentFrameId(), 0), originY + this.mainAnim.getHitY(this.mainAnim.getCurrentFrameId(), 0));
                this.mainAnim.setActionIndex(5);
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(14471315);
                graphics.fillRect(originX + this.mainAnim.getTransformA(this.mainAnim.getCurrentFrameId(), 2), originY + this.mainAnim.getTransformB(this.mainAnim.getCurrentFrameId(), 2), this.mainAnim.getTransformC(this.mainAnim.getCurrentFrameId(), 2), this.mainAnim.getTransformD(this.mainAnim.getCurrentFrameId(), 2));
                // selectedItem is null while browsing the list; the confirm key sets it and
                // switches to the detail view below.
                if (selectedItem == null) {
                    if (itemList.size() != 0) {
                        textX = originX + this.mainAnim.getTransformA(this.mainAnim.getCurrentFrameId(), 0);
                        textY = originY + this.mainAnim.getTransformB(this.mainAnim.getCurrentFrameId(), 0);
                        textW = this.mainAnim.getTransformC(this.mainAnim.getCurrentFrameId(), 0);
                        int refineRows = (textH = this.mainAnim.getTransformD(this.mainAnim.getCurrentFrameId(), 0)) / 20;
                        graphics.setColor(16777215);
                        graphics.setClip(textX, textY, textW, textH);
                        for (int row = this.scrollOffset; row < refineRows + this.scrollOffset && row < itemList.size(); row++) {
                            graphics.setClip(0, 0, 240, 320);
                            GameUtil.drawText(graphics, ((Goods) this.itemList.elementAt(row)).name, textX, textY);
                            // Each row shows requirements[5] / requirements[6] followed by a level
                            // suffix, right-aligned.
                            graphics.drawString(new StringBuffer().append(String.valueOf(((Goods) this.itemList.elementAt(row)).requirements[5])).append("/").append(String.valueOf(((Goods) this.itemList.elementAt(row)).requirements[6])).append("级").toString(), textX + textW, textY, 24);
                            textY += 20;
                        }
                        cursorY = originY + this.mainAnim.getTransformB(this.mainAnim.getCurrentFrameId(), 0);
                        if (!this.inTopMenu) {
                            this.cursorAnimB.drawCurrentFrame(graphics, textX, cursorY + this.cursorRow * 20);
                        }
                        descX = originX + this.mainAnim.getTransformA(this.mainAnim.getCurrentFrameId(), 1);
                        descY = originY + this.mainAnim.getTransformB(this.mainAnim.getCurrentFrameId(), 1);
                        descW = this.mainAnim.getTransformC(this.mainAnim.getCurrentFrameId(), 1);
                        descH = this.mainAnim.getTransformD(this.mainAnim.getCurrentFrameId(), 1);
                        charsPerLine = descW / TextMetrics.charWidth;
                        if ((desc = ((Goods) this.itemList.elementAt(this.scrollOffset + this.cursorRow)).description) != null) {
                            int lineCount;
                            if ((lineCount = desc.length() % charsPerLine == 0 ? desc.length() / charsPerLine : desc.length() / charsPerLine + 1) > descH / 20) {
                                if (textScroll++ > lineCount * 20 - descH + 20) {
                                    textScroll = -20;
                                }
                            } else {
                                textScroll = 0;
                            }
                            graphics.setColor(0);
                            graphics.setClip(descX, descY, descW, descH);
                            for (int ci = 0; ci < desc.length(); ci++) {
                                graphics.drawChar(desc.charAt(ci), descX + ci % charsPerLine * TextMetrics.charWidth, descY + ci / charsPerLine * TextMetrics.lineHeight - textScroll, 20);
                            }
                        }
                        if (this.scrollOffset > 0) {
                            graphics.setClip(originX + this.mainAnim.getHitX(this.mainAnim.getCurrentFrameId(), 1) - this.arrowImage.getHeight() / 2, originY + this.mainAnim.getHitY(this.mainAnim.getCurrentFrameId(), 1) - this.arrowImage.getHeight(), this.arrowImage.getHeight(), this.arrowImage.getHeight());
                            graphics.drawImage(this.arrowImage, originX + this.mainAnim.getHitX(this.mainAnim.getCurrentFrameId(), 1) - this.arrowImage.getHeight() / 2, originY + this.mainAnim.getHitY(this.mainAnim.getCurrentFrameId(), 1), 36);
                        }
                        if (this.scrollOffset + this.cursorRow < itemList.size() - 1 && itemList.size() > this.mainAnim.getTransformD(this.mainAnim.getCurrentFrameId(), 0) / 20) {
                            graphics.setClip(originX + this.mainAnim.getHitX(this.mainAnim.getCurrentFrameId(), 2) - this.arrowImage.getHeight() / 2, originY + this.mainAnim.getHitY(this.mainAnim.getCurrentFrameId(), 2), this.arrowImage.getHeight(), this.arrowImage.getHeight());
                            graphics.drawImage(this.arrowImage, originX + this.mainAnim.getHitX(this.mainAnim.getCurrentFrameId(), 2) - this.arrowImage.getHeight() / 2 * 3, originY + this.mainAnim.getHitY(this.mainAnim.getCurrentFrameId(), 2), 20);
                        }
                    }
                    break;
                }
                // Detail view: the current and the next item's descriptions and the upgrade cost.
                // The next item id is requirements[length - 2] and the cost is requirements[length
                // - 1].
                int goodsId = this.selectedItem.id;
                short nextGoodsId = this.selectedItem.requirements[this.selectedItem.requirements.length - 2];
                // The shaded panel covers the whole screen, hiding the page drawn beneath it.
                GameUtil.drawPanel(graphics, 0, 0, 240, 320, GameUtil.shadeColor);
                graphics.setColor(16777215);
                graphics.drawString("当前等级：", 5, 10, 20);
                String curName = GameData.getItem(goodsId).description;
                for (int ci = 0; ci < curName.length(); ci++) {
                    // Wraps at 240 / charWidth characters per line, from x 5 and y 30, without a
                    // clip.
                    graphics.drawChar(curName.charAt(ci), 5 + ci % (240 / TextMetrics.charWidth) * TextMetrics.charWidth, 30 + ci / (240 / TextMetrics.charWidth) * TextMetrics.lineHeight, 20);
                }
                // Places the next heading one 20-px gap below the last wrapped line. For example,
                // with 20 characters per line a 45-character text ends at line index 44/20 = 2, so
                // the heading sits at 30 + 2*lineHeight + 20.
                int nextY = 30 + ((curName.length() - 1) / (240 / TextMetrics.charWidth) * TextMetrics.lineHeight + 20);
                graphics.drawString("下一等级：", 5, nextY, 20);
                nextY += 20;
                String nextName = GameData.getItem(nextGoodsId).description;
                for (int ni = 0; ni < nextName.length(); ni++) {
                    graphics.drawChar(nextName.charAt(ni), 5 + ni % (240 / TextMetrics.charWidth) * TextMetrics.charWidth, nextY + ni / (240 / TextMetrics.charWidth) * TextMetrics.lineHeight, 20);
                }
                int costY = nextY + ((nextName.length() - 1) / (240 / TextMetrics.charWidth) * TextMetrics.lineHeight + 20);
                graphics.drawString(new StringBuffer().append("升级所需金钱：").append(this.selectedItem.requirements[this.selectedItem.requirements.length - 1]).toString(), 5, costY, 20);
                // Anchors 36 and 40 pin the two action labels to the bottom-left and bottom-right
                // corners.
                graphics.drawString("升级", 5, 315, 36);
                graphics.drawString("取消", 235, 315, 40);
                break;
            // State 5: a tabbed progress panel. It shows a total bar, one row per entry of the
            // selected tab, the entry's own bar, its description and a hint.
            case 5:
                this.mainAnim.setActionIndex(6);
                this.mainAnim.drawCurrentFrame(graphics, originX, originY);
                graphics.setColor(14471315);
                graphics.fillRect(originX + this.mainAnim.getTransformA(this.mainAnim.getCurrentFrameId(), 3), originY + this.mainAnim.getTransformB(this.mainAnim.getCurrentFrameId(), 3), this.mainAnim.getTransformC(this.mainAnim.getCurrentFrameId(), 3), this.mainAnim.getTransformD(this.mainAnim.getCurrentFrameId(), 3));
                if (!this.inTopMenu) {
                    // The tab cursor sits at hit point slotIndex, with tabs 0..4.
                    this.cursorAnimB.drawCurrentFrame(graphics, originX + this.mainAnim.getHitX(this.mainAnim.getCurrentFrameId(), slotIndex), originY + this.mainAnim.getHitY(this.mainAnim.getCurrentFrameId(), slotIndex));
                }
                graphics.setColor(16777215);
                graphics.drawString("总", originX + this.mainAnim.getHitX(this.mainAnim.getCurrentFrameId(), 5) - TextMetrics.charWidth, originY + this.mainAnim.getHitY(this.mainAnim.getCurrentFrameId(), 5), 20);
                graphics.drawImage(this.subBoardImage, originX + this.mainAnim.getHitX(this.mainAnim.getCurrentFrameId(), 5), originY + this.mainAnim.getHitY(this.mainAnim.getCurrentFrameId(), 5) + this.numberImage.getHeight() + 2, 20);
                // The total bar is clipped to width * fame / 999. For example, a 90-px bar with
                // fame 333 shows 30 px.
                graphics.setClip(originX + this.mainAnim.getHitX(this.mainAnim.getCurrentFrameId(), 5), originY + this.mainAnim.getHitY(this.mainAnim.getCurrentFrameId(), 5) + this.numberImage.getHeight() + 2, this.subBarImage.getWidth() * ((GameMain) this.game).scriptScreen.fame / 999, this.subBarImage.getHeight());
                graphics.drawImage(this.subBarImage, originX + this.mainAnim.getHitX(this.mainAnim.getCurrentFrameId(), 5), originY + this.mainAnim.getHitY(this.mainAnim.getCurrentFrameId(), 5) + this.numberImage.getHeight() + 2, 20);
                // The number readout starts four glyph widths right of hit point 5, beside the
                // bar.
                GameUtil.drawBar(graphics, this.numberImage, ((GameMain) this.game).scriptScreen.fame, 999, originX + (this.numberImage.getWidth() / 13 << 2) + this.mainAnim.getHitX(this.mainAnim.getCurrentFrameId(), 5), originY + this.mainAnim.getHitY(this.mainAnim.getCurrentFrameId(), 5), this.numberImage.getWidth() / 13, this.numberImage.getHeight());
                textX = originX + this.mainAnim.getTransformA(this.mainAnim.getCurrentFrameId(), 0);
                textY = originY + this.mainAnim.getTransformB(this.mainAnim.getCurrentFrameId(), 0);
                textW = this.mainAnim.getTransformC(this.mainAnim.getCurrentFrameId(), 0);
                int compRows = (textH = this.mainAnim.getTransformD(this.mainAnim.getCurrentFrameId(), 0)) / 20;
                if (!this.inTopMenu) {
                    this.cursorAnimB.drawCurrentFrame(graphics, textX, textY + 20 * this.cursorRow);
                }
                graphics.setColor(16777215);
                graphics.setClip(textX, textY, textW, textH);
                // tabIndexes[slotIndex] maps each visible row to an index into the panel's
                // parallel arrays of names, states, progress, thresholds, descriptions and hints.
                for (int row = this.scrollOffset; row < compRows + this.scrollOffset && row < ((GameMain) this.game).statusPanel.tabIndexes[this.slotIndex].length; row++) {
                    graphics.setColor(16777215);
                    // Entries whose state is non-zero are drawn in green (65280) instead of white.
                    if (((GameMain) this.game).statusPanel.states[((GameMain) this.game).statusPanel.tabIndexes[this.slotIndex][row]] != 0) {
                        graphics.setColor(65280);
                    }
                    graphics.setClip(0, 0, 240, 320);
                    graphics.drawString(((GameMain) this.game).statusPanel.names[((GameMain) this.game).statusPanel.tabIndexes[this.slotIndex][row]], textX + 10, textY, 20);
                    textY += 20;
                }
                descX = originX + this.mainAnim.getTransformA(this.mainAnim.getCurrentFrameId(), 1);
                descY = originY + this.mainAnim.getTransformB(this.mainAnim.getCurrentFrameId(), 1);
                descW = this.mainAnim.getTransformC(this.mainAnim.getCurrentFrameId(), 1);
                descH = this.mainAnim.getTransformD(this.mainAnim.getCurrentFrameId(), 1);
                charsPerLine = descW / TextMetrics.charWidth;
                graphics.setColor(16777215);
                graphics.drawString("目标", descX, descY - 2, 20);
                graphics.drawImage(this.subBoardImage, descX + (TextMetrics.charWidth << 1) + (this.numberImage.getWidth() / 13 << 1), descY + this.numberImage.getHeight() - 6, 20);
                // The entry's bar is clipped to width * progress / threshold. For example, 3 of 10
                // on a 60-px bar shows 18 px.
                graphics.setClip(descX + (TextMetrics.charWidth << 1) + (this.numberImage.getWidth() / 13 << 1), descY + this.numberImage.getHeight() - 6, this.subBarImage.getWidth() * ((GameMain) this.game).statusPanel.progress[((GameMain) this.game).statusPanel.tabIndexes[this.slotIndex][this.scrollOffset + this.cursorRow]] / ((GameMain) this.game).statusPanel.thresholds[((GameMain) this.game).statusPanel.tabIndexes[this.slotIndex][this.scrollOffset + this.cursorRow]], this.subBarImage.getHeight());
                graphics.drawImage(this.subBarImage, descX + (TextMetrics.charWidth << 1) + (this.numberImage.getWidth() / 13 << 1), descY + this.numberImage.getHeight() - 6, 20);
                GameUtil.drawBar(graphics, this.numberImage, ((GameMain) this.game).statusPanel.progress[((GameMain) this.game).statusPanel.tabIndexes[this.slotIndex][this.scrollOffset + this.cursorRow]], ((GameMain) this.game).statusPanel.thresholds[((GameMain) this.game).statusPanel.tabIndexes[this.slotIndex][this.scrollOffset + this.cursorRow]], descX + (TextMetrics.charWidth << 1) + this.numberImage.getWidth() / 13 * 5, descY - 4, this.numberImage.getWidth() / 13, this.numberImage.getHeight());
                // The text clip starts one line below the box top, because that first line holds
                // the label and bar drawn above.
                graphics.setClip(descX, descY + TextMetrics.lineHeight, descW, descH - TextMetrics.lineHeight);
                String desc1;
                if ((desc1 = ((GameMain) this.game).statusPanel.descriptions[((GameMain) this.game).statusPanel.tabIndexes[this.slotIndex][this.scrollOffset + this.cursorRow]]) != null) {
                    int lineCount;
                    // Here lineCount is one less than the ceiling and is compared with the rows
                    // minus one, because one line of the box is taken by the label. It uses
                    // detailScroll, so the hint box below scrolls independently.
                    if ((lineCount = desc1.length() % charsPerLine == 0 ? desc1.length() / charsPerLine - 1 : desc1.length() / charsPerLine) > descH / 20 - 1) {
                        if (detailScroll++ > lineCount * 20 - descH + 20) {
                            detailScroll = -20;
                        }
                    } else {
                        detailScroll = 0;
                    }
                    graphics.setColor(16777215);
                    graphics.setClip(descX, descY + TextMetrics.lineHeight, descW, descH - TextMetrics.lineHeight);
                    for (int ci = 0; ci < desc1.length(); ci++) {
                        graphics.drawChar(desc1.charAt(ci), descX + ci % charsPerLine * TextMetrics.charWidth, descY + TextMetrics.lineHeight + ci / charsPerLine * TextMetrics.lineHeight - detailScroll, 20);
                    }
                }
                // The hint box in rectangle 2 follows the same wrap and textScroll rules as the
                // other pages.
                descX = originX + this.mainAnim.getTransformA(this.mainAnim.getCurrentFrameId(), 2);
                descY = originY + this.mainAnim.getTransformB(this.mainAnim.getCurrentFrameId(), 2);
                descW = this.mainAnim.getTransformC(this.mainAnim.getCurrentFrameId(), 2);
                descH = this.mainAnim.getTransformD(this.mainAnim.getCurrentFrameId(), 2);
                charsPerLine = descW / TextMetrics.charWidth;
                if ((desc = ((GameMain) this.game).statusPanel.hints[((GameMain) this.game).statusPanel.tabIndexes[this.slotIndex][this.scrollOffset + this.cursorRow]]) != null) {
                    int lineCount2;
                    if ((lineCount2 = desc.length() % charsPerLine == 0 ? desc.length() / charsPerLine : desc.length() / charsPerLine + 1) > descH / 20) {
                        if (textScroll++ > lineCount2 * 20 - descH + 20) {
                            textScroll = -20;
                        }
                    } else {
                        textScroll = 0;
                    }
                    graphics.setColor(0);
                    graphics.setClip(descX, descY, descW, descH);
                    for (int ci2 = 0; ci2 < desc.length(); ci2++) {
                        graphics.drawChar(desc.charAt(ci2), descX + ci2 % charsPerLine * TextMetrics.charWidth, descY + ci2 / charsPerLine * TextMetrics.lineHeight - textScroll, 20);
                    }
                }
                // Scroll arrows for this list use hit points 6 and 7 of action 6.
                if (this.scrollOffset > 0) {
                    graphics.setClip(originX + this.mainAnim.getHitX(this.mainAnim.getCurrentFrameId(), 6) - this.arrowImage.getHeight() / 2, originY + this.mainAnim.getHitY(this.mainAnim.getCurrentFrameId(), 6) - this.arrowImage.getHeight(), this.arrowImage.getHeight(), this.arrowImage.getHeight());
                    graphics.drawImage(this.arrowImage, originX + this.mainAnim.getHitX(this.mainAnim.getCurrentFrameId(), 6) - this.arrowImage.getHeight() / 2, originY + this.mainAnim.getHitY(this.mainAnim.getCurrentFrameId(), 6), 36);
                }
                if (this.scrollOffset + this.cursorRow < ((GameMain) this.game).statusPanel.tabIndexes[this.slotIndex].length - 1 && ((GameMain) this.game).statusPanel.tabIndexes[this.slotIndex].length > this.mainAnim.getTransformD(this.mainAnim.getCurrentFrameId(), 0) / 20) {
                    graphics.setClip(originX + this.mainAnim.getHitX(this.mainAnim.getCurrentFrameId(), 7) - this.arrowImage.getHeight() / 2, originY + this.mainAnim.getHitY(this.mainAnim.getCurrentFrameId(), 7), this.arrowImage.getHeight(), this.arrowImage.getHeight());
                    graphics.drawImage(this.arrowImage, originX + this.mainAnim.getHitX(this.mainAnim.getCurrentFrameId(), 7) - this.arrowImage.getHeight() / 2 * 3, originY + this.mainAnim.getHitY(this.mainAnim.getCurrentFrameId(), 7), 20);
                }
                break;
            // State 6: the system menu. Hit point 0 holds the title and hit points 1..5 hold the
            // five labels.
            case 6:
                this.mainAnim.setActionIndex(7);
                this.mainAnim.drawCurrentFrame(graphics, originX, originY);
                graphics.setColor(14471315);
                graphics.fillRect(originX + this.mainAnim.getTransformA(this.mainAnim.getCurrentFrameId(), 0), originY + this.mainAnim.getTransformB(this.mainAnim.getCurrentFrameId(), 0), this.mainAnim.getTransformC(this.mainAnim.getCurrentFrameId(), 0), this.mainAnim.getTransformD(this.mainAnim.getCurrentFrameId(), 0));
                graphics.setColor(0);
                graphics.drawString("请选择系统指令", originX + this.mainAnim.getHitX(this.mainAnim.getCurrentFrameId(), 0), originY - TextMetrics.lineHeight / 2 + this.mainAnim.getHitY(this.mainAnim.getCurrentFrameId(), 0), 17);
                this.mainAnim.getTransformA(this.mainAnim.getCurrentFrameId(), 0);
                this.mainAnim.getTransformB(this.mainAnim.getCurrentFrameId(), 0);
                this.mainAnim.getTransformC(this.mainAnim.getCurrentFrameId(), 0);
                this.mainAnim.getTransformD(this.mainAnim.getCurrentFrameId(), 0);
                graphics.setColor(0);
                for (byte i = 0; i < 5; i += 1) {
                    graphics.drawString(this.menuLabels[i], originX + this.mainAnim.getHitX(this.mainAnim.getCurrentFrameId(), i + 1), originY + this.mainAnim.getHitY(this.mainAnim.getCurrentFrameId(), i + 1), 20);
                }
                if (!this.inTopMenu) {
                    // scrollOffset is the cursor here, offset by one because hit point 0 is the
                    // title.
                    this.cursorAnimB.drawCurrentFrame(graphics, originX + this.mainAnim.getHitX(this.mainAnim.getCurrentFrameId(), this.scrollOffset + 1), originY + this.mainAnim.getHitY(this.mainAnim.getCurrentFrameId(), this.scrollOffset + 1));
                }
                break;
            // State 7 uses the same layout as state 6 with the second label set. Its cursor is
            // drawn 5 px further left.
            case 7:
                this.mainAnim.setActionIndex(7);
                this.mainAnim.drawCurrentFrame(graphics, originX, originY);
                graphics.setColor(14471315);
                graphics.fillRect(originX + this.mainAnim.getTransformA(this.mainAnim.getCurrentFrameId(), 0), originY + this.mainAnim.getTransformB(this.mainAnim.getCurrentFrameId(), 0), this.mainAnim.getTransformC(this.mainAnim.getCurrentFrameId(), 0), this.mainAnim.getTransformD(this.mainAnim.getCurrentFrameId(), 0));
                graphics.setColor(0);
                graphics.drawString("QQ对战大厅", originX + this.mainAnim.getHitX(this.mainAnim.getCurrentFrameId(), 0), originY - TextMetrics.lineHeight / 2 + this.mainAnim.getHitY(this.mainAnim.getCurrentFrameId(), 0), 17);
                this.mainAnim.getTransformA(this.mainAnim.getCurrentFrameId(), 0);
                this.mainAnim.getTransformB(this.mainAnim.getCurrentFrameId(), 0);
                this.mainAnim.getTransformC(this.mainAnim.getCurrentFrameId(), 0);
                this.mainAnim.getTransformD(this.mainAnim.getCurrentFrameId(), 0);
                graphics.setColor(0);
                for (byte i = 0; i < 5; i += 1) {
                    graphics.drawString(this.qqMenuLabels[i], originX + this.mainAnim.getHitX(this.mainAnim.getCurrentFrameId(), i + 1), originY + this.mainAnim.getHitY(this.mainAnim.getCurrentFrameId(), i + 1), 20);
                }
                if (!this.inTopMenu) {
                    this.cursorAnimB.drawCurrentFrame(graphics, originX + this.mainAnim.getHitX(this.mainAnim.getCurrentFrameId(), this.scrollOffset + 1) - 5, originY + this.mainAnim.getHitY(this.mainAnim.getCurrentFrameId(), this.scrollOffset + 1));
                }
                break;
            // States 8..11 add nothing to the tab frame.
            case 8:
            case 9:
            case 10:
            case 11:
            default:
                break;
            // State 12: the sound settings page drawn on action 7's box.
            case 12:
                this.mainAnim.setActionIndex(7);
                this.mainAnim.drawCurrentFrame(graphics, originX, originY);
                graphics.setColor(14471315);
                graphics.fillRect(originX + this.mainAnim.getTransformA(this.mainAnim.getCurrentFrameId(), 0), originY + this.mainAnim.getTransformB(this.mainAnim.getCurrentFrameId(), 0), this.mainAnim.getTransformC(this.mainAnim.getCurrentFrameId(), 0), this.mainAnim.getTransformD(this.mainAnim.getCurrentFrameId(), 0));
                graphics.setColor(0);
                graphics.drawString("设置", originX + this.mainAnim.getHitX(this.mainAnim.getCurrentFrameId(), 0), originY - TextMetrics.lineHeight / 2 + this.mainAnim.getHitY(this.mainAnim.getCurrentFrameId(), 0), 17);
                GameUtil.drawVolumeSetting(graphics, 0, 0);
                break;
            // State 13 covers the whole screen with a confirmation prompt and two corner labels.
            case 13:
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(16777215);
                graphics.drawString("确认退出吗？", 120, 160, 17);
                graphics.drawString("确定", 3, 317, 36);
                graphics.drawString("取消", 237, 317, 40);
                break;
            // Arena pages are drawn entirely by the arena object on top of the tab frame.
            case 14:
            case 15:
            case 16:
            case 17:
                ((GameMain) this.game).arena.render(graphics);
                break;
        }
    }

    /**
     * Runs once per frame. It animates the active cursor, applies a pending tab change, then does
     * per-page work: the equipment comparison for state 2 and the arena update for states 14..17.
     */
    public final void update() {
        if (this.inTopMenu) {
            this.cursorAnimA.advance();
        } else {
            this.cursorAnimB.advance();
        }
        // A tab change is applied here, not in handleKey. Each case resets the cursor and loads
        // its list. The mapping is tab 0 to 0, 1 to 1, 2 to 2, 3 to 3, 4 to 4, 5 to 5, 6 to 6 and
        // 7 to 7.
        if (this.needsRefresh) {
            this.needsRefresh = false;
            switch (this.selectedIndex) {
                case 0:
                    this.scrollOffset = 0;
                    this.cursorRow = 0;
                    this.menuState = 0;
                    this.inPickMode = false;
                    break;
                case 1:
                    this.scrollOffset = 0;
                    this.cursorRow = 0;
                    this.menuState = 1;
                    this.inPickMode = false;
                    break;
                // Equipment opens with no slot chosen (slotIndex -1), loads the goods of type 10
                // for slot 0 and puts the unequip row at index 0.
                case 2:
                    this.menuState = 2;
                    this.selectedItem = null;
                    this.slotIndex = -1;
                    this.scrollOffset = 0;
                    this.cursorRow = 0;
                    GameData.collectAvailableGoods(new short[]{10}, itemList);
                    itemList.insertElementAt(new String[]{"卸下装备"}, 0);
                    this.inPickMode = true;
                    break;
                // Items open on tab 0, which lists types 0..7, with the cursor on the tab row.
                case 3:
                    this.menuState = 3;
                    this.selectedItem = null;
                    this.slotIndex = 0;
                    this.scrollOffset = 0;
                    this.cursorRow = 0;
                    GameData.collectGoodsByType(new short[]{0, 1, 2, 3, 4, 5, 6, 7}, itemList, 0);
                    this.inPickMode = false;
                    break;
                // The list is filled from the selected hero's skillSlots ids.
                case 4:
                    GameData.fillItemsByIds(((Hero) ((GameMain) this.game).scriptScreen.activeActors.elementAt(this.heroIndex)).skillSlots, itemList, 0);
                    this.selectedItem = null;
                    this.slotIndex = -1;
                    this.scrollOffset = 0;
                    this.cursorRow = 0;
                    this.menuState = 4;
                    this.inPickMode = true;
                    break;
                case 5:
                    this.slotIndex = 0;
                    this.scrollOffset = 0;
                    this.cursorRow = 0;
                    this.menuState = 5;
                    break;
                case 6:
                    this.scrollOffset = 0;
                    this.cursorRow = 0;
                    this.menuState = 6;
                    break;
                case 7:
                    // savedVolume is taken from the current level here, as the settings entry in
                    // state 6 also does.
                    GameUtil.savedVolume = GameUtil.volumeLevel;
                    this.menuState = 7;
                    break;
            }
        }
        switch (this.menuState) {
            case 0:
                break;
            case 1:
                break;
            case 2:
                // No comparison while the slot is still being chosen or while the unequip row is
                // selected, so all marks are blank.
                if (slotIndex == -1 || this.scrollOffset + this.cursorRow == 0) {
                    for (int k = 0; k < 6; k++) {
                        this.statDiffMarks[k] = "";
                    }
                    break;
                }
                // stats[0..5] hold the candidate item's values and stats[6..11] the values of the
                // item in the same slot; a missing code leaves 0.
                int[] stats = new int[12];
                this.selectedItem = (Goods) this.itemList.elementAt(this.scrollOffset + this.cursorRow);
                short[] props = this.selectedItem.requirements;
                // requirements is read as triples from index 2: a code at k and its value at k+1,
                // stopping before the last five entries. For example, {.., .., 2, 15, x, 6, 4, x,
                // ...} gives stats[0] = 15 and stats[2] = 4.
                for (int k = 2; props != null && k < props.length - 5; k += 3) {
                    switch (props[k]) {
                        case 2:
                            stats[0] = props[k + 1];
                            break;
                        case 4:
                            stats[1] = props[k + 1];
                            break;
                        case 6:
                            stats[2] = props[k + 1];
                            break;
                        case 7:
                            stats[3] = props[k + 1];
                            break;
                        case 8:
                            stats[4] = props[k + 1];
                            break;
                        case 9:
                            stats[5] = props[k + 1];
                            break;
                    }
                }
                Hero hero;
                // The slot is the item type minus 10. For example, type 12 is compared with
                // equipment[2]. An empty slot leaves the current values at 0, so any positive
                // candidate value is marked higher.
                if ((hero = (Hero) ((GameMain) this.game).scriptScreen.activeActors.elementAt(this.heroIndex)).equipment[this.selectedItem.type - 10] > 0) {
                    short[] heroProps = GameData.getItem(hero.equipment[this.selectedItem.type - 10]).requirements;
                    for (int k = 2; heroProps != null && k < heroProps.length - 5; k += 3) {
                        switch (heroProps[k]) {
                            case 2:
                                stats[6] = heroProps[k + 1];
                                break;
                            case 4:
                                stats[7] = heroProps[k + 1];
                                break;
                            case 6:
                                stats[8] = heroProps[k + 1];
                                break;
                            case 7:
                                stats[9] = heroProps[k + 1];
                                break;
                            case 8:
                                stats[10] = heroProps[k + 1];
                                break;
                            case 9:
                                stats[11] = heroProps[k + 1];
                                break;
                        }
                    }
                }
                // Each of the six marks is blank when equal, ";" when the candidate is higher and
                // "<" when lower. paintHero appends them only in state 2.
                for (int k = 0; k < 6; k++) {
                    this.statDiffMarks[k] = "";
                    if (stats[k] != stats[k + 6]) {
                        if (stats[k] > stats[k + 6]) {
                            this.statDiffMarks[k] = ";";
                        } else {
                            this.statDiffMarks[k] = "<";
                        }
                    }
                }
                break;
            case 3:
                break;
            case 4:
                break;
            case 5:
                break;
            case 6:
                break;
            case 7:
                break;
            case 8:
            case 9:
            case 10:
            case 11:
            default:
                break;
            case 12:
                break;
            case 13:
                break;
            // States 14..17 hand the frame to the arena.
            case 14:
            case 15:
            case 16:
            case 17:
                ((GameMain) this.game).arena.update();
                break;
        }
    }

    /**
     * Turns a key into a menu action. On the tab row it changes tabs; inside a page it moves the
     * cursor or acts. Game effects go through scriptScreen (queued commands, money, save and load)
     * and GameData.
     */
    public final void handleKey(int keyCode) {
        // Keys are ignored while the script screen has queued work, so a message queued below is
        // dealt with before the menu reacts again.
        if (((GameMain) this.game).scriptScreen.hasPendingWork || ((GameMain) this.game).scriptScreen.scriptQueue.stack.size > 0) {
            return;
        }
        int action = toGameKey(keyCode);
        if (this.inTopMenu) {
            switch (action) {
                // Action -7 on the tab row queues a "stage" command with arguments 4 and 0.
                case -7:
                    ((GameMain) this.game).scriptScreen.queueCommands(new String[]{"stage", String.valueOf(4), "0"}, false);
                    break;
                // Confirm enters the selected page, except tab 1, whose page has no cursor.
                case -6:
                case 8:
                    if (this.selectedIndex != 1) {
                        this.inTopMenu = false;
                        break;
                    }
                    break;
                // Action 2 moves one tab left, wrapping 0 to 7; action 5 moves right, wrapping 7
                // to 0. The page itself switches on the next update.
                case 2:
                    if (--this.selectedIndex < 0) {
                        this.selectedIndex = 7;
                    }
                    this.needsRefresh = true;
                    break;
                case 5:
                    if (++this.selectedIndex > 7) {
                        this.selectedIndex = 0;
                    }
                    this.needsRefresh = true;
                    break;
                // Action 6 enters a page just like confirm.
                case 6:
                    if (this.selectedIndex != 1) {
                        this.inTopMenu = false;
                        break;
                    }
                    break;
            }
        } else {
            switch (this.menuState) {
                case 0:
                    switch (action) {
                        // Leaving state 0 selects tab 0 again and flags a refresh, which resets
                        // the cursor.
                        case -7:
                            this.selectedIndex = 0;
                            this.scrollOffset = 0;
                            this.cursorRow = 0;
                            this.needsRefresh = true;
                            this.inTopMenu = true;
                            break;
                        case -6:
                        // The absolute row becomes cheatIndex and triggers script event 200 + row.
                        // For example, row 3 triggers "203".
                        case 8:
                            ((GameMain) this.game).scriptScreen.cheatIndex = this.cursorRow + this.scrollOffset;
                            ((GameMain) this.game).scriptScreen.queueCommands(new String[]{"trigger", new StringBuffer().append("").append(200 + ((GameMain) this.game).scriptScreen.cheatIndex).toString()}, false);
                            break;
                        // At the top of the window with rows hidden above, the list scrolls;
                        // otherwise the cursor moves up, and moving above row 0 returns to the tab
                        // row.
                        case 1:
                            if (this.cursorRow == 0 && this.scrollOffset > 0) {
                                this.scrollOffset--;
                            } else if (--this.cursorRow < 0) {
                                this.selectedIndex = 0;
                                this.scrollOffset = 0;
                                this.cursorRow = 0;
                                this.needsRefresh = true;
                                this.inTopMenu = true;
                            }
                            break;
                        case 6:
                            // visibleRows is the index of the last visible row. For example, a
                            // 100-px rectangle with 8 entries lets the cursor reach 4, then
                            // scrollOffset rises to 3 so the last entry (3 + 4 = 7) is reachable.
                            int visibleRows = this.mainAnim.getTransformD(this.mainAnim.getCurrentFrameId(), 0) / 20 - 1;
                            if (this.cursorRow == visibleRows && this.scrollOffset + this.cursorRow < this.entries.size() - 1) {
                                this.scrollOffset++;
                            } else if (this.entries.size() > visibleRows) {
                                this.cursorRow = ++this.cursorRow > visibleRows ? visibleRows : this.cursorRow;
                            } else {
                                this.cursorRow = ++this.cursorRow > this.entries.size() - 1 ? this.entries.size() - 1 : this.cursorRow;
                            }
                            break;
                    }
                    break;
                case 1:
                    break;
                case 2: {
                    // Slot k lists goods of type 10 + k, the same mapping update uses through type
                    // - 10.
                    short[][] itemSets = {new short[]{10}, new short[]{11}, new short[]{12}, new short[]{13}, new short[]{14}};
                    // Slot mode: the cursor is on the slot rows and itemList follows the slot
                    // under the cursor.
                    if (this.slotIndex == -1) {
                        switch (action) {
                            case -7:
                                this.selectedItem = null;
                                this.inTopMenu = true;
                                break;
                            case -6:
                            case 8:
                                // Enters item mode for the slot under the cursor. itemList already
                                // holds that slot's goods because each move reloaded it.
                                this.slotIndex = this.cursorRow;
                                this.cursorRow = 0;
                                break;
                            case 1:
                                // Moving above the first slot returns to the tab row; otherwise
                                // the list is reloaded for the new slot with the unequip row at 0.
                                if (--this.cursorRow < 0) {
                                    this.cursorRow = 0;
                                    this.selectedItem = null;
                                    this.inTopMenu = true;
                                } else {
                                    GameData.collectAvailableGoods(itemSets[this.cursorRow], itemList);
                                    itemList.insertElementAt(new String[]{"卸下装备"}, 0);
                                }
                                break;
                            case 2:
                                // Actions 2 and 5 switch heroes, wrapping over the party size.
                                if (--this.heroIndex < 0) {
                                    this.heroIndex = ((GameMain) this.game).scriptScreen.activeActors.size() - 1;
                                }
                                break;
                            case 5:
                                if (++this.heroIndex > ((GameMain) this.game).scriptScreen.activeActors.size() - 1) {
                                    this.heroIndex = 0;
                                }
                                break;
                            case 6:
                                // The cursor stops on the last slot, then the list is reloaded for
                                // it.
                                if (++this.cursorRow > GameUtil.equipSlotCount - 1) {
                                    this.cursorRow = GameUtil.equipSlotCount - 1;
                                }
                                GameData.collectAvailableGoods(itemSets[this.cursorRow], itemList);
                                itemList.insertElementAt(new String[]{"卸下装备"}, 0);
                                break;
                        }
                    } else {
                        switch (action) {
                            case -7:
                                // Returns to slot mode. cursorRow is reset before the reload, so
                                // the list is rebuilt for slot 0 to match the cursor.
                                this.slotIndex = -1;
                                this.scrollOffset = 0;
                                this.cursorRow = 0;
                                this.selectedItem = null;
                                GameData.collectAvailableGoods(itemSets[this.cursorRow], itemList);
                                itemList.insertElementAt(new String[]{"卸下装备"}, 0);
                                break;
                            case -6:
                            case 8:
                                Hero hero = (Hero) ((GameMain) this.game).scriptScreen.activeActors.elementAt(heroIndex);
                                // Row 0 unequips. An empty slot does nothing; otherwise
                                // equip(item, false) is called and the slot id is set to 0.
                                if (this.scrollOffset + this.cursorRow == 0) {
                                    if (hero.equipment[this.slotIndex] == 0) {
                                        break;
                                    }
                                    this.selectedItem = GameData.getItem(hero.equipment[this.slotIndex]);
                                    hero.equip(this.selectedItem, false);
                                    hero.equipment[this.slotIndex] = 0;
                                    this.slotIndex = -1;
                                    this.scrollOffset = 0;
                                    this.cursorRow = 0;
                                    GameData.collectAvailableGoods(itemSets[this.cursorRow], itemList);
                                    itemList.insertElementAt(new String[]{"卸下装备"}, 0);
                                } else {
                                    this.selectedItem = (Goods) this.itemList.elementAt(this.scrollOffset + this.cursorRow);
                                    // requirements[1] is the job, where 0 allows any job, and
                                    // requirements[length - 5] is the level the hero's getStat(0,
                                    // 0) must reach. A failure queues a message and leaves the
                                    // list open.
                                    if (this.selectedItem.requirements[1] != hero.job && this.selectedItem.requirements[1] != 0) {
                                        ((GameMain) this.game).scriptScreen.queueCommands(new String[]{"info", "职业错误，无法装备"}, false);
                                    } else if (this.selectedItem.requirements[this.selectedItem.requirements.length - 5] > hero.getStat(0, 0)) {
                                        ((GameMain) this.game).scriptScreen.queueCommands(new String[]{"info", "等级不足，无法装备"}, false);
                                    } else {
                                        // On success the screen returns to slot mode with the list
                                        // rebuilt for slot 0, which resets the cursor.
                                        hero.equip(this.selectedItem, true);
                                        this.slotIndex = -1;
                                        this.scrollOffset = 0;
                                        this.cursorRow = 0;
                                        GameData.collectAvailableGoods(itemSets[this.cursorRow], itemList);
                                        itemList.insertElementAt(new String[]{"卸下装备"}, 0);
                                    }
                                }
                                break;
                            case 1:
                                if (this.cursorRow == 0 && this.scrollOffset > 0) {
                                    this.scrollOffset--;
                                } else {
                                    this.cursorRow = --this.cursorRow < 0 ? 0 : this.cursorRow;
                                }
                                // Moving the cursor restarts the description scroll.
                                this.textScroll = -20;
                                break;
                            case 6:
                                // This list is in rectangle 1 of action 3, so its height gives the
                                // visible rows.
                                int visibleRows = this.mainAnim.getTransformD(this.mainAnim.getCurrentFrameId(), 1) / 20 - 1;
                                if (this.cursorRow == visibleRows && this.scrollOffset + this.cursorRow < itemList.size() - 1) {
                                    this.scrollOffset++;
                                } else if (itemList.size() > visibleRows) {
                                    this.cursorRow = ++this.cursorRow > visibleRows ? visibleRows : this.cursorRow;
                                } else {
                                    this.cursorRow = ++this.cursorRow > itemList.size() - 1 ? itemList.size() - 1 : this.cursorRow;
                                }
                                this.textScroll = -20;
                                break;
                        }
                    }
                    break;
                }
                case 3: {
                    // The three item tabs: types 0..7, types 10..14, and type 30.
                    short[][] itemSets = {new short[]{0, 1, 2, 3, 4, 5, 6, 7}, new short[]{10, 11, 12, 13, 14}, new short[]{30}};
                    // Tab mode: the cursor is on the three tabs.
                    if (!this.inPickMode) {
                        switch (action) {
                            case -7:
                            case 1:
                                // Action 1 on the tab row returns to the top menu as back does.
                                this.inTopMenu = true;
                                this.selectedIndex = 3;
                                break;
                            case -6:
                            case 6:
                            case 8:
                                this.inPickMode = true;
                                break;
                            case 2:
                                // Tabs wrap over 0..2. Each change resets the cursor and the
                                // scroll and reloads the list.
                                if (--this.slotIndex < 0) {
                                    this.slotIndex = 2;
                                }
                                this.scrollOffset = 0;
                                this.cursorRow = 0;
                                this.textScroll = -20;
                                GameData.collectGoodsByType(itemSets[this.slotIndex], itemList, 0);
                                break;
                            case 5:
                                if (++this.slotIndex > 2) {
                                    this.slotIndex = 0;
                                }
                                this.scrollOffset = 0;
                                this.cursorRow = 0;
                                this.textScroll = -20;
                                GameData.collectGoodsByType(itemSets[this.slotIndex], itemList, 0);
                                break;
                        }
                    } else {
                        // Pick mode: the cursor is in the item list and actions 2 and 5 choose the
                        // target hero.
                        switch (action) {
                            case -7:
                                this.inPickMode = false;
                                break;
                            case -6:
                            case 8:
                                // Only tab 0 items can be used, and an empty list ignores the key.
                                if (this.slotIndex != 0 || itemList.size() <= 0) {
                                    break;
                                }
                                this.selectedItem = (Goods) this.itemList.elementAt(this.scrollOffset + this.cursorRow);
                                switch (this.selectedItem.type) {
                                    case 1:
                                    case 3:
                                    case 6:
                                        // Types 1, 3 and 6 apply to every active hero. One unit is
                                        // then removed, and the list and cursor reset.
                                        for (int hi = 0; hi < ((GameMain) this.game).scriptScreen.activeActors.size(); hi++) {
                                            ((Hero) ((GameMain) this.game).scriptScreen.activeActors.elementAt(hi)).applyGoods(this.selectedItem);
                                        }
                                        GameData.addGoods(this.selectedItem.id, -1);
                                        this.selectedItem = null;
                                        GameData.collectGoodsByType(new short[]{0, 1, 2, 3, 4, 5, 6, 7}, itemList, 0);
                                        this.scrollOffset = 0;
                                        this.cursorRow = 0;
                                        break;
                                    case 0:
                                    case 2:
                                        // Rules for single-target use: type 2 works only on a dead
                                        // hero and other types only on a living one. A type 0 item
                                        // is refused when the values it lists in requirements[2]
                                        // and requirements[3] would go to a full current stat,
                                        // comparing getStat(3, 0) with getStat(2, 3) and
                                        // getStat(5, 0) with getStat(4, 3).
                                        Hero hero = (Hero) ((GameMain) this.game).scriptScreen.activeActors.elementAt(this.heroIndex);
                                        if (this.selectedItem.type == 2 && !hero.dead) {
                                            ((GameMain) this.game).scriptScreen.queueCommands(new String[]{"info", "无法使用！"}, false);
                                            break;
                                        } else if (hero.dead && this.selectedItem.type != 2) {
                                            ((GameMain) this.game).scriptScreen.queueCommands(new String[]{"info", "无法使用！"}, false);
                                            break;
                                        } else if (hero.getStat(3, 0) >= hero.getStat(2, 3) && this.selectedItem.requirements[2] != 0 && this.selectedItem.requirements[3] == 0 && this.selectedItem.type == 0) {
                                            ((GameMain) this.game).scriptScreen.queueCommands(new String[]{"info", "无法使用！"}, false);
                                            break;
                                        } else if (hero.getStat(5, 0) >= hero.getStat(4, 3) && this.selectedItem.requirements[2] == 0 && this.selectedItem.requirements[3] != 0 && this.selectedItem.type == 0) {
                                            ((GameMain) this.game).scriptScreen.queueCommands(new String[]{"info", "无法使用！"}, false);
                                            break;
                                        } else if (hero.getStat(5, 0) >= hero.getStat(4, 3) && hero.getStat(3, 0) >= hero.getStat(2, 3) && this.selectedItem.requirements[2] != 0 && this.selectedItem.requirements[3] != 0 && this.selectedItem.type == 0) {
                                            ((GameMain) this.game).scriptScreen.queueCommands(new String[]{"info", "无法使用！"}, false);
                                            break;
                                        } else {
                                            // On success one unit is removed and the list
                                            // reloaded; the cursor is then pulled back if the list
                                            // got shorter.
                                            hero.applyGoods(this.selectedItem);
                                            GameData.addGoods(this.selectedItem.id, -1);
                                            this.selectedItem = null;
                                            GameData.collectGoodsByType(new short[]{0, 1, 2, 3, 4, 5, 6, 7}, itemList, 0);
                                            // If the used item was the last one, the absolute row
                                            // now points past the end. The list scrolls back one
                                            // or the cursor moves up one. For example, 6 items
                                            // with the cursor on row 5 become 5 items with the
                                            // cursor on row 4.
                                            if (itemList.size() <= this.cursorRow + this.scrollOffset) {
                                                if (this.scrollOffset != 0) {
                                                    this.scrollOffset--;
                                                    break;
                                                } else {
                                                    this.cursorRow--;
                                                    break;
                                                }
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 1:
                                // Moving above row 0 leaves pick mode for the tab row.
                                if (this.cursorRow == 0 && this.scrollOffset > 0) {
                                    this.scrollOffset--;
                                } else if (--this.cursorRow < 0) {
                                    this.inPickMode = false;
                                    this.cursorRow = 0;
                                }
                                this.textScroll = -20;
                                break;
                            case 2:
                                if (--this.heroIndex < 0) {
                                    this.heroIndex = ((GameMain) this.game).scriptScreen.activeActors.size() - 1;
                                }
                                break;
                            case 5:
                                if (++this.heroIndex > ((GameMain) this.game).scriptScreen.activeActors.size() - 1) {
                                    this.heroIndex = 0;
                                }
                                break;
                            case 6:
                                // This list is in rectangle 0 of action 4.
                                int visibleRows = this.mainAnim.getTransformD(this.mainAnim.getCurrentFrameId(), 0) / 20 - 1;
                                if (this.cursorRow == visibleRows && this.scrollOffset + this.cursorRow < itemList.size() - 1) {
                                    this.scrollOffset++;
                                } else if (itemList.size() > visibleRows) {
                                    this.cursorRow = ++this.cursorRow > visibleRows ? visibleRows : this.cursorRow;
                                } else {
                                    this.cursorRow = ++this.cursorRow > itemList.size() - 1 ? itemList.size() - 1 : this.cursorRow;
                                }
                                this.textScroll = -20;
                                break;
                        }
                    }
                    break;
                }
                case 4:
                    // List view of the hero's skill items.
                    if (this.selectedItem == null) {
                        switch (action) {
                            case -7:
                                this.inTopMenu = true;
                                break;
                            case -6:
                            case 8:
                                // Selecting a row opens the upgrade detail; an empty list does
                                // nothing.
                                if (itemList.size() == 0) {
                                    break;
                                }
                                this.selectedItem = (Goods) this.itemList.elementAt(this.scrollOffset + this.cursorRow);
                                break;
                            case 1:
                                if (this.cursorRow == 0 && this.scrollOffset > 0) {
                                    this.scrollOffset--;
                                } else if (--this.cursorRow < 0) {
                                    this.inTopMenu = true;
                                    this.cursorRow = 0;
                                }
                                this.textScroll = -20;
                                break;
                            // Changing hero reloads that hero's skills and resets the cursor and
                            // the scroll.
                            case 2:
                                if (--this.heroIndex < 0) {
                                    this.heroIndex = ((GameMain) this.game).scriptScreen.activeActors.size() - 1;
                                }
                                GameData.fillItemsByIds(((Hero) ((GameMain) this.game).scriptScreen.activeActors.elementAt(this.heroIndex)).skillSlots, itemList, 0);
                                this.cursorRow = 0;
                                this.scrollOffset = 0;
                                this.textScroll = -20;
                                break;
                            case 5:
                                if (++this.heroIndex > ((GameMain) this.game).scriptScreen.activeActors.size() - 1) {
                                    this.heroIndex = 0;
                                }
                                GameData.fillItemsByIds(((Hero) ((GameMain) this.game).scriptScreen.activeActors.elementAt(this.heroIndex)).skillSlots, itemList, 0);
                                this.cursorRow = 0;
                                this.scrollOffset = 0;
                                this.textScroll = -20;
                                break;
                            case 6:
                                int visibleRows = this.mainAnim.getTransformD(this.mainAnim.getCurrentFrameId(), 0) / 20 - 1;
                                if (this.cursorRow == visibleRows && this.scrollOffset + this.cursorRow < itemList.size() - 1) {
                                    this.scrollOffset++;
                                } else if (itemList.size() > visibleRows) {
                                    this.cursorRow = ++this.cursorRow > visibleRows ? visibleRows : this.cursorRow;
                                } else {
                                    this.cursorRow = ++this.cursorRow > itemList.size() - 1 ? itemList.size() - 1 : this.cursorRow;
                                }
                                this.textScroll = -20;
                                break;
                        }
                    } else {
                        // Detail view: -7 goes back to the list and confirm tries the upgrade.
                        switch (action) {
                            case -7:
                                this.selectedItem = null;
                                break;
                            case -6:
                            case 8:
                                // props ends with: current level, max level, next item id, upgrade cost
                                short reqLevel = GameData.getItem(this.selectedItem.requirements[this.selectedItem.requirements.length - 2]).requirements[GameData.getItem(this.selectedItem.requirements[this.selectedItem.requirements.length - 2]).requirements.length - 5];
                                short fromVal = this.selectedItem.requirements[this.selectedItem.requirements.length - 4];
                                short toVal = this.selectedItem.requirements[this.selectedItem.requirements.length - 3];
                                short newGoodsId = this.selectedItem.requirements[this.selectedItem.requirements.length - 2];
                                short cost = this.selectedItem.requirements[this.selectedItem.requirements.length - 1];
                                // The money check below queues a nested script. It shows a prompt,
                                // and if the result is 1 it sends a message, and if that result is
                                // 1 it shows two messages and adds 50000 money; a result of 0
                                // shows a failure message. Each "if" is closed by its own "end".
                                Hero hero = (Hero) ((GameMain) this.game).scriptScreen.activeActors.elementAt(this.heroIndex);
                                // Checks run in this order: already at the top level (the two
                                // level fields equal), the hero's level too low, then not enough
                                // money. Each failure queues a message and keeps the detail open.
                                if (fromVal == toVal) {
                                    ((GameMain) this.game).scriptScreen.queueCommands(new String[]{"info", "已达到最高等级！"}, false);
                                    break;
                                } else if (reqLevel > hero.getStat(0, 0)) {
                                    ((GameMain) this.game).scriptScreen.queueCommands(new String[]{"info", new StringBuffer().append("等级不足！\\n需要").append(reqLevel).append("级").toString()}, false);
                                    break;
                                } else if (cost > ((GameMain) this.game).scriptScreen.money) {
                                    ((GameMain) this.game).scriptScreen.queueCommands(new String[]{"info", "金钱不足，请换取！"}, false);
                                    ((GameMain) this.game).scriptScreen.queueCommands(new String[]{"ptext", "1", "41"}, false);
                                    ((GameMain) this.game).scriptScreen.queueCommands(new String[]{"if", "result=1"}, false);
                                    ((GameMain) this.game).scriptScreen.queueCommands(new String[]{"sendmsg", "21", "1", "0"}, false);
                                    ((GameMain) this.game).scriptScreen.queueCommands(new String[]{"if", "result=1"}, false);
                                    ((GameMain) this.game).scriptScreen.queueCommands(new String[]{"info", "发送成功！\\n得到50000两"}, false);
                                    ((GameMain) this.game).scriptScreen.queueCommands(new String[]{"info", "请及时保存游戏。"}, false);
                                    ((GameMain) this.game).scriptScreen.queueCommands(new String[]{"money", "50000"}, false);
                                    ((GameMain) this.game).scriptScreen.queueCommands(new String[]{"end"}, false);
                                    ((GameMain) this.game).scriptScreen.queueCommands(new String[]{"if", "result=0"}, false);
                                    ((GameMain) this.game).scriptScreen.queueCommands(new String[]{"info", "短信未发送\\n无法换取！"}, false);
                                    ((GameMain) this.game).scriptScreen.queueCommands(new String[]{"end"}, false);
                                    ((GameMain) this.game).scriptScreen.queueCommands(new String[]{"end"}, false);
                                    break;
                                } else {
                                    ((GameMain) this.game).scriptScreen.money -= cost;
                                    // Scans skillSlots up to the first 0, which ends the used
                                    // slots. The first slot holding this item's id takes the next
                                    // item's id and the list is reloaded.
                                    for (int slot = 0; slot < hero.skillSlots.length && hero.skillSlots[slot] != 0; slot++) {
                                        if (hero.skillSlots[slot] == this.selectedItem.id) {
                                            hero.skillSlots[slot] = (short) newGoodsId;
                                            GameData.fillItemsByIds(hero.skillSlots, itemList, 0);
                                            break;
                                        }
                                    }
                                    // Return to the list whether or not a matching slot was found.
                                    this.selectedItem = null;
                                    break;
                                }
                        }
                    }
                    break;
                // State 5 has no confirm action; the keys only move through tabs and rows.
                case 5:
                    switch (action) {
                        case -7:
                            this.inTopMenu = true;
                            break;
                        case 1:
                            if (this.cursorRow == 0 && this.scrollOffset > 0) {
                                this.scrollOffset--;
                            } else if (--this.cursorRow < 0) {
                                this.inTopMenu = true;
                                this.cursorRow = 0;
                            }
                            this.textScroll = -20;
                            break;
                        case 2:
                            // The panel has five tabs, wrapping over 0..4. Each change resets the
                            // cursor.
                            this.slotIndex--;
                            if (this.slotIndex < 0) {
                                this.slotIndex = 4;
                            }
                            this.scrollOffset = 0;
                            this.cursorRow = 0;
                            break;
                        case 5:
                            this.slotIndex++;
                            if (this.slotIndex >= 5) {
                                this.slotIndex = 0;
                            }
                            this.scrollOffset = 0;
                            this.cursorRow = 0;
                            break;
                        case 6:
                            // Row limits come from the current tab's index list.
                            int visibleRows = this.mainAnim.getTransformD(this.mainAnim.getCurrentFrameId(), 0) / 20 - 1;
                            if (this.cursorRow == visibleRows && this.scrollOffset + this.cursorRow < ((GameMain) this.game).statusPanel.tabIndexes[this.slotIndex].length - 1) {
                                this.scrollOffset++;
                            } else if (((GameMain) this.game).statusPanel.tabIndexes[this.slotIndex].length > visibleRows) {
                                this.cursorRow = ++this.cursorRow > visibleRows ? visibleRows : this.cursorRow;
                            } else {
                                this.cursorRow = ++this.cursorRow > ((GameMain) this.game).statusPanel.tabIndexes[this.slotIndex].length - 1 ? ((GameMain) this.game).statusPanel.tabIndexes[this.slotIndex].length - 1 : this.cursorRow;
                            }
                            this.textScroll = -20;
                            break;
                    }
                    break;
                case 6:
                    switch (action) {
                        case -7:
                            this.inTopMenu = true;
                            break;
                        case -6:
                        case 8:
                            // scrollOffset is the cursor, matching the order of menuLabels.
                            switch (this.scrollOffset) {
                                case 0:
                                    // Saves to slot 1 and queues a success or failure message.
                                    if (((GameMain) this.game).scriptScreen.saveGame(1, false)) {
                                        ((GameMain) this.game).scriptScreen.queueCommands(new String[]{"info", "存档成功"}, false);
                                    } else {
                                        ((GameMain) this.game).scriptScreen.queueCommands(new String[]{"info", "无法存档"}, false);
                                    }
                                    // These branches return, which skips the shared return below.
                                    return;
                                case 1:
                                    ((GameMain) this.game).scriptScreen.queueCommands(new String[]{"trigger", "362"}, false);
                                    ((GameMain) this.game).scriptScreen.loadGame(1);
                                    return;
                                case 2:
                                    // Storing the current level lets -7 on the settings page
                                    // restore it.
                                    GameUtil.savedVolume = GameUtil.volumeLevel;
                                    this.menuState = 12;
                                    return;
                                case 3:
                                    this.game.showHelp(true);
                                    return;
                                case 4:
                                    // Opens the exit confirmation page, state 13.
                                    this.menuState = 13;
                                    break;
                            }
                            return;
                        case 1:
                            // Moving above the first label returns to the tab row.
                            this.scrollOffset--;
                            if (this.scrollOffset < 0) {
                                this.inTopMenu = true;
                                this.scrollOffset = 0;
                            }
                            break;
                        case 6:
                            // The cursor stops at the fifth label, index 4.
                            this.scrollOffset++;
                            if (this.scrollOffset >= 5) {
                                this.scrollOffset = 4;
                            }
                            break;
                    }
                    break;
                case 7:
                    switch (action) {
                        case -7:
                            this.inTopMenu = true;
                            break;
                        case -6:
                        case 8:
                            ((GameMain) this.game).arena.onMenuSelect(this.scrollOffset);
                            switch (this.scrollOffset) {
                                case 1:
                                    this.menuState = 14;
                                    break;
                                case 2:
                                    this.menuState = 15;
                                default:
                                    break;
                            }
                            break;
                        case 1:
                            this.scrollOffset--;
                            if (this.scrollOffset < 0) {
                                this.inTopMenu = true;
                                this.scrollOffset = 0;
                            }
                            break;
                        case 6:
                            this.scrollOffset++;
                            if (this.scrollOffset >= 5) {
                                this.scrollOffset = 4;
                            }
                            break;
                    }
                    break;
                case 10:
                    break;
                case 11:
                    break;
                case 12:
                    switch (action) {
                        case -7:
                            // Cancel restores the level saved on entry and reapplies it. The
                            // volume is the level × 10, so level 7 gives 70.
                            GameUtil.volumeLevel = GameUtil.savedVolume;
                            game.audio.setVolume(GameUtil.savedVolume * 10);
                            // If sound was muted but the restored level is above 0, it is unmuted
                            // and the track saved in init replays; a restored level of 0 mutes and
                            // stops it.
                            if (game.audio.isMuted() && GameUtil.savedVolume > 0) {
                                game.audio.setMuted(false);
                                game.audio.play(savedTrack, savedLoop);
                            } else if (GameUtil.volumeLevel <= 0) {
                                game.audio.setMuted(true);
                                game.audio.stop();
                            }
                            this.menuState = 6;
                            return;
                        case -6:
                        case 8:
                            // Confirm applies the setting with 0 for a zero level and 1 otherwise,
                            // then returns to the system menu.
                            if (GameUtil.volumeLevel == 0) {
                                GameUtil.applySoundSetting(true, game, 0);
                            } else {
                                GameUtil.applySoundSetting(true, game, 1);
                            }
                            this.menuState = 6;
                            break;
                        case 2:
                            // Action 2 lowers the level down to 0. Reaching 0 mutes and pauses the
                            // sound.
                            if (GameUtil.volumeLevel > 0) {
                                GameUtil.volumeLevel--;
                                game.audio.setVolume(GameUtil.volumeLevel * 10);
                            }
                            if (GameUtil.volumeLevel <= 0 && !game.audio.isMuted()) {
                                game.audio.setMuted(true);
                                game.audio.pause();
                                return;
                            }
                            break;
                        case 5:
                            // Action 5 raises the level up to 9 and unmutes with a replay of the
                            // saved track if the sound was muted.
                            if (GameUtil.volumeLevel < 9) {
                                GameUtil.volumeLevel++;
                                game.audio.setVolume(GameUtil.volumeLevel * 10);
                            }
                            if (game.audio.isMuted()) {
                                game.audio.setMuted(false);
                                game.audio.play(savedTrack, savedLoop);
                            }
                            break;
                    }
                    break;
                case 13:
                    switch (action) {
                        case -7:
                            this.menuState = 6;
                            break;
                        // Only -6 shuts the game down here; action 8 has no effect on this page.
                        case -6:
                            ((GameMain) this.game).shutdown();
                            break;
                    }
                    break;
                case 14:
                case 15:
                    // Arena pages get the raw key code. When the arena returns true, the screen
                    // goes back to state 7.
                    if (((GameMain) this.game).arena.handleKeyPressed(keyCode)) {
                        this.menuState = 7;
                        break;
                    }
                    break;
            }
        }
    }

    public final void onKeyReleased(int keyCode) {
    }

    /**
     * Draws one hero card at (x, y) with action 1: portrait, level, HP, MP and experience bars
     * with numbers, and four stat lines. It leaves action 1 selected and the clip narrowed, so
     * callers re-select their action and reset the clip.
     */
    private void paintHero(Graphics graphics, Hero hero, int index, int x, int y) {
        this.mainAnim.setActionIndex(1);
        this.mainAnim.drawCurrentFrame(graphics, x, y);
        int maxHp = hero.getStat(2, 3);
        int hp = hero.getStat(3, 0);
        int maxMp = hero.getStat(4, 3);
        int mp = hero.getStat(5, 0);
        // The experience needed is looked up by the hero's getStat(0, 0), the value shown as the
        // level.
        int expToNext = GameConstants.thresholds[hero.getStat(0, 0)];
        int exp = hero.getStat(1, 0);
        // Each bar width goes through an integer percentage first. For example, HP 37 of 120 gives
        // 30 %, so a 50-px bar shows 15 px.
        int hpWidth = hp * 100 / maxHp * this.hpBarImage.getWidth() / 100;
        int mpWidth = mp * 100 / maxMp * this.mpBarImage.getWidth() / 100;
        int expWidth = exp * 100 / expToNext * this.expBarImage.getWidth() / 100;
        // The portrait comes from slotAnims at the hero's party position.
        this.slotAnims[index].drawCurrentFrame(graphics, x + this.mainAnim.getHitX(this.mainAnim.getCurrentFrameId(), 0), y + this.mainAnim.getHitY(this.mainAnim.getCurrentFrameId(), 0));
        GameUtil.drawNumber(graphics, this.numberImage, hero.getStat(0, 0), x + this.mainAnim.getHitX(this.mainAnim.getCurrentFrameId(), 1), y + this.mainAnim.getHitY(this.mainAnim.getCurrentFrameId(), 1), this.numberImage.getWidth() / 13, this.numberImage.getHeight(), 20);
        graphics.drawImage(this.barBackImage, x + this.mainAnim.getHitX(this.mainAnim.getCurrentFrameId(), 2), y + this.mainAnim.getHitY(this.mainAnim.getCurrentFrameId(), 2), 20);
        graphics.drawImage(this.barBackImage, x + this.mainAnim.getHitX(this.mainAnim.getCurrentFrameId(), 3), y + this.mainAnim.getHitY(this.mainAnim.getCurrentFrameId(), 3), 20);
        graphics.drawImage(this.expBackImage, x + this.mainAnim.getHitX(this.mainAnim.getCurrentFrameId(), 6), y + this.mainAnim.getHitY(this.mainAnim.getCurrentFrameId(), 6), 20);
        // Each full bar image is clipped to its computed width after the backgrounds are drawn, so
        // the unfilled part shows the background.
        graphics.setClip(x + this.mainAnim.getHitX(this.mainAnim.getCurrentFrameId(), 2), y + this.mainAnim.getHitY(this.mainAnim.getCurrentFrameId(), 2), hpWidth, this.hpBarImage.getHeight());
        graphics.drawImage(this.hpBarImage, x + this.mainAnim.getHitX(this.mainAnim.getCurrentFrameId(), 2), y + this.mainAnim.getHitY(this.mainAnim.getCurrentFrameId(), 2), 20);
        graphics.setClip(x + this.mainAnim.getHitX(this.mainAnim.getCurrentFrameId(), 3), y + this.mainAnim.getHitY(this.mainAnim.getCurrentFrameId(), 3), mpWidth, this.mpBarImage.getHeight());
        graphics.drawImage(this.mpBarImage, x + this.mainAnim.getHitX(this.mainAnim.getCurrentFrameId(), 3), y + this.mainAnim.getHitY(this.mainAnim.getCurrentFrameId(), 3), 20);
        graphics.setClip(x + this.mainAnim.getHitX(this.mainAnim.getCurrentFrameId(), 6), y + this.mainAnim.getHitY(this.mainAnim.getCurrentFrameId(), 6), expWidth, this.expBarImage.getHeight());
        graphics.drawImage(this.expBarImage, x + this.mainAnim.getHitX(this.mainAnim.getCurrentFrameId(), 6), y + this.mainAnim.getHitY(this.mainAnim.getCurrentFrameId(), 6), 20);
        // The maximum HP and MP get the comparison mark only in state 2.
        GameUtil.drawFractionText(graphics, this.numberImage, Integer.toString(hp), new StringBuffer().append(Integer.toString(maxHp)).append(this.menuState == 2 ? statDiffMarks[0] : "").toString(), x + this.mainAnim.getHitX(this.mainAnim.getCurrentFrameId(), 4), y + this.mainAnim.getHitY(this.mainAnim.getCurrentFrameId(), 4), this.numberImage.getWidth() / 13, this.numberImage.getHeight());
        GameUtil.drawFractionText(graphics, this.numberImage, Integer.toString(mp), new StringBuffer().append(Integer.toString(maxMp)).append(this.menuState == 2 ? statDiffMarks[1] : "").toString(), x + this.mainAnim.getHitX(this.mainAnim.getCurrentFrameId(), 5), y + this.mainAnim.getHitY(this.mainAnim.getCurrentFrameId(), 5), this.numberImage.getWidth() / 13, this.numberImage.getHeight());
        GameUtil.drawBar(graphics, this.numberImage, exp, expToNext, x + this.mainAnim.getHitX(this.mainAnim.getCurrentFrameId(), 7), y + this.mainAnim.getHitY(this.mainAnim.getCurrentFrameId(), 7), this.numberImage.getWidth() / 13, this.numberImage.getHeight());
        // Each stat line is getStat(k, 0) + getStat(k, 3) for k 6..9, at hit points 8..11 shifted
        // down 2 px, followed by statDiffMarks[2..5] in state 2.
        GameUtil.drawNumberText(graphics, this.numberImage, new StringBuffer().append(hero.getStat(6, 0) + hero.getStat(6, 3)).append(this.menuState == 2 ? statDiffMarks[2] : "").toString(), x + this.mainAnim.getHitX(this.mainAnim.getCurrentFrameId(), 8), y + this.mainAnim.getHitY(this.mainAnim.getCurrentFrameId(), 8) + 2, this.numberImage.getWidth() / 13, this.numberImage.getHeight(), 20);
        GameUtil.drawNumberText(graphics, this.numberImage, new StringBuffer().append(hero.getStat(7, 0) + hero.getStat(7, 3)).append(this.menuState == 2 ? statDiffMarks[3] : "").toString(), x + this.mainAnim.getHitX(this.mainAnim.getCurrentFrameId(), 9), y + this.mainAnim.getHitY(this.mainAnim.getCurrentFrameId(), 9) + 2, this.numberImage.getWidth() / 13, this.numberImage.getHeight(), 20);
        GameUtil.drawNumberText(graphics, this.numberImage, new StringBuffer().append(hero.getStat(8, 0) + hero.getStat(8, 3)).append(this.menuState == 2 ? statDiffMarks[4] : "").toString(), x + this.mainAnim.getHitX(this.mainAnim.getCurrentFrameId(), 10), y + this.mainAnim.getHitY(this.mainAnim.getCurrentFrameId(), 10) + 2, this.numberImage.getWidth() / 13, this.numberImage.getHeight(), 20);
        GameUtil.drawNumberText(graphics, this.numberImage, new StringBuffer().append(hero.getStat(9, 0) + hero.getStat(9, 3)).append(this.menuState == 2 ? statDiffMarks[5] : "").toString(), x + this.mainAnim.getHitX(this.mainAnim.getCurrentFrameId(), 11), y + this.mainAnim.getHitY(this.mainAnim.getCurrentFrameId(), 11) + 2, this.numberImage.getWidth() / 13, this.numberImage.getHeight(), 20);
        // The pulsing arrows appear only while a page cursor is in pick mode, marking that actions
        // 2 and 5 change the hero.
        if (this.inPickMode && !this.inTopMenu) {
            // The shared static offset moves one step per card drawn. It turns at above 3 and
            // below 0, so it swings between -1 and 4.
            pulseOffset += pulseDirection ? 1 : -1;
            if (pulseOffset > 3) {
                pulseDirection = false;
            } else if (pulseOffset < 0) {
                pulseDirection = true;
            }
            // The left arrow moves with the offset and the right arrow against it, so the two move
            // toward and away from each other.
            int arrowX1 = x + this.mainAnim.getHitX(this.mainAnim.getCurrentFrameId(), 12) - this.arrowWidth / 2 + pulseOffset;
            int arrowY1 = y + this.mainAnim.getHitY(this.mainAnim.getCurrentFrameId(), 12);
            graphics.setClip(arrowX1, arrowY1, this.arrowWidth, this.arrowHeight);
            // Drawing the strip two frame widths left of the clip shows frame 2.
            graphics.drawImage(this.arrowImage, arrowX1 - (this.arrowWidth << 1), arrowY1, 20);
            int arrowX2 = x + this.mainAnim.getHitX(this.mainAnim.getCurrentFrameId(), 13) - this.arrowWidth / 2 - pulseOffset;
            int arrowY2 = y + this.mainAnim.getHitY(this.mainAnim.getCurrentFrameId(), 13);
            graphics.setClip(arrowX2, arrowY2, this.arrowWidth, this.arrowHeight);
            // Three frame widths left of the clip shows frame 3.
            graphics.drawImage(this.arrowImage, arrowX2 - this.arrowWidth * 3, arrowY2, 20);
        }
    }
}
