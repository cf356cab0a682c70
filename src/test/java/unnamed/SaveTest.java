package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * A game in progress saved into a slot comes back, as saved, through the main menu's 继续.
 */
public class SaveTest {
	private GameMain game;

	@Test
	public void aSavedGameContinuesFromItsSlotOnTheMainMenu() throws Exception {
		game = GameHarness.toMainMenu();
		GameHarness.script(new String[] {"trigger", "0"}); // 新游戏, as the main menu starts it
		GameHarness.script(new String[] {"money", "37"});
		GameHarness.script(new String[] {"item", "2", "2"});
		// Starts an effect, so the snapshot's effect lines have something to compare.
		GameHarness.script(new String[] {"seffect", "1", "3", "50"});
		// Moving the hero makes the saved place differ from the start tile.
		stepHero();
		GameHarness.script(new String[] {"save", "2"});
		// A branchResult of 1 tells that the save succeeded.
		assertEquals(1, game.scriptScreen.branchResult);
		String saved = snapshot();

		// The game goes on and changes, then the player goes back to the main menu.
		GameHarness.script(new String[] {"money", "500"});
		GameHarness.script(new String[] {"item", "2", "-2"});
		GameHarness.script(new String[] {"item", "10", "1"});
		GameHarness.script(new String[] {"seffect", "-1"});
		GameHarness.script(new String[] {"aplayer", "2"});
		GameHarness.script(new String[] {"baplayer", "1"}); // kept in the reserve
		stepHero();
		// Proves the state really changed, so the equality after loading shows a restore and not
		// an untouched game.
		assertNotEquals(saved, snapshot());
		game = GameHarness.toMainMenu();

		// 继续 lists the slots by date; the second is the one saved.
		Vector slots = (Vector) GameHarness.field(game.menuScreen, "secondaryItems");
		// Script slot 2 is row 1, since the list and dateStamps count from 0. The row's name is
		// the save's date.
		assertEquals(game.scriptScreen.dateStamps[1], ((Goods) slots.elementAt(1)).name);
		assertTrue(((Goods) slots.elementAt(1)).name.matches("\\d{4}/\\d+/\\d+  \\d+:\\d\\d"));
		pickSlot(1);
		GameHarness.idle();
		assertSame(game.scene, GameHarness.activeScreen());
		assertEquals(saved, snapshot());
	}

