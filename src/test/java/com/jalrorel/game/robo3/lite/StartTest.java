/*
 * A fresh start is answered with one tap near the bottom-right corner, inset by buttonInset from
 * the right edge and 8 pixels from the bottom. The test then waits up to ten seconds for game
 * state 11 and expects menu 3 with a Play row.
 */
package com.jalrorel.game.robo3.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalrorel.game.robo3.GameController;
import com.jalrorel.game.robo3.GameThread;
import com.jalrorel.game.robo3.MenuList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void noticeAcknowledgedLeadsToTheMainMenu() throws Exception {
		// The first start asks about sound (dialog 1) before the main menu.
		Driver d = MainMenuTest.start(null);
		d.tap(Driver.WIDTH - GameThread.buttonInset, Driver.HEIGHT - 8);
		assertTrue(d.waitFor(() -> GameController.gameState == 11, 10000));
		assertEquals(3, MenuList.menuId);
		assertTrue(Arrays.asList(MenuList.items).contains("Play"));
	}
}
