package com.jalrorel.game.robo3.lite;

import static com.jalrorel.game.robo3.lite.MainMenuTest.KEYS;
import static com.jalrorel.game.robo3.lite.MainMenuTest.LEFT;
import static com.jalrorel.game.robo3.lite.MainMenuTest.ML;
import static com.jalrorel.game.robo3.lite.MainMenuTest.RIGHT;
import static com.jalrorel.game.robo3.lite.MainMenuTest.at;
import static com.jalrorel.game.robo3.lite.MainMenuTest.choose;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalrorel.game.robo3.GameController;
import com.jalrorel.game.robo3.GameThread;
import com.jalrorel.game.robo3.MenuList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayMenuTest {

	@Test
	public void everyRowLeadsWhereTheCodeSendsIt() throws Exception {
		Driver d = MainMenuTest.playMenu(null);

		// No favourites yet: a banner, whose continue key goes back to the play menu
		choose(d, "Favourites");
		assertTrue(at(d, 16));
		assertEquals(GameThread.getProperty("FAVNO"), Peek.get("statusMessage"));
		d.tap(LEFT, KEYS);
		assertTrue(at(d, 34));

		// Online levels need an account: the login text, whose right key goes back
		choose(d, "Online levels");
		assertTrue(at(d, 26));
		assertEquals(GameThread.getProperty("YOURCRAFT"), Peek.get(ML, "helpText"));
		d.tap(RIGHT, KEYS);
		assertTrue(at(d, 34));

		choose(d, "Level editor");
		assertTrue(at(d, 30));
		d.tap(RIGHT, KEYS);
		assertTrue(at(d, 34));

		// A new game over progress asks first: no keeps it, yes wipes it and shows the intro
		Peek.set("worldOpenCounts", new int[] { 2, 0, 0 });
		choose(d, "New game");
		assertTrue(d.waitFor(() -> GameController.gameState == 14 && MenuList.pendingAction == 6, 5000));
		d.tap(RIGHT, KEYS);
		assertTrue(at(d, 34));
		assertEquals(2, ((int[]) Peek.get("worldOpenCounts"))[0]);
		choose(d, "New game");
		assertTrue(d.waitFor(() -> MenuList.pendingAction == 6, 5000));
		d.tap(LEFT, KEYS);
		assertTrue(at(d, 24));
		assertEquals(0, ((int[]) Peek.get("worldOpenCounts"))[0]);
		assertEquals(GameThread.getProperty("START"), Peek.get(ML, "helpText"));
		d.tap(LEFT, KEYS);
		assertTrue(at(d, 13));
		d.tap(RIGHT, KEYS);
		assertTrue(at(d, 11));

		choose(d, "Play");
		assertTrue(at(d, 34));
		choose(d, "Tutorial");
		assertTrue(at(d, 4));
		assertEquals(0, Peek.get("currentLevel"));
	}
}
