package com.jalrorel.game.robo3.lite;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.jalrorel.game.robo3.AppCtrl;
import com.jalrorel.game.robo3.GameController;
import com.jalrorel.game.robo3.GameMidlet;
import com.jalrorel.game.robo3.GameThread;
import com.jalrorel.game.robo3.GameView;
import com.jalrorel.game.robo3.Screen;

import static org.robolectric.Shadows.shadowOf;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for one launch of the program under Robolectric: it launches
 * AndroidDemoStarter, gives the game view a 320x480 surface, turns the main thread, and passes
 * input to the views. The run command's Host and the tests drive the program through it.
 */
public final class Driver {

	public static final int WIDTH = 320, HEIGHT = 480;
	/** How long every sound clip plays under Robolectric */
	public static final int CLIP_MS = 1000;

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

	public ActivityController<AndroidDemoStarter> controller;
	/** The Intents the program handed to Android, such as the web addresses it opens */
	public final List<Intent> started = new ArrayList<>();
	private final Surface surface = new Surface();
	private Screen sized;
	private long downTime;
	private File files;

	/**
	 * Launches the program. With kept set, its private files start as the files in kept, and go
	 * back there when the program ends the process, as far as Robolectric, deleting them at the
	 * same time, leaves them: a launch that ends otherwise keeps them itself.
	 */
	public Driver launch(final File kept) throws IOException {
		ShadowLog.stream = System.out;
		// Android's media player reads the clips' length from their data; Robolectric's is told it
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(CLIP_MS, 0));
		controller = Robolectric.buildActivity(AndroidDemoStarter.class);
		files = controller.get().getFilesDir();
		if (kept != null) {
			kept.mkdirs();
			for (File f : kept.listFiles()) {
				Files.copy(f.toPath(), new File(files, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			Runtime.getRuntime().addShutdownHook(new Thread(() -> keep(kept)));
		}
		controller.setup();
		return this;
	}

	/** Copies the program's private files to dir */
	public void keep(File dir) {
		for (File f : files.listFiles()) {
			try {
				Files.copy(f.toPath(), new File(dir, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/** Keeps Android's main thread turning for ms, giving the game view its surface and size */
	public void pump(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
			if (AppCtrl.view != null && AppCtrl.view.holder != surface) {
				AppCtrl.view.holder = surface;
				AppCtrl.view.surfaceCreated(surface);
			}
			if (AppCtrl.view != null && AppCtrl.getScreen() != null && AppCtrl.getScreen() != sized) {
				sized = AppCtrl.getScreen();
				AppCtrl.view.setViewSize(WIDTH, HEIGHT);
			}
			for (Intent i; (i = shadowOf(controller.get()).getNextStartedActivity()) != null;) {
				System.out.println("host: started " + i.getAction() + " " + i.getDataString());
				started.add(i);
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		} while (System.currentTimeMillis() < end);
	}

	/** Pumps until the condition holds; false if it does not within ms */
	public boolean waitFor(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			pump(20);
		}
		return true;
	}

	/** When GameThread's loop last ended a frame: its roboTick, then its paint */
	private static long frameEnd() {
		try {
			Field f = GameThread.class.getDeclaredField("gameLoopTime");
			f.setAccessible(true);
			return f.getLong(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Pumps until the game has run a whole frame since the last touch, however long a frame takes:
	 * it sees the pointer only in a frame that runs while the pointer is down, and its release in
	 * one that runs after.
	 */
	private void seen() {
		long[] last = { frameEnd(), 0 };
		waitFor(() -> {
			if (frameEnd() != last[0]) {
				last[0] = frameEnd();
				last[1]++; // the first frame to end may have begun before the touch
			}
			return last[1] >= 2 || AppCtrl.view == null || AppCtrl.paused;
		}, 20000);
	}

	public void tap(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		seen();
		touch(MotionEvent.ACTION_UP, x, y);
		seen();
	}

	public void drag(int x1, int y1, int x2, int y2) {
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		seen(); // the game sees the press before the moves, as it does a finger's
		for (int i = 1; i <= 10; ++i) {
			touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
			seen();
		}
		touch(MotionEvent.ACTION_UP, x2, y2);
		seen();
	}

	public void key(int code) {
		AppCtrl.view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		waitFor(() -> GameMidlet.queuedKey == 0 || AppCtrl.view == null, 20000); // up to the frame that takes it
		AppCtrl.view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		pump(60);
	}

	/** Presses the key of game action a (1-4 arrows, 5 fire, 6 and 7 the soft keys) on the game's canvas */
	public void action(int a) {
		GameThread.screen.keyPressed(a);
		waitFor(() -> GameMidlet.queuedKey == 0 || AppCtrl.view == null, 20000); // up to the frame that takes it
		GameThread.screen.keyReleased();
		pump(60);
	}

	/** Presses the trial window's key -1 or -2 */
	public void softkey(int command) {
		StartupView.current.keys[-1 - command].performClick();
		pump(100);
	}

	/** Types text into the form's text field number index (from 0), as the user would */
	public void type(int index, String text) {
		((EditText) views(EditText.class).get(index)).setText(text);
		pump(100);
	}

	/** Presses the form's button with that label */
	public void press(String label) {
		for (View button : views(Button.class)) {
			if (((Button) button).getText().toString().equals(label)) {
				button.performClick();
			}
		}
		pump(100);
	}

	/** The views of that type on show, in order */
	public List<View> views(Class<?> type) {
		List<View> found = new ArrayList<>();
		List<View> open = new ArrayList<>();
		open.add(controller.get().getWindow().getDecorView());
		while (!open.isEmpty()) {
			View view = open.remove(0);
			if (type.isInstance(view) && view.isShown()) {
				found.add(view);
			}
			for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); ++i) {
				open.add(i, ((ViewGroup) view).getChildAt(i));
			}
		}
		return found;
	}

	public void pause() {
		controller.pause().stop();
		pump(100);
	}

	public void resume() {
		controller.restart().resume();
		pump(100);
	}

	/** Saves the last frame, with the trial's window drawn over it, centred, while it shows */
	public void shot(File out) throws IOException {
		out.getParentFile().mkdirs();
		Bitmap frame;
		synchronized (surface.front) {
			frame = surface.front.copy(Bitmap.Config.ARGB_8888, true);
		}
		StartupView trial = StartupView.current;
		if (trial != null && trial.dialog != null && trial.dialog.isShowing()) {
			View decor = trial.dialog.getWindow().getDecorView();
			Canvas canvas = new Canvas(frame);
			canvas.translate((WIDTH - decor.getWidth()) / 2, (HEIGHT - decor.getHeight()) / 2);
			decor.draw(canvas);
		}
		try (FileOutputStream os = new FileOutputStream(out)) {
			frame.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
	}

	private void touch(int action, int x, int y) {
		GameView view = AppCtrl.view;
		if (view == null) {
			return; // the program has ended
		}
		if (action == MotionEvent.ACTION_DOWN) {
			// What the game handed the main thread runs first, as a device's main thread runs it
			// at once: a newly shown screen (Codec.run) paints there, which in a press would take
			// its pointer from the game thread's frame, and sizes the view, whose next frame only
			// lays the game out again and reads no input
			ShadowLooper.idleMainLooper();
			waitFor(() -> GameController.pendingWidth == -1 || AppCtrl.view == null, 20000);
			downTime = SystemClock.uptimeMillis();
		}
		MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}
}
