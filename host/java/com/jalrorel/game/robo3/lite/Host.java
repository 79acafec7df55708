package com.jalrorel.game.robo3.lite;

import com.jalrorel.game.robo3.ActivationServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The run command: runs the program as Android would, under Robolectric, through Driver, playing
 * the steps of a script (README). Not a test: it asserts nothing. Each launch is its own JVM, as a
 * new process would be; the app's private files are kept between launches in target/host-files.
 */
public final class Host {

	public static void main(String[] args) throws Exception {
		if (args.length > 1 && args[0].equals("--launch")) {
			System.setProperty("host.steps", args[1]);
			Result result = JUnitCore.runClasses(Run.class);
			result.getFailures().forEach(f -> System.err.println(f.getTrace()));
			System.exit(result.wasSuccessful() ? 0 : 1);
		}
		BufferedReader in = new BufferedReader(args.length == 0 || args[0].equals("-")
				? new InputStreamReader(System.in) : new FileReader(args[0]));
		List<StringBuilder> launches = new ArrayList<>();
		launches.add(new StringBuilder());
		for (String line; (line = in.readLine()) != null;) {
			if (line.trim().equals("launch")) {
				launches.add(new StringBuilder());
			} else {
				launches.get(launches.size() - 1).append(line).append('\n');
			}
		}
		File kept = new File("target/host-files");
		kept.mkdirs();
		for (File f : kept.listFiles()) {
			f.delete();
		}
		for (StringBuilder steps : launches) {
			File file = File.createTempFile("host", ".steps");
			Files.writeString(file.toPath(), steps);
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
					"-Drobolectric.usePreinstrumentedJars=false", "-Dshots=" + System.getProperty("shots", "target/shots"),
					"-cp", System.getProperty("java.class.path"), Host.class.getName(), "--launch", file.getPath())
					.inheritIO().start();
			System.out.println("host: launch ended with " + p.waitFor());
		}
	}

	@RunWith(RobolectricTestRunner.class)
	public static final class Run {

		@Test
		public void run() throws Exception {
			ActivationServer.start();
			File kept = new File("target/host-files");
			Driver d = new Driver().launch(kept);
			BufferedReader steps = new BufferedReader(new FileReader(System.getProperty("host.steps")));
			for (String line; (line = steps.readLine()) != null;) {
				String[] a = line.trim().split("\\s+");
				if (a[0].isEmpty() || a[0].startsWith("#")) {
					continue;
				}
				System.out.println("host: " + line.trim());
				switch (a[0]) {
				case "wait":
					d.pump(Long.parseLong(a[1]));
					break;
				case "tap":
					d.tap(Integer.parseInt(a[1]), Integer.parseInt(a[2]));
					break;
				case "drag":
					d.drag(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4]));
					break;
				case "key":
					d.key(Integer.parseInt(a[1]));
					break;
				case "softkey":
					d.softkey(Integer.parseInt(a[1]));
					break;
				case "demo":
					StartupLoader.storeValue(3, 300000L - Long.parseLong(a[1]));
					break;
				case "pause":
					d.pause();
					break;
				case "resume":
					d.resume();
					break;
				case "shot":
					d.shot(new File(System.getProperty("shots", "target/shots"), a[1]));
					break;
				default:
					System.out.println("host: unknown step " + a[0]);
				}
				d.pump(50);
			}
			d.keep(kept);
		}
	}
}
