/*
 * Plays clips loaded from assets, one SoundClip per resource, and follows the app lifecycle
 * through AppCtrl's listener list. The last play request is kept in static fields, so onResume can
 * replay it. pauseAll clears that request; onPause keeps it. The static enabled flag gates all
 * playback.
 */
package com.jalrorel.game.robo3;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

public final class SoundPlayer implements AudioControl {

	private static String[] extensions = { ".ogg", ".mp3", ".mid", ".wav" };
	public static boolean enabled = false;
	private static boolean paused = false;
	private static int pendingSound = -1, pendingLoop = -1;

	private SoundClip[] players;

	public SoundPlayer(String[] resources, int count) {
		AppCtrl.addListener(this);
		players = new SoundClip[resources.length];
		for (int i = 0; i < resources.length; ++i) {
			players[i] = loadSound(resources[i]);
		}
		AppCtrl.activity.getSystemService(Context.VIBRATOR_SERVICE);
	}

	/**
	 * Extensions are tried in order and the first asset that opens is used; a resource with none
	 * gives a null slot, which play then refuses.
	 */
	SoundClip loadSound(String resource) {
		AssetFileDescriptor fd = null;
		SoundClip player = null;
		for (int i = 0; i < extensions.length; ++i) {
			try {
				fd = AppCtrl.openAssetFd(resource + extensions[i]);
				if (fd != null) {
					player = new SoundClip(this, fd);
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return player;
	}

	/**
	 * The request is recorded even when it is refused, so a later resume can retry it. Returns -1
	 * when paused, disabled or missing, and the id otherwise. A clip that is already playing is
	 * left alone, and a stopped one is rewound only if prepared.
	 */
	public final int play(int id, int loops) {
		pendingSound = id;
		pendingLoop = loops;
		if (paused || !enabled || players[id] == null) {
			return -1;
		}
		if (!players[id].isPlaying()) {
			try {
				if (players[id].prepared && !paused) {
					players[id].loopCount = loops;
					players[id].halted = false;
					players[id].seekTo(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return id;
	}

	public final void pauseAll() {
		for (int i = 0; i < players.length; ++i) {
			pendingSound = pendingLoop = -1;
			if (players[i] != null) {
				players[i].halted = true;
				if (players[i].isPlaying()) {
					players[i].pause();
				}
			}
		}
	}

	@Override
	public final void onPause() {
		paused = true;
		for (int i = 0; i < players.length; ++i) {
			if (players[i] != null) {
				players[i].halted = true;
				if (players[i].isPlaying()) {
					players[i].pause();
				}
			}
		}
	}

	@Override
	public final void onResume() {
		paused = false;
		if (pendingSound >= 0) {
			play(pendingSound, pendingLoop);
		}
	}

	/**
	 * Afterwards players is null, so play or pauseAll would throw NullPointerException.
	 */
	public final void releaseAll() {
		AppCtrl.removeListener(this);
		if (players != null) {
			for (int i = 0; i < players.length; ++i) {
				if (players[i] != null) {
					players[i].release();
					players[i] = null;
				}
			}
			players = null;
		}
	}

}
