package unnamed;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Starts the game once per test run as a user does (Midlet, GameScreen, GameMain), inside
 * MicroEmulator's headless mode, and sends it keys. The game's classes load with the test's
 * class loader, so the tests see the running game's objects; /asjad serves as the JAD.
 */
final class GameHarness {
	/**
	 * Soft key codes; Canvas has no constants for them.
	 */
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;

	/**
	 * One game per JVM: Headless.main runs once, and every test shares this instance.
	 */
	private static GameMain game;

	private GameHarness() {
	}

	/**
	 * Synchronized so that two callers cannot start the emulator twice.
	 */
	static synchronized GameMain start() throws Exception {
		if (game == null) {
			String jad = new File(GameHarness.class.getResource("/asjad").toURI()).getPath();
			// With the system class loader, static fields such as Config.instance are the running
			// game's and not a copy.
			Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", jad, "Engine.Midlet"});
			waitFor(new Condition() {
				public boolean holds() {
					// Waits for menuScreen as well as the instance, so callers never see a
					// half-built GameMain.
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
		// 150 ms down spans a few frames so the game's key poll sees it; 150 ms up keeps the next
		// press separate.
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
		// getDeclaredField looks only at the owner's own class, not its superclasses.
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
		// One last check after the deadline, so a condition met during the final sleep still
		// counts.
		return condition.holds();
	}

	/** Starts the game if needed, waits until the script runs a screen and comes to rest. */
	static GameMain started() throws Exception {
		start();
		assertTrue(waitFor(() -> activeScreen() != null, 20000));
		idle();
		return game;
	}

	/** Starts the game if needed and begins a new game (event 0, as the main menu's 新游戏 queues it). */
	static GameMain newGame() throws Exception {
		start();
		// An earlier test may already have left the menu, so either screen is accepted.
		assertTrue(waitFor(() -> activeScreen() == game.menuScreen || activeScreen() == game.scene, 20000));
		if (activeScreen() == game.menuScreen) {
			answerSoundPrompt();
		}
		script(new String[] {"trigger", "0"});
		assertSame(game.scene, activeScreen());
		return game;
	}

	/** Starts the game if needed and brings it to the main menu's first group, at rest. */
	static GameMain toMainMenu() throws Exception {
		started();
		if (activeScreen() != game.menuScreen) {
			script(new String[] {"stage", "0", "0"}); // as GameMain.exitArena goes back
		}
		// 251 is the sound prompt's state and 1 the main menu's.
		assertTrue(waitFor(() -> activeScreen() == game.menuScreen && (menuState() == 251 || menuState() == 1), 20000));
		answerSoundPrompt();
		assertTrue("the main menu", waitFor(() -> menuState() == 1 && takesKeys(), 20000));
		return game;
	}

	/**
	 * 开启 on the start's sound prompt, if it shows, and waits until it has gone. The prompt shows while
	 * the main menu still loads; keys reach it only once the switch to it has finished.
	 */
	private static void answerSoundPrompt() throws Exception {
		// Up to three tries, since a press made while the switch is still running is lost.
		for (int i = 0; i < 3 && menuState() == 251; i++) {
			assertTrue("the sound prompt takes keys", waitFor(() -> takesKeys(), 20000));
			press(LEFT_SOFT);
			waitFor(() -> menuState() != 251, 3000);
		}
		assertTrue("the sound prompt answered", menuState() != 251);
	}

	static int menuState() throws Exception {
		return ((Integer) field(game.menuScreen, "state")).intValue();
	}

	static boolean transitioning() throws Exception {
		return ((Boolean) field(game.scriptScreen, "transitioning")).booleanValue();
	}

	/** Whether a key reaches the screen the script runs (no switch, pause or notice in between). */
	static boolean takesKeys() throws Exception {
		return !transitioning() && ((Integer) field(game.scriptScreen, "pauseFrames")).intValue() < 1
				&& field(game.scriptScreen, "messageBox") == null;
	}

	/** Waits until the script runs the screen and has finished switching to it (keys reach it). */
	static boolean waitScreen(BaseScreen screen) throws Exception {
		return waitFor(() -> activeScreen() == screen && takesKeys(), 10000);
	}

	/** Makes the party heroes 1..n, each new (removed, removed from the reserve, added). */
	static void newParty(int n) throws Exception {
		for (int i = 1; i <= n; i++) {
			script(new String[] {"dplayer", "" + i});
			script(new String[] {"bdplayer", "" + i});
			script(new String[] {"aplayer", "" + i});
		}
	}

	static void setMoney(int money) throws Exception {
		// The money command adds, so the difference is sent: from 250 to 1000 it adds 750.
		script(new String[] {"money", "" + (money - game.scriptScreen.money)});
	}

	/** Sets how many of the goods the bag holds. */
	static void setCount(int id, int count) throws Exception {
		// Taking 99 first empties the stack for any count up to 99, then the wanted count is
		// added.
		script(new String[] {"item", "" + id, "-99"});
		script(new String[] {"item", "" + id, "" + count});
	}

	/** How many of the goods the bag holds. */
	static int count(int id) {
		// getItem is read only when the bag holds at least one; otherwise 0.
		return GameData.hasGoods(id, 1) ? GameData.getItem(id).count : 0;
	}

	/** Queues commands the way the program does and waits until the script has run them. */
	static void script(Object[] cmds) throws Exception {
		game.scriptScreen.queueCommands(cmds, false);
		idle();
	}

	/**
	 * Waits until the script rests: nothing queued, running or pending and no box open, seen on three
	 * checks in a row (the command last taken may still run). A dialog that waits for a key gets FIRE, the
	 * SMS limit notice the right soft key. The popups that close by themselves (info) get no key: a key
	 * pressed on one stays latched and acts on the screen below once it has closed.
	 */
	static void idle() throws Exception {
		GameScriptScreen s = game.scriptScreen;
		long end = System.currentTimeMillis() + 60000;
		// Three quiet checks 50 ms apart, because a single check can fall between two commands.
		for (int quiet = 0; quiet < 3;) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the script does not come to rest");
			}
			Thread.sleep(50);
			if (field(s, "messageBox") != null) {
				quiet = 0;
				press(RIGHT_SOFT);
			} else if (!s.sayBox.isDone()) {
				quiet = 0;
				if (!s.sayBox.multiLine) {
					pressAction(Canvas.FIRE);
				}
			} else if (s.scriptQueue.stack.size == 0 && s.busyDepth == 0 && s.waitFrames == 0 && !s.hasPendingWork
					&& !s.payPending) {
				quiet++;
			} else {
				quiet = 0;
			}
		}
	}

	/** Waits until a choose box shows its answers (its question typed out) and so takes keys to pick one. */
	static void waitChoice() throws Exception {
		final SayBox box = game.scriptScreen.sayBox;
		// The choices and lines are built, typing has reached the end of the text, and the box is
		// no longer starting.
		assertTrue("a choice", waitFor(() -> !box.isDone() && box.choices != null && box.lines != null && !box.started
				&& box.pageIndex >= box.textLength && box.textLength >= box.text.length(), 10000));
	}

	/** Waits for the popup the game queues with the text, and until it has closed by itself. */
	static void expectInfo(String text) throws Exception {
		assertTrue(text, waitFor(() -> !game.scriptScreen.sayBox.isDone() && game.scriptScreen.sayBox.text.startsWith(text), 10000));
		idle();
	}

	/** Waits, pressing FIRE through dialogs and choices, until the pay screen shows its service text. */
	static Object payScreen() throws Exception {
		Object panel = field(game.scriptScreen, "payPanel");
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			// Ready once payment is pending, the loading panel has gone and the tip panel is
			// built.
			if (game.scriptScreen.payPending && field(panel, "loadingPanel") == null && field(panel, "tipPanel") != null) {
				return panel;
			}
			if (!game.scriptScreen.payPending && !game.scriptScreen.sayBox.isDone() && !game.scriptScreen.sayBox.multiLine) {
				pressAction(Canvas.FIRE);
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no pay screen");
	}

	/** Queues the fight and waits until the battle waits for its first command. */
	static void fight(String[] cmd) throws Exception {
		game.scriptScreen.queueCommands(cmd, false);
		assertTrue(waitFor(() -> activeScreen() == game.battle, 10000));
		// playerTurn presses FIRE through the opening dialogs.
		assertTrue(playerTurn());
	}

	/** Waits until the battle takes a command (true) or has ended (false); its popups close by themselves. */
	static boolean playerTurn() throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			if (activeScreen() != game.battle) {
				return false;
			}
			if (!game.scriptScreen.sayBox.isDone()) {
				if (!game.scriptScreen.sayBox.multiLine) {
					pressAction(Canvas.FIRE);
				}
			} else if (battleLoaded() && ((Byte) field(game.battle, "battlePhase")).intValue() == 0
					&& !((Boolean) field(game.battle, "enemyTurn")).booleanValue()
					&& !((Boolean) field(game.battle, "actionLocked")).booleanValue()
					&& ((Vector) field(game.battle, "messages")).size() == 0
					&& game.scriptScreen.busyDepth <= 1) {
				return true;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("the battle does not come to a player's turn");
	}

	/** Whether loadBattle has put every fighter in place. */
	private static boolean battleLoaded() throws Exception {
		Vector fighters = (Vector) field(game.battle, "fighters");
		int enemies = ((Integer) field(game.battle, "enemyCount")).intValue();
		// The list counts only when it holds every player and enemy; an enemyCount of 0 means
		// nothing has been loaded yet.
		return fighters != null && enemies > 0
				&& fighters.size() == ((Integer) field(game.battle, "playerCount")).intValue() + enemies;
	}
}
