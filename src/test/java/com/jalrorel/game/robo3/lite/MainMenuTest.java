package com.jalrorel.game.robo3.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.jalrorel.game.robo3.AppCtrl;
import com.jalrorel.game.robo3.GameController;
import com.jalrorel.game.robo3.GameThread;
import com.jalrorel.game.robo3.MenuList;
import com.jalrorel.game.robo3.SoundPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	static final String ML = "com.jalrorel.game.robo3.MenuList";
	static final int LEFT = 20, RIGHT = Driver.WIDTH - 20, KEYS = Driver.HEIGHT - 10;

	/** Launches the program, acknowledges the trial's notice, and waits for the sound question */
	static Driver start(File kept) throws Exception {
		Driver d = new Driver().launch(kept);
		assertTrue(d.waitFor(() -> StartupView.current != null && StartupView.current.keys[0] != null, 10000));
		d.softkey(-1);
		assertTrue(d.waitFor(() -> GameController.gameState == 14 && MenuList.pendingAction == 1, 60000));
		return d;
	}

	/** Starts the program, says no to sound, and opens the play menu from the main menu */
	static Driver playMenu(File kept) throws Exception {
		Driver d = start(kept);
		d.tap(RIGHT, KEYS);
		assertTrue(at(d, 11));
		choose(d, "Play");
		assertTrue(at(d, 34));
		return d;
	}

	/** Taps the visible row with that text: once to select it, once more to choose it */
	static void choose(Driver d, String label) {
		row(d, Arrays.asList(MenuList.items).indexOf(label));
	}

	/** Taps the visible row of that item once the menu has slid in: to select it, and to choose it */
	static void row(Driver d, int item) {
		assertTrue(d.waitFor(() -> !(Boolean) Peek.get(ML, "animating"), 10000));
		byte[] visible = (byte[]) Peek.get(ML, "visibleItems");
		int pos = 0;
		while (visible[pos] != item) {
			pos++;
		}
		int rowHeight = (Integer) Peek.get(ML, "rowHeight");
		int y = (Integer) Peek.get(ML, "listY") + (Integer) Peek.get(ML, "scrollOffset") + pos * rowHeight + rowHeight / 2;
		if (MenuList.selectedIndex != pos) {
			d.tap(Driver.WIDTH / 2, y);
		}
		d.tap(Driver.WIDTH / 2, y);
	}

	static boolean at(Driver d, int state) {
		return d.waitFor(() -> GameController.gameState == state, 20000);
	}

	@Test
	public void everyRowLeadsWhereTheCodeSendsIt() throws Exception {
		Driver d = start(null);
		// What shows the hidden rows: progress (continue), an address for more games, a tell-a-friend text
		Peek.set("worldOpenCounts", new int[] { 1, 0, 0 });
		Peek.set("lastMessage", "http://127.0.0.1/more");
		GameThread.setProperty("TFQ", "1");
		d.tap(LEFT, KEYS);
		assertTrue(at(d, 11));
		assertTrue(SoundPlayer.enabled);

		// Sound: toggled, and kept when the menu is built again
		choose(d, "Sound: on");
		assertTrue(d.waitFor(() -> "Sound: off".equals(MenuList.items[3]), 5000));
		assertFalse(SoundPlayer.enabled);

		// Records, and its clear dialog: no stays, yes clears with a banner
		choose(d, "Records");
		assertTrue(at(d, 19));
		choose(d, "Clear records");
		assertTrue(d.waitFor(() -> GameController.gameState == 14 && MenuList.pendingAction == 8, 5000));
		d.tap(RIGHT, KEYS);
		assertTrue(at(d, 19));
		choose(d, "Clear records");
		assertTrue(d.waitFor(() -> MenuList.pendingAction == 8, 5000));
		d.tap(LEFT, KEYS);
		assertTrue(at(d, 16));
		assertEquals(GameThread.getProperty("HSCLEARED"), Peek.get("statusMessage"));
		d.tap(LEFT, KEYS);
		assertTrue(at(d, 19));
		d.tap(RIGHT, KEYS);
		assertTrue(at(d, 11));
		assertEquals("Sound: off", MenuList.items[3]);

		choose(d, "Play");
		assertTrue(at(d, 34));
		d.tap(RIGHT, KEYS);
		assertTrue(at(d, 11));

		choose(d, "Awards");
		assertTrue(at(d, 35));
		assertEquals(6, MenuList.menuId);
		d.tap(RIGHT, KEYS);
		assertTrue(at(d, 11));

		// Help scrolls under a drag and is left with the left key
		choose(d, "Help");
		assertTrue(at(d, 22));
		assertEquals(GameThread.getProperty("HELP"), Peek.get(ML, "helpText"));
		int end = (Integer) Peek.get("helpViewHeight") - (Integer) Peek.get(ML, "helpHeight");
		assertTrue(end < 0 && (Integer) Peek.get(ML, "helpScroll") > end);
		d.drag(160, 300, 160, 100);
		assertEquals(end, Peek.get(ML, "helpScroll"));
		d.tap(LEFT, KEYS);
		assertTrue(at(d, 11));

		// About shows the version of the app descriptor
		choose(d, "About");
		assertTrue(at(d, 25));
		assertTrue((String) Peek.get(ML, "helpText"), ((String) Peek.get(ML, "helpText"))
				.contains(GameThread.instance.getAppProperty("MIDlet-Version") + " ("));
		d.tap(LEFT, KEYS);
		assertTrue(at(d, 11));

		// The two web rows hand their address to Android, and the menu stays
		choose(d, "Web site");
		assertTrue(d.waitFor(() -> d.started.size() == 1, 5000));
		assertEquals(GameThread.getProperty("DURL"), d.started.get(0).getDataString());
		choose(d, "More games");
		assertTrue(d.waitFor(() -> d.started.size() == 2, 5000));
		assertEquals("http://127.0.0.1/more", d.started.get(1).getDataString());
		assertEquals(11, GameController.gameState);

		// Tell a friend asks first (its text is a hidden key, so the dialog shows none); no goes back
		choose(d, "Tell a friend");
		assertTrue(d.waitFor(() -> GameController.gameState == 14 && MenuList.pendingAction == 4, 5000));
		GameThread.pendingKey = 7;
		assertTrue(at(d, 11));

		choose(d, "Continue");
		assertTrue(at(d, 13));
		d.tap(RIGHT, KEYS);
		assertTrue(at(d, 11));

		// Exit: Android's back key is the right key and asks; refused stays, confirmed ends the program
		d.key(KeyEvent.KEYCODE_BACK);
		assertTrue(d.waitFor(() -> GameController.gameState == 14 && MenuList.pendingAction == 2, 5000));
		d.tap(RIGHT, KEYS);
		assertTrue(at(d, 11));
		d.tap(RIGHT, KEYS);
		assertTrue(d.waitFor(() -> GameController.gameState == 14 && MenuList.pendingAction == 2, 5000));
		d.tap(LEFT, KEYS);
		// The game's close reaches AppCtrl.finish, which lets go of the activity (the trial's offer
		// then shows before the program ends).
		assertTrue(d.waitFor(() -> AppCtrl.activity == null, 5000));
	}
}
