/*
 * Keeps the scrolling background in an off-screen ring of tiles, three columns and three rows
 * larger than the view. load creates the ring image. init sets the view and tile sizes and resets
 * scroll state. scroll moves the view in one-pixel steps, and each tile edge crossed queues the
 * newly exposed column or row of world tile coordinates. Callers drain that queue with peekColumn,
 * peekRow and popTile, and place tiles with wrapColumn and wrapRow. draw copies the ring to the
 * screen in up to four pieces so that the wrap seam falls outside the visible picture. All state
 * is static, so only one map exists at a time.
 */
package com.jalrorel.game.robo3;

public final class TileMap {
	public static AbstractGraphics mapGraphics;
	public static int columnCount;
	public static int rowCount;
	public static int viewCol;
	public static int viewRow;
	public static int queueCount;
	public static int drawQuota;
	public static boolean fullRedraw;

	private static int tileW;
	private static int tileH;
	private static int viewW;
	private static int viewH;
	private static int mapW;
	private static int mapH;
	private static int scrollX;
	private static int scrollY;
	private static int wrapX;
	private static int wrapY;
	private static int offsetX;
	private static int offsetY;

	private static int[] queuedCols;
	private static int[] queuedRows;

	private static boolean quirkX820 = false;
	private static boolean quirkD600 = false;

	private static Image mapImage = null;

	public static String primaryLabel = "", secondaryLabel = "";

	/**
	 * Reads the newest entry, so the queue drains last-in first-out; with an empty queue the index
	 * -1 throws.
	 */
	public static int peekColumn() {
		return queuedCols[queueCount - 1];
	}

	/**
	 * Maps a world column inside the current window to its ring slot, or -1 if outside. Example:
	 * columnCount 10 and viewCol 12 put column 15 in slot 5; with viewCol -3, column -2 goes to
	 * slot 8.
	 */
	public static int wrapColumn(int col) {
		return col >= viewCol && col < viewCol + columnCount ? (col < 0 ? columnCount + col : col) % columnCount : -1;
	}

	/**
	 * Nothing is queued while fullRedraw is set, and init leaves it set. When the arrays fill up,
	 * the queue is emptied and fullRedraw is turned on, so the whole ring is drawn again.
	 */
	public static void pushTile(int col, int row) {
		if (!fullRedraw) {
			if (queueCount < queuedCols.length) {
				queuedCols[queueCount] = col;
				queuedRows[queueCount] = row;
				++queueCount;
				// Each queued tile also raises drawQuota by one.
				++drawQuota;
			} else {
				queueCount = 0;
				fullRedraw = true;
			}
		}
	}

	/**
	 * Example: a 240x320 view with 16x16 tiles gives 15 and 20 tiles rounded up, plus 3, so 18 x
	 * 23 tiles, mapW 288, mapH 368 and queue capacity (18 + 23) * 2 = 82.
	 */
	public static void init(int viewWidth, int viewHeight, int tileWidth, int tileHeight) {
		viewCol = viewRow = 0;
		offsetY = offsetX = 0;
		wrapY = wrapX = 0;
		// scrollX and scrollY start at one tile, so scroll(tileW, tileH) leaves the view where it
		// is.
		scrollX = tileWidth;
		scrollY = tileHeight;
		// Nothing is queued until fullRedraw is cleared from outside; this class only ever sets
		// it.
		fullRedraw = true;
		// The old arrays are dropped before collecting garbage, so they can be reclaimed before
		// the new ones are allocated.
		queuedRows = queuedCols = null;
		MathUtil.collectGarbage();
		viewW = viewWidth;
		viewH = viewHeight;
		tileW = tileWidth;
		tileH = tileHeight;
		columnCount = (viewW + tileW - 1) / tileW;
		rowCount = (viewH + tileH - 1) / tileH;
		columnCount += 3;
		rowCount += 3;
		mapW = columnCount * tileW;
		mapH = rowCount * tileH;
		int cap = (columnCount + rowCount) << 1;
		queuedCols = new int[cap];
		queuedRows = new int[cap];
		queueCount = 0;
	}

	private static int sign(int val) {
		return val > 0 ? +1 : val < 0 ? -1 : 0;
	}

