package com.jalrorel.game.robo3.lite;

import static com.jalrorel.game.robo3.lite.MainMenuTest.ML;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalrorel.game.robo3.AbstractGraphics;
import com.jalrorel.game.robo3.BitmapFont;
import com.jalrorel.game.robo3.GameController;
import com.jalrorel.game.robo3.GameThread;
import com.jalrorel.game.robo3.Image;
import com.jalrorel.game.robo3.MenuList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the menus rest on, run on MenuList itself: one launch loads the program's menu
 * sprites and fonts, then its game loop is stopped so that only the test drives the menu, a frame
 * at a time as the loop would.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuRulesTest {

	private static Driver d;
	private static AbstractGraphics g;

	private static void start() {
		if (d == null) {
			try {
				d = new Driver().launch(null);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			assertTrue(d.waitFor(() -> StartupView.current != null && StartupView.current.keys[0] != null, 10000));
			d.softkey(-1);
			assertTrue(d.waitFor(() -> GameController.gameState == 14 && MenuList.pendingAction == 1, 30000));
			d.tap(MainMenuTest.RIGHT, MainMenuTest.KEYS);
			assertTrue(d.waitFor(() -> GameController.gameState == 11, 5000));
			Peek.set("com.jalrorel.game.robo3.GameThread", "running", false);
			d.pump(300);
			g = Image.createImage(Driver.WIDTH, Driver.HEIGHT).getGraphics();
		}
	}

	/** One frame of the game loop: input, the menu's update, the paint */
	private static void frame() throws Exception {
		Peek.call("pollPendingInput");
		MenuList.update();
		GameThread.screen.paint(g);
	}

	private static int at(String field) {
		return (Integer) Peek.get(ML, field);
	}

	private static void open(int id, String... rows) {
		MenuList.init((byte) id, rows, true, false);
		MenuList.hasHeader = true;
	}

	/** A finger pressed and lifted on the row at that position */
	private static void tap(int pos) throws Exception {
		int y = at("listY") + at("scrollOffset") + pos * at("rowHeight") + at("rowHeight") / 2;
		GameThread.screen.pointerPressed(160, y);
		frame();
		GameThread.screen.pointerReleased(160, y);
		frame();
		frame();
	}

	@Test
	public void hiddenRowsAreSkippedAndChoicesNameTheItem() throws Exception {
		start();
		open(1, "Zero", "xOne", "Two", "Three");
		MenuList.hiddenItems[0] = true;
		MenuList.layoutRows();
		// Rows: xOne, Two, Three. The selection starts on the first row that can be chosen.
		assertEquals(1, MenuList.selectedIndex);
		GameThread.currentKey = 5;
		MenuList.update();
		assertEquals(2, MenuList.pressedIndex);

		open(1, "Zero", "xOne", "Two", "Three");
		MenuList.hiddenItems[0] = true;
		MenuList.layoutRows();
		tap(0);
		assertEquals(1, MenuList.selectedIndex);
		assertEquals(-1, MenuList.pressedIndex);
		tap(1);
		assertEquals(2, MenuList.pressedIndex);
	}

	@Test
	public void keysOnRowsThatCannotBeChosenAndEditValuesAfterHiddenRows() throws Exception {
		start();
		// No row can be chosen: fire and the left key choose nothing, and the menu stays
		open(1, "xA", "xB");
		MenuList.layoutRows();
		assertEquals(-1, MenuList.selectedIndex);
		GameThread.currentKey = 5;
		MenuList.update();
		GameThread.currentKey = 6;
		MenuList.update();
		assertEquals(-1, MenuList.pressedIndex);
		assertTrue(MenuList.active);

		// An editable item after a hidden one is drawn with its own edit value
		MenuList.init((byte) 14, new String[] { "A", "B", "C" }, true, true);
		MenuList.hiddenItems[0] = true;
		MenuList.editableItems[1] = true;
		MenuList.editValues[1] = "v";
		MenuList.layoutRows();
		frame();
	}

	@Test
	public void eachMenuIdKeepsItsSelection() throws Exception {
		start();
		String[] five = { "A", "B", "C", "D", "E" };
		open(9, five);
		MenuList.layoutRows();
		MenuList.selectedIndex = 3;
		GameThread.currentKey = 5;
		MenuList.update();
		open(10, five);
		MenuList.layoutRows();
		MenuList.selectedIndex = 1;
		GameThread.currentKey = 5;
		MenuList.update();

		open(9, five);
		MenuList.layoutRows();
		assertEquals(3, MenuList.selectedIndex);
		open(10, five);
		MenuList.layoutRows();
		assertEquals(1, MenuList.selectedIndex);
		// A list shorter than the kept row opens on its first row; menu 0 always does
		open(9, "A", "B");
		MenuList.layoutRows();
		assertEquals(0, MenuList.selectedIndex);
		MenuList.selectedIndex = 1;
		GameThread.currentKey = 5;
		MenuList.update();
		open(0, five);
		MenuList.layoutRows();
		assertEquals(0, MenuList.selectedIndex);
		MenuList.clearSavedSelection(10);
		open(10, five);
		MenuList.layoutRows();
		assertEquals(0, MenuList.selectedIndex);
	}

	@Test
	public void aDragScrollsALongListAndAFlingCarriesOn() throws Exception {
		start();
		String[] rows = new String[40];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = "Row " + i;
		}
		open(12, rows);
		MenuList.layoutRows();
		int x = 160, y = at("listY") + at("listHeight") - 10;
		GameThread.screen.pointerPressed(x, y);
		frame();
		for (int i = 0; i < 5; i++) {
			GameThread.screen.pointerDragged(x, y -= 20);
			frame();
		}
		assertEquals(-100, at("scrollOffset"));
		// the selection stays on a row in view
		assertTrue(MenuList.selectedIndex * at("rowHeight") >= 100);
		GameThread.screen.pointerReleased(x, y);
		for (int i = 0; i < 30; i++) {
			frame();
		}
		int flung = at("scrollOffset");
		assertTrue(flung < -100 && flung > at("listHeight") - at("contentHeight"));
		frame();
		assertEquals(flung, at("scrollOffset"));
		// a drag chooses nothing
		assertEquals(-1, MenuList.pressedIndex);
	}

	@Test
	public void wrappedTextBreaksAtSpacesNewLinesAndTooLongWords() {
		start();
		BitmapFont f = GameThread.font;
		int h = f.getLineHeight();
		assertEquals(10 + h, MenuList.drawWrappedText(null, "ab cd", 0, 10, f.getStringWidth("ab cd") + 1, null, f));
		assertEquals(2 * h, MenuList.drawWrappedText(null, "ab cd", 0, 0, f.getStringWidth("ab c"), null, f));
		assertEquals(2 * h, MenuList.drawWrappedText(null, "ab\ncd", 0, 0, 300, null, f));
		assertEquals(3 * h, MenuList.drawWrappedText(null, "abcdefgh", 0, 0, f.getStringWidth("abc") + 1, null, f));
	}
}
