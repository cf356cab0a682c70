package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The game menu the menu key opens on the map, and the rules its equipment, items and skills
 * pages rest on. Each test starts on the map with a fresh party (李逍遥 job 1, 林月如 job 2, level 1).
 */
public class GameMenuTest {
	private GameMain game;

	/**
	 * Eight tabs, 0 to 7, with wrap-around: from tab 3, four presses of LEFT give 3 - 4 = -1,
	 * which wraps to 7.
	 */
	@Test
	public void theMenuKeyOpensTheMenuOnTheMapTabsMoveAndTheRightSoftKeyReturns() throws Exception {
		toMapWithParty(50);
		GameHarness.press(GameHarness.LEFT_SOFT);
		assertTrue(waitScreen(game.gameMenu));
		GameHarness.idle();
		assertEquals(1, game.gameMenu.selectedIndex); // party status
		GameHarness.pressAction(Canvas.RIGHT);
		GameHarness.pressAction(Canvas.RIGHT);
		assertEquals(3, game.gameMenu.selectedIndex);
		GameHarness.pressAction(Canvas.LEFT);
		GameHarness.pressAction(Canvas.LEFT);
		GameHarness.pressAction(Canvas.LEFT);
		GameHarness.pressAction(Canvas.LEFT);
		assertEquals(7, game.gameMenu.selectedIndex); // wraps to the QQ lobby
		backToTheMap(1);
	}

	@Test
	public void equipmentChecksJobAndLevelThenEquipsAndUnequips() throws Exception {
		toMapWithParty(50);
		Hero hero = (Hero) game.scriptScreen.activeActors.elementAt(0);
		// Stat 6, part 3 is the attack the weapon changes; 铁剑 adds 5 to it.
		int attack = hero.getStat(6, 3);
		openTab(2);
		GameHarness.pressAction(Canvas.FIRE); // into the slots
		// The refusals are checked in order: 玉箫 fails on the job, then 精钢剑 fails on the level.
		// Neither puts anything in slot 0.
		GameHarness.pressAction(Canvas.FIRE); // slot 0, weapons: 卸下装备, then the goods
		pick(13); // 玉箫, job 2
		GameHarness.expectInfo("职业错误，无法装备");
		pick(11); // 精钢剑, level 5
		GameHarness.expectInfo("等级不足，无法装备");
		assertEquals(0, hero.equipment[0]);
		pick(10); // 铁剑
		assertEquals(10, hero.equipment[0]);
		assertEquals(attack + 5, hero.getStat(6, 3));
		GameHarness.pressAction(Canvas.FIRE); // slot 0 again
		GameHarness.pressAction(Canvas.FIRE); // row 0: 卸下装备
		assertEquals(0, hero.equipment[0]);
		assertEquals(attack, hero.getStat(6, 3));
		backToTheMap(2);
	}

	@Test
	public void itemsHealTheHurtReviveOnlyTheDeadAndAreRefusedAtFullHealth() throws Exception {
		toMapWithParty(50);
		Hero hero = (Hero) game.scriptScreen.activeActors.elementAt(0);
		// HP drops 60 below full, so one 金疮药 (+50) leaves it 10 short and the second one is capped
		// at full.
		GameHarness.script(new String[] {"setproperty", "1", "3", "-60"});
		int hp = hero.getStat(3, 0);
		openTab(3);
		GameHarness.pressAction(Canvas.FIRE); // the categories
		GameHarness.pressAction(Canvas.FIRE); // the consumables
		// The stock runs 3, then 2, then 1. The third use is refused at full health and costs
		// nothing.
		pick(1); // 金疮药 +50
		assertEquals(hp + 50, hero.getStat(3, 0));
		assertEquals(2, GameData.getItem(1).count);
		pick(1);
		pick(1); // at full health
		GameHarness.expectInfo("无法使用！");
		assertEquals(1, GameData.getItem(1).count);
		pick(3); // 还魂丹 on the living
		GameHarness.expectInfo("无法使用！");
		assertEquals(2, GameData.getItem(3).count);

		// After this, the hero is dead, so healing items are refused and only 还魂丹 applies.
		GameHarness.script(new String[] {"state", "0", "-2"}); // everyone at 0 HP is down
		assertTrue(hero.dead);
		pick(1);
		GameHarness.expectInfo("无法使用！");
		assertEquals(1, GameData.getItem(1).count);
		pick(3);
		assertTrue(!hero.dead);
		assertEquals(30, hero.getStat(3, 0)); // from 0
		assertEquals(1, GameData.getItem(3).count);
		backToTheMap(3);
	}

