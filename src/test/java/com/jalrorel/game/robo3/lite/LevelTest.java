package com.jalrorel.game.robo3.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.jalrorel.game.robo3.CanvasGraphics;
import com.jalrorel.game.robo3.GameController;
import com.jalrorel.game.robo3.GameMidlet;
import com.jalrorel.game.robo3.GameThread;
import com.jalrorel.game.robo3.Image;
import com.jalrorel.game.robo3.MenuList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

/** Levels played frame by frame as GameThread's loop runs them: roboTick, then paint */
@RunWith(RobolectricTestRunner.class)
public class LevelTest {

	static CanvasGraphics g;

	static void frame() throws Exception {
		GameController.roboTick();
		GameController.paint(g);
	}

	static boolean until(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			frame();
		}
		return condition.getAsBoolean();
	}

	/** Presses the key of game action a, up to the frame that takes it */
	static void key(int a) throws Exception {
		GameMidlet.queuedKey = a;
		assertTrue(until(() -> GameMidlet.queuedKey == 0));
	}

	/** Steps the robot and waits until it stands again */
	static void step(int a) throws Exception {
		key(a);
		assertTrue(until(() -> (Integer) Peek.get("stepTicks") == 0));
	}

	/** Selects the menu's row of that item and fires */
	static void chooseRow(int item) throws Exception {
		byte[] rows = (byte[]) Peek.get(MainMenuTest.ML, "visibleItems");
		for (int i = 0; i < rows.length; i++) {
			if (rows[i] == item) {
				MenuList.selectedIndex = i;
			}
		}
		key(5);
	}

	/** What GameThread.start and run do before the loop, then the start up to the sound question */
	@Before
	public void setUp() throws Exception {
		// An award of an earlier test of the class leaves its popup, its bit and its blinking label
		GameController.messages.clear();
		GameController.awardMask = 0;
		Peek.set("newAwardTicks", 0);
		Peek.game();
		g = new CanvasGraphics(Image.createImage(320, 480));
		assertTrue(until(() -> GameController.gameState == 14));
	}

	/** The map's first level, from the map's fire key to its play */
	static void playFirstLevel() throws Exception {
		Peek.call("changeScreen", 13);
		key(5);
		assertEquals(28, GameController.gameState);
		key(5);
		key(5);
		assertTrue(until(() -> GameController.gameState == 4 && GameController.gameMode == 0));
	}

	@Test
	public void theRobotDiesInABeamAndTheLevelStartsAgain() throws Exception {
		playFirstLevel();
		step(1);
		// Down into the beam: the robot's destruction, then the question whether to try again
		key(4);
		assertTrue(until(() -> (Integer) Peek.get("heroAnim") == 18));
		assertEquals(1, Peek.get("bonusB"));
		assertTrue(until(() -> GameController.gameState == 14 && MenuList.pendingAction == 11));
		key(6);
		assertEquals(28, GameController.gameState);
		assertEquals(10, Peek.get("currentLevel"));
		assertEquals(1, Peek.get("heroColumn"));
		assertEquals(1, Peek.get("heroAnim"));
	}

	@Test
	public void theCornerButtonOpensTheLevelMenuWhoseExitLeavesForTheMap() throws Exception {
		playFirstLevel();
		GameMidlet.pointerDown = true;
		GameMidlet.pointerX = GameThread.screenWidth - 20;
		GameMidlet.pointerY = GameThread.screenHeight - 20;
		frame();
		GameMidlet.pointerDown = false;
		frame();
		assertEquals(4, GameController.gameMode);
		assertEquals(15, MenuList.menuId);
		// Exit asks first; yes goes back to the screen before the level
		chooseRow(5);
		frame();
		assertEquals(17, MenuList.pendingAction);
		key(6);
		assertEquals(13, GameController.gameState);
		// Left unfinished, it opens no level when a level of another list ends later
		PlayRulesTest.load("R");
		Peek.set("levelName", "Online");
		Peek.set("levelId", 41);
		Peek.set("moveLog", new byte[1]);
		Peek.set("elapsedTime", 200);
		Peek.call("updateLevelStats");
		assertEquals(0, ((int[]) Peek.get("worldOpenCounts"))[0]);
	}

	@Test
	public void theTutorialsLastLevelWinsItsAward() throws Exception {
		Peek.set("currentLevel", 9);
		Peek.call("startLevel");
		key(5);
		key(5);
		assertTrue(until(() -> GameController.gameState == 4 && GameController.gameMode == 0));
		// The mirror turns the beam onto the bomb; then round to the exit
		for (int a : new int[] { 2, 4, 2, 2, 2 }) {
			step(a);
		}
		assertTrue(until(() -> GameController.gameState == 16));
		assertNotEquals(0, GameController.awardMask & 1 << 11);
		assertEquals(GameThread.getProperty("PNEW"), GameController.messages.get(0));
		assertEquals("\\5" + GameThread.getProperty("PR11"), GameController.messages.get(1));
	}

	@Test
	public void aSolvedLevelsSolutionPlaysItselfToTheExit() throws Exception {
		((int[]) Peek.get("worldOpenCounts"))[0] = 1;
		playFirstLevel();
		key(7);
		chooseRow(2);
		assertEquals(28, GameController.gameState);
		key(5);
		key(5);
		assertTrue(until(() -> GameController.gameState == 4 && GameController.gameMode == 0));
		assertTrue((Boolean) Peek.get("replaying"));
		assertTrue(until(() -> GameController.gameMode == 2));
		assertEquals(4, Peek.get("heroColumn"));
	}

	@Test
	public void theLastLevelOfAWorldShowsItsWinText() throws Exception {
		((int[]) Peek.get("worldOpenCounts"))[0] = 3;
		Peek.set("selectedSlot", 3);
		playFirstLevel();
		assertEquals(13, Peek.get("currentLevel"));
		for (int a : new int[] { 1, 3, 1, 3, 1 }) {
			step(a);
		}
		assertTrue(until(() -> GameController.gameMode == 3));
		key(5);
		// no to sending the solution; the map shows the run, then the world's end
		key(7);
		assertTrue(until(() -> GameController.gameState == 7));
		assertEquals(GameThread.getProperty("WIN"), Peek.get("statusMessage"));
		assertEquals(4, ((int[]) Peek.get("worldOpenCounts"))[0]);
	}
}
