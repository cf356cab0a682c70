package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import Engine.Midlet;
import server.PribeNexServer;

/**
 * The main menu's QQ对战大厅 (code 11): the arena in free mode, open only with a game saved in slot 1.
 */
public class FreeArenaTest {
	private GameMain game;

	@Test
	public void code11NeedsASaveThenOpensTheFreeArenaWhoseLeaveKeyGoesBackToTheMenu() throws Exception {
		PribeNexServer server = PribeNexServer.start(8080); // where a wrongly picked 社区 page would load from
		try {
			hall();
		} finally {
			server.stop();
		}
	}

	private void hall() throws Exception {
		game = GameHarness.toMainMenu();
		try {
			// Throws when no such store exists, which is the state wanted anyway.
			RecordStore.deleteRecordStore("record8"); // no game saved yet
		} catch (Exception e) {
		}
		pickHall();
		assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return !game.scriptScreen.sayBox.isDone() && "请进入游戏创建人物".equals(game.scriptScreen.sayBox.text);
			}
		}, 3000));
		GameHarness.idle();
		assertSame(game.menuScreen, GameHarness.activeScreen());

		GameHarness.script(new String[] {"trigger", "0"}); // 新游戏, saved in slot 1, back to the menu
		GameHarness.script(new String[] {"save", "1"});
		assertEquals(1, game.scriptScreen.branchResult);
		GameHarness.script(new String[] {"baplayer", "1"}); // a reserve the save does not have
		GameHarness.script(new String[] {"stage", "0", "0"});
		pickHall();
		assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return !game.scriptScreen.sayBox.isDone() && game.scriptScreen.sayBox.text.startsWith("只有从游戏中进入对战大厅");
			}
		}, 3000));
		// the key that closes the notice is still held when the arena opens: its release is not the arena's
		int fire = game.canvas.getKeyCode(Canvas.FIRE);
		// Up to five presses of 400 ms; the press that closes the notice is the one that leads
		// into the arena.
		for (int i = 0; i < 5 && GameHarness.activeScreen() != game.arena; i++) {
			game.canvas.keyPressed(fire);
			Thread.sleep(400);
			game.canvas.keyReleased(fire);
		}
		assertSame(game.arena, GameHarness.activeScreen());
		// Gives the arena time to settle, and gives a community page time to show if one were
		// opened.
		Thread.sleep(1500);
		assertTrue(game.arena.freeMode);
		assertEquals(1, game.arena.state);
		// Empty: the arena loads the slot-1 save, not the party left after baplayer.
		assertEquals(0, ((java.util.Vector) GameHarness.field(game.scriptScreen, "inactiveActors")).size()); // as saved
		assertSame(game.canvas, Display.getDisplay(Midlet.instance).getCurrent()); // no community page opened

		GameHarness.press(GameHarness.RIGHT_SOFT); // 离开
		assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() throws Exception {
				return GameHarness.activeScreen() == game.menuScreen;
			}
		}, 5000));
		// Leaving clears free mode.
		assertTrue(!game.arena.freeMode);
	}

	/** Moves the main menu's cursor to QQ对战大厅 (code 11) and picks it. */
	private void pickHall() throws Exception {
		final ItemList cursor = (ItemList) GameHarness.field(game.menuScreen, "menuCursor");
		GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				// At rest on the first group, so DOWN moves the index and is not swallowed.
				return cursor.pendingAction == 0 && cursor.group == 1;
			}
		}, 10000);
		String[] codes = (String[]) GameHarness.field(game.menuScreen, "menuCodes");
		// Ten DOWN presses at most; the assert after it reports an entry that was never found.
		for (int i = 0; i < 10 && !"11".equals(codes[cursor.index]); i++) {
			GameHarness.pressAction(Canvas.DOWN);
		}
		assertEquals("11", codes[cursor.index]);
		GameHarness.pressAction(Canvas.FIRE);
	}
}
