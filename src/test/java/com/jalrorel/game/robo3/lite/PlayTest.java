package com.jalrorel.game.robo3.lite;

import static com.jalrorel.game.robo3.lite.MainMenuTest.KEYS;
import static com.jalrorel.game.robo3.lite.MainMenuTest.LEFT;
import static com.jalrorel.game.robo3.lite.MainMenuTest.RIGHT;
import static com.jalrorel.game.robo3.lite.MainMenuTest.at;
import static com.jalrorel.game.robo3.lite.MainMenuTest.choose;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalrorel.game.robo3.GameController;
import com.jalrorel.game.robo3.GameThread;
import com.jalrorel.game.robo3.MenuList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {

	/** From the start through a new game and the map's first level to its play (state 4, mode 0) */
	static Driver toFirstLevel(File kept) throws Exception {
		Driver d = MainMenuTest.playMenu(kept);
		choose(d, "New game");
		assertTrue(at(d, 24));
		d.tap(LEFT, KEYS);
		assertTrue(at(d, 13));
		// Fire on the map starts the selected level: its task and "tap to start", then its times
		d.action(5);
		assertTrue(at(d, 28));
		assertEquals(10, Peek.get("currentLevel"));
		assertTrue(d.waitFor(() -> GameThread.getProperty("PRESSKEY").equals(Peek.get("statusMessage")), 5000));
		tapUntil(d, () -> GameController.gameState == 4 && GameController.gameMode == 1);
		tapUntil(d, () -> GameController.gameMode == 0);
		return d;
	}

	/** Taps the middle of the screen, and again while the condition does not hold, up to five times */
	static void tapUntil(Driver d, BooleanSupplier condition) {
		for (int i = 0; i < 5 && !condition.getAsBoolean(); i++) {
			d.tap(160, 240);
			d.waitFor(condition, 1000);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Steps right three times onto the exit, and leaves the level's end for the map */
	static void winFirstLevel(Driver d) {
		for (int col = 2; col <= 4; col++) {
			d.action(1);
			int c = col;
			assertTrue(d.waitFor(() -> (Integer) Peek.get("heroColumn") == c || GameController.gameMode != 0, 5000));
		}
		assertTrue(d.waitFor(() -> GameController.gameMode == 3, 5000));
		// A new best time offers to send the replay (no), then the map shows the run
		tapUntil(d, () -> MenuList.pendingAction == 12);
		d.tap(RIGHT, KEYS);
		assertTrue(d.waitFor(() -> GameController.gameState == 13 && !(Boolean) Peek.get("showingClearedLevel"), 10000));
	}

	@Test
	public void aWonLevelOpensTheNextAndItsTimeShowsInTheTable() throws Exception {
		Driver d = toFirstLevel(null);
		winFirstLevel(d);
		assertEquals(1, ((int[]) Peek.get("worldOpenCounts"))[0]);
		assertEquals(1, Peek.get("selectedSlot"));

		// Records, best times: the level's row with the time it took
		d.tap(RIGHT, KEYS);
		assertTrue(at(d, 11));
		choose(d, "Records");
		assertTrue(at(d, 19));
		choose(d, "Best times");
		assertTrue(at(d, 20));
		int time = ((int[]) Peek.get("bestTimes"))[0];
		assertTrue(time > 0);
		int row = Arrays.asList(MenuList.items).indexOf("First exit\t" + Peek.call("formatTime", time, true) + "\t10");
		assertTrue(row > 0);
		assertFalse(MenuList.hiddenItems[row]);
	}
}
