package com.jalrorel.game.robo3;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

public final class GameController {
    private static Image image;
    public static SoundPlayer display;
    private static byte[] levelData;
    private static String levelName;
    private static int levelId;
    private static boolean hasLevelEntry;
    private static SpriteSet decorMap;
    private static SpriteSet cellRenderer;
    private static int animTick;
    private static boolean[] blockedTypes;
    private static String statusText2;
    private static int[] codeTable;
    public static SpriteSet fontSprite;
    private static int cursorY2;
    private static int cursorScreenX;
    private static int cursorScreenY;
    private static int scrollX;
    private static int scrollY;
    private static int facingDir;
    private static int heroFrame;
    private static int idleTicks;
    private static int idleFrames;
    private static boolean canSaveLevel;
    private static byte[] downloadData;
    private static boolean hasBestTime;
    private static int bestTime;
    private static byte[] byteBuffer;
    private static String pendingText2;
    private static boolean hardMode;
    private static short bestScoreA;
    private static short bestScoreB;
    private static short bestScoreC;
    private static short gems;
    private static int elapsedTime;
    private static String hintText2;
    private static byte cellType;
    private static byte[][] tileGrid;
    private static byte[][] blockFlags;
    private static byte[][] tileTypes;
    private static int mapWidth;
    private static int mapHeight;
    private static int tileWidth;
    private static int tileHeight;
    private static int pixelWidth;
    private static int pixelHeight;
    private static int cursorColumn;
    public static SpriteSet menuSprite;
    private static boolean helpShown;
    /** Currently selected row index in the level-select menu */
    private static int menuIndex;
    /** First visible row in the level-select menu */
    private static int scrollOffset = 0;
    /** Maximum number of level rows visible on screen at once */
    private static int visibleRows = 8;
    private static boolean chEnabled = true;
    private static int chStep = 0;
    private static int cellPad = 0;
    private static int charIndex;
    private static boolean hasTextOverride;
    private static boolean recordsDirty;
    private static String overrideText;
    private static int[] enemyPositions;
    private static byte[] levelNameBytes;
    public static int focusX;
    public static boolean debugEnabled;
    private static boolean forceMoves;
    private static boolean hintShown;
    private static long[] sequenceNumbers;
    private static Object cachedObjectB;
    public static Object activeProfile;
    private static final int[] checksumParams;

    public static String label;

    private static Image background = null;

    public static int progressState = 0;

    private static Hashtable loadedStrings = null;

    private static short[] cellBounds = {0,0,0,0};

    public static Vector messages = new Vector();

    public static int score;

    public static int currentLevel;

    public static boolean paused;

    public static boolean adsEnabled;

    public static String currentLevelName;

    public static int cameraX2;

    public static int gameMode;

    /**
     * Draws this cell's neighbours on the same row and the row below at their own offsets, then
     * the cell two rows down, so sprites taller than one tile overlap in top-to-bottom order.
     */
    private static void drawTileWithNeighbors(AbstractGraphics g, int col, int row) {
        int px = tileWidth * col - scrollX;
        int py = tileHeight * row - scrollY;
        drawTileAt(g, col, row, px, py, -1, 1);
        drawTileAt(g, col, row, px, py, 0, 1);
        drawTileAt(g, col, row, px, py, 1, 1);
        drawTileAt(g, col, row, px, py, 0, 2);
    }

