package unnamed;

import java.io.File;

import org.microemu.app.Headless;

/**
 * Starts the game once per test run as a user does (Midlet, GameScreen, GameMain), inside
 * MicroEmulator's headless mode, and sends it keys. The game's classes load with the test's
 * class loader, so the tests see the running game's objects; /asjad serves as the JAD.
 */
final class GameHarness {
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;

	private static GameMain game;

	private GameHarness() {
	}

	static synchronized GameMain start() throws Exception {
		if (game == null) {
			String jad = new File(GameHarness.class.getResource("/asjad").toURI()).getPath();
			Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", jad, "Engine.Midlet"});
			waitFor(new Condition() {
				public boolean holds() {
					return Config.instance != null && ((GameMain) Config.instance).menuScreen != null;
				}
			}, 10000);
			game = (GameMain) Config.instance;
		}
		return game;
	}

	static GameScreen canvas() {
		return game.canvas;
	}

	/** Holds a key down for a few frames, as a player does, then lets it go. */
	static void press(int keyCode) throws InterruptedException {
		game.canvas.keyPressed(keyCode);
		Thread.sleep(150);
		game.canvas.keyReleased(keyCode);
		Thread.sleep(150);
	}

	/** Presses the key for a game action (UP, DOWN, LEFT, RIGHT, FIRE). */
	static void pressAction(int action) throws InterruptedException {
		press(game.canvas.getKeyCode(action));
	}

	/** Reads a field the game keeps private (screen states are not exposed). */
	static Object field(Object owner, String name) throws Exception {
		java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** The screen GameScriptScreen runs now (its sceneList position: 0 menu ... 5 arena). */
	static BaseScreen activeScreen() throws Exception {
		return (BaseScreen) field(game.scriptScreen, "activeScene");
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static boolean waitFor(Condition condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (condition.holds()) {
				return true;
			}
			Thread.sleep(50);
		}
		return condition.holds();
	}
}
