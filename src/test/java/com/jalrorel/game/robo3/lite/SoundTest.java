package com.jalrorel.game.robo3.lite;

import static com.jalrorel.game.robo3.lite.MainMenuTest.KEYS;
import static com.jalrorel.game.robo3.lite.MainMenuTest.RIGHT;
import static com.jalrorel.game.robo3.lite.MainMenuTest.at;
import static com.jalrorel.game.robo3.lite.MainMenuTest.choose;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalrorel.game.robo3.GameController;
import com.jalrorel.game.robo3.SoundClip;
import com.jalrorel.game.robo3.SoundPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {

	/** Sound ids: the index in GameController.soundPaths */
	static final int MAIN = 0, MENU_PUSH = 10;

	/** The clip of sound id of the player */
	static SoundClip clip(SoundPlayer player, int id) {
		try {
			Field f = SoundPlayer.class.getDeclaredField("players");
			f.setAccessible(true);
			return ((SoundClip[]) f.get(player))[id];
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static boolean playing(int id) {
		return clip(GameController.soundPlayer, id).isPlaying();
	}

	@Test
	public void soundsPlayWhileTheOptionIsOn() throws Exception {
		Driver d = MainMenuTest.start(null);
		// No sound: the main menu's music is asked for and skipped
		d.tap(RIGHT, KEYS);
		assertTrue(at(d, 11));
		d.pump(300);
		assertFalse(playing(MAIN));

		// Sound on: the music plays, and stops when the menus are left for the play menu
		choose(d, "Sound: off");
		assertTrue(d.waitFor(() -> playing(MAIN), 5000));
		choose(d, "Play");
		assertTrue(at(d, 34));
		assertTrue(d.waitFor(() -> !playing(MAIN), 5000));
		// A chosen row clicks
		choose(d, "Tutorial");
		assertTrue(d.waitFor(() -> playing(MENU_PUSH), 5000));
	}
}