    /**
     * Everything is clipped to this one cell, so neighbour sprites drawn at offsets only show the
     * part that reaches into it. Neighbour decor goes first, then the 3x3 block of tiles, so tiles
     * cover decor.
     */
    private static void drawTileCell(AbstractGraphics g, int col, int row, int px, int py) {
        g.setClip(px, py, tileWidth, tileHeight);
        if (inBounds(col, row)) {
            cellRenderer.drawFrame(g, tileGrid[col][row], px, py, 0, 0);
            // Tile 15 in the cell below is drawn one tile lower. With the clip it only shows the
            // part that reaches up into this cell.
            if (inBounds(col, row + 1) && tileGrid[col][row + 1] == 15) {
                cellRenderer.drawFrame(g, 15, px, py + tileHeight, 0, 0);
            }
            drawNeighborTile(g, col, row, px, py, 0, 0);
        } else if (!hardMode) {
            cellRenderer.drawFrame(g, 0, px, py, 0, 0);
        }
        drawNeighborTile(g, col, row, px, py, -1, -1);
        drawNeighborTile(g, col, row, px, py, 0, -1);
        drawNeighborTile(g, col, row, px, py, 1, -1);
        drawNeighborTile(g, col, row, px, py, -1, 0);
        drawNeighborTile(g, col, row, px, py, 1, 0);
        drawNeighborTile(g, col, row, px, py, -1, 1);
        drawNeighborTile(g, col, row, px, py, 0, 1);
        drawNeighborTile(g, col, row, px, py, 1, 1);
        drawTileAt(g, col, row, px, py, 0, 0);
        drawTileAt(g, col, row, px, py, -1, -1);
        drawTileAt(g, col, row, px, py, 0, -1);
        drawTileAt(g, col, row, px, py, 1, -1);
        drawTileAt(g, col, row, px, py, -1, 0);
        drawTileAt(g, col, row, px, py, 1, 0);
        drawTileAt(g, col, row, px, py, -1, 1);
        drawTileAt(g, col, row, px, py, 0, 1);
        drawTileAt(g, col, row, px, py, 1, 1);
    }

    /**
     * A negative flag means no decor. Otherwise the flag is a frame index into decorMap and must
     * be below blockedTypes.length. The sprite is shifted by (dc, dr) tiles, so only a neighbour's
     * overhang shows inside the current clip.
     */
    private static void drawNeighborTile(AbstractGraphics g, int col, int row, int px, int py, int dc, int dr) {
        int nc = col + dc;
        int nr = row + dr;
        if (inBounds(nc, nr)) {
            byte type = blockFlags[nc][nr];
            if (type >= 0 && !blockedTypes[type]) {
                decorMap.drawFrame(g, type, px + tileWidth * dc, py + tileHeight * dr, 0, 0);
            }
        }
    }

