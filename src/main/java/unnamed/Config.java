package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Settings of the game and the services every screen reaches through its game field:
 * the sound player, the loading state and the current screen.
 */
public abstract class Config {
	// Text metrics for the default MIDP font on a 240x320 screen.
	public static short charWidth = 12;
	public static short charHeight = 16;
	public static short fontHeight = 16;
	public static short fontSize = 16;
	public static short lineHeight = 16;
	public static short textHeight = 16;
	public static short margin = 12;
	// Base line size (GameConstants.baseSize) and its spare (GameConstants.bonus).
	public static short defaultBase = 16;
	public static short defaultBonus = 2;
	// Font of the SMS payment panel.
	public static Font payFont = Font.getDefaultFont();

	public static Config instance;

	public SoundPlayer audio = new SoundPlayer();
	// The canvas that shows the game.
	public GameScreen canvas;
	// Screen that gets the updates, the painting and the keys.
	public BaseScreen topScreen;
	// True while loading: the canvas paints the loading screen.
	public boolean busy;
	// True while a payment waits: the game keeps running when the canvas is hidden.
	public boolean waiting;
	// True while the arena is open: the game keeps running under the community pages.
	public boolean onlineMode;

	public Config() {
		// The last Config built is the one static callers reach.
		Config.instance = this;
	}

	public static Image loadImage(String path) {
		try {
			// It returns null for a missing or unreadable image instead of throwing; callers must
			// check.
			return Image.createImage(path);
		} catch (Exception e) {
			return null;
		}
	}

	public final void setBusy(boolean busy) {
		this.busy = busy;
		if (this.canvas != null) {
			// It repaints at once so the change of loading state shows.
			this.canvas.repaint();
		}
	}

	public final void setWaiting(boolean waiting) {
		this.waiting = waiting;
	}

	public final void setOnlineMode(boolean online) {
		this.onlineMode = online;
	}

	/**
	 * Turns the sound on or off; on keeps it silent while the volume setting is 0.
	 */
	public final void setSound(boolean on) {
		// Sound is muted when switched off or when the volume is 0 or less.
		this.audio.setMuted(!on || GameUtil.volumeLevel <= 0);
	}

	/**
	 * Makes the screen the one that runs: the old one is released, the new one initialised.
	 */
	public final void setScreen(BaseScreen screen) {
		BaseScreen old = this.topScreen;
		// It is cleared first, so while switching neither the released screen nor the not yet
		// initialised one is the current screen.
		this.topScreen = null;
		if (old != null) {
			old.release();
		}
		// If init throws, topScreen stays null.
		screen.init();
		this.topScreen = screen;
	}

	/**
	 * Shows the help page (true) or the about page (false).
	 */
	public abstract void showHelp(boolean help);
}
