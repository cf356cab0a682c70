package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
 * SMS payment: the script's sendmsg opens the pay screen through handleSmsCommand; the phone
 * cannot send here, so the purchase answers unpaid. Only the paid test registers an "sms" connection.
 */
public class PayTest {

	@Test
	public void thePedlarsOfferShowsTheServiceAndItsFailedSendGrantsNothing() throws Exception {
		GameMain game = GameHarness.newGame();
		int money = game.scriptScreen.money;
		// Passing false appends the commands behind anything already queued.
		game.scriptScreen.queueCommands(new String[] {"trigger", "5"}, false); // what talking to NPC 5 runs
		Object panel = GameHarness.payScreen(); // through its intro and its 购买 choice
		assertTrue((String) GameHarness.field(panel, "tipText"), ((String) GameHarness.field(panel, "tipText")).startsWith("金钱礼包："));
		failAndReturn(game, panel);
		assertTrue(GameHarness.waitFor(() -> "下次再来吧。".equals(game.scriptScreen.sayBox.text), 10000));
		GameHarness.idle();
		// The unpaid purchase keeps no service flag and gives no money.
		assertEquals(0, GameUtil.serviceFlags[21]);
		assertEquals(money, game.scriptScreen.money);
	}

	@Test
	public void aTestsOwnSmsConnectionMakesAKeptPurchasePaid() throws Exception {
		GameMain game = GameHarness.newGame();
		FakeSms sms = new FakeSms();
		// With "sms" registered, the game's SMS connection opens on FakeSms instead of failing. It
		// is unregistered in finally, so the other tests still see failed sends.
		ImplFactory.registerGCF("sms", sms);
		try {
			game.scriptScreen.queueCommands(new String[] {"sendmsg", "20", "1", "1"}, false); // kept: serviceFlags
			GameHarness.payScreen();
			GameHarness.press(GameHarness.LEFT_SOFT); // 点播: the one SMS of a 2 yuan service
			assertTrue(GameHarness.waitFor(() -> !game.scriptScreen.payPending, 10000));
			assertEquals(1, game.scriptScreen.branchResult);
			assertEquals(1, GameUtil.serviceFlags[20]);
			assertEquals("sms://0000", sms.url);
			// Only the payload's fixed prefix is checked; the rest of the text may vary.
			assertTrue(sms.text, sms.text.startsWith("QQSMS2 11 "));
		} finally {
			ImplFactory.unregistedGCF("sms", sms);
			// Clears the kept flag and writes it back, so the paid service does not carry over
			// into later tests.
			GameUtil.serviceFlags[20] = 0;
			GameUtil.syncServiceFlags(true);
		}
	}

	@Test
	public void theMenusCheatsNeedActivesmsThenOpenThePayScreenAndGrantNothingUnpaid() throws Exception {
		GameMain game = GameHarness.newGame();
		int money = game.scriptScreen.money;
		// With SMS switched off, the cheat answers with a message and never opens the pay screen.
		GameHarness.script(new String[] {"activesms", "0"});
		GameHarness.press(GameHarness.LEFT_SOFT);
		assertTrue(GameHarness.waitScreen(game.gameMenu));
		GameHarness.idle();
		GameHarness.pressAction(Canvas.LEFT); // 超级秘籍
		assertEquals(0, game.gameMenu.selectedIndex);
		GameHarness.pressAction(Canvas.FIRE); // into the list
		GameHarness.pressAction(Canvas.FIRE); // row 0: 金钱十万, event 200
		assertTrue(GameHarness.waitFor(() -> "短信功能尚未开启".equals(game.scriptScreen.sayBox.text), 10000));
		assertFalse(game.scriptScreen.payPending);
		GameHarness.idle();
		GameHarness.script(new String[] {"activesms", "1"});
		GameHarness.pressAction(Canvas.FIRE);
		Object panel = GameHarness.payScreen();
		assertTrue((String) GameHarness.field(panel, "tipText"), ((String) GameHarness.field(panel, "tipText")).startsWith("金钱十万："));
		failAndReturn(game, panel);
		assertTrue(GameHarness.waitFor(() -> "短信未发送！".equals(game.scriptScreen.sayBox.text), 10000));
		GameHarness.idle();
		assertEquals(money, game.scriptScreen.money);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertTrue(GameHarness.waitScreen(game.scene));
	}

	@Test
	public void theBattlesOneKeyKillOfferFailsAndTheFightGoesOn() throws Exception {
		GameMain game = GameHarness.newGame();
		int money = game.scriptScreen.money;
		GameHarness.script(new String[] {"activesms", "1"});
		GameHarness.fight(new String[] {"fight", "0", "1", "-100", "1", "50"}); // offers allowed
		GameHarness.pressAction(Canvas.FIRE); // the commands
		GameHarness.pressAction(Canvas.UP); // 一键秒杀
		GameHarness.pressAction(Canvas.FIRE);
		Object panel = GameHarness.payScreen();
		assertTrue((String) GameHarness.field(panel, "tipText"), ((String) GameHarness.field(panel, "tipText")).startsWith("一键秒杀："));
		failAndReturn(game, panel);
		// Phase 1 is the command choice again, so the fight goes on after the refused offer.
		assertTrue(GameHarness.waitFor(() -> ((Byte) GameHarness.field(game.battle, "battlePhase")).intValue() == 1, 10000)); // the commands again
		assertEquals(money, game.scriptScreen.money);
		Hero bandit = (Hero) ((Vector) GameHarness.field(game.battle, "fighters")).elementAt(1);
		assertFalse(bandit.dead);
		// Until the offer's message has closed, the next key would go to that message instead of
		// the commands.
		assertTrue(GameHarness.waitFor(() -> game.scriptScreen.sayBox.isDone() && game.scriptScreen.busyDepth <= 1
				&& ((Vector) GameHarness.field(game.battle, "messages")).size() == 0, 10000)); // its message has closed by itself
		GameHarness.pressAction(Canvas.DOWN); // 攻击
		// Each turn takes three FIRE presses. The loop ends when the fight no longer waits on the
		// player.
		do { // win it by attacks: a lost fight would offer the revive, which quits unpaid
			GameHarness.pressAction(Canvas.FIRE);
			GameHarness.pressAction(Canvas.FIRE);
			GameHarness.pressAction(Canvas.FIRE);
		} while (GameHarness.playerTurn());
		GameHarness.idle();
		// A branchResult of 1 tells that the fight was won.
		assertEquals(1, game.scriptScreen.branchResult);
	}

	/** 点播: the send fails and says so; 返回: the purchase ends unpaid (branchResult 0). */
	private static void failAndReturn(GameMain game, Object panel) throws Exception {
		GameHarness.press(GameHarness.LEFT_SOFT);
		// 返回 is pressed only after the send has failed, so it ends a purchase that was tried and
		// not paid.
		assertTrue(GameHarness.waitFor(() -> (Boolean) GameHarness.field(panel, "sendFailed"), 10000));
		assertEquals("发送失败……", ((String[]) GameHarness.field(GameHarness.field(panel, "tipPanel"), "lines"))[0]);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertTrue(GameHarness.waitFor(() -> !game.scriptScreen.payPending, 10000));
		assertEquals(0, game.scriptScreen.branchResult);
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

		/**
		 * The stream openers all throw, since an SMS connection here carries only messages.
		 */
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

		/**
		 * Nothing is sent, and nothing throws, so the purchase counts as paid.
		 */
		public void send(Message msg) {
		}

		public void close() {
		}
	}
}
