package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import Engine.Midlet;
import PribeNex.GameCanvas;
import PribeNex.PribeNex;
import server.PribeNexServer;

/**
 * The arena the story's pkroom opens, against the PribeNex stand-in on the address /asjad
 * names (port 8080). The tests run in name order: not logged in, log in on the community page,
 * upload, fight.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ArenaTest {
	/**
	 * Static: the tests share one server and one running game, and each starts where the previous
	 * one left the arena.
	 */
	private static PribeNexServer server;
	private static GameMain game;

	@BeforeClass
	public static void startServer() throws Exception {
		server = PribeNexServer.start(8080);
		game = GameHarness.start();
		// a fresh install: no login kept from an earlier run
		try {
			RecordStore.deleteRecordStore("pribenex");
		} catch (Exception e) {
		}
		// PageController keeps responses in a static table that lives as long as the JVM; it is
		// emptied so no earlier response, such as a login, is reused.
		java.lang.reflect.Field kept = Class.forName("PribeNex.PageController").getDeclaredField("responseMap");
		kept.setAccessible(true);
		// The table is null until it has been created.
		if (kept.get(null) != null) {
			((java.util.Hashtable) kept.get(null)).clear();
		}
		GameHarness.started();
		GameHarness.newParty(1);
		// 1000 两 covers the 100 bet the challenge test takes.
		GameHarness.setMoney(1000);
	}

	@AfterClass
	public static void leave() throws Exception {
		// Goes back to the main menu the way exitArena does, so later test classes start from
		// there.
		GameHarness.script(new String[] {"stage", "0", "0"});
		server.stop();
	}

	@Test
	public void a_withoutLoginTheProfileSaysNotLoggedIn() throws Exception {
		toArenaMenu(1); // 成就菜单
		GameHarness.pressAction(Canvas.FIRE);
		assertTrue(waitState(2));
		assertNull(GameHarness.field(game.arena, "userInfo")); // 您尚未登录QQ社区
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertTrue(waitState(1));
	}

	@Test
	public void b_theCommunityPageLogsInByKeysAndBackReturnsToTheArena() throws Exception {
		toArenaMenu(0); // QQ社区
		GameHarness.pressAction(Canvas.FIRE);
		final Display display = Display.getDisplay(Midlet.instance);
		assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() throws Exception {
				// Both the community canvas and its title, so keys reach the login page only once
				// it has loaded.
				return display.getCurrent() instanceof GameCanvas && "QQ社区".equals(pageTitle());
			}
		}, 10000));
		Canvas page = (Canvas) display.getCurrent();
		pageKey(page, page.getKeyCode(Canvas.UP)); // the QQ number input
		typeDigits(page, "10001");
		pageKey(page, page.getKeyCode(Canvas.DOWN)); // the password
		typeDigits(page, "42");
		pageKey(page, page.getKeyCode(Canvas.DOWN)); // 登录
		pageKey(page, page.getKeyCode(Canvas.FIRE));
		assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() throws Exception {
				return forum().isLogin();
			}
		}, 10000));
		pageKey(page, GameHarness.RIGHT_SOFT); // back: the game shows again ...
		assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return display.getCurrent() == game.canvas;
			}
		}, 3000));
		game.canvas.keyReleased(GameHarness.RIGHT_SOFT); // ... and gets the key's release, which is not its own
		// Gives the arena time to act on the release before the checks.
		Thread.sleep(300);
		assertTrue(GameHarness.activeScreen() == game.arena);
		assertEquals(1, game.arena.state);
	}

	@Test
	public void c_uploadIsKeptAndTheProfileAndRankingShowIt() throws Exception {
		toArenaMenu(4); // 上传成绩
		GameHarness.pressAction(Canvas.FIRE);
		final String text = "上传成功！最高分";
		assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return !game.scriptScreen.sayBox.isDone() && game.scriptScreen.sayBox.text.startsWith(text);
			}
		}, 10000));
		// The score lies between the fixed prefix and the first full-width comma.
		int score = Integer.parseInt(game.scriptScreen.sayBox.text.substring(text.length(), game.scriptScreen.sayBox.text.indexOf('，')));
		closeMessage(); // and only that
		GameHarness.idle();
		assertEquals(1, game.arena.state);
		toArenaMenu(1); // 成就菜单: the profile from the server
		GameHarness.pressAction(Canvas.FIRE);
		assertTrue(waitState(2));
		assertEquals(score, forum().getUserInfo().score);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		// The ranking page lists the nickname, two spaces, then the score and 分.
		assertTrue(get("/page?id=12").indexOf(forum().getUserInfo().nickName + "  " + score + "分") >= 0);
	}

	@Test
	public void d_aChallengeTakesTheBetFightsAndUploadsAWin() throws Exception {
		// A second player logs in and uploads straight to the server, so the challenge list holds
		// exactly one opponent.
		String uid = "u20002";
		get("/login?_uin=20002&_pwd=1");
		get("/upload?_uid=" + uid + "&score=20&win=0&dataValue=" + URLEncoder.encode("20,8,150,3,0,0,0,0,0,江湖虾米,", "UTF-8"));
		toArenaMenu(2); // 联网挑战
		GameHarness.pressAction(Canvas.FIRE);
		assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() throws Exception {
				Object[] players = (Object[]) GameHarness.field(game.arena, "players");
				return game.arena.state == 3 && players != null && players.length == 1;
			}
		}, 10000));
		GameHarness.pressAction(Canvas.FIRE); // the opponent's details
		int bet = ((Integer) GameHarness.field(game.arena, "betCost")).intValue();
		assertEquals(100, bet); // level 3: max(100, 3 * 3 / 5)
		int money = game.scriptScreen.money;
		GameHarness.pressAction(Canvas.FIRE); // fight
		assertTrue(waitState(5));
		assertEquals(money - bet, game.scriptScreen.money);
		assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return game.arena.state == 6;
			}
		}, 30000));
		// The fight's outcome is not fixed, so both branches are checked. A win pays back twice
		// the bet, leaving money + bet; a loss keeps the bet taken.
		if (((Boolean) GameHarness.field(game.arena, "battleWon")).booleanValue()) {
			GameHarness.press(GameHarness.LEFT_SOFT); // 上传成绩
			assertTrue(waitState(3));
			assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
				public boolean holds() {
					return !game.scriptScreen.sayBox.isDone();
				}
			}, 10000));
			closeMessage();
			assertEquals(money + bet, game.scriptScreen.money);
			// The win is recorded for the logged-in player u10001.
			assertTrue(get("/load?type=1&_uid=u10001").indexOf("win=\"1\"") >= 0);
		} else {
			GameHarness.press(GameHarness.RIGHT_SOFT);
			assertTrue(waitState(3));
			assertEquals(money - bet, game.scriptScreen.money);
		}
		GameHarness.idle();
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertTrue(waitState(1));
	}

	/** Opens the arena the way the story's arena master does, and moves the cursor to the entry. */
	private static void toArenaMenu(int entry) throws Exception {
		if (GameHarness.activeScreen() != game.arena) {
			GameHarness.script(new String[] {"pkroom"});
		}
		assertTrue("the arena menu, state " + game.arena.state, waitState(1));
		// Five DOWN presses at most; the assert after it names an entry that was never reached.
		for (int i = 0; i < 5 && ((Integer) GameHarness.field(game.arena, "menuIndex")).intValue() != entry; i++) {
			GameHarness.pressAction(Canvas.DOWN);
		}
		assertEquals(entry, ((Integer) GameHarness.field(game.arena, "menuIndex")).intValue());
	}

	/** FIRE shows the rest of a message's text, then closes it. */
	private static void closeMessage() throws Exception {
		for (int i = 0; i < 3 && !game.scriptScreen.sayBox.isDone(); i++) {
			GameHarness.pressAction(Canvas.FIRE);
		}
	}

	private static PribeNex forum() throws Exception {
		return (PribeNex) GameHarness.field(game.arena, "forum");
	}

	private static String pageTitle() throws Exception {
		java.lang.reflect.Field f = Class.forName("PribeNex.NetworkManager").getDeclaredField("title");
		f.setAccessible(true);
		return (String) f.get(null);
	}

	/** A key on the community page's canvas (it reads one key each 100 ms). */
	private static void pageKey(Canvas page, int keyCode) throws Exception {
		((GameCanvas) page).keyPressed(keyCode);
		// 300 ms spans three of the page's 100 ms key reads, so no press is missed.
		Thread.sleep(300);
	}

	private static void typeDigits(Canvas page, String digits) throws Exception {
		for (int i = 0; i < digits.length(); i++) {
			// A digit's char is its key code: Canvas.KEY_NUM0..KEY_NUM9 are '0'..'9'.
			pageKey(page, digits.charAt(i));
		}
	}

	private static String get(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + path).openConnection();
		InputStream in = c.getInputStream();
		// The body is read into a fixed 64 KiB buffer; a longer response is cut off there.
		byte[] body = new byte[65536];
		int n = 0;
		int r;
		// read returns -1 at the end and 0 once the buffer is full; either one ends the loop.
		while ((r = in.read(body, n, body.length - n)) > 0) {
			n += r;
		}
		in.close();
		return new String(body, 0, n, "UTF-8");
	}

	private static boolean waitState(final int state) throws Exception {
		return GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() throws Exception {
				// The screen check stops a state left from an earlier visit from counting while
				// another screen runs.
				return GameHarness.activeScreen() == game.arena && game.arena.state == state;
			}
		}, 10000);
	}
}
