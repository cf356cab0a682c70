package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Shows a text resource (/<name>.txt, UTF-8) in pages; UP/DOWN scroll, a soft key or FIRE
 * returns to the script screen.
 */
public final class PageScreen extends BaseScreen {
	private PagedTextView view;
	private String text = "";
	private boolean closing;

	/**
	 * Reads the text of the resource /<name>.txt.
	 */
	public final void loadText(String name) {
		// Cleared first, so a missing or unreadable resource shows an empty page.
		this.text = "";
		try {
			this.text = new String(GameUtil.readResource("/" + name + ".txt"), "UTF-8");
		} catch (Exception e) {
		}
	}

	public final void init() {
		this.closing = false;
		this.view = new PagedTextView();
		// The height leaves room at the bottom for the return label.
		this.view.setText(this.text, 4, 4, 232, 320 - Config.fontSize - 16, 0xFFFFFF, 4);
		KeyState.reset();
	}

	public final void release() {
		this.view = null;
		KeyState.reset();
	}

	public final void update() {
		if (this.closing) {
			// handleKey only sets the flag; the screen switch happens here, in the update loop.
			this.closing = false;
			this.game.setScreen(((GameMain) this.game).scriptScreen);
		}
	}

	public final void render(Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		this.view.paint(graphics);
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0xFFFFFF);
		drawText(graphics, "返回", 240 - 2, 320 - Config.fontSize - 2, Graphics.RIGHT | Graphics.TOP);
	}

	public final void handleKey(int keyCode) {
		int key = toGameKey(keyCode);
		// These codes close the page; every other key goes to the view.
		if (key == -7 || key == -6 || key == 8) {
			this.closing = true;
			return;
		}
		this.view.onKey(key);
	}
}
