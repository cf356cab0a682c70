package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Full-screen effects drawn over every screen: the transitions of "effect", the bars of "setwide",
 * the colour flashes of "salpha" and the text list of "list". A running effect holds the script
 * and the player until it ends.
 */
public final class EffectLayer {
	// Box of "list", set by "setlist": custom (1) or default (0), rows, x, y, width, height.
	public static int[] listBox = new int[] { 0, 7, -1, -1, -1, -1 };
	private Config host;
	// Running effect, -1 for none.
	private int type = -1;
	private int tick;
	private int duration;
	// Centre of the circle (types 0 and 1), strength of the flash (type 7).
	private int x;
	private int y;
	// Fade steps (of 16) per frame of type 8.
	private int step;
	// Height of the bars of "setwide".
	private int barHeight;
	// Frames the screen stays black after a closing effect, so the next screen appears without a flicker.
	private int blackFrames;
	// Command "list" and the first line of its page.
	private String[] list;
	private int listTop;

	public EffectLayer(Config host) {
		this.host = host;
	}

	/**
	 * Starts an effect.
	 *
	 * @param type 0 circle closing on (a, b), 1 circle opening from (a, b), 2 fade to black, 3 fade from black,
	 *             4 white flash fading in a frames, 5 wide-screen bars a pixels high (0 removes them),
	 *             6 blinds closing, 7 b flashes of the colour GameUtil.colorTone at strength a (0-255),
	 *             8 fade from black by args[2] steps a frame, 10 battle start, 20 list of the lines args[1..]
	 */
	public final void show(int type, int a, int b, String[] args) {
		// Bars are not an effect: they neither end a running one nor hold the script, and they
		// stay until set to 0.
		if (type == 5) {
			this.barHeight = a;
			return;
		}
		// Ending the running effect first keeps busyDepth and inputLockDepth raised once per
		// running effect, however often show is called.
		this.finish();
		this.type = type;
		this.tick = 0;
		this.x = a;
		this.y = b;
		this.blackFrames = 0;
		switch (type) {
			case 4:
				this.duration = a;
				break;
			case 7:
				// Each flash takes 16 frames; b of 0 or less gives one flash.
				this.duration = 16 * (b > 0 ? b : 1);
				break;
			case 8:
				this.step = args != null && args.length > 2 ? GameUtil.toInt(args[2]) : 1;
				// It rounds up so the fade reaches 0: step 3 takes 6 frames. args[2] must be at
				// least 1.
				this.duration = (16 + this.step - 1) / this.step;
				break;
			case 10:
				this.duration = 32;
				break;
			case 20:
				this.list = args;
				// args[0] holds the command; the lines start at index 1.
				this.listTop = 1;
				break;
			default:
				this.duration = 16;
				break;
		}
		((GameMain) this.host).scriptScreen.busyDepth++;
		((GameMain) this.host).scriptScreen.inputLockDepth++;
	}

	public final void update() {
		// It counts down even with no effect running, so the black frames outlast the effect that
		// set them.
		if (this.blackFrames > 0) {
			this.blackFrames--;
		}
		if (this.type == -1) {
			return;
		}
		if (this.type == 20) { // FIRE or the left soft key shows the next page.
			if (KeyState.consumeKey(4, false) || KeyState.consumeKey(5, false)) {
				KeyState.reset();
				this.listTop += EffectLayer.listBox[1];
				if (this.listTop >= this.list.length) {
					this.finish();
				}
			}
			return;
		}
		if (++this.tick >= this.duration) {
			// Only effects that end on a black screen keep it black.
			if (this.type == 0 || this.type == 2 || this.type == 6 || this.type == 10) {
				this.blackFrames = 2;
			}
			this.finish();
		}
	}

	/**
	 * Ends the running effect and releases the script.
	 */
	private void finish() {
		if (this.type != -1) {
			this.type = -1;
			// It lowers the counters only when an effect ran, pairing with the raise in show.
			this.list = null;
			((GameMain) this.host).scriptScreen.busyDepth--;
			((GameMain) this.host).scriptScreen.inputLockDepth--;
		}
	}