    /**
     * Draws one bottom-bar slot and handles taps on it. A frame below 0 draws a button that moves
     * to state 6 when tapped without dragging.
     */
    private static void drawHudSlot(AbstractGraphics g, int slot, SpriteSet spriteSet, int frame) {
        int y0 = Game.screenHeight - menuSprite.getFrameHeight(0);
        // With chEnabled off the bar sits at the top edge, not flush with the bottom.
        if (!chEnabled) {
            y0 = -1;
        }
        menuSprite.decodeFrame(0, 0, 0, cellBounds);
        // cx is the horizontal centre of frame 0's rectangle. The icon is centred on it with
        // anchor 33.
        int cx = cellBounds[0] + (cellBounds[2] >> 1);
        int cy = cellBounds[1] + y0 + cellBounds[3] - (chEnabled ? 0 : 7);
        int localStep = menuSprite.getFrameWidth(0);
        if (!helpShown) {
            if (frame >= 0) {
                menuSprite.consumeTouch(g, 0, cellPad, y0, 0, MenuList.tick, 0, 0);
                if (spriteSet != null) {
                    int scale;
                    // On screens narrower than 135 px, icon 19 is moved 2 px left.
                    if (Game.screenWidth < 135 && frame == 19) {
                        scale = 2;
                    } else {
                        scale = 0;
                    }
                    spriteSet.consumeTouch(g, frame, cellPad + cx - scale, cy, 33, MenuList.tick, 0, 0);
                }
            } else {
                if (menuSprite.consumeTouch(g, 1, cellPad + localStep, y0 + (chEnabled ? 0 : 1), 0, MenuList.tick, progressState, 2)
                        && !TouchInput.dragging) {
                    Game.nextState = 6;
                }
            }
        } else {
            // Slots sit side by side, each one frame-0 width wide, starting at chStep.
            int screenX = chStep + slot * localStep;
            if (frame >= 0) {
                if (menuSprite.consumeTouch(g, 0, screenX, y0, 0, MenuList.tick, progressState, 2)) {
                    if (!TouchInput.dragging) {
                        // A tap on the selected row confirms it (state 6). A tap on any other row
                        // only selects it.
                        if (menuIndex == scrollOffset + slot) {
                            Game.nextState = 6;
                        } else {
                            menuIndex = scrollOffset + slot;
                        }
                    } else if (TouchInput.dragging) {
                        // A drag wider than half a slot scrolls one row. The selection is then
                        // clamped back into the visible window, and scrollOffset stays in
                        // 0..8-visibleRows.
                        if (TouchInput.dragDelta > localStep >> 1 && scrollOffset > 0) {
                            scrollOffset--;
                            if (menuIndex >= scrollOffset + visibleRows) {
                                menuIndex = scrollOffset + visibleRows - 1;
                            }
                        } else if (TouchInput.dragDelta < -(localStep >> 1) && scrollOffset < 8 - visibleRows) {
                            scrollOffset++;
                            if (menuIndex < scrollOffset) {
                                menuIndex = scrollOffset;
                            }
                        }
                    }
                }
                if (spriteSet != null) {
                    spriteSet.consumeTouch(g, frame,
                            screenX + cx - (Game.screenWidth < 135 && frame == 19 ? 2 : 0),
                            cy, 33, MenuList.tick, 0, 0);
                }
            } else {
                if (menuSprite.consumeTouch(g, 2, screenX, y0 + (chEnabled ? 0 : 1), 0, MenuList.tick, progressState, 2)
                        && !TouchInput.dragging) {
                    Game.nextState = 6;
                }
            }
            if (helpShown && menuIndex == slot + scrollOffset) {
                int dy;
                // Screens smaller than 180 px in either dimension lower the highlight by 5 px.
                if (Game.screenWidth >= 180 && Game.screenHeight >= 180) {
                    dy = 0;
                } else {
                    dy = 5;
                }
                // Frames 3 and 4 are stacked above the selected slot, using the combined height of
                // both.
                int topMostY = cy - menuSprite.getFrameHeight(3) - menuSprite.getFrameHeight(4);
                menuSprite.drawFrame(g, 3, screenX + cx, topMostY + dy, 1, MenuList.tick);
                menuSprite.drawFrame(g, 4, screenX + cx, topMostY + dy, 1, MenuList.tick);
            }
        }
    }

    /**
     * Anchor bits: 1 centres horizontally, 8 right-aligns, 2 centres vertically, 32 bottom-aligns.
     * Example: label 40 px, tileWidth 16, font height 12 gives an icon width of 28, total 68x28.
     * Bit 1 then moves drawX left by 34.
     */
    private static void drawLabel(AbstractGraphics g, String label, SpriteSet spriteSet, int frame, int drawX, int drawY, int anchor) {
        int labelWidth = Game.font.stringWidth(label);
        int h = Game.font.height();
        // The icon slot is one tile plus one font height wide. With no icon (frame < 0) the label
        // starts at drawX.
        int iconWidth = frame >= 0 ? (tileWidth + h) : 0;
        int totalWidth = labelWidth + iconWidth;
        int totalHeight = iconWidth > h ? iconWidth : h;
        if ((anchor & 1) != 0) {
            drawX -= totalWidth >> 1;
        }
        if ((anchor & 8) != 0) {
            drawX -= totalWidth;
        }
        if ((anchor & 2) != 0) {
            drawY -= totalHeight >> 1;
        }
        if ((anchor & 32) != 0) {
            drawY -= totalHeight;
        }
        if (frame >= 0) {
            spriteSet.drawFrame(g, frame, drawX + (tileWidth >> 1), drawY, 1, MenuList.tick);
        }
        Game.font.drawString(g, label, drawX + iconWidth, drawY, 0);
    }

