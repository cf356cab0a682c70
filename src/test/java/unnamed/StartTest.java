package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * "starts…" sorts before "the…", so the first test starts the game that the second reuses.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the start comes first, then help from the main menu
public class StartTest {
	@Test
	public void startsThroughTheSoundPromptToTheMainMenu() throws Exception {
		final GameMain game = GameHarness.start();
		assertSame(game, Config.instance);
		assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() throws Exception {
				// State 251 is the sound prompt; after 开启 the state becomes 1.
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

	@Test
	public void theHelpPageShowsItsTextInLinesThatHoldAllThatFits() throws Exception {
		final GameMain game = GameHarness.toMainMenu();
		ItemList cursor = (ItemList) GameHarness.field(game.menuScreen, "menuCursor");
		String[] codes = (String[]) GameHarness.field(game.menuScreen, "menuCodes");
		for (int i = 0; i < 10 && !"3".equals(codes[cursor.index]); i++) {
			GameHarness.pressAction(Canvas.DOWN);
		}
		GameHarness.pressAction(Canvas.FIRE);
		assertTrue(GameHarness.waitFor(() -> game.topScreen == game.pageScreen && GameHarness.field(game.pageScreen, "view") != null, 5000));
		Object view = GameHarness.field(game.pageScreen, "view");
		String text = (String) GameHarness.field(view, "text");
		int[] bounds = (int[]) GameHarness.field(view, "lineBounds");
		int width = ((Integer) GameHarness.field(view, "width")).intValue();
		int wrapped = 0;
		// lineBounds holds a start and an end for each line. i + 3 < length makes sure the next
		// line's pair exists.
		for (int i = 0; i + 3 < bounds.length; i += 2) {
			if (bounds[i + 2] == bounds[i + 1]) { // wrapped on width: the next line goes on at the character that did not fit
				int used = 0;
				// Sums the widths from start to end, the character that did not fit included; the
				// total must be over the width.
				for (int c = bounds[i]; c <= bounds[i + 1]; c++) {
					used += BaseScreen.charWidth(text.charAt(c));
				}
				assertTrue("line " + i / 2 + " ends before a character that fits", used > width);
				wrapped++;
			}
		}
		assertTrue(wrapped > 0);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertTrue(GameHarness.waitFor(() -> game.topScreen == game.scriptScreen, 5000));
	}
}
