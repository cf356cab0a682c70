package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The dialog box of "say" and "choose" and the popup of "info". GameScriptScreen.say fills the fields
 * and GameScriptScreen.update handles the keys; this class lays out the pages, types the text out and
 * draws it. "\n" (a backslash and n) in the text starts a new line.
 */
public final class SayBox {
	public GameScriptScreen owner;
	// True while the box is open.
	public boolean active;
	// True while the dialog background is drawn (by GameScriptScreen).
	public boolean visible;
	// True when the page starting at charIndex must be laid out; false while it is typed out or shown.
	public boolean started;
	// True for the "info" popup that closes by itself after displayTicks frames.
	public boolean multiLine;
	// False hides the talker (say) or the frame of the popup (info).
	public boolean hasTitle;
	// True for the box of "ftext", placed by xOverride, yOverride and columnOverride.
	public boolean fixedLayout;
	// True when the box does not hold the script ("ftext").
	public boolean scriptDriven;
	// GameData image of the speaker's head.
	public String headName;
	public String talker;
	public String text;
	// Options of "choose", separated by '|'.
	public String choices;
	// Position of the talker's name in the box.
	public int[] anchor = new int[2];
	// Lines of the popup (1 or 2) and the width of the narrower one (negative when it is the first).
	public int lineCount;
	public int textWidth;
	// Frame counter of the blinking page mark.
	public int cursorPos;
	public int displayTicks;
	public int timer;
	// Start and end of the page shown, and how far it is typed out.
	public int charIndex;
	public int textLength;
	public int pageIndex;
	public int boxX;
	public int boxY;
	public int boxWidth;
	public int boxHeight;
	// Text rows of a page.
	public byte columns;
	public int columnOverride;
	public int xOverride;
	public int yOverride;
	// Width of a text row, 0 for the width of the box.
	public int wrapWidth;
	// Options of "choose", the chosen one and the longest option's length in characters.
	public StringBuffer[] lines;
	public int rowCount;
	public int choiceIndex;
	public int maxLineLength;
	public int panelX;
	public int panelY;
	public int panelWidth;
	public int panelHeight;

	public SayBox(GameScriptScreen owner) {
		this.owner = owner;
	}

	/**
	 * True when no box is open.
	 */
	public final boolean isDone() {
		return !this.active;
	}

	public final void paint(Graphics g) {
		if (!this.active) {
			return;
		}
		g.setClip(0, 0, 240, 320);
		if (this.multiLine) {
			this.paintPopup(g);
			return;
		}
		if (this.started) {
			// Measures only, since g is null: textLength becomes the end of the page starting at
			// charIndex.
			this.textLength = this.flow(null, 0, 0, this.text.length());
			this.started = false;
			if (this.pageIndex > this.textLength) { // Left from an earlier box.
				this.pageIndex = this.charIndex;
			}
		}
		if (this.pageIndex < this.charIndex) {
			this.pageIndex = this.charIndex;
		}
		// Types one more character per paint until the page end.
		if (this.pageIndex < this.textLength) { // Type one more character.
			this.pageIndex++;
		}
		int left = this.boxX + GameUtil.layoutMargins[0];
		int top = this.boxY + GameUtil.layoutMargins[2];
		int right = 240;
		if (this.fixedLayout) {
			GameUtil.drawWindow(g, this.boxX, this.boxY, this.boxWidth, this.boxHeight, GameUtil.palette);
			left = this.boxX + 5;
			top = this.boxY + 5;
			right = this.boxX + this.boxWidth;
		}
		Sprite head = GameData.getImage(this.headName);
		if (head != null) {
			head.draw(g, this.boxX, this.boxY - head.getHeight());
		}
		g.setColor(GameUtil.accentColor);
		if (this.hasTitle && this.talker != null) {
			BaseScreen.drawText(g, this.talker, this.boxX + this.anchor[0], this.boxY + this.anchor[1], 20);
		}
		this.flow(g, left, top, this.pageIndex);
		if (this.pageIndex >= this.textLength) {
			// Choices appear only once the whole text has been shown, not on an earlier page.
			if (this.choices != null && this.lines != null && this.textLength >= this.text.length()) {
				this.paintChoices(g);
			} else if ((this.cursorPos++ & 4) == 0 && GameUtil.pageButton != null) {
				GameUtil.pageButton.drawFrame(g, 0, right - 18, this.boxY + this.boxHeight - 18);
			}
		}
	}

