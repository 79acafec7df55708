package com.jalrorel.game.robo3;

/**
 * Called at the start of every game frame; the Android build has no per-frame work to add there.
 */
public final class FrameHook {

	public static void update() {
	}
}
