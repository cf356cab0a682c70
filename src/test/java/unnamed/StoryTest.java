package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * A new game from the main menu to the map, and the rules the script runs by.
 */
public class StoryTest {
	private GameMain game;

	@Test
	public void newGameFromTheMainMenuReachesTheVillageAndTheHeroWalks() throws Exception {
		game = GameHarness.toMainMenu();
		final ItemList cursor = (ItemList) GameHarness.field(game.menuScreen, "menuCursor");
		// LEFT goes back to group 1, then UP moves to 新游戏 at index 0.
		while (cursor.group != 1 || cursor.index != 0) {
			GameHarness.pressAction(cursor.group != 1 ? Canvas.LEFT : Canvas.UP);
		}
		GameHarness.pressAction(Canvas.FIRE); // 新游戏
		assertTrue(GameHarness.waitScreen(game.scene));
		GameHarness.idle();

		assertSame(game.scene, GameHarness.activeScreen());
		assertEquals(1, game.scene.sceneId);
		assertEquals(1, ((Hero) game.scriptScreen.activeActors.elementAt(0)).id);
		assertEquals(100, game.scriptScreen.money);
		Actor hero = game.scene.getActor(0);
		assertEquals(6, hero.tileX);
		assertEquals(12, hero.tileY);
		GameHarness.pressAction(Canvas.UP);
		waitStill(hero);
		assertEquals(11, hero.tileY);
	}

	@Test
	public void theCollisionLayerStopsTheHero() throws Exception {
		onTheMap();
		GameHarness.script(new String[] {"scene", "1", "7", "12", "1"}); // beside the pond
		assertTrue(GameHarness.waitScreen(game.scene));
		Actor hero = game.scene.getActor(0);
		GameHarness.pressAction(Canvas.RIGHT);
		waitStill(hero);
		// The tile to the right is blocked, so x stays at 7. LEFT then moves, which shows the key
		// was taken.
		assertEquals(7, hero.tileX);
		GameHarness.pressAction(Canvas.LEFT);
		waitStill(hero);
		assertEquals(6, hero.tileX);
	}

	@Test
	public void aFalseIfSkipsToItsOwnEndPastNestedBlocks() throws Exception {
		onTheMap();
		GameHarness.script(new Object[] {new String[] {"var", "mem[1]=0;mem[2]=0;mem[3]=0"},
				new String[] {"if", "mem[1]==1"}, new String[] {"var", "mem[2]=5"},
				new String[] {"if", "1"}, new String[] {"var", "mem[2]=6"}, new String[] {"end"},
				new String[] {"var", "mem[2]=7"}, new String[] {"end"},
				new String[] {"if", "mem[1]==0"}, new String[] {"var", "mem[3]=8"}, new String[] {"end"}});
		// mem[2] stays 0: the false outer if skips the nested if, both ends and mem[2]=7. mem[3]=8
		// shows that running resumes after the outer end.
		assertEquals(0, game.scriptScreen.memoryCells[2]);
		assertEquals(8, game.scriptScreen.memoryCells[3]);
	}

	@Test
	public void aStepTriggerWhoseBlockOpensWithAnIfTellsWhetherTheBlockRuns() throws Exception {
		onTheMap();
		GameHarness.script(new Object[] {new String[] {"var", "mem[4]=1;mem[5]=0"},
				new String[] {"aplace", "1", "0", "0", "if,mem[4]==1/var,mem[5]=9/end"}});
		assertTrue(game.scriptScreen.triggerEvent(0, 0));
		GameHarness.idle();
		assertEquals(9, game.scriptScreen.memoryCells[5]);
		GameHarness.script(new String[] {"var", "mem[4]=0;mem[5]=0"});
		// A false opening if means the block does not run, and triggerEvent returns false.
		assertFalse(game.scriptScreen.triggerEvent(0, 0));
		GameHarness.idle();
		assertEquals(0, game.scriptScreen.memoryCells[5]);
	}

