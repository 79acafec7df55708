package com.jalrorel.game.robo3.lite;

import android.app.Activity;
import android.graphics.Bitmap;

import com.jalrorel.game.robo3.AppCtrl;
import com.jalrorel.game.robo3.Codec;
import com.jalrorel.game.robo3.GameController;
import com.jalrorel.game.robo3.GameMidlet;
import com.jalrorel.game.robo3.GameThread;
import com.jalrorel.game.robo3.Image;
import com.jalrorel.game.robo3.Platform;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Reads, sets and calls the private static members of a game class, for the tests. */
final class Peek {

	/**
	 * Sets up the platform layer without the trial or the game thread: an Activity driving AppCtrl,
	 * whose game view is laid out but never gets a surface.
	 */
	static void platform() {
		new AppCtrl(Robolectric.buildActivity(Activity.class).setup().get()).onCreate();
		ShadowLooper.idleMainLooper();
	}

	/** What GameThread.start and run do before the game loop, on that platform layer */
	static void game() {
		platform();
		GameThread.instance = new GameThread();
		Platform.initStore();
		GameController.initTimers();
		GameThread.screen = new GameMidlet();
		Codec.getInstance().setCurrent(GameThread.screen);
		GameMidlet.screenWidth = GameThread.screen.getWidth();
		GameMidlet.screenHeight = GameThread.screen.getHeight();
		GameController.initGame();
	}

	/** The colour of the pixel at x, y of image */
	static int pixel(Image image, int x, int y) {
		try {
			Field f = Image.class.getDeclaredField("bitmap");
			f.setAccessible(true);
			return ((Bitmap) f.get(image)).getPixel(x, y);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static final String GAME = "com.jalrorel.game.robo3.GameController";

	static Object get(String field) {
		return get(GAME, field);
	}

	static Object get(String type, String field) {
		try {
			Field f = Class.forName(type).getDeclaredField(field);
			f.setAccessible(true);
			return f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void set(String field, Object value) {
		set(GAME, field, value);
	}

	static void set(String type, String field, Object value) {
		try {
			Field f = Class.forName(type).getDeclaredField(field);
			f.setAccessible(true);
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Calls the static method of that name and argument count */
	static Object call(String method, Object... args) throws Exception {
		for (Method m : Class.forName(GAME).getDeclaredMethods()) {
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				try {
					return m.invoke(null, args);
				} catch (InvocationTargetException e) {
					throw (Exception) e.getCause();
				}
			}
		}
		throw new AssertionError("no " + method);
	}
}