	@Test
	public void aSkillUpgradeNeedsTheHeroLevelAndTheMoneyAndStopsAtTheTopLevel() throws Exception {
		toMapWithParty(50);
		Hero hero = (Hero) game.scriptScreen.activeActors.elementAt(0);
		openTab(4);
		GameHarness.pressAction(Canvas.FIRE); // into the list: 剑气 1/2, next 剑气二重 (level 3, 100)
		GameHarness.pressAction(Canvas.FIRE); // its page
		GameHarness.pressAction(Canvas.FIRE); // 升级
		GameHarness.expectInfo("等级不足！");
		// Adds 2 to level 1, giving the level 3 that 剑气二重 needs.
		GameHarness.script(new String[] {"setproperty", "1", "0", "2"}); // level 3
		GameHarness.pressAction(Canvas.FIRE);
		GameHarness.expectInfo("金钱不足，请换取！"); // then the money offer by SMS, which stays unpaid
		GameHarness.idle();
		assertEquals(20, hero.skillSlots[0]);
		assertEquals(50, game.scriptScreen.money);
		GameHarness.script(new String[] {"money", "100"});
		GameHarness.pressAction(Canvas.FIRE);
		// Skill 20 becomes 22, and the 100 is paid out of 150, leaving 50.
		assertEquals(22, hero.skillSlots[0]);
		assertEquals(50, game.scriptScreen.money);
		GameHarness.pressAction(Canvas.FIRE); // 剑气二重 2/2
		GameHarness.pressAction(Canvas.FIRE);
		GameHarness.expectInfo("已达到最高等级！");
		assertEquals(22, hero.skillSlots[0]);
		backToTheMap(3);
	}

	/**
	 * Starts the game if needed and brings it to the map with a new party of heroes 1 and 2, the bag
	 * holding 金疮药 x3, 还魂丹 x2 and one each of 铁剑, 精钢剑, 玉箫, and the given money.
	 */
	private void toMapWithParty(int money) throws Exception {
		game = GameHarness.started();
		// A count of 0 clears goods that an earlier test in the same running game may have left,
		// so the list holds only these.
		int[][] bag = {{1, 3}, {2, 0}, {3, 2}, {10, 1}, {11, 1}, {12, 0}, {13, 1}};
		GameHarness.newParty(2);
		for (int i = 0; i < bag.length; i++) {
			GameHarness.setCount(bag[i][0], bag[i][1]);
		}
		GameHarness.setMoney(money);
		GameHarness.script(new String[] {"stage", "4", "0"});
		assertTrue(waitScreen(game.scene));
	}

	/** Opens the menu with the menu key and moves to tab n (from the party status, tab 1). */
	private void openTab(int n) throws Exception {
		GameHarness.press(GameHarness.LEFT_SOFT);
		assertTrue(waitScreen(game.gameMenu));
		GameHarness.idle();
		for (int i = 1; i < n; i++) {
			GameHarness.pressAction(Canvas.RIGHT);
		}
		assertEquals(n, game.gameMenu.selectedIndex);
	}

	/** Moves the list cursor to the goods id (the list runs by id) and picks it with FIRE. */
	private void pick(int id) throws Exception {
		Vector list = (Vector) GameHarness.field(game.gameMenu, "itemList");
		int row = -1;
		for (int i = 0; i < list.size(); i++) {
			if (list.elementAt(i) instanceof Goods && ((Goods) list.elementAt(i)).id == id) {
				row = i;
			}
		}
		assertTrue("goods " + id + " listed", row >= 0);
		// The row under the cursor is cursorRow + scrollOffset. Moving one key at a time lets the
		// menu scroll as it would for a player.
		while (game.gameMenu.cursorRow + game.gameMenu.scrollOffset > row) {
			GameHarness.pressAction(Canvas.UP);
		}
		while (game.gameMenu.cursorRow + game.gameMenu.scrollOffset < row) {
			GameHarness.pressAction(Canvas.DOWN);
		}
		GameHarness.pressAction(Canvas.FIRE);
	}

	/** Waits until the menu takes keys, then goes back with the right soft key, n times, to the map. */
	private void backToTheMap(int n) throws Exception {
		GameHarness.idle();
		for (int i = 0; i < n; i++) {
			GameHarness.press(GameHarness.RIGHT_SOFT);
		}
		assertTrue(waitScreen(game.scene));
	}

	private boolean waitScreen(BaseScreen screen) throws Exception {
		return GameHarness.waitScreen(screen);
	}
}
