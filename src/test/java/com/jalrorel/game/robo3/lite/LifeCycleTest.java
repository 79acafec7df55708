package com.jalrorel.game.robo3.lite;

import static com.jalrorel.game.robo3.lite.MainMenuTest.KEYS;
import static com.jalrorel.game.robo3.lite.MainMenuTest.LEFT;
import static com.jalrorel.game.robo3.lite.MainMenuTest.RIGHT;
import static com.jalrorel.game.robo3.lite.MainMenuTest.at;
import static com.jalrorel.game.robo3.lite.MainMenuTest.choose;
import static com.jalrorel.game.robo3.lite.SoundTest.MENU_PUSH;
import static com.jalrorel.game.robo3.lite.SoundTest.playing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalrorel.game.robo3.AppCtrl;
import com.jalrorel.game.robo3.GameController;
import com.jalrorel.game.robo3.MenuList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LifeCycleTest {

	static boolean inPlay() {
		return GameController.gameState == 4 && (Integer) Peek.get("gameMode") == 0;
	}

	@Test
	public void aLevelLeftForTheBackgroundComesBack() throws Exception {
		Driver d = MainMenuTest.start(null);
		d.tap(LEFT, KEYS);
		assertTrue(at(d, 11));
		choose(d, "Play");
		assertTrue(at(d, 34));
		choose(d, "Tutorial");
		assertTrue(at(d, 4));
		// The tutorial's messages, each dismissed with a click (heard once the last one is over)
		for (int i = 0; i < 5 && !inPlay(); ++i) {
			assertTrue(d.waitFor(() -> !playing(MENU_PUSH), 5000));
			d.tap(LEFT, KEYS);
			d.pump(300);
		}
		assertTrue(inPlay());
		assertTrue(d.waitFor(() -> playing(MENU_PUSH), 5000));

		// The background: the sound stops, and the level in play opens its menu
		d.pause();
		assertTrue(AppCtrl.paused);
		assertFalse(playing(MENU_PUSH));
		assertTrue(d.waitFor(() -> (Integer) Peek.get("gameMode") == 4 && MenuList.menuId == 15, 5000));
		d.pump(1500);
		assertFalse(playing(MENU_PUSH));

		// Back: the same level with its menu, the last sound again; the menu's key returns to play
		d.resume();
		assertFalse(AppCtrl.paused);
		assertTrue(d.waitFor(() -> playing(MENU_PUSH), 5000));
		assertEquals(4, GameController.gameState);
		assertEquals(0, Peek.get("currentLevel"));
		assertEquals(15, MenuList.menuId);
		d.tap(RIGHT, KEYS);
		assertTrue(d.waitFor(LifeCycleTest::inPlay, 5000));
		assertEquals(0, Peek.get("currentLevel"));
	}
}