	public final void paint(Graphics g) {
		// The clip is reset to the whole 240x320 screen, as the screen below may have left a
		// smaller one.
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		if (this.barHeight > 0) {
			g.fillRect(0, 0, 240, this.barHeight);
			g.fillRect(0, 320 - this.barHeight, 240, this.barHeight);
		}
		if (this.blackFrames > 0) {
			g.fillRect(0, 0, 240, 320);
		}
		switch (this.type) {
			case 0:
				// 400 is the screen's diagonal, so a circle of that radius leaves the screen
				// uncovered from any centre on it.
				this.paintCircle(g, 400 * (this.duration - this.tick) / this.duration);
				break;
			case 1:
				this.paintCircle(g, 400 * this.tick / this.duration);
				break;
			case 2:
				// The level grows with the tick: tick 8 of 16 gives level 8.
				this.fill(g, 0, 16 * this.tick / this.duration);
				break;
			case 3:
				this.fill(g, 0, 16 - 16 * this.tick / this.duration);
				break;
			case 4:
				this.fill(g, 0xFFFFFF, 16 - 16 * this.tick / this.duration);
				break;
			case 6:
				for (int i = 0; i < 320; i += 40) {
					g.fillRect(0, i, 240, 40 * this.tick / this.duration);
				}
				break;
			case 7: {
				// The strength rises and falls every 16 frames, phase 0, 8, 0; at strength 255 the
				// peak level is 8 * 15 / 8 = 15.
				int phase = this.tick & 15;
				this.fill(g, GameUtil.colorTone[0] << 16 | GameUtil.colorTone[1] << 8 | GameUtil.colorTone[2],
						(phase < 8 ? phase : 16 - phase) * (this.x >> 4) / 8);
				break;
			}
			case 8:
				this.fill(g, 0, 16 - this.tick * this.step);
				break;
			case 10: // Three white flashes, then a fade to black.
				// Ticks 0-3, 8-11 and 16-19 are white; after that the level grows by 2 a frame, to
				// 14 at tick 31.
				if (this.tick >= 24) {
					this.fill(g, 0, (this.tick - 24) * 2);
				} else if ((this.tick & 4) == 0) {
					this.fill(g, 0xFFFFFF, 12);
				}
				break;
			case 20:
				this.paintList(g);
				break;
			default:
				break;
		}
	}

	/**
	 * Covers the screen outside a circle of the given radius around (x, y) with black.
	 */
	private void paintCircle(Graphics g, int radius) {
		g.setColor(0);
		for (int row = 0; row < 320; row += 4) {
			int dy = row + 2 - this.y;
			// Rows are 4 pixels high and measured at their middle line; a row outside the circle
			// is covered whole.
			if (dy * dy >= radius * radius) {
				g.fillRect(0, row, 240, 4);
			} else {
				int half = (int) Math.sqrt((double) (radius * radius - dy * dy));
				// Where the circle passes an edge, the width is 0 or less and MIDP draws nothing.
				g.fillRect(0, row, this.x - half, 4);
				g.fillRect(this.x + half, row, 240 - this.x - half, 4);
			}
		}
	}

	/**
	 * Covers the screen with a colour, level 0 (clear) to 16 (solid).
	 */
	private void fill(Graphics g, int color, int level) {
		g.setColor(color);
		DrawUtil.fillOverlay(g, 0, level);
	}

	private void paintList(Graphics g) {
		int rows = EffectLayer.listBox[1];
		int w = 200;
		// The default box fits the rows and is centred; "setlist" with 1 overrides all four
		// values.
		int h = rows * GameConstants.paddedUnit + 10;
		int left = (240 - w) / 2;
		int top = (320 - h) / 2;
		if (EffectLayer.listBox[0] == 1) {
			left = EffectLayer.listBox[2];
			top = EffectLayer.listBox[3];
			w = EffectLayer.listBox[4];
			h = EffectLayer.listBox[5];
		}
		GameUtil.drawWindow(g, left, top, w, h, GameUtil.palette);
		g.setColor(GameUtil.accentColor);
		for (int i = 0; i < rows && this.listTop + i < this.list.length; ++i) {
			// Anchor 20 is TOP | LEFT.
			BaseScreen.drawText(g, this.list[this.listTop + i], left + 5, top + 5 + i * GameConstants.paddedUnit, 20);
		}
	}
}