	@Test
	public void anEmptySlotShowsTheInvalidSaveMessage() throws Exception {
		game = GameHarness.toMainMenu();
		// Slot 2 is record 3, because record ids count from 1. The guard skips setRecord when that
		// record does not exist yet.
		RecordStore slots = RecordStore.openRecordStore("record8", true);
		if (slots.getNumRecords() >= 3) {
			slots.setRecord(3, new byte[4], 0, 4); // the empty slot saveGame writes
		}
		slots.closeRecordStore();
		// Event 100's state flips on every load, so keeping its value shows that no load ran.
		boolean afterLoad = GameData.isEventEnabled(100); // event 100 runs after a load, and flips
		pickSlot(2);
		// Waits for the say box to open before reading its text.
		assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return !game.scriptScreen.sayBox.isDone();
			}
		}, 3000));
		assertEquals(GameUtil.messages[25], game.scriptScreen.sayBox.text);
		GameHarness.idle();
		assertEquals(GameUtil.messages[25], game.scriptScreen.sayBox.text); // and nothing tells of a load
		assertEquals(afterLoad, GameData.isEventEnabled(100));
		assertSame(game.menuScreen, GameHarness.activeScreen());
		GameHarness.press(GameHarness.RIGHT_SOFT); // back to the first menu
	}

	@Test
	public void theGameMenuSavesWhereTheSceneAllowsItAndItAndTheScriptLoadTheSlotBack() throws Exception {
		game = GameHarness.toMainMenu();
		GameHarness.script(new String[] {"trigger", "0"});
		GameHarness.script(new String[] {"money", "11"});
		stepHero();
		systemCommand(0); // 存储进度
		GameHarness.expectInfo("存档成功");
		String saved = snapshot();
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.script(new String[] {"money", "22"});
		stepHero();
		GameHarness.script(new String[] {"cansave", "0"});
		systemCommand(0); // refused here: the slot keeps the game saved above
		GameHarness.expectInfo("无法存档");
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		// Slot 1 holds what the menu saved above, the 11-money game, not the refused one.
		GameHarness.script(new String[] {"load", "1"});
		assertEquals(1, game.scriptScreen.branchResult);
		assertEquals(saved, snapshot());
		GameHarness.script(new String[] {"money", "33"});
		stepHero();
		systemCommand(1); // 读取进度
		GameHarness.idle();
		assertSame(game.scene, GameHarness.activeScreen());
		assertEquals(saved, snapshot());
	}

	/** Opens the game menu's 系统 page on the map and picks the row. */
	private void systemCommand(int row) throws Exception {
		assertTrue(GameHarness.waitScreen(game.scene));
		GameHarness.press(GameHarness.LEFT_SOFT);
		assertTrue(GameHarness.waitScreen(game.gameMenu));
		GameHarness.idle();
		// Stops after 8 presses, so a missing 系统 tab fails the assert instead of looping.
		for (int i = 0; i < 8 && game.gameMenu.selectedIndex != 6; i++) {
			GameHarness.pressAction(Canvas.RIGHT);
		}
		GameHarness.pressAction(Canvas.FIRE);
		for (int i = 0; i < row; i++) {
			GameHarness.pressAction(Canvas.DOWN);
		}
		// On the 系统 page the picked row is the scrollOffset.
		assertEquals(row, game.gameMenu.scrollOffset);
		GameHarness.pressAction(Canvas.FIRE);
	}

	/** 继续, then the given slot (0-2), moving the menu's cursor a key at a time. */
	private void pickSlot(int slot) throws Exception {
		final ItemList cursor = (ItemList) GameHarness.field(game.menuScreen, "menuCursor");
		assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return cursor.pendingAction == 0 && cursor.group == 1; // a finished pick has gone back up
			}
		}, 10000));
		// Retries the pick up to 5 times, because a key may be spent closing a popup before the
		// list opens.
		for (int i = 0; i < 5 && cursor.group == 1; i++) { // 继续 (a key may go to a closing popup)
			for (int k = 0; k < 10 && cursor.index != 1; k++) {
				GameHarness.pressAction(Canvas.DOWN);
			}
			GameHarness.pressAction(Canvas.FIRE);
			GameHarness.waitFor(new GameHarness.Condition() {
				public boolean holds() {
					return cursor.group == 2;
				}
			}, 1000);
		}
		assertEquals(2, cursor.group);
		for (int i = 0; i < 10 && cursor.index != slot; i++) {
			GameHarness.pressAction(Canvas.DOWN);
		}
		assertEquals(slot, cursor.index);
		GameHarness.pressAction(Canvas.FIRE);
	}

	/** Walks the hero one free tile. */
	private void stepHero() throws Exception {
		assertTrue(GameHarness.waitScreen(game.scene));
		final Actor hero = game.scene.getActor(0);
		final int x = hero.tileX;
		final int y = hero.tileY;
		int[] ways = {Canvas.RIGHT, Canvas.DOWN, Canvas.LEFT, Canvas.UP};
		// Tries each direction until one tile is free.
		for (int i = 0; i < ways.length && hero.tileX == x && hero.tileY == y; i++) {
			GameHarness.pressAction(ways[i]);
			GameHarness.waitFor(new GameHarness.Condition() {
				public boolean holds() {
					return hero.tileX != x || hero.tileY != y;
				}
			}, 3000);
		}
		assertFalse(hero.tileX == x && hero.tileY == y);
		GameHarness.idle();
	}

	/** What a save keeps: party and stats, bag, money, events, achievements, scene and place, rain. */
	private String snapshot() throws Exception {
		GameScriptScreen s = game.scriptScreen;
		StringBuffer b = new StringBuffer();
		b.append("money ").append(s.money).append(' ').append(s.points).append(' ').append(s.fame);
		heroes(b, "party", s.activeActors);
		heroes(b, "reserve", (Vector) GameHarness.field(s, "inactiveActors"));
		TreeMap bag = new TreeMap();
		for (Enumeration e = table("bag").elements(); e.hasMoreElements();) {
			Goods g = (Goods) e.nextElement();
			// TreeMap orders by id, so the snapshot does not depend on the Hashtable's order.
			bag.put(new Integer(g.id), g.count + "/" + g.usedCount);
		}
		b.append("\nbag ").append(bag);
		TreeMap events = new TreeMap();
		for (Enumeration e = table("events").elements(); e.hasMoreElements();) {
			EventEntry ev = (EventEntry) e.nextElement();
			if (ev.id == 100) {
				continue; // the main menu runs it after loading (its state flips each run)
			}
			events.put(new Integer(ev.id), Boolean.valueOf(ev.enabled));
		}
		b.append("\nevents ").append(events);
		for (int i = 0; i < game.statusPanel.states.length; i++) {
			b.append("\nachievement ").append(game.statusPanel.states[i]).append(' ').append(game.statusPanel.progress[i]);
		}
		Actor hero = game.scene.getActor(0);
		b.append("\nscene ").append(game.scene.sceneId).append(" at ").append(hero.tileX).append(',').append(hero.tileY)
				.append(" facing ").append(hero.facing);
		Vector effects = ((Game) GameHarness.field(s, "extraEffects")).entries;
		for (int i = 0; i < effects.size(); i++) {
			GameEntry e = (GameEntry) effects.elementAt(i);
			b.append("\neffect ").append(e.kind).append(' ').append(e.params[2]).append(' ').append(e.params[4]);
		}
		return b.toString();
	}

	private static void heroes(StringBuffer b, String label, Vector heroes) {
		for (int i = 0; i < heroes.size(); i++) {
			Hero h = (Hero) heroes.elementAt(i);
			b.append('\n').append(label).append(' ').append(h.id).append(' ').append(h.name).append(" dead ").append(h.dead);
			// 12 stats of 4 parts each, all of them compared.
			for (int stat = 0; stat < 12; stat++) {
				for (int part = 0; part < 4; part++) {
					b.append(' ').append(h.getStat(stat, part));
				}
			}
			b.append(" equipment");
			for (int k = 0; k < h.equipment.length; k++) {
				b.append(' ').append(h.equipment[k]);
			}
			b.append(" skills");
			for (int k = 0; k < h.skillSlots.length; k++) {
				b.append(' ').append(h.skillSlots[k]);
			}
		}
	}

	private static Hashtable table(String name) throws Exception {
		java.lang.reflect.Field f = GameData.class.getDeclaredField(name);
		f.setAccessible(true);
		return (Hashtable) f.get(null);
	}
}
