package com.jalrorel.game.robo3.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.jalrorel.game.robo3.GameController;
import com.jalrorel.game.robo3.GameThread;
import com.jalrorel.game.robo3.MathUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules a level is played by: beams, pushes, the level's end statistics, the screen history */
@RunWith(RobolectricTestRunner.class)
public class PlayRulesTest {

	@Before
	public void setUp() throws Exception {
		new LevelTest().setUp();
	}

	/** Loads a map drawn as make_assets.py draws its levels (tile set 1) */
	static void load(String... rows) throws Exception {
		int w = rows[0].length(), h = rows.length;
		byte[] b = new byte[4 + 3 * w * h];
		b[0] = (byte) w;
		b[1] = (byte) h;
		for (int i = 0; i < w * h; i++) {
			char c = rows[i / w].charAt(i % w);
			b[4 + i] = (byte) (c == '#' ? 1 : c == 'E' ? 15 : 0);
			b[4 + w * h + i] = -1;
			b[4 + 2 * w * h + i] = (byte) "Rob/\\<>^v".indexOf(c);
		}
		Peek.call("loadLevel", null, b);
		Peek.call("resetLevel", true);
	}

	static int flags(int x, int y) {
		return ((byte[][]) Peek.get("beamDirs"))[x][y];
	}

	static int mark(int x, int y) {
		return ((byte[][]) Peek.get("destroyTicks"))[x][y];
	}

	@Test
	public void beamsTurnOnMirrorsAndStopOrDestroyOnTiles() throws Exception {
		// down, turned right by '\', up by '/', onto the bomb
		load("v...b",
				".....",
				"\\.../");
		assertEquals(2, flags(0, 1));
		assertEquals(8, flags(2, 2));
		assertEquals(1, flags(4, 1));
		assertEquals(0, mark(4, 0));
		assertEquals((short) 1, Peek.get("bombsDestroyed"));
		// a gun destroyed by a beam; a stone stops one unharmed; a wall and the exit stop them unlit
		load(">.v.",
				"#<o.",
				"E..<");
		assertEquals(0, mark(2, 0));
		assertEquals((short) 1, Peek.get("gunsDestroyed"));
		assertEquals(2, flags(2, 1));
		assertEquals(-1, mark(2, 1));
		assertEquals(0, flags(0, 1));
		assertEquals(4, flags(1, 2));
		assertEquals(0, flags(0, 2));
		assertEquals(0, flags(3, 0));
		// Once its destruction has played, the gun is gone and the beam runs on through its cell
		for (int i = 0; i < 20; i++) {
			Peek.call("tickDestroyedItems");
		}
		assertEquals(-1, ((byte[][]) Peek.get("tileTypes"))[2][0]);
		assertEquals(8, flags(3, 0));
		// The robot in a beam is destroyed, counted once
		load("R.<");
		Peek.call("updateMovement");
		Peek.call("updateMovement");
		assertEquals(18, Peek.get("heroAnim"));
		assertEquals(1, Peek.get("bonusB"));
	}

	/** Presses a key in play and tells whether a step started */
	static boolean steps(int key) throws Exception {
		GameThread.currentKey = key;
		Peek.call("updateGameFrame");
		return (Integer) Peek.get("stepTicks") > 0;
	}

	@Test
	public void anItemIsPushedOnlyOntoAFreeCell() throws Exception {
		for (String blocked : new String[] { "Ro#", "RoE", "Roo", "Ro", "Rb<" }) {
			load(blocked);
			assertFalse(blocked, steps(1));
			assertEquals(blocked, -1, Peek.get("pushedX"));
		}
		load("Ro.");
		assertTrue(steps(1));
		assertEquals(1, Peek.get("pushedX"));
		assertEquals(7, Peek.get("heroAnim"));
		// The robot walks onto floor and the exit, not onto a wall
		load("R#");
		assertFalse(steps(1));
		load("RE");
		assertTrue(steps(1));
	}

	@Test
	public void aReplayKeepsItsStepWhileTheOverviewOpensAndCloses() throws Exception {
		load("R..");
		Peek.set("moveLog", "1R+".getBytes());
		Peek.set("replaying", true);
		assertFalse(steps(5));
		assertFalse(steps(5));
		assertTrue(steps(0));
		assertEquals(1, Peek.get("moveDirX"));
	}

	/** The end of a level 10 run of the given frames, with hits on a map of a stones left */
	static void finish(int frames, int hits, int left) throws Exception {
		load(("R" + "oooooooooooo").substring(0, 1 + left));
		Peek.set("levelName", "L");
		Peek.set("currentLevel", 10);
		Peek.set("levelId", 10);
		Peek.set("moveLog", new byte[1]);
		Peek.set("replaying", false);
		Peek.set("gunsDestroyed", (short) hits);
		Peek.set("elapsedTime", frames);
		Peek.call("updateLevelStats");
	}

	static char medal() {
		return MathUtil.charAt((StringBuffer) Peek.get("medalLog"), 10);
	}

	@Test
	public void theLevelsEndCountsHalfTheObjectsAndMedalsByTime() throws Exception {
		Peek.call("resetGameState");
		// 5 of 11 objects hit is under half; 6 of 12 is half. Gold takes the level's 150 frames,
		// silver a tenth more.
		finish(200, 5, 6);
		assertEquals(0, ((int[]) Peek.get("halfHitLevels"))[10]);
		assertNotEquals('S', medal());
		finish(165, 6, 6);
		assertEquals(1, ((int[]) Peek.get("halfHitLevels"))[10]);
		assertEquals('S', medal());
		finish(150, 0, 0);
		assertEquals('G', medal());
		// A third level with half of its objects hit wins award 8
		((int[]) Peek.get("halfHitLevels"))[11] = 1;
		assertEquals(0, GameController.awardMask & 1 << 8);
		Peek.set("currentLevel", 12);
		Peek.set("gunsDestroyed", (short) 1);
		Peek.call("updateLevelStats");
		assertNotEquals(0, GameController.awardMask & 1 << 8);
	}

	@Test
	public void theScreenHistoryKeepsTheLastTenAndWraps() throws Exception {
		for (int s = 1; s <= 12; s++) {
			Peek.call("pushScreen", (byte) s);
		}
		for (int s = 12; s >= 3; s--) {
			assertEquals(s, Peek.call("popScreen"));
		}
		assertEquals(12, Peek.call("popScreen"));
	}
}
