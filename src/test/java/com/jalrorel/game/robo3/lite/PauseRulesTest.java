package com.jalrorel.game.robo3.lite;

import static com.jalrorel.game.robo3.lite.SoundTest.clip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalrorel.game.robo3.AppCtrl;
import com.jalrorel.game.robo3.GameController;
import com.jalrorel.game.robo3.GameThread;
import com.jalrorel.game.robo3.SoundPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PauseRulesTest {

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(Driver.CLIP_MS, 0));
		Peek.platform();
	}

	private static void idle(long ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	/** Whether the game thread brings the condition about within 10 s, however slow its frames */
	private static boolean within(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
		}
		return condition.getAsBoolean();
	}

	@Test
	public void theLastRequestPlaysOnResumeUnlessPausedByTheGame() {
		SoundPlayer sounds = new SoundPlayer((String[]) Peek.get("soundPaths"), 0);
		idle(10);
		SoundPlayer.enabled = true;
		// Asked for while paused: nothing plays until the resume
		sounds.onPause();
		assertEquals(-1, sounds.play(3, 1));
		idle(10);
		assertFalse(clip(sounds, 3).isPlaying());
		sounds.onResume();
		idle(10);
		assertTrue(clip(sounds, 3).isPlaying());
		// Played once, it ends; the request stays and plays again on the next resume
		idle(Driver.CLIP_MS + 10);
		assertFalse(clip(sounds, 3).isPlaying());
		sounds.onPause();
		sounds.onResume();
		idle(10);
		assertTrue(clip(sounds, 3).isPlaying());
		// The game's own pause forgets the request
		sounds.pauseAll();
		assertFalse(clip(sounds, 3).isPlaying());
		sounds.onPause();
		sounds.onResume();
		idle(10);
		assertFalse(clip(sounds, 3).isPlaying());
	}

	@Test
	public void aFrameHeldUpOverThreeSecondsPausesTheGame() throws Exception {
		// The game's own start, on a view without a surface: its frames draw nothing, so it stays on
		// the logo, before the loading that makes its sound player
		AppCtrl.game = new GameThread();
		AppCtrl.game.changeState(1);
		long end = System.currentTimeMillis() + 10000;
		while (GameController.gameState == 0 && System.currentTimeMillis() < end) {
			idle(20);
			Thread.sleep(20);
		}
		GameController.soundPlayer = new SoundPlayer((String[]) Peek.get("soundPaths"), 0);
		SoundPlayer.enabled = true;
		// A surface that draws holds each frame: this one is held 3.2 s
		AppCtrl.view.running = true;
		synchronized (AppCtrl.view.holder) {
			Thread.sleep(3200);
		}
		assertTrue(within(() -> (Boolean) Peek.get("pendingTransition")));
		assertFalse(SoundPlayer.enabled);
		assertTrue((Boolean) Peek.get("wasSoundOn"));
		// It holds until the app is started again, whose resume brings the sound back a few frames on
		AppCtrl.game.changeState(2);
		AppCtrl.game.changeState(1);
		assertTrue(within(() -> SoundPlayer.enabled));
		assertFalse((Boolean) Peek.get("pendingTransition"));
		GameThread.instance.stop();
	}
}
