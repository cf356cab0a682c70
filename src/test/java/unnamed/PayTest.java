package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Canvas;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.Test;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorDelegate;

/**
 * SMS payment (issue 9): the script's sendmsg opens the pay screen through handleSmsCommand; the phone
 * cannot send here, so the purchase answers unpaid. Only the paid test registers an "sms" connection.
 */
public class PayTest {

	@Test
	public void thePedlarsOfferShowsTheServiceAndItsFailedSendGrantsNothing() throws Exception {
		GameMain game = newGame();
		int money = game.scriptScreen.money;
		game.scriptScreen.queueCommands(new String[] {"trigger", "5"}, false); // what talking to NPC 5 runs
		Object panel = payScreen(game); // through its intro and its 购买 choice
		assertTrue((String) GameHarness.field(panel, "tipText"), ((String) GameHarness.field(panel, "tipText")).startsWith("金钱礼包："));
		failAndReturn(game, panel);
		assertTrue(GameHarness.waitFor(() -> "下次再来吧。".equals(game.scriptScreen.sayBox.text), 3000));
		idle(game);
		assertEquals(0, GameUtil.serviceFlags[21]);
		assertEquals(money, game.scriptScreen.money);
	}

	@Test
	public void aTestsOwnSmsConnectionMakesAKeptPurchasePaid() throws Exception {
		GameMain game = newGame();
		FakeSms sms = new FakeSms();
		ImplFactory.registerGCF("sms", sms);
		try {
			game.scriptScreen.queueCommands(new String[] {"sendmsg", "20", "1", "1"}, false); // kept: serviceFlags
			payScreen(game);
			GameHarness.press(GameHarness.LEFT_SOFT); // 点播: the one SMS of a 2 yuan service
			assertTrue(GameHarness.waitFor(() -> !game.scriptScreen.payPending, 3000));
			assertEquals(1, game.scriptScreen.branchResult);
			assertEquals(1, GameUtil.serviceFlags[20]);
			assertEquals("sms://0000", sms.url);
			assertTrue(sms.text, sms.text.startsWith("QQSMS2 11 "));
		} finally {
			ImplFactory.unregistedGCF("sms", sms);
			GameUtil.serviceFlags[20] = 0;
			GameUtil.syncServiceFlags(true);
		}
	}

	@Test
	public void theMenusCheatsNeedActivesmsThenOpenThePayScreenAndGrantNothingUnpaid() throws Exception {
		GameMain game = newGame();
		int money = game.scriptScreen.money;
		script(game, new String[] {"activesms", "0"});
		GameHarness.press(GameHarness.LEFT_SOFT);
		assertTrue(GameHarness.waitFor(() -> GameHarness.activeScreen() == game.gameMenu, 5000));
		GameHarness.pressAction(Canvas.LEFT); // 超级秘籍
		assertEquals(0, game.gameMenu.selectedIndex);
		GameHarness.pressAction(Canvas.FIRE); // into the list
		GameHarness.pressAction(Canvas.FIRE); // row 0: 金钱十万, event 200
		assertTrue(GameHarness.waitFor(() -> "短信功能尚未开启".equals(game.scriptScreen.sayBox.text), 3000));
		assertFalse(game.scriptScreen.payPending);
		idle(game);
		script(game, new String[] {"activesms", "1"});
		GameHarness.pressAction(Canvas.FIRE);
		Object panel = payScreen(game);
		assertTrue((String) GameHarness.field(panel, "tipText"), ((String) GameHarness.field(panel, "tipText")).startsWith("金钱十万："));
		failAndReturn(game, panel);
		assertTrue(GameHarness.waitFor(() -> "短信未发送！".equals(game.scriptScreen.sayBox.text), 3000));
		idle(game);
		assertEquals(money, game.scriptScreen.money);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertTrue(GameHarness.waitFor(() -> GameHarness.activeScreen() == game.scene, 5000));
	}

	@Test
	public void theBattlesOneKeyKillOfferFailsAndTheFightGoesOn() throws Exception {
		GameMain game = newGame();
		int money = game.scriptScreen.money;
		script(game, new String[] {"activesms", "1"});
		game.scriptScreen.queueCommands(new String[] {"fight", "0", "1", "-100", "1", "50"}, false); // offers allowed
		assertTrue(GameHarness.waitFor(() -> GameHarness.activeScreen() == game.battle, 5000));
		assertTrue(playerTurn(game));
		GameHarness.pressAction(Canvas.FIRE); // the commands
		GameHarness.pressAction(Canvas.UP); // 一键秒杀
		GameHarness.pressAction(Canvas.FIRE);
		Object panel = payScreen(game);
		assertTrue((String) GameHarness.field(panel, "tipText"), ((String) GameHarness.field(panel, "tipText")).startsWith("一键秒杀："));
		failAndReturn(game, panel);
		assertTrue(GameHarness.waitFor(() -> ((Byte) GameHarness.field(game.battle, "battlePhase")).intValue() == 1, 3000)); // the commands again
		assertEquals(money, game.scriptScreen.money);
		Hero bandit = (Hero) ((Vector) GameHarness.field(game.battle, "fighters")).elementAt(1);
		assertFalse(bandit.dead);
		GameHarness.pressAction(Canvas.DOWN); // 攻击
		do { // win it by attacks: a lost fight would offer the revive, which quits unpaid
			GameHarness.pressAction(Canvas.FIRE);
			GameHarness.pressAction(Canvas.FIRE);
			GameHarness.pressAction(Canvas.FIRE);
		} while (playerTurn(game));
		idle(game);
		assertEquals(1, game.scriptScreen.branchResult);
	}

