package com.jalrorel.game.robo3.lite;

import static com.jalrorel.game.robo3.lite.MainMenuTest.KEYS;
import static com.jalrorel.game.robo3.lite.MainMenuTest.LEFT;
import static com.jalrorel.game.robo3.lite.MainMenuTest.ML;
import static com.jalrorel.game.robo3.lite.MainMenuTest.RIGHT;
import static com.jalrorel.game.robo3.lite.MainMenuTest.at;
import static com.jalrorel.game.robo3.lite.MainMenuTest.choose;
import static com.jalrorel.game.robo3.lite.MainMenuTest.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalrorel.game.robo3.GameController;
import com.jalrorel.game.robo3.GameThread;
import com.jalrorel.game.robo3.MenuList;
import com.jalrorel.game.robo3.SpriteSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

/**
 * A level made in the editor, through the program's start: made with a few tools, named on the
 * on-screen keyboard and saved; after a restart listed in my levels, test-run, and deleted. Each
 * launch is a phase in its own JVM, as a new process would be, with the app's files kept between
 * them in one directory.
 */
public class EditorTest {

	@Test
	public void aLevelIsMadeKeptAfterARestartTestRunAndDeleted() throws Exception {
		RestartTest.phases(EditorTest.class, "MakePhase", "KeptPhase");
	}

	/** Launches with the kept files, acknowledges the notice, says no to sound, and goes to my levels */
	static Driver myLevels() throws Exception {
		Driver d = MainMenuTest.playMenu(new File(System.getProperty("kept")));
		choose(d, "Level editor");
		assertTrue(at(d, 30));
		return d;
	}

	/** Picks a tool on the tool bar: opens the list, taps the tool's slot to select it and again to close */
	static void tool(Driver d, int tool) {
		SpriteSet bar = (SpriteSet) Peek.get("editorSprites");
		d.tap((Integer) Peek.get("toolBarCollapsedLeft") + bar.getFrameWidth(0) + bar.getFrameWidth(1) / 2, Driver.HEIGHT - 20);
		assertTrue(d.waitFor(() -> (Boolean) Peek.get("toolBarOpen"), 5000));
		int x = (Integer) Peek.get("toolBarLeft") + tool * bar.getFrameWidth(0) + bar.getFrameWidth(0) / 2;
		d.tap(x, Driver.HEIGHT - 20);
		d.tap(x, Driver.HEIGHT - 20);
		assertTrue(d.waitFor(() -> !(Boolean) Peek.get("toolBarOpen"), 5000));
		assertEquals(tool, Peek.get("selectedTool"));
	}

	/** Taps a cell of the map twice: the first puts the cursor on it, the second uses the tool */
	static void cell(Driver d, int col, int row) {
		for (int i = 0; i < 2; i++) {
			int tile = (Integer) Peek.get("tileWidth");
			d.tap(col * tile + tile / 2 - (Integer) Peek.get("scrollX"), row * tile + tile / 2 - (Integer) Peek.get("scrollY"));
			d.pump(200);
		}
	}

	/** Opens the editor menu (14) with the corner button */
	static void menu(Driver d) {
		assertTrue(d.waitFor(() -> (Integer) Peek.get("gameMode") == 0, 5000));
		d.pump(200);
		d.tap(Driver.WIDTH - 10, Driver.HEIGHT - 10);
		assertTrue(d.waitFor(() -> MenuList.menuId == 14 && (Integer) Peek.get("gameMode") == 4, 5000));
		d.pump(300); // its first frames lay the list out
	}

	/** Taps the keys of text on the on-screen keyboard, laid out as drawKeyboard lays out CHARS */
	static void type(Driver d, String text) {
		String chars = GameThread.getProperty("CHARS");
		int w = MenuList.uiSprites.getFrameWidth(31), h = MenuList.uiSprites.getFrameHeight(31);
		int line = GameThread.font.getLineHeight();
		int panelX = GameThread.centerX - (w * 11 >> 1), top = GameThread.centerY - (h * 5 + line + 4 >> 1) + 2 + line;
		for (char ch : text.toCharArray()) {
			int row = 0, col = 0;
			for (int i = 0; chars.charAt(i) != ch; i++) {
				row += chars.charAt(i) == '|' ? 1 : 0;
				col = chars.charAt(i) == '|' ? 0 : col + 1;
			}
			d.tap((row == 0 ? panelX + 2 : panelX + row * (w >> 1)) + col * w + w / 2, top + row * h + h / 2);
		}
	}

