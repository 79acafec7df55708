package com.jalrorel.game.robo3.lite;

import com.jalrorel.game.robo3.ActivationServer;
import com.jalrorel.game.robo3.OnlineServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

/**
 * The run command: runs the program as Android would, under Robolectric, through Driver, playing
 * the steps of a script (README). Not a test: it asserts nothing. Each launch is its own JVM, as a
 * new process would be; the app's private files are kept between launches in target/host-files.
 * The game's server stand-in (OnlineServer) runs in this first process for all launches.
 */
public final class Host {

	public static void main(String[] args) throws Exception {
		if (args.length > 1 && args[0].equals("--launch")) {
			System.setProperty("host.steps", args[1]);
			Result result = JUnitCore.runClasses(Run.class);
			result.getFailures().forEach(f -> System.err.println(f.getTrace()));
			System.exit(result.wasSuccessful() ? 0 : 1);
		}
		BufferedReader in = new BufferedReader(new FileReader(args[0]));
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
		OnlineServer online = OnlineServer.start();
		for (StringBuilder steps : launches) {
			for (String line : steps.toString().split("\n")) {
				String[] a = line.trim().split("\\s+");
				if (a[0].equals("publish")) {
					publish(online, a[1], Integer.parseInt(a[2]), line.trim().split("\\s+", 4)[3]);
				}
			}
			File file = File.createTempFile("host", ".steps");
			Files.writeString(file.toPath(), steps);
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
					"-Drobolectric.usePreinstrumentedJars=false", "--add-opens=java.base/java.io=ALL-UNNAMED", "-Dshots=" + System.getProperty("shots", "target/shots"),
					"-Drobo3.server=" + System.getProperty("robo3.server"),
					"-cp", System.getProperty("java.class.path"), Host.class.getName(), "--launch", file.getPath())
					.inheritIO().start();
			System.out.println("host: launch ended with " + p.waitFor());
		}
		online.http.stop(0);
	}

	/**
	 * Step "publish LOGIN N NAME": the player LOGIN (signed up if new) publishes level N of the
	 * game's packs under NAME, through the server stand-in's own requests.
	 */
	static void publish(OnlineServer online, String login, int level, String name) throws Exception {
		int entry = level << 1;
		byte[] all = Files.readAllBytes(new File("001_robo3/src/main/assets/" + entry / 40 + ".pack").toPath());
		int at = 2 + 2 * (entry % 40), from = (all[at] & 255) << 8 | all[at + 1] & 255, to = (all[at + 2] & 255) << 8 | all[at + 3] & 255;
		byte[] data = new byte[to - from];
		System.arraycopy(all, from, data, 0, data.length);
		String account = "&login=" + login + "&password=" + login;
		online.answer("action=signup" + account);
		System.out.println("host: " + new String(online.answer("action=upload" + account + "&name="
				+ URLEncoder.encode(name, "UTF-8") + "&data=" + HexFormat.of().formatHex(data))).replace('\n', ' '));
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
					// the used time: only ever more, so that a run never lengthens the demo
					StartupLoader.storeValue(3, Math.max(StartupLoader.loadValue(3), 300000L - Long.parseLong(a[1])));
					break;
				case "pause":
					d.pause();
					break;
				case "resume":
					d.resume();
					break;
				case "action":
					d.action(Integer.parseInt(a[1]));
					break;
				case "type":
					d.type(Integer.parseInt(a[1]), a.length > 2 ? line.trim().split("\\s+", 3)[2] : "");
					break;
				case "press":
					d.press(line.trim().split("\\s+", 2)[1]);
					break;
				case "publish":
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