	/** Waits, pressing FIRE through dialogs and choices, until the pay screen shows its service text. */
	private static Object payScreen(GameMain game) throws Exception {
		Object panel = GameHarness.field(game.scriptScreen, "payPanel");
		for (int i = 0; i < 100; i++) {
			if (game.scriptScreen.payPending && GameHarness.field(panel, "loadingPanel") == null && GameHarness.field(panel, "tipPanel") != null) {
				return panel;
			}
			if (!game.scriptScreen.payPending && !game.scriptScreen.sayBox.isDone()) {
				GameHarness.pressAction(Canvas.FIRE);
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no pay screen");
	}

	/** 点播: the send fails and says so; 返回: the purchase ends unpaid (branchResult 0). */
	private static void failAndReturn(GameMain game, Object panel) throws Exception {
		GameHarness.press(GameHarness.LEFT_SOFT);
		assertTrue(GameHarness.waitFor(() -> (Boolean) GameHarness.field(panel, "sendFailed"), 3000));
		assertEquals("发送失败……", ((String[]) GameHarness.field(GameHarness.field(panel, "tipPanel"), "lines"))[0]);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertTrue(GameHarness.waitFor(() -> !game.scriptScreen.payPending, 3000));
		assertEquals(0, game.scriptScreen.branchResult);
	}

	/** Starts the game if needed and begins a new game (event 0, as the main menu's 新游戏 queues it). */
	private static GameMain newGame() throws Exception {
		GameMain game = GameHarness.start();
		GameHarness.waitFor(() -> GameHarness.activeScreen() == game.menuScreen || GameHarness.activeScreen() == game.scene, 10000);
		if (GameHarness.activeScreen() == game.menuScreen && ((Integer) GameHarness.field(game.menuScreen, "state")).intValue() == 251) {
			GameHarness.press(GameHarness.LEFT_SOFT);
		}
		script(game, new String[] {"trigger", "0"});
		assertSame(game.scene, GameHarness.activeScreen());
		return game;
	}

	private static void script(GameMain game, String[] cmd) throws Exception {
		game.scriptScreen.queueCommands(cmd, false);
		idle(game);
	}

	/** Waits until the script has nothing queued or pending, pressing FIRE through its dialogs. */
	private static void idle(GameMain game) throws Exception {
		GameScriptScreen s = game.scriptScreen;
		for (int i = 0; i < 200 && !(s.sayBox.isDone() && s.scriptQueue.stack.size == 0 && s.busyDepth == 0 && s.waitFrames == 0); i++) {
			if (!s.sayBox.isDone()) {
				GameHarness.pressAction(Canvas.FIRE);
			}
			Thread.sleep(50);
		}
		assertTrue("the script comes to rest", s.sayBox.isDone() && s.scriptQueue.stack.size == 0 && s.busyDepth == 0);
	}

	/** Waits until the battle takes a command (true) or has ended (false), closing its messages. */
	private static boolean playerTurn(GameMain game) throws Exception {
		for (int i = 0; i < 400 && GameHarness.activeScreen() == game.battle; i++) {
			if (!game.scriptScreen.sayBox.isDone()) {
				GameHarness.pressAction(Canvas.FIRE);
			} else if (GameHarness.field(game.battle, "fighters") != null && ((Vector) GameHarness.field(game.battle, "fighters")).size() > 1
					&& ((Byte) GameHarness.field(game.battle, "battlePhase")).intValue() == 0
					&& !((Boolean) GameHarness.field(game.battle, "enemyTurn")).booleanValue()
					&& !((Boolean) GameHarness.field(game.battle, "actionLocked")).booleanValue()
					&& ((Vector) GameHarness.field(game.battle, "messages")).size() == 0 && game.scriptScreen.busyDepth <= 1) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	/** The test's own "sms" connection: its send records the number and text instead of failing. */
	static final class FakeSms implements ConnectorDelegate, MessageConnection, TextMessage {
		String url;
		String text;

		public Connection open(String name) {
			this.url = name;
			return this;
		}

		public Connection open(String name, int mode) {
			return open(name);
		}

		public Connection open(String name, int mode, boolean timeouts) {
			return open(name);
		}

		public DataInputStream openDataInputStream(String name) throws IOException {
			throw new IOException();
		}

		public DataOutputStream openDataOutputStream(String name) throws IOException {
			throw new IOException();
		}

		public InputStream openInputStream(String name) throws IOException {
			throw new IOException();
		}

		public OutputStream openOutputStream(String name) throws IOException {
			throw new IOException();
		}

		public Message newMessage(String type) {
			return this;
		}

		public void setPayloadText(String data) {
			this.text = data;
		}

		public void send(Message msg) {
		}

		public void close() {
		}
	}
}