	public static int wrapRow(int row) {
		return row >= viewRow && row < viewRow + rowCount ? (row < 0 ? rowCount + row : row) % rowCount : -1;
	}

	/**
	 * True only when both column and row fall inside the columnCount x rowCount window starting at
	 * viewCol, viewRow.
	 */
	public static boolean inView(int col, int row) {
		if (col >= viewCol && col < viewCol + columnCount) {
			return row >= viewRow && row < viewRow + rowCount;
		} else {
			return false;
		}
	}

	public static int peekRow() {
		return queuedRows[queueCount - 1];
	}

	public static void popTile() {
		--queueCount;
	}

	/**
	 * The clip is reset to the whole ring first, so an earlier clip cannot limit the fill.
	 */
	public static void clearFrame(int color) {
		mapGraphics.setClip(0, 0, mapW, mapH);
		mapGraphics.setColor(color);
		mapGraphics.fillRect(0, 0, mapW, mapH);
	}

	/**
	 * x and y are absolute scroll positions; for example, with scrollX 16, scroll(20, 16) moves 4
	 * pixels right.
	 */
	static void scroll(int x, int y) {
		moveView(x - scrollX, y - scrollY);
	}

	public static void load() {
		SpriteSet tiles = new SpriteSet("/level1");
		int tileWidth = tiles.widths[0];
		int tileHeight = tiles.heights[0];
		int mapWidth = GameThread.screenWidth;
		int mapHeight = GameThread.screenHeight;
		// Swaps width and height when requiredOrientation asks for an orientation the screen does not
		// currently have.
		if (GameController.requiredOrientation == 1 && GameThread.screenWidth > GameThread.screenHeight
				|| GameController.requiredOrientation == 2 && GameThread.screenWidth < GameThread.screenHeight) {
			mapWidth = GameThread.screenHeight;
			mapHeight = GameThread.screenWidth;
		}
		// Same arithmetic as init, so with matching screen and tile sizes the image fits exactly;
		// a 240x320 screen with 16-pixel tiles gives 288x368.
		mapImage = Image.createImage(tileWidth * ((mapWidth + tileWidth - 1) / tileWidth + 3),
				tileHeight * ((mapHeight + tileHeight - 1) / tileHeight + 3));
		mapGraphics = mapImage.getGraphics();
		quirkX820 = GameThread.getIntProp("X820", 0) == 1;
		quirkD600 = GameThread.getIntProp("D600", 0) == 1;
	}

	private static void moveView(int dx, int dy) {
		// Larger moves are split into single-pixel steps, horizontal first, so every tile edge
		// crossed is caught. Afterwards drawQuota becomes 65536 instead of the per-step value,
		// unless fullRedraw is set.
		if (dx < -1 || dx > 1 || dy < -1 || dy > 1) {
			int x = Math.abs(dx);
			int y = Math.abs(dy);
			while (x-- > 0) {
				moveView(sign(dx), 0);
			}
			while (y-- > 0) {
				moveView(0, sign(dy));
			}
			if (!fullRedraw) {
				drawQuota = 65536;
			}
			return;
		}
		if (sign(dx) != 0) {
			offsetX += dx;
			scrollX += dx;
			// Crossing right queues viewCol + columnCount for each window row, which becomes the
			// window's last column. Example: tileW 16 and offsetX 15 plus 1 give 16, so the column
			// is queued, offsetX returns to 0, and viewCol and wrapX advance.
			if (offsetX >= tileW) {
				int col = viewCol + columnCount;
				int row = viewRow;
				while (row < viewRow + rowCount) {
					pushTile(col, row);
					++row;
				}
				updateCount();
				offsetX -= tileW;
				viewCol += dx;
				wrapX += dx;
				if (wrapX >= columnCount) {
					wrapX -= columnCount;
				}
			}
			// Crossing left queues viewCol - 1, which becomes the new first column, and wrapX
			// wraps below zero to columnCount - 1.
			if (offsetX < 0) {
				int col = viewCol - 1;
				int row = viewRow;
				while (row < viewRow + rowCount) {
					pushTile(col, row);
					++row;
				}
				updateCount();
				offsetX += tileW;
				viewCol += dx;
				wrapX += dx;
				if (wrapX < 0) {
					wrapX += columnCount;
				}
			}
		}
		// Vertical movement mirrors the horizontal case, with rows queued across every window
		// column.
		if (sign(dy) != 0) {
			offsetY += dy;
			scrollY += dy;
			if (offsetY >= tileH) {
				int col = viewCol;
				int row = viewRow + rowCount;
				while (col < viewCol + columnCount) {
					pushTile(col, row);
					++col;
				}
				updateCount();
				offsetY -= tileH;
				viewRow += dy;
				wrapY += dy;
				if (wrapY >= rowCount) {
					wrapY -= rowCount;
				}
			}
			if (offsetY < 0) {
				int col = viewCol;
				int row = viewRow - 1;
				while (col < viewCol + columnCount) {
					pushTile(col, row);
					++col;
				}
				updateCount();
				offsetY += tileH;
				viewRow += dy;
				wrapY += dy;
				if (wrapY < 0) {
					wrapY += rowCount;
				}
			}
		}
	}

