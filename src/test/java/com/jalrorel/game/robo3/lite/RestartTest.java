/*
 * Checks that progress survives a restart by running each phase in a JVM of its own. phases starts
 * java with the test classpath and a -Dkept directory, and JUnitCore runs one nested class per
 * process, in the order given. WinPhase wins the first level and keeps the files in that
 * directory. ContinuePhase starts from those files and checks that the map still shows the won
 * level.
 */
package com.jalrorel.game.robo3.lite;

import static com.jalrorel.game.robo3.lite.MainMenuTest.KEYS;
import static com.jalrorel.game.robo3.lite.MainMenuTest.RIGHT;
import static com.jalrorel.game.robo3.lite.MainMenuTest.at;
import static com.jalrorel.game.robo3.lite.MainMenuTest.choose;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** Two launches, each a process of its own, sharing the app's private files */
public class RestartTest {

	/** Runs each phase, a nested test class of owner, in a process of its own with the kept files */
	static void phases(Class<?> owner, String... phases) throws Exception {
		// One temporary directory is shared by all phases. Its path is passed on as the kept
		// property, and each phase's output goes to a log file named after it.
		File kept = Files.createTempDirectory("robo3").toFile();
		for (String phase : phases) {
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
					"-Drobolectric.usePreinstrumentedJars=false", "--add-opens=java.base/java.io=ALL-UNNAMED", "-Dkept=" + kept, "-cp", System.getProperty("java.class.path"),
					"org.junit.runner.JUnitCore", owner.getName() + "$" + phase).redirectErrorStream(true)
					.redirectOutput(new File(kept + "-" + phase + ".log")).start();
			int code = p.waitFor();
			String log = new String(Files.readAllBytes(new File(kept + "-" + phase + ".log").toPath()));
			// A non-zero exit fails with the log from JUnitCore's failure report onward, or with
			// the whole log when there is no report (indexOf gives -1, so the substring starts at
			// 0). The failure also stops the later phases from running.
			assertEquals(log.substring(Math.max(0, log.indexOf("There w"))), 0, code);
		}
	}

	@Test
	public void progressIsKeptAcrossARestart() throws Exception {
		phases(RestartTest.class, "WinPhase", "ContinuePhase");
	}

	@RunWith(RobolectricTestRunner.class)
	public static class WinPhase {
		@Test
		public void winTheFirstLevel() throws Exception {
			File kept = new File(System.getProperty("kept"));
			Driver d = PlayTest.toFirstLevel(kept);
			PlayTest.winFirstLevel(d);
			d.keep(kept); // now: at the process's end, Robolectric may delete the files first
		}
	}

	@RunWith(RobolectricTestRunner.class)
	public static class ContinuePhase {
		@Test
		public void continueOnTheMap() throws Exception {
			Driver d = MainMenuTest.start(new File(System.getProperty("kept")));
			d.tap(RIGHT, KEYS);
			assertTrue(at(d, 11));
			choose(d, "Continue");
			assertTrue(at(d, 13));
			assertEquals(1, ((int[]) Peek.get("worldOpenCounts"))[0]);
			assertEquals(1, Peek.get("selectedSlot"));
			assertEquals(10, ((int[]) Peek.get("codeTable"))[0]);
		}
	}
}