	/**
	 * Walks the text from charIndex to end, wrapping rows at the row width, and draws the rows when g is
	 * not null.
	 *
	 * @return where the walk stopped: end, or the start of the next page
	 */
	private int flow(Graphics g, int x, int y, int end) {
		// Fixed layout takes 10 off the box width for its 5-pixel margins on each side.
		int limit = this.wrapWidth > 0 ? this.wrapWidth : this.fixedLayout ? this.boxWidth - 10 : this.boxWidth;
		int rowHeight = this.fixedLayout ? GameConstants.paddedUnit : Config.charHeight + 2;
		int rows = 0;
		int width = 0;
		int rowStart = this.charIndex;
		int i = this.charIndex;
		while (i < end) {
			// A backslash followed by n is a line break. A lone backslash at the end is an
			// ordinary character.
			boolean newLine = this.text.charAt(i) == '\\' && i + 1 < this.text.length() && this.text.charAt(i + 1) == 'n';
			int charWidth = newLine ? 0 : BaseScreen.charWidth(this.text.charAt(i));
			// A character that overflows goes to the next row and is measured again there.
			if (newLine || width + charWidth > limit) {
				if (g != null) {
					BaseScreen.drawText(g, this.text.substring(rowStart, i), x, y + rows * rowHeight, 20);
				}
				if (newLine) {
					// Skips both characters of the break.
					i += 2;
				}
				rowStart = i;
				width = 0;
				if (++rows >= this.columns) {
					// The start of the next page, which paint stores as textLength.
					return i;
				}
			} else {
				width += charWidth;
				++i;
			}
		}
		// Draws the last, partly filled row.
		if (g != null && rowStart < i) {
			BaseScreen.drawText(g, this.text.substring(rowStart, i), x, y + rows * rowHeight, 20);
		}
		return i;
	}

	private void paintChoices(Graphics g) {
		GameUtil.drawWindow(g, this.panelX - 20, this.panelY, this.panelWidth, this.panelHeight, GameUtil.palette);
		g.setColor(GameUtil.accentColor);
		for (int i = 0; i < this.rowCount; ++i) {
			int y = this.panelY + 5 + i * Config.charHeight;
			BaseScreen.drawText(g, this.lines[i].toString(), this.panelX, y, 20);
			if (i == this.choiceIndex) {
				g.fillTriangle(this.panelX - 14, y + 2, this.panelX - 14, y + Config.charHeight - 2, this.panelX - 6,
						y + Config.charHeight / 2);
			}
		}
	}

	/**
	 * Draws the popup of "info": one or two centred lines.
	 */
	private void paintPopup(Graphics g) {
		// The popup is never laid out, so the layout flag is simply cleared.
		this.started = false;
		int width = this.boxWidth;
		// boxWidth spans both lines. With boxWidth 200 and textWidth -60, the window is 140 wide.
		if (this.lineCount > 1) { // boxWidth holds both lines.
			width -= Math.abs(this.textWidth);
		}
		if (this.hasTitle) {
			GameUtil.drawWindow(g, (240 - width) / 2, this.boxY, width, this.boxHeight, GameUtil.palette);
		}
		g.setColor(GameUtil.accentColor);
		// Only the first break splits the text; any later one stays in the second line.
		int split = this.text.indexOf("\\n");
		String first = split < 0 ? this.text : this.text.substring(0, split);
		// Centred on x = 120, half the 240-pixel screen.
		BaseScreen.drawText(g, first, 120 - GameUtil.measureText(first) / 2, this.boxY + 8, 20);
		if (split >= 0) {
			String second = this.text.substring(split + 2);
			BaseScreen.drawText(g, second, 120 - GameUtil.measureText(second) / 2,
					this.boxY + 8 + GameConstants.paddedUnit, 20);
		}
	}
}