    /**
     * Only command type 4 carries input text. hasTextOverride is cleared first, so other commands
     * never reuse an earlier string.
     */
    protected static void onCommand(MenuCommand command, BaseScreen screen) {
        hasTextOverride = false;
        if (command.getCommandType() == 4) {
            overrideText = ((TextInputScreen) screen).getString();
            hasTextOverride = true;
        }
        recordsDirty = false;
        DisplayManager.getInstance().setCurrent(Game.screen);
    }

    /**
     * Layout: width byte, height byte, one skipped byte, cellType byte, then three width*height
     * layers. The grid must be allocated before the layers are read, and the tile set loaded
     * before the enemy pixel positions use tileWidth.
     */
    private static void readLevelHeader(DataInputStream stream) {
        try {
            mapWidth = stream.readByte();
            mapHeight = stream.readByte();
            allocateGrid();
            stream.readByte(); // unused
            cellType = stream.readByte();
            loadTileSet();
            readLayer(stream, tileGrid, 0);
            readLayer(stream, blockFlags, 1);
            readLayer(stream, tileTypes, 2);
            validateGrids();
            // Tile 15 marks an enemy. One pass counts them to size the array and a second pass
            // fills it.
            int count = 0;
            for (int col = 0; col < mapWidth; col++) {
                for (int row = 0; row < mapHeight; row++) {
                    if (tileGrid[col][row] == 15) {
                        count++;
                    }
                }
            }
            enemyPositions = new int[count << 1];
            int index = 0;
            for (int col = 0; col < mapWidth; col++) {
                for (int row = 0; row < mapHeight; row++) {
                    if (tileGrid[col][row] == 15) {
                        // Stores the pixel centre of the cell as an x,y pair. Example: tileWidth
                        // 16, col 3 gives 3*16+8 = 56.
                        enemyPositions[index++] = tileWidth * col + (tileWidth >> 1);
                        enemyPositions[index++] = tileHeight * row + (tileHeight >> 1);
                    }
                }
            }
        } catch (Exception ex) {
            setBannerText("~INCORRECT DATA", true);
            Game.screen.refreshScreen();
        }
    }

