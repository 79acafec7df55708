package com.jalrorel.game.robo3.lite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.jalrorel.game.robo3.AppCtrl;
import com.jalrorel.game.robo3.GameController;
import com.jalrorel.game.robo3.HighScores;
import com.jalrorel.game.robo3.MenuList;
import com.jalrorel.game.robo3.OnlineServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The online jobs in one launch against the server stand-in: two players sign up and in, one
 * publishes a level and sends a time, the other finds, downloads, rates it and buys its solutions.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {

	Driver d;

	@Test
	public void onlineJobs() throws Exception {
		OnlineServer server = OnlineServer.start();
		d = MainMenuTest.start(null);
		soft(1, 11);

		// Sign up: play menu, online levels, the account text, the form
		row(1, 34);
		row(3, 26);
		soft(0, -1);
		// Nothing is sent while a field is empty or the passwords differ: a banner, then the play menu
		form("alice", "secret", "", "Sign up");
		assertEquals(HighScores.missingFieldsText, Peek.get("statusMessage"));
		soft(0, 34);
		row(3, 26);
		soft(0, -1);
		form("alice", "secret", "other", "Sign up");
		assertEquals(HighScores.mismatchText, Peek.get("statusMessage"));
		soft(0, 34);
		row(3, 26);
		soft(0, -1);
		form("alice", "secret", "secret", "Sign up");
		assertEquals("Your account is ready.", Peek.get("statusMessage"));
		assertTrue(HighScores.loggedIn);
		HighScores.login = "";
		Peek.call("loadGameState");
		assertEquals("alice", HighScores.login);
		soft(0, 17);

		// Sign in (online menu, row 5) with a wrong password, then the right one
		row(5, 0);
		form("alice", "wrong", "", "Sign in");
		assertEquals("Wrong login or password.", Peek.get("statusMessage"));
		assertFalse(HighScores.loggedIn);
		soft(0, 17);
		row(5, 0);
		form("alice", "secret", "", "Sign in");
		assertEquals("You are signed in.", Peek.get("statusMessage"));
		assertTrue(HighScores.loggedIn);

		// With no level on the server the list is empty: fire and the left key choose nothing, the
		// right key goes back
		list(2);
		assertEquals(0, MenuList.items.length);
		d.action(5);
		d.action(6);
		assertEquals(18, GameController.gameState);
		soft(1, 17);

		// Publish an editor level. The upload reads the level from a record store whose name is
		// blank in this copy, not from "q" where the editor saves: the test stores it there.
		publish("Crossing", 1);
		assertEquals("Sent.", Peek.get("statusMessage"));
		assertEquals(OnlineServer.UPLOAD_REWARD, GameController.score);

		// Alice plays it from the list and sends her time; then the level's records list it
		list(2);
		assertEquals("Crossing\t0\t0\t0\t41\t1", MenuList.items[0]);
		row(0, 4);
		Peek.set("moveLog", "3R2D+5230".getBytes());
		Peek.set("elapsedTime", 5230);
		call("changeScreen", 37);
		soft(0, 14);
		assertEquals(13, MenuList.pendingAction);
		assertEquals("Your time: 00:05.23\nYour place: 1\nBest time: 00:05.23", MenuList.message);
		soft(0, 27);
		assertEquals("ALICE\t00:05.23", MenuList.items[0]);

		// Bob signs up from the online menu, finds the level among the newest and downloads it
		call("changeScreen", 17);
		row(5, 0);
		form("bob", "pass", "pass", "Sign up");
		assertTrue(HighScores.loggedIn);
		soft(0, 17);
		list(3);
		assertEquals("Crossing\t0\t10\t0\t41\t0", MenuList.items[0]);
		row(0, 4);
		assertEquals(41, Peek.get("levelId"));
		byte[] level = (byte[]) Peek.call("loadPackChunk", "/", 2);
		assertArrayEquals(level, (byte[]) Peek.call("readRecord", "a", "41"));
		assertEquals(Arrays.asList("Crossing\t41"), Arrays.asList((String[]) Peek.call("loadStringTable", "d")));

		// At the level's end he rates it four stars
		call("handleAction", true);
		screen(40);
		for (int i = 0; i < 4; ++i) {
			d.action(1);
		}
		assertEquals(4, Peek.get("ratingStars"));
		soft(0, 16);
		assertEquals(0, HighScores.status);
		list(2);
		assertEquals("Crossing\t40\t10\t0\t41\t0", MenuList.items[0]);

		// Credits bought by SMS (dialog 9; the online menu hides its row without SMSNUMBER) go to
		// the billing stand-in, which answers unpaid
		call("changeScreen", 17);
		call("showErrorScreen", "", (byte) 9);
		soft(0, 17);
		assertEquals(0, GameController.score);

		// His awards go to the server (dialog 5) and come back with those it holds
		GameController.awardMask = 5;
		call("showErrorScreen", "", (byte) 5);
		soft(0, 16);
		assertEquals("Your awards are kept.", Peek.get("statusMessage"));
		GameController.awardMask = 2;
		call("showErrorScreen", "", (byte) 5);
		soft(0, 16);
		assertEquals(7, GameController.awardMask);

		// He has no credits for Alice's solution; publishing a level of his own earns them
		Peek.set("levelId", 41);
		call("submitLevelEntry");
		assertEquals("Not enough credits. You need 10 more.", Peek.get("statusMessage"));
		// It is his fifth: the award shows first, then the banner
		Peek.set("publishedCount", 4);
		publish("Stones", 2);
		assertEquals(4, GameController.messages.size());
		d.action(5);
		assertEquals(0, GameController.messages.size());
		assertEquals("Sent.", Peek.get("statusMessage"));
		assertEquals(10, GameController.score);
		Peek.set("levelId", 41);
		call("submitLevelEntry");
		assertEquals("Watch the best solution for 10 credits?", MenuList.message);
		soft(0, 27);
		assertEquals("ALICE\t00:05.23", MenuList.items[0]);
		assertEquals("0", HighScores.readField(HighScores.profileData, "account"));

		// A server that does not answer: the list shows why
		server.http.stop(0);
		call("changeScreen", 17);
		row(2, 14);
		soft(0, 16);
		assertEquals("The server does not answer.", Peek.get("statusMessage"));
	}

	/**
	 * Calls the game's method while its thread waits to paint a frame, so that the frame neither
	 * runs nor paints half of what the call changes
	 */
	Object call(String method, Object... args) throws Exception {
		synchronized (AppCtrl.view.holder) {
			d.waitFor(() -> Thread.getAllStackTraces().values().stream().anyMatch(s -> s.length > 2
					&& s[0].getMethodName().equals("drawGame") && s[2].getClassName().endsWith("GameThread")), 5000);
			return Peek.call(method, args);
		}
	}

	/** Asks the online menu for the list by rating (row 2) or newest (3) */
	void list(int item) throws Exception {
		call("changeScreen", 17);
		row(item, 14);
		soft(0, 18);
		d.pump(1000);
	}

	/** Publishes level n of the packs from the editor's publish screen */
	void publish(String name, int n) throws Exception {
		byte[] level = (byte[]) Peek.call("loadPackChunk", "/", n << 1);
		Peek.call("updateRecord", "", name, level, 0, level.length);
		Peek.set("editedName", name);
		call("changeScreen", 6);
		screen(16);
	}

	/** Fills the sign-up / sign-in form and presses the button; waits for the banner */
	void form(String login, String password, String again, String button) {
		screen(-1);
		d.type(0, login);
		d.type(1, password);
		d.type(2, again);
		d.press(button);
		screen(16);
	}

	/** Waits for the screen (-1: the form) */
	void screen(int state) {
		assertTrue("screen " + GameController.gameState + " " + Peek.get("statusMessage"), d.waitFor(() -> state < 0
				? d.views(EditText.class).size() == 3 : GameController.gameState == state, 20000));
	}

	/** Presses the left (0) or right (1) soft key, then waits for screen next (-1: the form) */
	void soft(int key, int next) {
		d.pump(300);
		d.action(6 + key);
		screen(next);
	}

	/** Picks row item of the menu on show, and waits for screen next */
	void row(int item, int next) {
		MainMenuTest.row(d, item);
		if (next != 0) {
			screen(next);
		}
	}
}
