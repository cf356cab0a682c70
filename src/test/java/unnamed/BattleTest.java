package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The script's fight command, played with the keys: attacks, skills, enemy turns, victory, defeat.
 * The fights are the village fighter's: 山贼 (50) and 恶狼 (51), or 高手 (52), no paid offers; and the field wolf.
 */
public class BattleTest {
	/**
	 * Ends with the enemy ids 50 and 51; the other arguments are passed as they stand.
	 */
	private static final String[] FIGHT = {"fight", "0", "0", "-100", "2", "50", "51"};

	private GameMain game;

	@Test
	public void aBattleWonByAttacksGivesExpGoldAndALevel() throws Exception {
		game = GameHarness.newGame();
		Hero hero = (Hero) game.scriptScreen.activeActors.elementAt(0);
		int money = game.scriptScreen.money;
		int potions = GameHarness.count(1);
		int pills = GameHarness.count(2);
		fight();
		while (attack()) {
		}
		GameHarness.idle();
		assertSame(game.scene, GameHarness.activeScreen());
		assertEquals(1, game.scriptScreen.branchResult);
		// 30 and 20 from the two defeated enemies.
		assertEquals(money + 30 + 20, game.scriptScreen.money);
		// 6 + 4 exp: level 1 needs thresholds[1] = 5, the rest stays; a level heals to the new maximum.
		assertEquals(2, hero.getStat(0, 0));
		assertEquals(6 + 4 - GameConstants.thresholds[1], hero.getStat(1, 0));
		// The maximum grows from 100 by the job's first statTable entry, and the current value is
		// healed up to it.
		assertEquals(100 + GameUtil.statTable[hero.job][0], hero.getStat(2, 3));
		assertEquals(hero.getStat(2, 3), hero.getStat(3, 0));
		// drops: 金疮药 (50%) from the bandit, 回气丹 (30%) from the wolf, one at most each
		assertTrue(GameHarness.count(1) - potions == 0 || GameHarness.count(1) - potions == 1);
		assertTrue(GameHarness.count(2) - pills == 0 || GameHarness.count(2) - pills == 1);
	}