	/**
	 * Rounds the queue length up by tileW; 23 queued tiles with tileW 16 give 2.
	 */
	private static void updateCount() {
		drawQuota = (queueCount + tileW - 1) / tileW;
	}

	/**
	 * The visible top-left lies in the ring slot after wrapX, plus the sub-tile offset. Example:
	 * 18 columns of 16 pixels, wrapX 10 and offsetX 0 give x = 176, so the main piece is 112 wide
	 * and a 128-wide right strip comes from ring x = 0.
	 */
	public static void draw(AbstractGraphics graphics, int tileX, int tileY) {
		int x = (wrapX + 1) % columnCount * tileW + offsetX;
		int y = (wrapY + 1) % rowCount * tileH + offsetY;
		int width = mapW - x;
		int height = mapH - y;
		if (width > viewW) {
			width = viewW;
		}
		if (height > viewH) {
			height = viewH;
		}
		// With either property flag on, the whole screen is filled with a fixed colour before any
		// map piece.
		if (quirkX820 || quirkD600) {
			graphics.setColor(0xABC2D8);
			graphics.fillRect(0, 0, GameThread.screenWidth, GameThread.screenHeight);
		}
		// The main piece is skipped in game state 4 on levels 0 to 9 with X820 set, and on even
		// levels 0 to 8 with D600 set.
		if (!quirkX820 || GameController.gameState != 4
				|| GameController.currentLevel < 0
				|| GameController.currentLevel > 9) {
			if (!quirkD600 || GameController.gameState != 4
					|| GameController.currentLevel < 0
					|| GameController.currentLevel > 9 || GameController.currentLevel == 1
					|| GameController.currentLevel == 3
					|| GameController.currentLevel == 5 || GameController.currentLevel == 7 || GameController.currentLevel == 9) {
				graphics.drawRegion(mapImage, x, y, width, height, 0, 0, 0, 0);
			}
		}
		// The right strip is skipped only with D600 set, in game state 4 on level 5.
		if (width < viewW && (!quirkD600 || GameController.gameState != 4 || GameController.currentLevel != 5)) {
			graphics.drawRegion(mapImage, 0, y, viewW - width, height, 0, width, 0, 0);
		}
		if (height < viewH) {
			// The bottom strip is skipped in state 4 on levels 0 to 9 with X820 set, and on levels
			// 0, 2, 4, 5, 6 and 8 with D600 set.
			if (!(quirkX820 && GameController.gameState == 4
					&& GameController.currentLevel >= 0
					&& GameController.currentLevel <= 9)) {
				if (!quirkD600 || GameController.gameState != 4
						|| GameController.currentLevel < 0
						|| GameController.currentLevel > 9 || GameController.currentLevel == 1
						|| GameController.currentLevel == 3
						|| GameController.currentLevel == 7 || GameController.currentLevel == 9) {
					graphics.drawRegion(mapImage, x, 0, width, viewH - height, 0, 0, height, 0);
				}
			}
		}
		// The corner piece, from the ring's top-left, is drawn whenever both strips exist,
		// whatever the flags.
		if (width < viewW && height < viewH) {
			graphics.drawRegion(mapImage, 0, 0, viewW - width, viewH - height, 0, width, height, 0);
		}
	}

}
