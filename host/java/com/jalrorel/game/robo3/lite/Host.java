package com.jalrorel.game.robo3.lite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.jalrorel.game.robo3.AppCtrl;
import com.jalrorel.game.robo3.Screen;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the program as Android would, under Robolectric, and plays the host's part: the game
 * surface (320x480), input from a script, pause and resume, launches, and PNG shots of the screen.
 * Not a test: it asserts nothing. Each launch is its own JVM, as a new process would be; the app's
 * private files are kept between launches in target/host-files. Script steps, one a line:
 * tap X Y, drag X1 Y1 X2 Y2, key CODE, softkey -1|-2 (the trial's keys), wait MS, pause, resume,
 * demo MS (the trial's demo time left, through its own storeValue), launch, shot NAME.png.
 */
public final class Host {

	static final int WIDTH = 320, HEIGHT = 480;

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
		new File("target/host-files").mkdirs();
		for (File f : new File("target/host-files").listFiles()) {
			f.delete();
		}
		for (StringBuilder steps : launches) {
			File file = File.createTempFile("host", ".steps");
			Files.writeString(file.toPath(), steps);
			String java = System.getProperty("java.home") + "/bin/java";
			Process p = new ProcessBuilder(java, "-Drobolectric.usePreinstrumentedJars=false",
					"-Dshots=" + System.getProperty("shots", "target/shots"), "-cp", System.getProperty("java.class.path"),
					Host.class.getName(), "--launch", file.getPath()).inheritIO().start();
			System.out.println("host: launch ended with " + p.waitFor());
		}
	}

	/** Holds the program's surface: the game draws into it, and shots copy the last frame */
	static final class Surface extends ShadowSurfaceView.FakeSurfaceHolder {
		final Bitmap back = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		final Bitmap front = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);

		@Override
		public Canvas lockCanvas() {
			return new Canvas(back);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			synchronized (front) {
				new Canvas(front).drawBitmap(back, 0, 0, null);
			}
		}
	}

	@RunWith(RobolectricTestRunner.class)
	public static final class Run {
		private ActivityController<AndroidDemoStarter> controller;
		private final Surface surface = new Surface();
		private Screen sized;
		private long downTime;

		@Test
		public void run() throws Exception {
			ShadowLog.stream = System.out;
			File kept = new File("target/host-files");
			controller = Robolectric.buildActivity(AndroidDemoStarter.class);
			File files = controller.get().getFilesDir();
			for (File f : kept.listFiles()) {
				Files.copy(f.toPath(), new File(files, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			// The program may end the process itself; its files are kept either way.
			Runnable keep = () -> {
				for (File f : files.listFiles()) {
					try {
						Files.copy(f.toPath(), new File(kept, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			Runtime.getRuntime().addShutdownHook(new Thread(keep));
			controller.setup();
			BufferedReader steps = new BufferedReader(new FileReader(System.getProperty("host.steps")));
			for (String line; (line = steps.readLine()) != null;) {
				String[] a = line.trim().split("\\s+");
				if (a[0].isEmpty() || a[0].startsWith("#")) {
					continue;
				}
				System.out.println("host: " + line.trim());
				step(a);
				pump(50);
			}
			keep.run();
		}

		private void step(String[] a) throws Exception {
			switch (a[0]) {
			case "wait":
				pump(Long.parseLong(a[1]));
				break;
			case "tap":
				touch(MotionEvent.ACTION_DOWN, a[1], a[2]);
				pump(60);
				touch(MotionEvent.ACTION_UP, a[1], a[2]);
				break;
			case "drag":
				int x1 = Integer.parseInt(a[1]), y1 = Integer.parseInt(a[2]);
				int x2 = Integer.parseInt(a[3]), y2 = Integer.parseInt(a[4]);
				touch(MotionEvent.ACTION_DOWN, a[1], a[2]);
				for (int i = 1; i <= 10; ++i) {
					pump(30);
					touch(MotionEvent.ACTION_MOVE, "" + (x1 + (x2 - x1) * i / 10), "" + (y1 + (y2 - y1) * i / 10));
				}
				touch(MotionEvent.ACTION_UP, a[3], a[4]);
				break;
			case "key":
				int code = Integer.parseInt(a[1]);
				AppCtrl.view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
				pump(60);
				AppCtrl.view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
				break;
			case "softkey":
				StartupView.current.keys[-1 - Integer.parseInt(a[1])].performClick();
				break;
			case "demo":
				StartupLoader.storeValue(3, 300000L - Long.parseLong(a[1]));
				break;
			case "pause":
				controller.pause().stop();
				break;
			case "resume":
				controller.restart().resume();
				break;
			case "shot":
				File out = new File(System.getProperty("shots", "target/shots"), a[1]);
				out.getParentFile().mkdirs();
				try (FileOutputStream os = new FileOutputStream(out)) {
					synchronized (surface.front) {
						surface.front.compress(Bitmap.CompressFormat.PNG, 100, os);
					}
				}
				break;
			default:
				System.out.println("host: unknown step " + a[0]);
			}
		}

		private void touch(int action, String x, String y) {
			if (action == MotionEvent.ACTION_DOWN) {
				downTime = SystemClock.uptimeMillis();
			}
			MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action,
					Float.parseFloat(x), Float.parseFloat(y), 0);
			AppCtrl.view.dispatchTouchEvent(e);
			e.recycle();
		}

		/** Keeps Android's main thread turning for ms, giving the game view its surface and size */
		private void pump(long ms) {
			long end = System.currentTimeMillis() + ms;
			do {
				ShadowLooper.idleMainLooper();
				if (AppCtrl.view != null && AppCtrl.view.holder != surface) {
					AppCtrl.view.holder = surface;
					AppCtrl.view.surfaceCreated(surface);
				}
				if (AppCtrl.view != null && AppCtrl.getScreen() != null && AppCtrl.getScreen() != sized) {
					sized = AppCtrl.getScreen();
					AppCtrl.view.setViewSize(WIDTH, HEIGHT);
				}
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					return;
				}
			} while (System.currentTimeMillis() < end);
		}
	}
}
