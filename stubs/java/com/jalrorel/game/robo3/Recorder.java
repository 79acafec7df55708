package com.jalrorel.game.robo3;

/**
 * Stand-in for the ad service ("SSAD") that the game shows in its main menu. It shows no ads and
 * opens no address; it only keeps the state its callers poll (-1 none, 0 stopped, 1 running).
 */
public final class Recorder {

	private static int state = -1;
	private static final int[] values = new int[2];

	public static void setup(String url, String key, int width, int height, int portId, int prodId, int x, int y) {
		state = -1;
	}

	/** The address of the ad at a touch: there is none */
	public static String hitTest(int x, int y) {
		return null;
	}

	public static int getState() {
		return state;
	}

	public static int[] getValues() {
		return values;
	}

	public static void init() {
		state = 0;
	}

	public static boolean isActive() {
		return state == 1;
	}

	public static void start() {
		state = 1;
	}

	public static void stop() {
		state = 0;
	}

	public static void pause() {
		state = 0;
	}

	public static void release() {
		state = -1;
	}
}