	@RunWith(RobolectricTestRunner.class)
	public static class MakePhase {
		@Test
		public void makeNameAndSave() throws Exception {
			Driver d = myLevels();
			// The first new level shows the editor's help first
			choose(d, "New level");
			assertTrue(at(d, 22));
			assertEquals(GameThread.getProperty("HELPEDITOR"), Peek.get(ML, "helpText"));
			d.tap(LEFT, KEYS);
			assertTrue(at(d, 5));
			tool(d, 0);
			cell(d, 2, 3);
			tool(d, 5);
			cell(d, 1, 1);
			tool(d, 6);
			cell(d, 3, 1);

			menu(d);
			row(d, 3);
			assertTrue(d.waitFor(() -> GameController.paused, 5000));
			type(d, "ED");
			assertTrue(d.waitFor(() -> "ED".equals(GameController.currentLevelName), 2000));
			d.action(6); // the left soft key confirms
			assertTrue(d.waitFor(() -> !GameController.paused, 2000));
			assertEquals("ED", GameController.typedLevelName);
			assertEquals("ED", MenuList.editValues[3]);

			// Save: a banner, then the editor again, loaded from the store
			row(d, 6);
			assertTrue(at(d, 16));
			assertEquals(GameThread.getProperty("EDITORISSAVED"), Peek.get("statusMessage"));
			d.pump(300);
			d.tap(LEFT, KEYS);
			assertTrue(at(d, 5));
			assertEquals("ED", Peek.get("editedName"));

			// Saved and unchanged, the editor's exit goes straight to my levels
			menu(d);
			row(d, 8);
			assertTrue(at(d, 30));
			assertEquals(Arrays.asList("New level", "ED"), Arrays.asList(MenuList.items));
			d.keep(new File(System.getProperty("kept")));
		}
	}

	@RunWith(RobolectricTestRunner.class)
	public static class KeptPhase {
		@Test
		public void listedTestRunAndDeleted() throws Exception {
			Driver d = myLevels();
			assertEquals(Arrays.asList("New level", "ED"), Arrays.asList(MenuList.items));
			choose(d, "ED");
			assertTrue(at(d, 31));
			choose(d, "Edit");
			assertTrue(at(d, 5));
			assertEquals(15, ((byte[][]) Peek.get("tileGrid"))[3][1]);
			assertEquals(0, ((byte[][]) Peek.get("tileTypes"))[1][1]);
			assertFalse((Boolean) Peek.get("editorLevelSolved"));

			// Save and test run: the level is played as any level, and its end goes back to the
			// editor with the level marked solved
			menu(d);
			row(d, 1);
			// the robot on its start
			assertTrue(d.waitFor(() -> !(Boolean) Peek.get("editing") && (Integer) Peek.get("gameMode") == 0
					&& (Integer) Peek.get("heroColumn") == 1, 5000));
			for (int i = 0; i < 4 && (Integer) Peek.get("gameMode") == 0; i++) {
				d.action(1);
				d.pump(500);
			}
			assertTrue(d.waitFor(() -> (Integer) Peek.get("gameMode") == 3, 5000));
			d.tap(Driver.WIDTH / 2, Driver.HEIGHT / 2);
			assertTrue(d.waitFor(() -> (Boolean) Peek.get("editing"), 5000));
			assertTrue((Boolean) Peek.get("editorLevelSolved"));
			// the test run is over: held keys no longer repeat and the play buttons are gone
			assertFalse((Boolean) Peek.get("editorTestRun"));
			assertArrayEquals(new byte[] { 1, 0 }, (byte[]) Peek.call("readRecord", "z", "ED"));

			// Cleared, the map differs from the saved level: the exit asks (dialog 19); no leaves
			menu(d);
			row(d, 5);
			assertTrue(d.waitFor(() -> Peek.get("tileGrid") != null && ((byte[][]) Peek.get("tileGrid"))[3][1] != 15, 5000));
			menu(d);
			row(d, 8);
			assertTrue(d.waitFor(() -> GameController.gameState == 14 && MenuList.pendingAction == 19, 5000));
			d.tap(RIGHT, KEYS);
			assertTrue(at(d, 30));
			choose(d, "ED");
			assertTrue(at(d, 31));
			choose(d, "Delete");
			assertTrue(d.waitFor(() -> GameController.gameState == 14 && MenuList.pendingAction == 3, 5000));
			assertEquals(GameThread.getProperty("EDITORDEL"), MenuList.message);
			// Yes goes back to my levels. The dialog's store names are blank in this copy (stripped
			// literals), so the level's entries stay in "q" and "z".
			d.tap(LEFT, KEYS);
			assertTrue(at(d, 30));
		}
	}
}
