package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The script's shop command, the village shopkeeper's goods (buy mode) and the bag (sell mode), both
 * opened by talking to the shopkeeper 店主.
 */
public class ShopTest {
	private GameMain game;

	@Test
	public void buyingChargesThePriceAndSellingPaysHalf() throws Exception {
		newGame();
		int money = game.scriptScreen.money;
		int pills = GameHarness.count(2);
		open(0);
		pick(1); // 回气丹, 15
		assertEquals(money - 15, game.scriptScreen.money);
		assertEquals(pills + 1, GameHarness.count(2));
		leave();

		open(1); // 卖
		// Sells the row that holds 回气丹, found by its place in the shop's list.
		pick(game.shop.goodsList.indexOf(GameData.getItem(2)));
		// Selling pays half the price: 15 / 2 = 7, rounded down by integer division.
		assertEquals(money - 15 + 7, game.scriptScreen.money);
		assertEquals(pills, GameHarness.count(2));
		leave();
	}

	@Test
	public void aFullStackOrTooLittleMoneyBuysNothing() throws Exception {
		newGame();
		// 99 is a full stack, so buying one more is refused with strings[16].
		GameHarness.script(new String[] {"item", "2", "99"});
		int money = game.scriptScreen.money;
		open(0);
		pick(1);
		assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return GameUtil.strings[16].equals(game.scriptScreen.sayBox.text);
			}
		}, 10000));
		assertEquals(money, game.scriptScreen.money);
		assertEquals(99, GameHarness.count(2));

		// 精钢剑 costs 120: the shop queues the SMS money script, which answers unpaid
		GameHarness.idle();
		pick(4);
		assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return "金钱不足，请换取！".equals(game.scriptScreen.sayBox.text);
			}
		}, 10000));
		final Object panel = GameHarness.payScreen();
		GameHarness.press(GameHarness.LEFT_SOFT); // 点播: the send fails
		GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() throws Exception {
				return ((Boolean) GameHarness.field(panel, "sendFailed")).booleanValue();
			}
		}, 10000);
		GameHarness.press(GameHarness.RIGHT_SOFT); // 返回
		assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return "短信未发送\\n无法换取！".equals(game.scriptScreen.sayBox.text);
			}
		}, 10000));
		GameHarness.idle();
		assertEquals(money, game.scriptScreen.money);
		// Goods 11 is 精钢剑; none was added.
		assertEquals(0, GameHarness.count(11));
		leave();
	}

	/** Talks to the shopkeeper (his talk script runs event 2) and answers 买 (0) or 卖 (1). */
	private void open(int answer) throws Exception {
		game.scriptScreen.queueCommands(new String[] {"trigger", "2"}, false);
		GameHarness.waitChoice();
		if (answer == 1) {
			GameHarness.pressAction(Canvas.DOWN);
		}
		GameHarness.pressAction(Canvas.FIRE);
		assertTrue(GameHarness.waitScreen(game.shop));
		// buyMode is static, shared by every shop opened.
		assertEquals(answer == 0, ShopScreen.buyMode);
	}

	/** Waits until the goods take keys (no popup, no pick still going up), moves to the row and buys or sells it. */
	private void pick(int row) throws Exception {
		final ItemList list = goodsAtRest();
		for (int i = 0; i < 20 && list.index != row; i++) {
			// Moves toward the row, at most 20 presses, so a missing row fails the test instead of
			// hanging.
			GameHarness.pressAction(list.index < row ? Canvas.DOWN : Canvas.UP);
		}
		GameHarness.pressAction(Canvas.FIRE);
		assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return list.group == 2; // 确定 / 取消
			}
		}, 10000));
		GameHarness.pressAction(Canvas.FIRE); // 确定
		assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				// pendingAction 1 or a return to group 1 means that the shop has taken the 确定.
				return list.pendingAction == 1 || list.group == 1; // the shop has handled the pick
			}
		}, 10000));
	}

	/** Back from the goods to the map. */
	private void leave() throws Exception {
		goodsAtRest();
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() throws Exception {
				return GameHarness.activeScreen() == game.scene;
			}
		}, 10000));
	}

	/** Waits until the shop shows its goods and takes keys: no popup open, no pick left to go back up from. */
	private ItemList goodsAtRest() throws Exception {
		final ItemList list = (ItemList) GameHarness.field(game.shop, "itemList");
		assertTrue("the goods at rest", GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				GameScriptScreen s = game.scriptScreen;
				// Every check must hold: dialog closed, script queue empty, nothing busy, list
				// back at the goods, no pick pending.
				return s.sayBox.isDone() && s.scriptQueue.stack.size == 0 && s.busyDepth == 0 && list.group == 1
						&& list.pendingAction == 0;
			}
		}, 20000));
		return list;
	}

	private void newGame() throws Exception {
		game = GameHarness.newGame();
	}
}