    /**
     * The stream holds each row in turn, left to right, while the arrays are indexed [col][row].
     * writeLayer uses the same order.
     */
    private static void readLayer(DataInputStream stream, byte[][] layer, int layerIndex) throws IOException {
        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                layer[col][row] = stream.readByte();
            }
        }
        // Per-level corrections to the loaded map data
        if (levelId == 1 && layerIndex == 1) {
            if (10 < mapWidth && 4 < mapHeight) {
                layer[10][4] = -1;
            }
        } else if (levelId == 5 && layerIndex == 1) {
            if (5 < mapWidth && 3 < mapHeight) {
                layer[5][3] = -1;
            }
            if (5 < mapWidth && 7 < mapHeight) {
                layer[5][7] = -1;
            }
        } else if (levelId == 7 && layerIndex == 1) {
            if (6 < mapWidth && 7 < mapHeight) {
                layer[6][7] = -1;
            }
            if (7 < mapWidth && 6 < mapHeight) {
                layer[7][6] = -1;
            }
            if (3 < mapWidth && 7 < mapHeight) {
                layer[3][7] = -1;
            }
        } else if (levelId == 18 && layerIndex == 1) {
            if (14 < mapWidth && 0 < mapHeight) {
                layer[14][0] = -1;
            }
        } else if (levelId == 20 && layerIndex == 1) {
            if (5 < mapWidth && 1 < mapHeight) {
                layer[5][1] = -1;
            }
            if (2 < mapWidth && 8 < mapHeight) {
                layer[2][8] = -1;
            }
        } else if (levelId == 39) {
            if (layerIndex == 1) {
                if (15 < mapWidth && 7 < mapHeight) {
                    layer[15][7] = -1;
                }
                if (10 < mapWidth && 7 < mapHeight) {
                    layer[10][7] = 9;
                }
            } else if (layerIndex == 0 && 10 < mapWidth && 4 < mapHeight) {
                layer[10][4] = 13;
            }
        } else if (levelId == 37 && layerIndex == 1) {
            if (1 < mapWidth && 0 < mapHeight) {
                layer[1][0] = 1;
            }
        }
    }

    /**
     * Writes in the same row-by-row order readLayer expects, so a written layer reads back into
     * the same cells.
     */
    private static void writeLayer(DataOutputStream stream, byte[][] layer) throws IOException {
        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                stream.writeByte(layer[col][row]);
            }
        }
    }

    /**
     * charIndex restarts at 0 so the new message is shown from its first character.
     */
    public static void queueMessage(String message) {
        paused = true;
        adsEnabled = false;
        charIndex = 0;
        currentLevelName = message;
    }

    private static void showErrorScreen(String message, byte pendingAction) {
        MenuList.open((byte) 0, null, false, false);
        MenuList.message = message;
        MenuList.pendingAction = pendingAction;
        MenuList.hasHeader = true;
        MenuList.layoutItems();
        changeScreen(14);
    }

    /** Picks the SMS entries that match the operator code, or clears keyA when none does. */
    private static void applySmsConfig(String keyA, String keyB, String keyC, String suffix) {
        // With no SMSC list there is nothing to match, and only the suffix is appended to keyB.
        String smsc = Game.getStringProp("SMSC", null);
        if (smsc == null) {
            String value = Game.getStringProp(keyB, null);
            if (value != null) {
                Game.properties.put(keyB, value + suffix);
            }
        } else {
            String phone = null;
            // Any Throwable from the operator query counts as "unknown operator" and falls back to
            // SMSDC.
            try {
                phone = Platform.getNetworkOperator2();
            } catch (Throwable ex) {
                phone = null;
            }
            if (phone == null) {
                phone = Game.getStringProp("SMSDC", null);
                if (phone == null) {
                    Game.properties.put(keyA, "");
                    return;
                }
            }

            // A leading "+" is dropped so operator codes can be compared as plain digit prefixes.
            if (phone.startsWith("+")) {
                phone = phone.substring(1);
            }
            // keyA, keyB and keyC hold parallel "|"-separated lists that share an index with SMSC.
            // Example: SMSC "250|255" and operator "25001" select index 0. An empty keyA leaves
            // all three untouched.
            if (Game.getStringProp(keyA, "").length() != 0) {
                String[] numbers = MathUtil.split(Game.getStringProp(keyA, ""), '|');
                String[] texts = MathUtil.split(Game.getStringProp(keyB, ""), '|');
                String[] codes = MathUtil.split(smsc, '|');
                String[] metas = MathUtil.split(Game.getStringProp(keyC, ""), '|');
                int index = 0;
                boolean matched = false;
                for (int i = 0; i < codes.length; i++) {
                    if (phone.startsWith(codes[i])) {
                        index = i;
                        matched = true;
                        break;
                    }
                }
                if (!matched) {
                    String dc = Game.getStringProp("SMSDC", null);
                    if (dc != null) {
                        for (int i = 0; i < codes.length; i++) {
                            if (dc.startsWith(codes[i])) {
                                index = i;
                                matched = true;
                                break;
                            }
                        }
                    }
                }
                if (matched) {
                    // The index must exist in all three lists. Otherwise keyA is cleared rather
                    // than mixing entries from different positions.
                    if (numbers.length <= index || texts.length <= index || metas.length <= index) {
                        Game.properties.put(keyA, "");
                        return;
                    }
                    Game.properties.put(keyA, numbers[index]);
                    Game.properties.put(keyB, texts[index] + suffix);
                    Game.properties.put(keyC, metas[index]);
                } else {
                    Game.properties.put(keyA, "");
                }
            }
        }
    }

    private static void loadStringTable(String path, Hashtable table) {
        DataInputStream stream = new DataInputStream(Platform.openAsset(path));
        loadedStrings = null;
        // The condition is always true, so every call starts a new table.
        if (0 == 0) {
            loadedStrings = new Hashtable();
        }

        try {
            String line;
            // readUTF does not return null. The loop ends when it throws at the end of data, and
            // the catch absorbs that.
            while ((line = stream.readUTF()) != null) {
                int separator = line.indexOf(':');
                if (separator >= 0) {
                    // The value starts two characters after the colon, so the separator is ": ".
                    loadedStrings.put(line.substring(0, separator), line.substring(separator + 2));
                }
            }

            stream.close();
        } catch (IOException ignored) {
        }

        MathUtil.flush();
    }

    /**
     * text must be non-empty, since substring(0, 1) throws on "". A leading "~" sets pendingMode
     * to -1.
     */
    private static void setBannerText(String text, boolean flag) {
        statusText2 = text;
        if ("~".equals(text.substring(0, 1))) {
            MenuList.pendingMode = -1;
        } else {
            MenuList.pendingMode = 0;
        }

        changeScreen(16);
    }

    public static void loadLocalizedStrings(String path, boolean flag, String suffixKey) throws IOException {
        InputStream asset = Platform.openAsset(path);
        DataInputStream reader = new DataInputStream(asset);
        String suffix = null;
        // suffixKey is compared to "_SO" by reference, not with equals.
        if (suffixKey != null && suffixKey != "_SO") {
            suffix = "_" + suffixKey;
        }
        // An empty property table is seeded with two entries before any line is read.
        if(Game.properties.size() == 0) {
            Game.properties.put(Game.instance, new String(levelNameBytes));
            Game.properties.put(activeProfile, sequenceNumbers);
        }
        try {
            String line;
            while ((line = readString(reader, true)) != null) {
                int separator = line.indexOf(':');
                if (separator >= 0) {
                    String key = line.substring(0, separator);
                    String value = line.substring(separator + 2, line.length());
                    if (suffixKey != null && suffixKey != "_SO") {
                        // Only keys ending in "_"+suffixKey are kept, stored without that ending.
                        // Example: suffixKey "DE" turns "TITLE_DE" into "TITLE".
                        if (key.endsWith(suffix)) {
                            Game.properties.put(key.substring(0, key.length()
                                    - (suffixKey.length() + 1)), value);
                        }
                    } else {
						// In "_SO" mode, reading stops at the first key starting with ABOUT.
						if (suffixKey == "_SO" && key.startsWith("ABOUT")) {
							break;
						}
						
                        Game.properties.put(key, value);
                    }
                }
            }

        } catch (EOFException ex) {
        }

        reader.close();
        System.gc();
    }

    private static void loadLevel(String name, byte[] data) {
        // Marks the level as not one of the numbered ones. Only named levels can be saved.
        currentLevel = -1;
        levelName = name;
        canSaveLevel = name != null;
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
        clearInputState();
        readLevelHeader(stream);
        if (levelName != null) {
            buildLevelInfo();
        }

        resetPassMap();
        resetScroll();
        // Game mode 8 skips laser computation on load.
        if (gameMode != 8) {
            computeLasers();
        }

        MathUtil.flush();
    }

    private static void resetLevel(boolean resetProgress) {
        // Stores the serialized grid before the start marker is removed below.
        levelData = serializeGrid();
        String name = levelName;
        boolean found;
        if (name != null) {
            found = false;
            String[] ss = readEntryList("f");
            if (ss != null) {
                for (int i = 0; i < ss.length; i++) {
                    String entry = ss[i];
                    // The name must be followed directly by a tab, so "Lvl1" does not match an
                    // entry for "Lvl10".
                    if (entry.startsWith(name) && entry.length() > name.length()
                            && entry.charAt(name.length()) == '\t') {
                        found = true;
                        break;
                    }
                }
            }
        } else {
            found = false;
        }

        hasLevelEntry = found;
        gems = 0;
        bestScoreC = 0;
        bestScoreB = 0;
        bestScoreA = 0;
        if (resetProgress) {
            forceMoves = false;
            cursorY2 = 0;
            cursorColumn = 0;
            facingDir = 1;
            idleFrames = 0;
            idleTicks = 0;
            heroFrame = 0;

            // Start marker: tileTypes value 0. In this row-by-row scan the last marker found wins.
            // It is cleared to -1 so it is not drawn as an item. Without one, the cursor stays at
            // 0,0 and forceMoves stays false.
            for (int row = 0; row < mapHeight; row++) {
                for (int col = 0; col < mapWidth; col++) {
                    if (tileTypes[col][row] == 0) {
                        cursorColumn = col;
                        cursorY2 = row;
                        tileTypes[col][row] = -1;
                        forceMoves = true;
                    }
                }
            }
            cursorScreenX = cursorColumn * tileWidth;
            cursorScreenY = cursorY2 * tileHeight;
        }

        resetPassMap();
        resetScroll();
        hintShown = false;
        computeLasers();
        // Subtraction binds tighter than >>, so this centres the map. Example: pixelWidth 320,
        // screen 176 gives 72. It is negative when the map is narrower than the screen.
        scrollX = pixelWidth - Game.screenWidth >> 1;
        scrollY = pixelHeight - Game.screenHeight >> 1;
        TileMap.scroll(scrollX, scrollY);
        // downloadData is used once: it moves into byteBuffer and is cleared.
        if (downloadData != null) {
            bestTime = 0;
            byteBuffer = downloadData;
            downloadData = null;
        }

        byte[] timeBuffer = byteBuffer;
        boolean hasBytes;
        if (timeBuffer != null) {
            hasBytes = true;
        } else {
            hasBytes = false;
        }

        hasBestTime = hasBytes;
        if (!hasBytes) {
            if (resetProgress) {
                updateScroll(cursorScreenX, cursorScreenY, 4096);
            } else {
                updateScroll(0, 0, 4096);
            }
        }

        elapsedTime = 0;
        hintText2 = formatTime(0, false);
        // Levels 0..9 run in hardMode.
        if (currentLevel >= 0 && currentLevel < 10) {
            hardMode = true;
            if (byteBuffer != null) {
                pendingText2 = null;
            }
        } else {
            hardMode = false;
        }

        MathUtil.flush();
    }

    private static boolean isEvenTile(int value) {
        return value == 0 || value == 2 || value == 4 || value == 6 || value == 8;
    }

    /**
     * menuIndex picks the tool. With undo true this only reports whether the cell already holds
     * that tool's item and changes nothing. An edit always returns false, after rebuilding the
     * pass map and lasers and queueing a full redraw.
     */
    private static boolean applyEditTool(int col, int row, boolean undo) {
        switch (menuIndex) {
            case 0:
                if (undo) {
                    return false;
                }

                if (isWalkable(col, row)) {
                    randomizeCell(col, row, 10);
                } else {
                    updateTile(col, row);
                }

                if (isWalkable(col + 1, row)) {
                    updateTile(col + 1, row);
                }
                if (isWalkable(col - 1, row)) {
                    updateTile(col - 1, row);
                }
                if (isWalkable(col, row + 1)) {
                    updateTile(col, row + 1);
                }
                if (isWalkable(col, row - 1)) {
                    updateTile(col, row - 1);
                }

                tileTypes[col][row] = -1;
                break;
            case 1:
                if (tileTypes[col][row] == 1) {
                    if (undo) {
                        return true;
                    }

                    tileTypes[col][row] = -1;
                } else {
                    if (undo) {
                        return false;
                    }

                    tileTypes[col][row] = 1;
                    randomizeCell(col, row, 0);
                }
                break;
            case 2:
                if (tileTypes[col][row] == 2) {
                    if (undo) {
                        return true;
                    }

                    tileTypes[col][row] = -1;
                } else {
                    if (undo) {
                        return false;
                    }

                    tileTypes[col][row] = 2;
                    randomizeCell(col, row, 0);
                }
                break;
            case 3:
                // Each tap cycles 7 -> 5 -> 8 -> 6 -> empty; any other value starts at 7.
                switch (tileTypes[col][row]) {
                    default:
                        if (undo) {
                            return false;
                        }

                        tileTypes[col][row] = 7;
                        randomizeCell(col, row, 0);
                        break;
                    case 8:
                        if (undo) {
                            return true;
                        }

                        tileTypes[col][row] = 6;
                        randomizeCell(col, row, 0);
                        break;
                    case 5:
                        if (undo) {
                            return true;
                        }

                        tileTypes[col][row] = 8;
                        randomizeCell(col, row, 0);
                        break;
                    case 6:
                        if (undo) {
                            return true;
                        }

                        tileTypes[col][row] = -1;
                        break;
                    case 7:
                        if (undo) {
                            return true;
                        }

                        tileTypes[col][row] = 5;
                        randomizeCell(col, row, 0);
                        break;
                }
                break;
            case 4:
                // Each tap cycles 3 -> 4 -> empty; any other value starts at 3.
                switch (tileTypes[col][row]) {
                    default:
                        if (undo) {
                            return false;
                        }

                        tileTypes[col][row] = 3;
                        randomizeCell(col, row, 0);
                        break;
                    case 4:
                        if (undo) {
                            return true;
                        }

                        tileTypes[col][row] = -1;
                        break;
                    case 3:
                        if (undo) {
                            return true;
                        }

                        tileTypes[col][row] = 4;
                        randomizeCell(col, row, 0);
                        break;
                }
                break;
            case 5:
                if (undo) {
                    return false;
                } else {
                    // Every existing start marker is cleared first, so the map keeps a single
                    // start.
                    int rowIndex = 0;
                    int colIndex = col;
                    for (; rowIndex < mapHeight; rowIndex++) {
                        for (colIndex = 0; colIndex < mapWidth; colIndex++) {
                            if (tileTypes[colIndex][rowIndex] == 0) {
                                tileTypes[colIndex][rowIndex] = -1;
                            }
                        }
                    }
                    tileTypes[col][row] = 0;
                    randomizeCell(colIndex, rowIndex, 0);
                    break;
                }
            case 6:
                if (undo) {
                    return false;
                }

                // Placing an enemy tile clears the item on that cell. A second tap sets the tile
                // back to 0.
                if (tileGrid[col][row] != 15) {
                    tileGrid[col][row] = 15;
                    tileTypes[col][row] = -1;
                } else {
                    tileGrid[col][row] = 0;
                }
                break;
            case 7:
                if (undo) {
                    return false;
                }

                // Steps through the decor frames, then wraps to -1 (no decor).
                blockFlags[col][row]++;
                if (blockFlags[col][row] >= decorMap.frames.length) {
                    blockFlags[col][row] = -1;
                }
                break;
        }

        boolean result;
        if (undo) {
            result = false;
        } else {
            resetPassMap();
            computeLasers();
            TileMap.queueFull = true;
            result = false;
        }

        return result;
    }

    /**
     * Stores the next sequence number in the given Hashtable, keyed by the
     * table's first value, which is cached on the first call.
     */
    public static boolean putWithSequence(Object source) {
        // The key is the table's first value, cached on the first call. An empty table throws with
        // a counter in the message.
        if (cachedObjectB == null) {
            try {
                cachedObjectB = ((Hashtable) source).elements().nextElement();
            } catch (NoSuchElementException e1) {
                String msg = e1 + " " + (checksumParams[1]++);
                throw new RuntimeException(msg);
            }
            // Polls every 40 ms until Game.properties exists.
            while (Game.properties == null) {
                try {
                    Thread.sleep(40);
                } catch (Exception e2) {
                }
            }
        }
        Hashtable hashtable = (Hashtable) source;
        Object key = cachedObjectB;
        long sequence = sequenceNumbers[10] += 1L;
        hashtable.put(key, new Long(sequence));
        // Returns false whenever it returns normally, because a null source would already have
        // thrown.
        return source == null && cachedObjectB == null;
    }
}
