package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Issue 8: the script's fight command, played with the keys: attacks, skills, enemy turns, victory, defeat.
 * The fights are the village fighter's: 山贼 (50) and 恶狼 (51), no paid offers.
 */
public class BattleTest {
	private static final String[] FIGHT = {"fight", "0", "0", "-100", "2", "50", "51"};

	private GameMain game;

	@Test
	public void aBattleWonByAttacksGivesExpGoldAndALevel() throws Exception {
		newGame();
		Hero hero = (Hero) game.scriptScreen.activeActors.elementAt(0);
		int money = game.scriptScreen.money;
		int potions = count(1);
		int pills = count(2);
		fight();
		while (attack()) {
		}
		idle();
		assertSame(game.scene, GameHarness.activeScreen());
		assertEquals(1, game.scriptScreen.branchResult);
		assertEquals(money + 30 + 20, game.scriptScreen.money);
		// 6 + 4 exp: level 1 needs thresholds[1] = 5, the rest stays; a level heals to the new maximum.
		assertEquals(2, hero.getStat(0, 0));
		assertEquals(6 + 4 - GameConstants.thresholds[1], hero.getStat(1, 0));
		assertEquals(100 + GameUtil.statTable[hero.job][0], hero.getStat(2, 3));
		assertEquals(hero.getStat(2, 3), hero.getStat(3, 0));
		// drops: 金疮药 (50%) from the bandit, 回气丹 (30%) from the wolf, one at most each
		assertTrue(count(1) - potions == 0 || count(1) - potions == 1);
		assertTrue(count(2) - pills == 0 || count(2) - pills == 1);
	}

	@Test
	public void attacksHurtByAttackLessDefenceAndSkillsCostTheirMp() throws Exception {
		newGame();
		script(new String[] {"state", "-1", "7"});
		final Hero hero = (Hero) game.scriptScreen.activeActors.elementAt(0);
		fight();
		final Hero bandit = (Hero) ((Vector) GameHarness.field(game.battle, "fighters")).elementAt(1);

		// 剑气 (the first skill, on the first enemy): MP 7 - 5; power 20 + spell 6 - spell defence 1
		assertTrue(playerTurn());
		GameHarness.pressAction(Canvas.FIRE);
		GameHarness.pressAction(Canvas.RIGHT);
		GameHarness.pressAction(Canvas.FIRE);
		GameHarness.pressAction(Canvas.FIRE);
		GameHarness.pressAction(Canvas.FIRE);
		assertEquals(2, hero.getStat(5, 0));
		assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() throws Exception {
				return bandit.getStat(3, 0) == 40 - 25 && shows(25);
			}
		}, 5000));

		// 2 MP is too little: the skill is refused and the turn stays
		assertTrue(playerTurn());
		GameHarness.pressAction(Canvas.FIRE);
		GameHarness.pressAction(Canvas.RIGHT);
		GameHarness.pressAction(Canvas.FIRE);
		GameHarness.pressAction(Canvas.FIRE);
		assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return GameUtil.messages[8].equals(game.scriptScreen.sayBox.text);
			}
		}, 3000));
		assertEquals(2, hero.getStat(5, 0));
		assertEquals(-1, ((Integer) GameHarness.field(game.battle, "selectedSkill")).intValue());

		// a plain attack: attack 12 - defence 2, plus at most a tenth of it
		final int hp = bandit.getStat(3, 0);
		while (!game.scriptScreen.sayBox.isDone() || game.scriptScreen.busyDepth > 1) {
			GameHarness.pressAction(Canvas.FIRE); // closes the message
		}
		GameHarness.press(GameHarness.RIGHT_SOFT); // back to the commands
		GameHarness.pressAction(Canvas.LEFT); // 攻击
		GameHarness.pressAction(Canvas.FIRE);
		GameHarness.pressAction(Canvas.FIRE);
		assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() throws Exception {
				return bandit.getStat(3, 0) < hp;
			}
		}, 5000));
		int damage = hp - bandit.getStat(3, 0);
		assertTrue("damage " + damage, damage == 10 || damage == 11);
		while (attack()) {
		}
		idle();
	}

	@Test
	public void aLostBattleReturnsToTheMapWithResultZero() throws Exception {
		newGame();
		script(new String[] {"state", "1", "-1"});
		fight();
		while (attack()) {
		}
		idle();
		assertSame(game.scene, GameHarness.activeScreen());
		assertEquals(0, game.scriptScreen.branchResult);
		assertTrue(((Hero) game.scriptScreen.activeActors.elementAt(0)).dead);
		script(new String[] {"state", "-1", "-1"});
	}

	private int count(int id) {
		Goods goods = GameData.getItem(id);
		return GameData.hasGoods(id, 1) ? goods.count : 0;
	}

	/** Whether a floating number of the value is on the battle screen. */
	private boolean shows(int value) throws Exception {
		Vector effects = (Vector) GameHarness.field(game.battle, "effects");
		for (int i = 0; i < effects.size(); i++) {
			if (((Effect) effects.elementAt(i)).goodsId == value) {
				return true;
			}
		}
		return false;
	}

	/** Queues the fight and waits until the battle waits for its first command. */
	private void fight() throws Exception {
		game.scriptScreen.queueCommands(FIGHT, false);
		assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() throws Exception {
				return GameHarness.activeScreen() == game.battle;
			}
		}, 5000));
		assertTrue(playerTurn());
	}

	/** Attacks the first living enemy with the hero whose turn it is; false once the battle is over. */
	private boolean attack() throws Exception {
		if (!playerTurn()) {
			return false;
		}
		GameHarness.pressAction(Canvas.FIRE); // the commands
		GameHarness.pressAction(Canvas.FIRE); // 攻击
		GameHarness.pressAction(Canvas.FIRE); // the enemy
		return true;
	}

	/** Waits until the battle takes a command (true) or has ended (false), closing its messages. */
	private boolean playerTurn() throws Exception {
		for (int i = 0; i < 400; i++) {
			if (GameHarness.activeScreen() != game.battle) {
				return false;
			}
			if (!game.scriptScreen.sayBox.isDone()) {
				GameHarness.pressAction(Canvas.FIRE);
			} else if (loaded() && ((Byte) GameHarness.field(game.battle, "battlePhase")).intValue() == 0
					&& !((Boolean) GameHarness.field(game.battle, "enemyTurn")).booleanValue()
					&& !((Boolean) GameHarness.field(game.battle, "actionLocked")).booleanValue()
					&& ((Vector) GameHarness.field(game.battle, "messages")).size() == 0
					&& game.scriptScreen.busyDepth <= 1) {
				return true;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("the battle does not come to a player's turn");
	}

	/** Whether loadBattle has put every fighter in place. */
	private boolean loaded() throws Exception {
		Vector fighters = (Vector) GameHarness.field(game.battle, "fighters");
		int enemies = ((Integer) GameHarness.field(game.battle, "enemyCount")).intValue();
		return fighters != null && enemies > 0
				&& fighters.size() == ((Integer) GameHarness.field(game.battle, "playerCount")).intValue() + enemies;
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
