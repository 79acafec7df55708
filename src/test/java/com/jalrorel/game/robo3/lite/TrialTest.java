package com.jalrorel.game.robo3.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalrorel.game.robo3.GameController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.Permission;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class TrialTest {

	/** Traps System.exit, which would end the test JVM, and records its status */
	static Vector<Integer> trapExit() {
		Vector<Integer> exits = new Vector<>();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {}

			@Override
			public void checkExit(int status) {
				exits.add(status);
				throw new SecurityException("exit " + status);
			}
		});
		return exits;
	}

	/** The state of the trial's activation handler, -1 before it exists */
	static int state() {
		Object h = Peek.get(StartupLoader.class.getName(), "handler");
		return h == null ? -1 : ((TrialActivation) h).state;
	}

	@Test
	public void unpaidTrialEndsAfterTheOffer() throws Exception {
		Vector<Integer> exits = trapExit();
		try {
			Driver d = new Driver().launch(null);
			assertTrue(d.waitFor(() -> StartupView.current != null && StartupView.current.keys[0] != null, 10000));
			// Eight seconds of demo left, set before the notice lets the demo clock start.
			StartupLoader.storeValue(3, 300000L - 8000);
			d.softkey(-1);
			assertTrue(d.waitFor(() -> GameController.gameState == 14, 30000));
			assertTrue(exits.isEmpty());
			// The demo time runs out: the activation offer (state 10) shows over the game.
			assertTrue(d.waitFor(() -> state() == 10 && StartupView.current.keys[1].isShown(), 20000));
			assertEquals(300000L, StartupLoader.loadValue(3));
			d.softkey(-2);
			assertTrue(d.waitFor(() -> !exits.isEmpty(), 10000));
			assertEquals(Integer.valueOf(0), exits.get(0));
			assertEquals(0L, StartupLoader.loadValue(0));
		} finally {
			System.setSecurityManager(null);
		}
	}
}
