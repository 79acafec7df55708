package com.jalrorel.game.robo3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * One sound over a MediaPlayer. Playing seeks to 0 and the finished seek starts it; each completion
 * replays while loopCount allows.
 */
public final class SoundClip extends MediaPlayer implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnCompletionListener {

	/** Set once the asset is prepared; play waits for it */
	volatile boolean prepared = false;
	/** Plays left, counting the current one; negative loops forever */
	int loopCount = 1;
	/** Set by pause requests so a pending seek or completion does not start it again */
	volatile boolean halted = false;

	/**
	 * Prepares asynchronously and closes fd. Throws IOException, with the player released, when
	 * the data cannot be read.
	 */
	public SoundClip(SoundPlayer owner, AssetFileDescriptor fd) throws IOException {
		try {
			setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		} catch (IOException e) {
			release();
			throw e;
		} finally {
			fd.close();
		}
		setOnPreparedListener(this);
		setOnSeekCompleteListener(this);
		setOnCompletionListener(this);
		prepareAsync();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		if (!halted) {
			start();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (!halted && (loopCount < 0 || --loopCount > 0)) {
			seekTo(0);
		}
	}
}
