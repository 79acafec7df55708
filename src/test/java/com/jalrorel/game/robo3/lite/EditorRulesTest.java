package com.jalrorel.game.robo3.lite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/** The rules the level editor rests on, on a new 10x10 board of floor (resetBoard). */
@RunWith(RobolectricTestRunner.class)
public class EditorRulesTest {

	@Before
	public void setUp() throws Exception {
		Peek.game();
		Peek.call("resetBoard", 10, 10);
		Peek.set("editing", true);
	}

	private static void use(int tool, int x, int y) throws Exception {
		Peek.set("selectedTool", tool);
		assertFalse((Boolean) Peek.call("applyEditTool", x, y, false));
	}

	private static byte[][] layer(String name) {
		return (byte[][]) Peek.get(name);
	}

	/** Floor is 0 or 20-22 (randomizeCell); anything else but the exit (15) is wall */
	private static boolean floor(int x, int y) {
		byte t = layer("tileGrid")[x][y];
		return t == 0 || t >= 20 && t <= 22;
	}

	@Test
	public void eachToolOnEachKindOfCell() throws Exception {
		// 0 wall: floor becomes wall, wall becomes floor
		use(0, 2, 2);
		assertFalse(floor(2, 2));
		assertTrue(layer("tileGrid")[2][2] != 15);
		use(0, 2, 2);
		assertTrue(floor(2, 2));
		// 1 stone and 2 bomb: put on a wall they make it floor; the same tool takes them away
		use(0, 3, 3);
		use(1, 3, 3);
		assertEquals(1, layer("tileTypes")[3][3]);
		assertTrue(floor(3, 3));
		assertTrue((Boolean) Peek.call("applyEditTool", 3, 3, true)); // the cursor's mark: it holds the tool's item
		assertEquals(1, layer("tileTypes")[3][3]);
		use(1, 3, 3);
		assertEquals(-1, layer("tileTypes")[3][3]);
		use(2, 3, 3);
		assertEquals(2, layer("tileTypes")[3][3]);
		// 3 laser gun turns 7, 5, 8, 6, then goes; 4 mirror turns 3, 4, then goes
		for (int type : new int[] { 7, 5, 8, 6, -1 }) {
			use(3, 4, 4);
			assertEquals(type, layer("tileTypes")[4][4]);
		}
		for (int type : new int[] { 3, 4, -1 }) {
			use(4, 4, 4);
			assertEquals(type, layer("tileTypes")[4][4]);
		}
		// 5 robot start: one a map; put on a wall it makes it floor
		use(5, 5, 5);
		use(0, 6, 6);
		use(5, 6, 6);
		assertEquals(-1, layer("tileTypes")[5][5]);
		assertEquals(0, layer("tileTypes")[6][6]);
		assertTrue(floor(6, 6));
		// 6 exit: takes the cell's item; again, back to floor
		use(1, 7, 7);
		use(6, 7, 7);
		assertEquals(15, layer("tileGrid")[7][7]);
		assertEquals(-1, layer("tileTypes")[7][7]);
		assertEquals(-1, ((byte[][]) Peek.get("passMap"))[7][7]); // the pass map ends the level there
		use(6, 7, 7);
		assertEquals(0, layer("tileGrid")[7][7]);
		// 7 decoration: each frame of the tile set's decor, then none
		for (int frame : new int[] { 0, 1, -1 }) {
			use(7, 8, 8);
			assertEquals(frame, layer("decorLayer")[8][8]);
		}
	}

	@Test
	public void theMapGrowsAtItsEdgesAndBeamsStopThere() throws Exception {
		use(1, 0, 0);
		Peek.call("expandMap", 0, 0, 1, 0); // a column on the left
		Peek.call("expandMap", 1, 0, 0, 0); // a row on top
		assertEquals(11, Peek.get("mapWidth"));
		assertEquals(11, Peek.get("mapHeight"));
		assertEquals(1, layer("tileTypes")[1][1]);
		assertEquals(-1, layer("tileTypes")[0][0]);
		assertEquals(-1, layer("decorLayer")[0][1]);
		assertEquals(-1, layer("destroyTicks")[0][0]);
		Peek.call("expandMap", 0, 1, 0, 1); // a row at the bottom and a column on the right
		assertEquals(12, Peek.get("mapWidth"));
		assertEquals(12, layer("tileTypes").length);
		// sizes stay within 4..50
		Peek.call("expandMap", 0, 0, 0, 39);
		Peek.call("expandMap", 0, 0, -9, 0);
		assertEquals(12, Peek.get("mapWidth"));

		// A gun at the top firing left meets a mirror in the corner, which turns the beam down
		// the edge column and out at the bottom; a gun at the right edge fires out at once.
		Peek.call("resetBoard", 10, 10);
		use(4, 0, 0); // mirror 3
		use(3, 3, 0);
		use(3, 3, 0); // gun 5, firing left
		for (int i = 0; i < 4; i++) {
			use(3, 9, 5); // 7, 5, 8, then gun 6, firing right
		}
		byte[][] beams = layer("beamDirs");
		assertEquals(4, beams[1][0]);
		assertEquals(4, beams[0][0]);
		assertEquals(2, beams[0][1]);
		assertEquals(2, beams[0][9]);
		assertEquals(0, beams[1][9]);
		assertEquals(0, beams[8][5]);
	}

	@Test
	public void aSavedGridReadsBackCellForCell() throws Exception {
		Peek.call("expandMap", 0, 0, 0, -3); // 7 wide, 10 high: rows and columns can't swap unseen
		use(0, 1, 2);
		use(1, 2, 3);
		use(3, 6, 9);
		use(5, 0, 0);
		use(6, 5, 1);
		use(7, 4, 4);
		Peek.set("tileSetIndex", (byte) 2);
		byte[][] grid = layer("tileGrid"), decor = layer("decorLayer"), types = layer("tileTypes");
		byte[] saved = (byte[]) Peek.call("serializeGrid");
		assertArrayEquals(new byte[] { 7, 10, 0, 2 }, java.util.Arrays.copyOf(saved, 4));
		assertEquals(4 + 3 * 70, saved.length);
		Peek.set("levelId", -1);
		Peek.call("readLevelHeader", new DataInputStream(new ByteArrayInputStream(saved)));
		assertEquals(7, Peek.get("mapWidth"));
		assertEquals(10, Peek.get("mapHeight"));
		assertEquals((byte) 2, Peek.get("tileSetIndex"));
		assertArrayEquals(grid, layer("tileGrid"));
		assertArrayEquals(decor, layer("decorLayer"));
		assertArrayEquals(types, layer("tileTypes"));
	}
}
