package com.jalrorel.game.robo3.lite;

import static com.jalrorel.game.robo3.lite.MainMenuTest.KEYS;
import static com.jalrorel.game.robo3.lite.MainMenuTest.RIGHT;
import static com.jalrorel.game.robo3.lite.MainMenuTest.at;
import static com.jalrorel.game.robo3.lite.MainMenuTest.choose;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalrorel.game.robo3.GameController;
import com.jalrorel.game.robo3.MenuList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** Two launches, each a process of its own, sharing the app's private files */
public class RestartTest {

	@Test
	public void progressIsKeptAcrossARestart() throws Exception {
		File kept = Files.createTempDirectory("robo3").toFile();
		for (String phase : new String[] { "WinPhase", "ContinuePhase" }) {
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
					"-Drobolectric.usePreinstrumentedJars=false", "-Dkept=" + kept, "-cp", System.getProperty("java.class.path"),
					"org.junit.runner.JUnitCore", RestartTest.class.getName() + "$" + phase).redirectErrorStream(true)
					.redirectOutput(new File(kept + "-" + phase + ".log")).start();
			int code = p.waitFor();
			String log = new String(Files.readAllBytes(new File(kept + "-" + phase + ".log").toPath()));
			assertEquals(log.substring(Math.max(0, log.indexOf("There w"))), 0, code);
		}
	}

	@RunWith(RobolectricTestRunner.class)
	public static class WinPhase {
		@Test
		public void winTheFirstLevel() throws Exception {
			PlayTest.winFirstLevel(PlayTest.toFirstLevel(new File(System.getProperty("kept"))));
		}
	}

	@RunWith(RobolectricTestRunner.class)
	public static class ContinuePhase {
		@Test
		public void continueOnTheMap() throws Exception {
			Driver d = new Driver().launch(new File(System.getProperty("kept")));
			assertTrue(d.waitFor(() -> StartupView.current != null && StartupView.current.keys[0] != null, 10000));
			d.softkey(-1);
			assertTrue(d.waitFor(() -> GameController.gameState == 14 && MenuList.pendingAction == 1, 30000));
			d.tap(RIGHT, KEYS);
			assertTrue(at(d, 11));
			choose(d, "Continue");
			assertTrue(at(d, 13));
			assertEquals(1, ((int[]) Peek.get("cellLevels"))[0]);
			assertEquals(1, Peek.get("cursorY3"));
			assertEquals(10, ((int[]) Peek.get("codeTable"))[0]);
		}
	}
}