	@Test
	public void attacksHurtByAttackLessDefenceAndSkillsCostTheirMp() throws Exception {
		game = GameHarness.newGame();
		// Gives the hero the 7 MP that the skill checks below start from.
		GameHarness.script(new String[] {"state", "-1", "7"});
		final Hero hero = (Hero) game.scriptScreen.activeActors.elementAt(0);
		fight();
		final Hero bandit = (Hero) ((Vector) GameHarness.field(game.battle, "fighters")).elementAt(1);

		// 剑气 (the first skill, on the first enemy): MP 7 - 5; power 20 + spell 6 - spell defence 1
		assertTrue(GameHarness.playerTurn());
		// FIRE opens the commands, RIGHT moves to the skills, then FIRE for the skill list, the
		// first skill and the first enemy.
		GameHarness.pressAction(Canvas.FIRE);
		GameHarness.pressAction(Canvas.RIGHT);
		GameHarness.pressAction(Canvas.FIRE);
		GameHarness.pressAction(Canvas.FIRE);
		GameHarness.pressAction(Canvas.FIRE);
		assertEquals(2, hero.getStat(5, 0));
		assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() throws Exception {
				// 40 - 25 = 15 HP left; the floating 25 must show too, not only the HP change.
				return bandit.getStat(3, 0) == 40 - 25 && shows(25);
			}
		}, 5000));

		// 2 MP is too little: the skill is refused and the turn stays
		assertTrue(GameHarness.playerTurn());
		// The same path one FIRE short: the refusal comes when the skill is picked, before a
		// target is asked for.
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
		// -1: no skill stays chosen after the refusal.
		assertEquals(-1, ((Integer) GameHarness.field(game.battle, "selectedSkill")).intValue());

		// a plain attack: attack 12 - defence 2, plus at most a tenth of it
		final int hp = bandit.getStat(3, 0);
		assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() throws Exception {
				// Waits for the refusal to close by itself; a key pressed on it would stay latched
				// and act on the battle.
				return game.scriptScreen.sayBox.isDone() && game.scriptScreen.busyDepth <= 1
						&& ((Vector) GameHarness.field(game.battle, "messages")).size() == 0; // the message has closed by itself
			}
		}, 10000));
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
		// 12 - 2 = 10, plus a tenth of 10 at most, so only 10 or 11.
		assertTrue("damage " + damage, damage == 10 || damage == 11);
		while (attack()) {
		}
		GameHarness.idle();
	}

	@Test
	public void anEnemysGroupHealHealsItsOwnSideThoughTheSidesDifferInSize() throws Exception {
		game = GameHarness.newGame();
		Goods heal = GameData.getItem(21); // 疗伤, cast here by the bandit as a heal of all its side (type 21)
		// Kept for the finally below: the goods are shared by every test in the run.
		byte type = heal.type;
		heal.type = 21;
		try {
			fight(); // one hero against 山贼 and 恶狼
			Hero bandit = (Hero) ((Vector) GameHarness.field(game.battle, "fighters")).elementAt(1);
			// The only skill, so the bandit's turn has to cast the heal.
			bandit.skillSlots = new short[] {21};
			attack(); // the hero hits the bandit, whose turn then heals him and the wolf
			assertTrue(GameHarness.playerTurn());
			// Full HP after the hero's hit shows the heal reached the bandit's own side, which has
			// two fighters to the heroes' one.
			assertEquals(bandit.getStat(2, 3), bandit.getStat(3, 0));
		} finally {
			heal.type = type;
		}
		// Finishes the fight so the next test finds the script at rest.
		while (attack()) {
		}
		GameHarness.idle();
	}

	@Test
	public void aBoutLostToTheMasterRunsTheDefeatBranchAndTheNextFightGoesOn() throws Exception {
		game = GameHarness.newGame();
		game.scriptScreen.queueCommands(new String[] {"trigger", "3"}, false); // the fighter 武师
		GameHarness.waitChoice();
		GameHarness.pressAction(Canvas.DOWN);
		GameHarness.pressAction(Canvas.FIRE); // 挑战高手: 高手 (52), no revive
		assertTrue(GameHarness.waitFor(() -> GameHarness.activeScreen() == game.battle, 10000));
		while (attack()) {
		}
		assertTrue(GameHarness.waitFor(() -> "还需多加练习啊。".equals(game.scriptScreen.sayBox.text), 10000));
		GameHarness.idle();
		assertSame(game.scene, GameHarness.activeScreen());
		assertEquals(0, game.scriptScreen.branchResult);
		Hero hero = (Hero) game.scriptScreen.activeActors.elementAt(0);
		// A defeat by the master leaves the hero alive and at full HP.
		assertFalse(hero.dead);
		assertEquals(hero.getStat(2, 3), hero.getStat(3, 0));
		fight(); // takes commands again
		while (attack()) {
		}
		GameHarness.idle();
		assertEquals(1, game.scriptScreen.branchResult);
	}

	@Test
	public void theFieldWolfFightsOnceAndIsGoneAfterTheWin() throws Exception {
		game = GameHarness.newGame();
		GameHarness.script(new String[] {"scene", "2", "9", "7", "0"}); // in the field, below the wolf 恶狼's ground
		final SayBox box = game.scriptScreen.sayBox;
		// Stops stepping as soon as a dialog opens; four steps up from row 7 reach row 3.
		for (int i = 0; i < 4 && box.isDone(); i++) { // up to the wolf's home (9, 3)
			GameHarness.pressAction(Canvas.UP);
			// Lets each step's walk finish before the next press.
			Thread.sleep(300);
		}
		assertTrue("the wolf meets the hero", GameHarness.waitFor(() -> !box.isDone(), 60000));
		assertTrue(GameHarness.waitFor(() -> {
			if (!box.isDone()) {
				GameHarness.pressAction(Canvas.FIRE); // 嗷呜——！
			}
			return GameHarness.activeScreen() == game.battle;
		}, 10000));
		while (attack()) {
		}
		GameHarness.idle();
		assertSame(game.scene, GameHarness.activeScreen());
		assertEquals(1, game.scriptScreen.branchResult);
		// Actor 2 is removed from the scene after the win, so the fight happens only once.
		assertNull(game.scene.getActor(2));
	}

	/** Whether a floating number of the value is on the battle screen. */
	private boolean shows(int value) throws Exception {
		Vector effects = (Vector) GameHarness.field(game.battle, "effects");
		for (int i = 0; i < effects.size(); i++) {
			if (((Effect) effects.elementAt(i)).value == value) {
				return true;
			}
		}
		return false;
	}

	private void fight() throws Exception {
		GameHarness.fight(FIGHT);
	}

	/** Attacks the first living enemy with the hero whose turn it is; false once the battle is over. */
	private boolean attack() throws Exception {
		// False also when the battle screen has already closed.
		if (!GameHarness.playerTurn()) {
			return false;
		}
		GameHarness.pressAction(Canvas.FIRE); // the commands
		GameHarness.pressAction(Canvas.FIRE); // 攻击
		GameHarness.pressAction(Canvas.FIRE); // the enemy
		return true;
	}
}
