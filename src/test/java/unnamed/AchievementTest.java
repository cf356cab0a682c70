package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Achievements (/suc.bin) unlock through the script's success command and through the money and
 * level checks, once each, with their rewards.
 */
public class AchievementTest {
	/**
	 * Non-static, so every test sets its own reference through start().
	 */
	private GameMain game;

	@Test
	public void theScriptsSuccessUnlocksAnAchievementOnceWithItsRewards() throws Exception {
		start();
		int money = game.scriptScreen.money;
		int fame = game.scriptScreen.fame;
		GameHarness.script(new String[] {"success", "0", "1", "1"}); // 初出茅庐: 100 两, fame 10, a 金疮药
		assertEquals(1, game.statusPanel.states[0]);
		assertEquals(money + 100, game.scriptScreen.money);
		assertEquals(fame + 10, game.scriptScreen.fame);
		// Two: the one start() leaves, plus the reward.
		assertEquals(2, GameData.getItem(1).count);
		// A second success for the same achievement pays nothing: money and fame stay at their
		// first-unlock values.
		GameHarness.script(new String[] {"success", "0", "1", "1"});
		assertEquals(money + 100, game.scriptScreen.money);
		assertEquals(fame + 10, game.scriptScreen.fame);
	}

	@Test
	public void moneyAndLevelChangesCheckTheirGroups() throws Exception {
		start();
		// 999 is one short of the 1000 两 goal, so the state stays 0 while progress records the
		// amount.
		GameHarness.script(new String[] {"money", "999"});
		assertEquals(0, game.statusPanel.states[2]); // 腰缠万贯: 1000 两
		assertEquals(999, game.statusPanel.progress[2]);
		int fame = game.scriptScreen.fame;
		GameHarness.script(new String[] {"money", "1"});
		assertEquals(1, game.statusPanel.states[2]);
		assertEquals(fame + 20, game.scriptScreen.fame);
		assertEquals(2, GameData.getItem(2).count);
		assertEquals(0, game.statusPanel.states[4]); // 富甲一方: 5000 两

		GameHarness.script(new String[] {"setproperty", "1", "0", "4"}); // level 1 -> 5: 小有所成, 200 两
		assertEquals(1, game.statusPanel.states[1]);
		// 1000 from the two money steps above, plus the level reward of 200.
		assertEquals(1000 + 200, game.scriptScreen.money);
		assertEquals(0, game.statusPanel.states[3]); // 名动江湖: level 10
		assertEquals(5, game.statusPanel.progress[3]);
	}

	/** Starts the game if needed; a new hero 1, no money, one 金疮药 and one 回气丹, no achievement reached. */
	private void start() throws Exception {
		game = GameHarness.started();
		GameHarness.newParty(1);
		GameHarness.setMoney(0);
		for (int id = 1; id <= 2; id++) {
			GameHarness.setCount(id, 1);
		}
		// Runs last, so an achievement reached by the setup's money or item commands is cleared
		// again.
		game.statusPanel.resetAll();
	}
}
