/*
 * Runs the game's logic directly on static state, with no activity or Driver: frames from the logo
 * to the sound question, a save and reload of the game record, a level built from raw bytes, and
 * the text and number helpers on malformed input. Each test starts from Peek.game, so the tests do
 * not depend on each other's order.
 */
package com.jalrorel.game.robo3.lite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.jalrorel.game.robo3.CanvasGraphics;
import com.jalrorel.game.robo3.GameController;
import com.jalrorel.game.robo3.GameThread;
import com.jalrorel.game.robo3.Image;
import com.jalrorel.game.robo3.MathUtil;
import com.jalrorel.game.robo3.MenuList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

	private Image image;

	/** What GameThread.start and run do before the loop */
	@Before
	public void setUp() {
		Peek.game();
		image = Image.createImage(320, 480);
	}

	private int pixel(int x, int y) {
		return Peek.pixel(image, x, y);
	}

	@Test
	public void framesRunFromTheLogoToTheSoundQuestion() throws Exception {
		CanvasGraphics g = new CanvasGraphics(image);
		// Each frame ticks and then paints, as the game loop does; the 200-frame bound turns a
		// start that never reaches state 14 into a failed assert rather than a hang.
		for (int frame = 0; frame < 200 && GameController.gameState != 14; ++frame) {
			GameController.roboTick();
			GameController.paint(g);
		}
		assertEquals(14, GameController.gameState);
		assertEquals(1, MenuList.pendingAction);
		GameController.paint(g);
		// The extra paint must leave the frame in more than one colour, so the dialog was drawn.
		assertNotEquals(pixel(5, 240), pixel(160, 240 - 4));
	}

	@Test
	public void saveRecordCReadsBackAsWritten() throws Exception {
		// The code's own start sets its challenge property to a negative number, which lets saves
		// through; this test runs without that start.
		GameThread.setProperty("", "-1");
		Peek.set("challenges", new String[] { "" });
		Peek.call("resetGameState");
		Peek.set("bonusA", 7);
		Peek.set("bonusB", 9);
		Peek.set("score", 120);
		((int[]) Peek.get("halfHitLevels"))[3] = 2;
		Peek.call("saveGameState");
		Peek.call("resetGameState");
		Peek.call("loadGameState");
		assertEquals(7, Peek.get("bonusA"));
		assertEquals(9, Peek.get("bonusB"));
		assertEquals(120, Peek.get("score"));
		assertEquals(2, ((int[]) Peek.get("halfHitLevels"))[3]);
	}

	@Test
	public void levelHeaderAndLayersComeFromTheLevelBytes() throws Exception {
		// 2x1, tile set 1: floor and exit, no decor, the robot on cell 0 and a stone on cell 1.
		Peek.call("loadLevel", null, new byte[] { 2, 1, 0, 1, 0, 15, -1, -1, 0, 1 });
		assertEquals(2, Peek.get("mapWidth"));
		assertEquals(1, Peek.get("mapHeight"));
		byte[][] grid = (byte[][]) Peek.get("tileGrid");
		// Cells are indexed [column][row]: the grid bytes 0 and 15 put the exit on column 1 of the
		// one row, and the last two bytes put the stone (1) there too.
		assertEquals(15, grid[1][0]);
		byte[][] types = (byte[][]) Peek.get("tileTypes");
		assertEquals(1, types[1][0]);
	}

	@Test
	public void splitAndNumbersTakeBadInput() {
		assertArrayEquals(new String[] { "a", "", "b" }, MathUtil.split("a||b", '|'));
		assertEquals(0, MathUtil.split("", '|').length);
		// Parsing begins at the given index: from 1 the digits give 12, while from 0 the leading
		// 'x' gives the fallback -1, as a lone minus sign does.
		assertEquals(12, MathUtil.parseInt("x12y", 1, -1));
		assertEquals(-1, MathUtil.parseInt("x12y", 0, -1));
		assertEquals(-1, MathUtil.parseInt("-", 0, -1));
		// A field that is not a number becomes 0 instead of failing the whole array.
		assertArrayEquals(new int[] { 3, 0, 4 }, MathUtil.parseIntArray("3,z,4"));
	}
}
