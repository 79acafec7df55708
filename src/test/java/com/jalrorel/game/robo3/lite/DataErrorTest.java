/*
 * Checks that a level whose layer bytes end early is refused, with the level reader's error banner
 * shown and the game moved to state 16.
 */
package com.jalrorel.game.robo3.lite;

import static org.junit.Assert.assertEquals;

import com.jalrorel.game.robo3.GameController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataErrorTest {

	@Test
	public void truncatedLevelShowsTheReadersBanner() throws Exception {
		Driver d = MainMenuTest.start(null);
		// An editor level (no name), 3x3, whose layers stop after two bytes.
		Peek.call("loadLevel", null, new byte[] { 3, 3, 0, 1, 0, 0 });
		assertEquals("~INCORRECT DATA", Peek.get("statusMessage"));
		// 16 is the screen that shows statusMessage, as after an editor save.
		assertEquals(16, GameController.gameState);
	}
}
