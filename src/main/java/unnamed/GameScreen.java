package unnamed;

import Engine.Midlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas: runs the game loop and hands painting and input to the current screen.
 */
public final class GameScreen extends Canvas implements Runnable {
	// Milliseconds per frame.
	private static final int frameTime = 66;
	// Touch areas in the bottom corners that act as the soft keys.
	private static final int softKeyWidth = 48;
	private static final int softKeyHeight = 24;

	private GameMain game;
	private Thread loop;
	private boolean running;
	private boolean paused;
	// Soft key a pointer press started, 0 for none.
	private int pointerKey;
	// False from showNotify until a key is pressed here: the release of a key pressed on another
	// displayable (e.g. the community pages' back key) is not the game's.
	private boolean pressSeen;

	public GameScreen(Midlet midlet) {
		this.setFullScreenMode(true);
		this.game = new GameMain(this);
	}

	public final void start() {
		// A second start does nothing while the loop thread exists.
		if (this.loop != null) {
			return;
		}
		this.running = true;
		this.loop = new Thread(this);
		this.loop.start();
	}

	public final void run() {
		try {
			// The first screen is set on the loop thread. An exception here is swallowed so the
			// loop still starts.
			this.game.setScreen(this.game.scriptScreen);
		} catch (Exception e) {
		}
		while (this.running) {
			long begin = System.currentTimeMillis();
			if (!this.paused) {
				try {
					BaseScreen screen = this.game.topScreen;
					if (screen != null) {
						screen.update();
					}
				} catch (Exception e) {
				}
				// serviceRepaints blocks until paint has run, so update and paint of one frame do
				// not overlap.
				this.repaint();
				this.serviceRepaints();
			}
			long spent = System.currentTimeMillis() - begin;
			try {
				// The thread sleeps for the rest of a 66 ms frame, about 15 frames per second; for
				// example, 50 ms spent gives 16 ms of sleep. After an overrun it still sleeps 1
				// ms.
				Thread.sleep(spent < frameTime ? frameTime - spent : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	protected final void paint(Graphics graphics) {
		try {
			// While the game is busy, the loading picture replaces the screen whenever drawLoading
			// returns true.
			if (this.game.busy && this.game.scriptScreen.drawLoading(graphics)) {
				return;
			}
			BaseScreen screen = this.game.topScreen;
			if (screen != null) {
				screen.render(graphics);
			}
		} catch (Exception e) {
		}
	}

	protected final void keyPressed(int keyCode) {
		// This is set before dispatch so that the matching release is passed on.
		this.pressSeen = true;
		try {
			BaseScreen screen = this.game.topScreen;
			if (screen != null) {
				KeyState.setKey(true, screen.toGameKey(keyCode), keyCode);
				screen.handleKey(keyCode);
			}
		} catch (Exception e) {
		}
	}

	protected final void keyReleased(int keyCode) {
		if (!this.pressSeen) {
			return;
		}
		try {
			BaseScreen screen = this.game.topScreen;
			if (screen != null) {
				KeyState.setKey(false, screen.toGameKey(keyCode), keyCode);
				screen.onKeyReleased(keyCode);
			}
		} catch (Exception e) {
		}
	}

	protected final void pointerPressed(int x, int y) {
		this.pointerKey = 0;
		// The bottom 24 pixels hold the soft key corners: the left 48 pixels become key code -6
		// and the right 48 become -7, both sent through keyPressed.
		if (y >= this.getHeight() - softKeyHeight) {
			if (x < softKeyWidth) {
				this.pointerKey = -6;
			} else if (x >= this.getWidth() - softKeyWidth) {
				this.pointerKey = -7;
			}
		}
		if (this.pointerKey != 0) {
			this.keyPressed(this.pointerKey);
			return;
		}
		try {
			BaseScreen screen = this.game.topScreen;
			if (screen != null) {
				screen.onPointerPressed(x, y);
			}
		} catch (Exception e) {
		}
	}

	protected final void pointerReleased(int x, int y) {
		// The release goes to the key the press started, even if the pointer has moved out of the
		// corner.
		if (this.pointerKey != 0) {
			int key = this.pointerKey;
			this.pointerKey = 0;
			this.keyReleased(key);
			return;
		}
		try {
			BaseScreen screen = this.game.topScreen;
			if (screen != null) {
				screen.onPointerReleased(x, y);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Resumes the game and the music (also the second startApp).
	 */
	public final void showNotify() {
		this.pressSeen = false;
		this.paused = false;
		this.game.audio.start();
		this.game.scriptScreen.restoreDisplay();
		this.game.scriptScreen.refresh();
	}

	/**
	 * Pauses the game and the music (also pauseApp), except while a payment waits or the
	 * arena shows the community pages.
	 */
	public final void hideNotify() {
		// While a payment waits or the community pages show, the loop and music keep running.
		if (this.game.waiting || this.game.onlineMode) {
			return;
		}
		this.paused = true;
		this.game.audio.pause();
	}

	/**
	 * Ends the loop, stops the music and releases the current screen (destroyApp).
	 */
	public final void release() {
		// The loop ends after finishing its current frame.
		this.running = false;
		this.game.audio.stop();
		BaseScreen screen = this.game.topScreen;
		// topScreen is cleared before release so the loop and paint stop reaching the screen being
		// released.
		this.game.topScreen = null;
		if (screen != null) {
			screen.release();
		}
	}
}