	@Test
	public void aDialogKeepsADoubleDollarThatNamesNoProperty() throws Exception {
		onTheMap();
		game.scriptScreen.queueCommands(new String[] {"say", "-1", "十两$$银子"}, false);
		assertTrue(GameHarness.waitFor(() -> "十两$$银子".equals(game.scriptScreen.sayBox.text), 5000));
		GameHarness.idle();
	}

	@Test
	public void queuedInFrontRunsBeforeWhatWaitsAndAppendedRunsAfter() throws Exception {
		onTheMap();
		GameHarness.script(new String[] {"var", "mem[4]=0"});
		final GameScriptScreen s = game.scriptScreen;
		s.queueCommands(new Object[] {new String[] {"delay", "20"}, new String[] {"var", "mem[4]=mem[4]*10+1"}}, false);
		assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				// The waiting delay holds one command, mem[4]*10+1, on the stack.
				return s.waitFrames > 0 && s.scriptQueue.stack.size == 1; // the delay holds the rest
			}
		}, 3000));
		s.queueCommands(new String[] {"var", "mem[4]=mem[4]*10+3"}, false);
		s.queueCommands(new String[] {"var", "mem[4]=mem[4]*10+2"}, true);
		GameHarness.idle();
		// 0*10+2 = 2, then 2*10+1 = 21, then 21*10+3 = 213: front-queued, then waiting, then
		// appended.
		assertEquals(213, s.memoryCells[4]);
	}

	@Test
	public void aOnceEventRunsOnceAndARepeatableOneEveryTime() throws Exception {
		onTheMap();
		int party = game.scriptScreen.activeActors.size();
		GameHarness.script(new Object[] {new String[] {"trigger", "13"}, new String[] {"trigger", "13"}}); // 林月如 joins
		// Event 13 runs once: two triggers add one hero.
		assertEquals(party + 1, game.scriptScreen.activeActors.size());
		int herbs = GameData.hasGoods(1, 1) ? GameData.getItem(1).count : 0;
		GameHarness.script(new Object[] {new String[] {"trigger", "9"}, new String[] {"trigger", "9"}}); // the herb gatherer
		// Event 9 repeats: two triggers give two herbs.
		assertEquals(herbs + 2, GameData.getItem(1).count);
	}

	@Test
	public void theKeypadAndTheTouchPadWalkTalkAndMoveTheChoice() throws Exception {
		onTheMap();
		GameHarness.script(new String[] {"scene", "1", "3", "8", "0"}); // two tiles below the fighter 武师
		assertTrue(GameHarness.waitScreen(game.scene));
		Actor hero = game.scene.getActor(0);
		GameHarness.press(Canvas.KEY_NUM2);
		waitStill(hero);
		assertEquals(7, hero.tileY);
		click(120, 160); // the touch pad's centre: talk
		GameHarness.waitChoice();
		for (int i = 0; i < 3; i++) {
			GameHarness.press(Canvas.KEY_NUM8);
		}
		// Three presses of 8 move the choice from 0 to 3.
		assertEquals(3, game.scriptScreen.sayBox.choiceIndex);
		GameHarness.press(Canvas.KEY_NUM5); // 算了
		GameHarness.idle();
		assertEquals(3, game.scriptScreen.branchResult);
		assertSame(game.scene, GameHarness.activeScreen());
		click(120, 300); // the touch pad's bottom: walk down
		waitStill(hero);
		assertEquals(8, hero.tileY);
	}

	private void click(int x, int y) throws InterruptedException {
		GameHarness.canvas().pointerPressed(x, y);
		Thread.sleep(150);
		GameHarness.canvas().pointerReleased(x, y);
		Thread.sleep(150);
	}

	private void onTheMap() throws Exception {
		game = GameHarness.newGame();
	}

	private void waitStill(final Actor actor) throws Exception {
		// Gives the step time to start, or the stillness check would pass at once.
		Thread.sleep(100);
		assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				// A tile is 24 pixels; the actor is still once its pixel place equals tile × 24
				// and no step is left.
				return actor.stepCount == 0 && actor.pixelX == actor.tileX * 24 && actor.pixelY == actor.tileY * 24;
			}
		}, 3000));
	}
}
