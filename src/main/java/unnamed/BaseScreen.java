package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every screen the game shows. The host calls the hooks; the text helpers
 * lay out text with the fixed metrics of Config.
 */
public abstract class BaseScreen {
	// The game object the screen calls back.
	public Config game;

	public void init() {
	}

	public void release() {
	}

	public void update() {
	}

	public void render(Graphics graphics) {
	}

	public void handleKey(int keyCode) {
	}

	public void onKeyReleased(int keyCode) {
	}

	public void onPointerPressed(int x, int y) {
	}

	public void onPointerReleased(int x, int y) {
	}

	/**
	 * Translates a key code to a MIDP game action; the soft keys -6 and -7 are passed through, the keypad's
	 * 2, 4, 6, 8 are the directions, and 5 and the touch pad's centre (0) are FIRE.
	 */
	public int toGameKey(int keyCode) {
		// The results are MIDP Canvas game actions: 1 UP, 2 LEFT, 5 RIGHT, 6 DOWN, 8 FIRE; 48 to
		// 56 are the key codes of the keypad's 0 to 8.
		switch (keyCode) {
			case -6:
			case -7:
				return keyCode;
			case 50:
				return 1;
			case 52:
				return 2;
			case 54:
				return 5;
			case 56:
				return 6;
			case 48:
			case 53:
				return 8;
		}
		try {
			// getGameAction throws on a key code it does not know; 0 stands for no action.
			return Config.instance.canvas.getGameAction(keyCode);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Width of one character: Config.charWidth, narrower for ASCII.
	 */
	public static int charWidth(char c) {
		if (c < 128) {
			// With charWidth 12, an ASCII character is 7 pixels wide.
			return (Config.charWidth >> 1) + 1;
		}
		return Config.charWidth;
	}

	public static int measureText(String text) {
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			width += charWidth(text.charAt(i));
		}
		return width;
	}

	/**
	 * Draws the text one character after the other, so that it takes the room measureText gives.
	 */
	public static void drawText(Graphics graphics, String text, int x, int y, int anchor) {
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= measureText(text) / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= measureText(text);
		}
		// Text anchors do not accept VCENTER, so it is done by moving y up half a character: 8
		// pixels with charHeight 16.
		int vertical = anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE);
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= Config.charHeight / 2;
		}
		if (vertical == 0) {
			vertical = Graphics.TOP;
		}
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Each character is placed by its own width, so the text takes exactly what
			// measureText gives, not the font's width.
			graphics.drawChar(c, x, y, vertical | Graphics.LEFT);
			x += charWidth(c);
		}
	}
}
