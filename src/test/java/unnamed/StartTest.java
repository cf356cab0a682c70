package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void startsThroughTheSoundPromptToTheMainMenu() throws Exception {
		final GameMain game = GameHarness.start();
		assertSame(game, Config.instance);
		assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() throws Exception {
				return GameHarness.activeScreen() == game.menuScreen
						&& ((Integer) GameHarness.field(game.menuScreen, "state")).intValue() == 251
						&& GameHarness.takesKeys(); // the menu has finished loading
			}
		}, 10000));
		GameHarness.press(GameHarness.LEFT_SOFT); // 开启
		assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() throws Exception {
				return ((Integer) GameHarness.field(game.menuScreen, "state")).intValue() == 1;
			}
		}, 5000));
		assertFalse(game.audio.isMuted());
		assertEquals(game.scriptScreen, game.topScreen);
	}
}
