package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Issue 7: the script's shop command, the village shopkeeper's goods (buy mode) and the bag (sell mode).
 */
public class ShopTest {
	private static final String[] SHOP = {"shop", "0", "1", "2", "3", "10", "11", "12", "13"};

	private GameMain game;

	@Test
	public void buyingChargesThePriceAndSellingPaysHalf() throws Exception {
		newGame();
		int money = game.scriptScreen.money;
		int pills = count(2);
		open(SHOP);
		pick(1); // 回气丹, 15
		assertEquals(money - 15, game.scriptScreen.money);
		assertEquals(pills + 1, count(2));
		leave();

		open(new String[] {"shop", "1"});
		pick(game.shop.goodsList.indexOf(GameData.getItem(2)));
		assertEquals(money - 15 + 7, game.scriptScreen.money);
		assertEquals(pills, count(2));
		leave();
	}

	@Test
	public void aFullStackOrTooLittleMoneyBuysNothing() throws Exception {
		newGame();
		script(new String[] {"item", "2", "99"});
		int money = game.scriptScreen.money;
		open(SHOP);
		pick(1);
		assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return GameUtil.strings[16].equals(game.scriptScreen.sayBox.text);
			}
		}, 3000));
		assertEquals(money, game.scriptScreen.money);
		assertEquals(99, count(2));

		// 精钢剑 costs 120: the shop queues the SMS money script, which answers unpaid
		idle();
		pick(4);
		assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return "金钱不足，请换取！".equals(game.scriptScreen.sayBox.text);
			}
		}, 3000));
		for (int i = 0; i < 100 && !game.scriptScreen.payPending; i++) {
			if (!game.scriptScreen.sayBox.isDone()) {
				GameHarness.pressAction(Canvas.FIRE);
			}
			Thread.sleep(50);
		}
		GameHarness.press(GameHarness.LEFT_SOFT); // 点播: the send fails
		GameHarness.press(GameHarness.RIGHT_SOFT); // 返回
		assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return "短信未发送\\n无法换取！".equals(game.scriptScreen.sayBox.text);
			}
		}, 3000));
		idle();
		assertEquals(money, game.scriptScreen.money);
		assertEquals(0, count(11));
		leave();
	}

	private int count(int id) {
		return GameData.hasGoods(id, 1) ? GameData.getItem(id).count : 0;
	}

	private void open(String[] cmd) throws Exception {
		script(cmd);
		assertSame(game.shop, GameHarness.activeScreen());
	}

	/** Moves to the row, opens it and confirms (确定). */
	private void pick(int row) throws Exception {
		ItemList list = (ItemList) GameHarness.field(game.shop, "itemList");
		if (list.group != 1) {
			GameHarness.press(GameHarness.RIGHT_SOFT); // a key that closed a message opened a row
		}
		for (int i = 0; i < 20 && list.index != row; i++) {
			GameHarness.pressAction(list.index < row ? Canvas.DOWN : Canvas.UP);
		}
		GameHarness.pressAction(Canvas.FIRE);
		GameHarness.pressAction(Canvas.FIRE);
	}

	/** Back from the goods to the map. */
	private void leave() throws Exception {
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() throws Exception {
				return GameHarness.activeScreen() == game.scene;
			}
		}, 3000));
	}

	/** Starts the game if needed and begins a new game (event 0, as the main menu's 新游戏 queues it). */
	private void newGame() throws Exception {
		game = GameHarness.start();
		GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() throws Exception {
				return GameHarness.activeScreen() == game.menuScreen || GameHarness.activeScreen() == game.scene;
			}
		}, 10000);
		if (GameHarness.activeScreen() == game.menuScreen
				&& ((Integer) GameHarness.field(game.menuScreen, "state")).intValue() == 251) {
			GameHarness.press(GameHarness.LEFT_SOFT);
		}
		script(new String[] {"trigger", "0"});
		assertSame(game.scene, GameHarness.activeScreen());
	}

	/** Queues a script command the way the program does and waits until the script has run it. */
	private void script(String[] cmd) throws Exception {
		game.scriptScreen.queueCommands(cmd, false);
		idle();
	}

	/** Waits until the script queue is empty, pressing FIRE through the dialogs it shows. */
	private void idle() throws Exception {
		for (int i = 0; i < 200; i++) {
			Thread.sleep(100);
			GameScriptScreen s = game.scriptScreen;
			if (GameHarness.field(s, "messageBox") != null) {
				GameHarness.press(GameHarness.RIGHT_SOFT);
			} else if (!s.sayBox.isDone()) {
				GameHarness.pressAction(Canvas.FIRE);
			} else if (s.scriptQueue.stack.size == 0 && s.busyDepth == 0 && s.waitFrames == 0) {
				return;
			}
		}
		throw new AssertionError("the script does not come to rest");
	}
}
