package com.jalrorel.game.robo3;

/**
 * Told by AppCtrl when the app pauses and resumes.
 */
public interface AudioControl {
	void onPause();

	void onResume();
}
