package com.jalrorel.game.robo3;
import java.util.Vector;

public final class Game {
    private static Picture currentLayer;
    private static SpriteSheet tileSprite;
    public static GameData gameData;
    private static int starRating;
    private static SpriteSheet backBuffer;
    private static SpriteSheet decorMap;
    private static SpriteSheet toolSprite;
    private static int extraCount;
    private static boolean[] blockedTypes;
    private static String pendingText;
    private static String statusText2;
    private static int[] slotValues;
    public static SpriteSheet menuSprite;
    private static int cursorY2;
    private static int cursorScreenX;
    private static int cursorScreenY;
    private static int lastRow;
    private static int lastCol;
    private static int scrollX;
    private static int scrollY;
    private static boolean canSaveLevel;
    private static String commandText;
    private static String[] commandNames;
    private static String errorText;
    private static String pendingText2;
    private static boolean hardMode;
    private static int elapsedTime;
    private static String hintText2;
    private static byte[][] blockFlags;
    private static byte[][] tileTypes;
    private static byte[][] cellMarks;
    private static byte[][] tileFlags;
    private static int mapWidth;
    private static int mapHeight;
    private static int tileWidth;
    private static int tileHeight;
    private static int pixelWidth;
    private static int pixelHeight;
    public static SpriteSheet cellRenderer;
    private static int[][] cellSlots;
    private static int cameraX;
    private static int cameraY;
    private static boolean editing;
    private static boolean bonusUnlocked;
    private static boolean helpShown;
    private static int menuIndex;
    private static int editX;
    private static int editY;
    private static boolean isCleared;
    private static StringBuffer logBuffer;
    private static int cursorIndex2;
    private static int cursorY3;
    private static int cursorCol;
    private static int cursorRow;
    private static char currentGrade;
    private static boolean selectionLocked;
    private static int[] cellLevels;
    public static boolean debugMode;
    private static short[] cellCoords;
    private static boolean allLoaded;
    public static int score;
    public static boolean bonusEnabled;
    public static int currentLevel;
    public static int currentCol;
    public static int gameMode;
    private static final byte[] keyMapA = {0, 46, 43, 31, 32, 19, 20, 22, 21};
    private static final byte[] keyMapB = {0, 46, 43, 33, 34, 19, 20, 22, 21};
    private static final byte[] keyMapC = {18, 47, 44, 35, 36, 23, 24, 26, 25, 27, 28, 30, 29, 45};
    static private int backgroundColor = 0xffffff;
    private static Picture firstTile = null;
    private static Picture background = null;
    private static boolean flipEnabled = false;
    public static int flags = 0;
    public static Vector messages = new Vector();
    private static byte[] moveCodes = {-1, 6, 1, 2, -1, -1};
    private static int scrollOffset = 0;
    private static int visibleRows = 8;
    private static boolean chEnabled = true;
    private static int toolbarXExpanded = 0;
    private static int toolbarX = 0;
    private static int[] cellBaseFrame;
    private static int[] slotFrames;
    private static int unlockMode;
    public static int gameState;
    private static String[] challenges;
    public static boolean flipSupported;
    private static boolean forceMoves;
    private static boolean hintShown;
    public static boolean isPaused;
    private static String[] aboutLines;

    public static void paint(Painter g) {
        if (flipEnabled && flipSupported) {
            // The notice image is loaded only once it is needed. Load errors are swallowed, so a
            // failed load is tried again on the next frame.
            if (background == null) {
                try {
                    background = Picture.load("/noflip.png");
                    Thread.sleep(50L);
                } catch (Throwable ignored) {
                }
            }
            int screenWidth = MainCanvas.screen.getWidth();
            int screenHeight = MainCanvas.screen.getHeight();
            // Clear the whole screen and show the notice image in its centre.
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            try {
                // Drawing errors, including a missing image, are swallowed, leaving the black
                // screen.
                g.drawImage(background, screenWidth >> 1, screenHeight >> 1, 3);
            } catch (Throwable ignored) {
            }
        } else {
            prepareFrame();
            switch (gameState) {
                case 1:
                    g.setColor(0);
                    g.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
                    Ui.icons.drawFrame(g, 0, MainCanvas.centerX, MainCanvas.centerY, 0, Ui.tick++);
                    break;
                case 2:
                    g.setColor(backgroundColor);
                    g.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
                    if (firstTile != null) {
                        g.drawImage(firstTile, MainCanvas.centerX, MainCanvas.centerY, 3);
                    }
                    break;
                case 3:
                    drawMapOrBackground(g);
                    Ui.drawCenteredText(g, MainCanvas.getText("LOADING"), MainCanvas.centerY, false, MainCanvas.mainFont, null);
                    break;
                case 4:
                case 5:
                    // The tick is advanced once before drawing, so every sprite in the frame uses
                    // the same value.
                    Ui.tick++;
                    switch (gameMode) {
                        case 0: {
                            // Redraw every buffered background tile after a full invalidation.
                            if (BackgroundLayer.queueFull) {
                                // The flag is cleared first so the full redraw runs once per
                                // invalidation.
                                BackgroundLayer.queueFull = false;
                                BackgroundLayer.clear(11256536);
                                int firstCol = BackgroundLayer.viewCol;
                                int cellRow = BackgroundLayer.viewRow;
                                int endCol = BackgroundLayer.columnCount + firstCol;
                                int endRow = BackgroundLayer.rowCount + cellRow;
                                for (; cellRow < endRow; cellRow++) {
                                    for (int cellCol = firstCol; cellCol < endCol; cellCol++) {
                                        // Full redraw skips cells whose buffer position comes back
                                        // negative.
                                        int bufferX = BackgroundLayer.toBufferCol(cellCol) * tileWidth;
                                        int bufferY = BackgroundLayer.toBufferRow(cellRow) * tileHeight;
                                        if (bufferX >= 0 && bufferY >= 0) {
                                            renderTile(BackgroundLayer.buffer, cellCol, cellRow, bufferX, bufferY);
                                        }
                                    }
                                }
                            }
                            // Then the tiles queued for redrawing.
                            for (int queueIndex = 0; queueIndex < BackgroundLayer.tileTotal && BackgroundLayer.queueCount != 0; queueIndex++) {
                                int queuedCol = BackgroundLayer.queuedCol();
                                int queuedRow = BackgroundLayer.queuedRow();
                                BackgroundLayer.dequeue();
                                int bufferX = BackgroundLayer.toBufferCol(queuedCol) * tileWidth;
                                int bufferY = BackgroundLayer.toBufferRow(queuedRow) * tileHeight;
                                renderTile(BackgroundLayer.buffer, queuedCol, queuedRow, bufferX, bufferY);
                            }
                            BackgroundLayer.paint(g, 0, 0);
                            // Visible tile range by ceiling division, widened by one tile on each
                            // side and clamped to the map. For example, tileWidth 16, scrollX 40
                            // and width 176 give columns 2..13, drawn as 1..14, or up to mapWidth
                            // if that is smaller. A negative scroll truncates toward zero and the
                            // clamp to 0 covers it.
                            int startX = scrollX / tileWidth;
                            int startY = scrollY / tileHeight;
                            int endX = (MainCanvas.width + tileWidth - 1) / tileWidth + startX;
                            int endY = (MainCanvas.height + tileHeight - 1) / tileHeight + startY;
                            int fromCol = startX - 1;
                            int tileRow = startY - 1;
                            int toCol = endX + 1;
                            int toRow = endY + 1;
                            if (fromCol < 0) {
                                fromCol = 0;
                            }
                            if (tileRow < 0) {
                                tileRow = 0;
                            }
                            int lastDrawCol = toCol > mapWidth ? mapWidth : toCol;
                            int lastDrawRow = toRow > mapHeight ? mapHeight : toRow;
                            int startDrawX = fromCol * tileWidth;
                            int drawY = tileHeight * tileRow - scrollY;
                            while (tileRow < lastDrawRow) {
                                int drawX = startDrawX - scrollX;
                                int tileCol = fromCol;
                                while (tileCol < lastDrawCol) {
                                    // A negative entry means no decor, and it must be checked
                                    // before it is used as an index into blockedTypes.
                                    if (blockFlags[tileCol][tileRow] >= 0 && blockedTypes[blockFlags[tileCol][tileRow]]) {
                                        decorMap.drawFrame(g, blockFlags[tileCol][tileRow], drawX, drawY, 0, Ui.tick);
                                    }
                                    // The cell whose column equals lastRow and whose row equals
                                    // lastCol is never drawn here.
                                    if (tileTypes[tileCol][tileRow] >= 0 && (tileCol != lastRow || tileRow != lastCol)) {
                                        // A non-negative mark overrides the normal look and is
                                        // used as the fixed animation tick; the tile type must
                                        // then be within the 14 entries of keyMapC.
                                        if (cellMarks[tileCol][tileRow] >= 0) {
                                            menuSprite.drawFrame(g, keyMapC[tileTypes[tileCol][tileRow]], drawX, drawY, 0, cellMarks[tileCol][tileRow]);
                                        } else {
                                            // Types 3 and 4 always get a still base frame. When
                                            // their flag is set, the animated keyMapB frame and
                                            // the marker go on top; other blocked types animate
                                            // from keyMapA, so their type must be at most 8.
                                            if (tileTypes[tileCol][tileRow] == 3 || tileTypes[tileCol][tileRow] == 4) {
                                                menuSprite.drawFrame(g, keyMapA[tileTypes[tileCol][tileRow]], drawX, drawY, 0, 0);
                                            }
                                            if (tileFlags[tileCol][tileRow] != 0 && (tileTypes[tileCol][tileRow] == 3 || tileTypes[tileCol][tileRow] == 4)) {
                                                if (isBlocked(tileCol, tileRow)) {
                                                    menuSprite.drawFrame(g, keyMapB[tileTypes[tileCol][tileRow]], drawX, drawY, 0, Ui.tick);
                                                }
                                                drawTileMarker(g, tileCol, tileRow, drawX, drawY);
                                            } else if (isBlocked(tileCol, tileRow)) {
                                                menuSprite.drawFrame(g, keyMapA[tileTypes[tileCol][tileRow]], drawX, drawY, 0, Ui.tick);
                                            }
                                        }
                                    }
                                    tileCol++;
                                    drawX = tileWidth + drawX;
                                }
                                // The hero is drawn right after its own row, so tiles in rows
                                // further down are painted over it.
                                if (tileRow == cursorY2 && !editing && (!bonusUnlocked || forceMoves)) {
                                    drawHero(g);
                                }
                                tileRow++;
                                drawY = tileHeight + drawY;
                            }
                            drawProjectiles(g);
                            if (editing) {
                                if (cellRenderer != null) {
                                    int markerX = editX * tileWidth - scrollX;
                                    int markerY = editY * tileHeight - scrollY;
                                    // Frame 5 marks an editable cell that is not type 1 or 2.
                                    // Every other case, including an out-of-bounds cursor, shows
                                    // frames 3 and 4 together.
                                    if (inBounds(editX, editY) && applyEditTool(editX, editY, true)) {
                                        if (tileTypes[editX][editY] != 1 && tileTypes[editX][editY] != 2) {
                                            cellRenderer.drawFrame(g, 5, markerX, markerY, 0, Ui.tick);
                                        } else {
                                            cellRenderer.drawFrame(g, 3, markerX, markerY, 0, Ui.tick);
                                            cellRenderer.drawFrame(g, 4, markerX, markerY, 0, Ui.tick);
                                        }
                                    } else {
                                        cellRenderer.drawFrame(g, 3, markerX, markerY, 0, Ui.tick);
                                        cellRenderer.drawFrame(g, 4, markerX, markerY, 0, Ui.tick);
                                    }
                                    g.setColor(16711680);
                                    g.drawRect(-scrollX, -scrollY, pixelWidth, pixelHeight);
                                    if (!helpShown) {
                                        cellRenderer.frames[15].draw(g, toolbarX, chEnabled ? MainCanvas.height - cellRenderer.frameHeight(0) : -1, 24, 0, new int[]{0});
                                        // The tool index to sprite/frame mapping here and in the
                                        // expanded bar below must stay identical; there are 8
                                        // tools, 0..7.
                                        switch (menuIndex) {
                                            case 0:
                                                drawHudSlot(g, 0, toolSprite, 1);
                                                break;
                                            case 1:
                                                drawHudSlot(g, 0, menuSprite, 46);
                                                break;
                                            case 2:
                                                drawHudSlot(g, 0, menuSprite, 43);
                                                break;
                                            case 3:
                                                drawHudSlot(g, 0, menuSprite, 19);
                                                break;
                                            case 4:
                                                drawHudSlot(g, 0, menuSprite, 31);
                                                break;
                                            case 5:
                                                drawHudSlot(g, 0, menuSprite, 1);
                                                break;
                                            case 6:
                                                drawHudSlot(g, 0, toolSprite, 15);
                                                break;
                                            case 7:
                                                drawHudSlot(g, 0, decorMap, 0);
                                                break;
                                            default:
                                                break;
                                        }
                                        // An empty slot with frame -1 is drawn after the last tool
                                        // slot.
                                        drawHudSlot(g, 1, null, -1);
                                        if (Ui.icons.drawButton(g, 30, MainCanvas.width, MainCanvas.height, 40, Ui.tick, flags, 40)) {
                                            MainCanvas.pendingKey = 7;
                                        }
                                    } else {
                                        cellRenderer.frames[15].draw(g, toolbarXExpanded, chEnabled ? MainCanvas.height - cellRenderer.frameHeight(0) : -1, 24, 0, new int[]{0});
                                        for (int drawIndex = 0; drawIndex < visibleRows; drawIndex++) {
                                            switch (scrollOffset + drawIndex) {
                                                case 0:
                                                    drawHudSlot(g, drawIndex, toolSprite, 1);
                                                    break;
                                                case 1:
                                                    drawHudSlot(g, drawIndex, menuSprite, 46);
                                                    break;
                                                case 2:
                                                    drawHudSlot(g, drawIndex, menuSprite, 43);
                                                    break;
                                                case 3:
                                                    drawHudSlot(g, drawIndex, menuSprite, 19);
                                                    break;
                                                case 4:
                                                    drawHudSlot(g, drawIndex, menuSprite, 31);
                                                    break;
                                                case 5:
                                                    drawHudSlot(g, drawIndex, menuSprite, 1);
                                                    break;
                                                case 6:
                                                    drawHudSlot(g, drawIndex, toolSprite, 15);
                                                    break;
                                                case 7:
                                                    drawHudSlot(g, drawIndex, decorMap, 0);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        drawHudSlot(g, visibleRows, null, -1);
                                        int arrowY = cellRenderer.frameHeight(0) >> 1;
                                        if (chEnabled) {
                                            arrowY = MainCanvas.height - arrowY;
                                        }
                                        // Scroll arrows for the tool bar.
                                        if (scrollOffset > 0 && backBuffer.drawButton(g, 3, 1, arrowY, 6, Ui.tick, flags << 1, 2)) {
                                            scrollOffset--;
                                            if (menuIndex >= scrollOffset + visibleRows) {
                                                menuIndex = scrollOffset + visibleRows - 1;
                                            }
                                        }
                                        // 8 is the tool count, so the right arrow disappears once
                                        // the last tool is visible.
                                        if (scrollOffset + visibleRows < 8 && backBuffer.drawButton(g, 4, MainCanvas.width - 2, arrowY, 10, Ui.tick, flags << 1, 2)) {
                                            scrollOffset++;
                                            if (menuIndex < scrollOffset) {
                                                menuIndex = scrollOffset;
                                            }
                                        }
                                    }
                                }
                                break;
                            }
                            // In hard mode the bands above, below and left of the map are filled
                            // with the background colour before the border is drawn.
                            if (hardMode) {
                                if (-scrollY > 0) {
                                    g.setColor(11256536);
                                    g.fillRect(0, 0, MainCanvas.width, -scrollY);
                                }
                                if (-scrollY + pixelHeight < MainCanvas.height) {
                                    g.setColor(11256536);
                                    g.fillRect(0, -scrollY + pixelHeight, MainCanvas.width, MainCanvas.height - (-scrollY + pixelHeight));
                                }
                                if (-scrollX > 0) {
                                    g.setColor(11256536);
                                    g.fillRect(0, 0, -scrollX, MainCanvas.height);
                                }
                                Ui.drawBorder(g, -scrollX, -scrollY, pixelWidth, pixelHeight, false);
                            }
                            drawHud(g);
                            // elapsedTime counts painted frames in mode 0. The time text is
                            // rebuilt only when the count reaches a multiple of 25, e.g. 25, 50,
                            // 75.
                            if (++elapsedTime % 25 == 0) {
                                hintText2 = formatTime(Scoring.toTime(elapsedTime), false);
                            }
                            break;
                        }
                        case 1:
                            // If neither errorText nor pendingText2 is set, this mode falls
                            // through, shows the pending hint once and returns to mode 0 on the
                            // same frame.
                            if (isEvenTile(currentLevel)) {
                                drawMapOrBackground(g);
                                if (errorText != null) {
                                    Ui.drawCenteredText(g, errorText, MainCanvas.centerY, false, MainCanvas.mainFont, null);
                                    if (Ui.icons.drawButton(g, 12, 0, MainCanvas.height, 32, Ui.tick, flags, 36)) {
                                        MainCanvas.pendingKey = 6;
                                    }
                                    break;
                                }
                                if (pendingText2 != null) {
                                    Ui.drawCenteredText(g, pendingText2, MainCanvas.centerY, false, MainCanvas.mainFont, null);
                                    if (Ui.icons.drawButton(g, 12, 0, MainCanvas.height, 32, Ui.tick, flags, 36)) {
                                        MainCanvas.pendingKey = 6;
                                    }
                                    break;
                                }
                            } else {
                                Ui.drawBackdrop(g, true);
                                if (errorText != null) {
                                    Ui.drawCenteredText(g, errorText, MainCanvas.centerY, false, MainCanvas.mainFont, null);
                                    // The status line is shown only after an even previous tile,
                                    // in unlock modes 1, 2 or 4, or when the level can be saved.
                                    if (!isEvenTile(currentLevel - 1) && unlockMode != 1 && unlockMode != 2 && unlockMode != 4 && !canSaveLevel) {
                                        break;
                                    }
                                    Ui.drawCenteredText(g, statusText2, MainCanvas.height - MainCanvas.bottomMargin, false, MainCanvas.mainFont, null);
                                    break;
                                }
                                if (pendingText2 != null) {
                                    Ui.drawCenteredText(g, pendingText2, MainCanvas.centerY, false, MainCanvas.mainFont, null);
                                    if (!isEvenTile(currentLevel - 1) && unlockMode != 1 && unlockMode != 2 && unlockMode != 4 && !canSaveLevel) {
                                        break;
                                    }
                                    Ui.drawCenteredText(g, statusText2, MainCanvas.height - MainCanvas.bottomMargin, false, MainCanvas.mainFont, null);
                                    break;
                                }
                            }
                            if (hintShown) {
                                // Cleared before showHint so the hint fires only once.
                                hintShown = false;
                                showHint(4, 1);
                            }
                            setScreen(0);
                            break;
                        case 2:
                            BackgroundLayer.paint(g, 0, 0);
                            drawProjectiles(g);
                            if (hardMode) {
                                if (-scrollY > 0) {
                                    g.setColor(11256536);
                                    g.fillRect(0, 0, MainCanvas.width, -scrollY);
                                }
                                if (-scrollY + pixelHeight < MainCanvas.height) {
                                    g.setColor(11256536);
                                    g.fillRect(0, -scrollY + pixelHeight, MainCanvas.width, MainCanvas.height - (-scrollY + pixelHeight));
                                }
                                if (-scrollX > 0) {
                                    g.setColor(11256536);
                                    g.fillRect(0, 0, -scrollX, MainCanvas.height);
                                }
                                Ui.drawBorder(g, -scrollX, -scrollY, pixelWidth, pixelHeight, false);
                            }
                            drawHud(g);
                            backBuffer.drawTiled(g, 0, 0, MainCanvas.headerY, MainCanvas.width, 0, 0, Ui.tick);
                            MainCanvas.mainFont.drawString(g, commandText, MainCanvas.centerX, MainCanvas.headerY, 1);
                            break;
                        case 3: {
                            if (commandNames != null) {
                                Ui.drawBackdrop(g, true);
                                int labelTop = MainCanvas.headerY;
                                int spaceIndex = commandNames[0].indexOf(' ');
                                int totalLen = commandNames[0].length();
                                int titleHeight = MainCanvas.titleFont.getHeight();
                                int menuCmdIndex;
                                // A space at index 0 does not split the title.
                                if (spaceIndex > 0) {
                                    if (MainCanvas.width < 130) {
                                        // Narrow screens split the title at its first space.
                                        MainCanvas.titleFont.drawSubstring(g, commandNames[0], 0, spaceIndex, MainCanvas.centerX, MainCanvas.headerY, 1);
                                        MainCanvas.titleFont.drawSubstring(g, commandNames[0], spaceIndex + 1, totalLen - spaceIndex - 1, MainCanvas.centerX,
                                                MainCanvas.headerY + titleHeight - (titleHeight >> 4), 1);
                                        // The label block moves down by 5/8 of the title height,
                                        // e.g. 10 px for a 16 px font. The second line sits one
                                        // title height less 1/16 below the first.
                                        labelTop = (titleHeight >> 1) + (titleHeight >> 3) + labelTop;
                                        menuCmdIndex = 1;
                                    } else {
                                        MainCanvas.titleFont.drawString(g, commandNames[0], MainCanvas.centerX, labelTop, 1);
                                        menuCmdIndex = 1;
                                    }
                                } else {
                                    MainCanvas.titleFont.drawString(g, commandNames[0], MainCanvas.centerX, labelTop, 1);
                                    menuCmdIndex = 1;
                                }
                                int afterTitle = labelTop + MainCanvas.titleFont.getHeight();
                                int rowH = MainCanvas.smallFont.getHeight();
                                int btnTop = afterTitle + rowH;
                                // Extra gap before the buttons: 4.5 small-font rows on large
                                // screens and 4 rows on medium ones. For a 12 px font that is 54
                                // or 48 px.
                                if (MainCanvas.width > 450 && MainCanvas.height > 700) {
                                    btnTop += (rowH >> 1) + (rowH << 2);
                                } else if (MainCanvas.width > 250 && MainCanvas.height > 320) {
                                    btnTop += rowH << 2;
                                }
                                // Every icon row is assumed to be as tall as the frame of the
                                // first command's icon.
                                int btnH = menuSprite.frameHeight(keyMapA[moveCodes[1]]);
                                int labelX = MainCanvas.centerX;
                                for (; menuCmdIndex < commandNames.length; menuCmdIndex++) {
                                    // moveCodes is indexed by command position, so commandNames
                                    // must not be longer than moveCodes (6). A code of -1 draws
                                    // the label without an icon and advances by one text row
                                    // instead of one button height.
                                    byte cmd = moveCodes[menuCmdIndex];
                                    if (cmd > 0) {
                                        cmd = keyMapA[cmd];
                                    }
                                    drawLabel(g, commandNames[menuCmdIndex], menuSprite, cmd, labelX, btnTop, 1);
                                    btnTop = (cmd > 0 ? btnH : rowH) + btnTop;
                                    if (MainCanvas.width > 250 && MainCanvas.height > 320) {
                                        btnTop += rowH >> 1;
                                    }
                                }
                            }
                            Ui.drawOverlay(g);
                            break;
                        }
                        case 4:
                            BackgroundLayer.paint(g, 0, 0);
                            drawProjectiles(g);
                            if (hardMode) {
                                if (-scrollY > 0) {
                                    g.setColor(11256536);
                                    g.fillRect(0, 0, MainCanvas.width, -scrollY);
                                }
                                if (-scrollY + pixelHeight < MainCanvas.height) {
                                    g.setColor(11256536);
                                    g.fillRect(0, -scrollY + pixelHeight, MainCanvas.width, MainCanvas.height - (-scrollY + pixelHeight));
                                }
                                if (-scrollX > 0) {
                                    g.setColor(11256536);
                                    g.fillRect(0, 0, -scrollX, MainCanvas.height);
                                }
                                Ui.drawBorder(g, -scrollX, -scrollY, pixelWidth, pixelHeight, false);
                            }
                            drawHud(g);
                            Ui.drawScreen(g);
                            break;
                        default:
                            break;
                    }
                    break;
                case 7: {
                    g.setColor(14544588);
                    g.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
                    if (firstTile != null) {
                        g.drawImage(firstTile, MainCanvas.centerX, MainCanvas.centerY, 3);
                    } else {
                        // The map image is loaded lazily and only when there is no firstTile.
                        if (currentLayer == null) {
                            currentLayer = SpriteSheet.loadImage("/map1");
                        }
                        g.drawImage(currentLayer, 0, 0, 0);
                    }
                    Ui.drawTextBox(g, statusText2, 0, MainCanvas.height >> 3, MainCanvas.width, null, MainCanvas.smallFont);
                    break;
                }
                case 11:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 27:
                case 30:
                case 31:
                case 32:
                case 34:
                case 36:
                    Ui.drawScreen(g);
                    break;
                case 13: {
                    drawMapOrBackground(g);
                    // State 13 needs currentLayer to be loaded already.
                    g.drawImage(currentLayer, -cameraX, -cameraY, 0);
                    int levelH = currentLayer.getHeight();
                    for (int rowIdx = 0; rowIdx < cellSlots.length; rowIdx++) {
                        // Columns are drawn right to left, so icons further left are painted over
                        // their right-hand neighbours.
                        for (int colIdx = cellSlots[rowIdx].length - 1; colIdx >= 0; colIdx--) {
                            // cellCoords holds 20 shorts per row, an x,y pair for each of up to 10
                            // columns. For example, row 2, column 3 reads indices 46 and 47, so no
                            // row of cellSlots may have more than 10 entries.
                            int coordIdx = rowIdx * 20 + (colIdx << 1);
                            short xPos = cellCoords[coordIdx];
                            short yPos = cellCoords[coordIdx + 1];
                            int frameBase = cellBaseFrame[rowIdx];
                            // Columns at or beyond cellLevels[rowIdx] use base frame 1.
                            if (cellLevels[rowIdx] <= colIdx) {
                                frameBase = 1;
                            }
                            // Icons further up the map are drawn smaller.
                            int posScale = (levelH - yPos) * 7 / levelH;
                            if (levelH <= 240 && posScale < 4) {
                                posScale = 4;
                            }
                            if (levelH <= 220 && posScale < 5) {
                                posScale = 5;
                            }
                            // The selected cell on the cleared screen also uses base frame 1
                            // unless the selection is locked.
                            if (isCleared && !selectionLocked && colIdx == cursorCol && rowIdx == cursorRow) {
                                frameBase = 1;
                            }
                            int resolvedFrame = frameBase + posScale;
                            int iconX = xPos - (tileSprite.frameWidth(resolvedFrame) >> 1);
                            int iconY = yPos - (tileSprite.frameHeight(resolvedFrame) >> 1);
                            tileSprite.drawFrame(g, resolvedFrame, iconX - cameraX, iconY - cameraY, 0, Ui.tick);
                            if (isCleared && rowIdx == cursorRow && colIdx == cursorCol) {
                                // The cursor blinks 8 ticks on and 8 ticks off.
                                if ((Ui.tick & 8) != 0) {
                                    tileSprite.drawFrame(g, 36, iconX - cameraX + (tileSprite.frameWidth(resolvedFrame) >> 1) - 1, iconY - cameraY + (tileSprite.frameHeight(resolvedFrame) >> 3), 0, 0);
                                }
                                // The icon position is kept in map coordinates for the scrollView
                                // call after the loop. If no cell matches, the previous position
                                // is reused.
                                cursorScreenX = iconX;
                                cursorScreenY = iconY;
                            }
                            if (!isCleared && rowIdx == cursorIndex2 && colIdx == cursorY3) {
                                tileSprite.drawFrame(g, 36, iconX - cameraX + (tileSprite.frameWidth(resolvedFrame) >> 1) - 1, iconY - cameraY + (tileSprite.frameHeight(resolvedFrame) >> 3), 0, 0);
                                cursorScreenX = iconX;
                                cursorScreenY = iconY;
                            }
                            // The selected cleared cell shows the current grade; every other cell
                            // shows the grade stored in logBuffer. slotFrames is indexed by
                            // posScale.
                            if (isCleared && rowIdx == cursorRow && colIdx == cursorCol) {
                                switch (currentGrade) {
                                    case 'G':
                                        tileSprite.drawFrame(g, slotFrames[posScale] + 29, iconX - cameraX + (tileSprite.frameWidth(resolvedFrame) >> 1), iconY - cameraY + (tileSprite.frameHeight(resolvedFrame) >> 1), 0,
                                                Ui.tick);
                                        break;
                                    case 'S':
                                        tileSprite.drawFrame(g, slotFrames[posScale] + 25, iconX - cameraX + (tileSprite.frameWidth(resolvedFrame) >> 1), iconY - cameraY + (tileSprite.frameHeight(resolvedFrame) >> 1), 0,
                                                Ui.tick);
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                int levelIndex = cellSlots[rowIdx][colIdx];
                                switch (Scoring.gradeAt(logBuffer, levelIndex)) {
                                    case 'G':
                                        tileSprite.drawFrame(g, slotFrames[posScale] + 29, iconX - cameraX + (tileSprite.frameWidth(resolvedFrame) >> 1), iconY - cameraY + (tileSprite.frameHeight(resolvedFrame) >> 1), 0,
                                                Ui.tick);
                                        break;
                                    case 'S':
                                        tileSprite.drawFrame(g, slotFrames[posScale] + 25, iconX - cameraX + (tileSprite.frameWidth(resolvedFrame) >> 1), iconY - cameraY + (tileSprite.frameHeight(resolvedFrame) >> 1), 0,
                                                Ui.tick);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            if (!isCleared) {
                                int hitLeft = iconX - cameraX;
                                int hitTop = iconY - cameraY;
                                int hitW = tileSprite.frameWidth(resolvedFrame);
                                int hitH = tileSprite.frameHeight(resolvedFrame);
                                int hitRight = hitLeft + hitW;
                                int hitBottom = hitTop + hitH;
                                // The touch area is widened to at least the touch size.
                                if (flags > hitW) {
                                    hitLeft -= (flags - hitW) >> 1;
                                    hitRight = flags + hitLeft;
                                }
                                if (flags > hitH) {
                                    hitTop -= (flags - hitH) >> 1;
                                    hitBottom = flags + hitTop;
                                }
                                if (MainCanvas.pointerY >= hitTop && MainCanvas.pointerY <= hitBottom && MainCanvas.pointerX >= hitLeft && MainCanvas.pointerX <= hitRight) {
                                    // Selection is tentative: the tapped cell is set, then
                                    // selectNextLevel may move it. If the cell is kept, a second
                                    // tap on the already selected cell queues key 5. If it is
                                    // moved, the previous cursor is restored, so taps only land on
                                    // cells that selectNextLevel accepts.
                                    int prevIndex2 = cursorIndex2;
                                    int prevY3 = cursorY3;
                                    cursorIndex2 = rowIdx;
                                    cursorY3 = colIdx;
                                    selectNextLevel();
                                    if (rowIdx == cursorIndex2 && colIdx == cursorY3) {
                                        if (prevIndex2 == cursorIndex2 && prevY3 == cursorY3) {
                                            MainCanvas.pendingKey = 5;
                                        }
                                    } else {
                                        cursorIndex2 = prevIndex2;
                                        cursorY3 = prevY3;
                                    }
                                }
                            }
                        }
                    }
                    // The view follows the cursor icon on every frame, after all icons have been
                    // placed.
                    scrollView(cursorScreenX, cursorScreenY, 1);
                    Ui.tick++;
                    if (!isCleared) {
                        // Setting SKBD 0 uses softkeys; any other value draws a touch button
                        // instead.
                        if (MainCanvas.getSetting("SKBD", 0) == 0) {
                            Ui.drawSoftkeys(g);
                            break;
                        }
                        if (Ui.icons.drawButton(g, 13, MainCanvas.width - MainCanvas.softkeyWidth, MainCanvas.height, 33, Ui.tick, flags, 40)) {
                            MainCanvas.pendingKey = 7;
                        }
                    }
                    break;
                }
                case 14:
                    if (Ui.pendingAction == 11) {
                        if (messages.size() == 0) {
                            Ui.drawScreen(g);
                            break;
                        }
                        Ui.drawList(g);
                        Ui.drawOverlay(g);
                        break;
                    }
                    if (Ui.pendingAction == 20) {
                        Ui.drawList(g);
                        Ui.drawDetails(g);
                        break;
                    }
                    Ui.drawScreen(g);
                    break;
                case 15:
                case 16: {
                    drawMapOrBackground(g);
                    if (statusText2 != null) {
                        Ui.drawCenteredText(g, statusText2, MainCanvas.centerY, false, MainCanvas.mainFont, null);
                        // A status text starting with "~" sets bonusMode -1, which hides the
                        // continue button below.
                        if (statusText2.startsWith("~")) {
                            Ui.bonusMode = -1;
                        } else {
                            Ui.bonusMode = 0;
                        }
                    }
                    if (messages.size() == 0 && Ui.bonusMode == 0 && Ui.icons.drawButton(g, 12, 0, MainCanvas.height, 32, Ui.tick, flags, 33)) {
                        // The press is consumed by overwriting the pointer coordinates rather than
                        // by queuing a key.
                        MainCanvas.pointerX = 500;
                        MainCanvas.pointerY = 500;
                    }
                    Ui.drawOverlay(g);
                    break;
                }
                case 22:
                case 23:
                case 24:
                case 25: {
                    drawBackground(g);
                    boolean isMenuGame = true;
                    if (aboutLines != null && pendingText == null && aboutLines[2] != null) {
                        isMenuGame = false;
                    }
                    for (int challengeIndex = 0; challengeIndex < challenges.length; challengeIndex++) {
                        // allLoaded only accumulates with AND here; a challenge counts as done
                        // when its setting is negative, with its index + 3 as the default.
                        allLoaded &= MainCanvas.getSetting(challenges[challengeIndex], challengeIndex + 3) < 0;
                    }
                    if (isMenuGame) {
                        if (gameState == 25 && allLoaded) {
                            Ui.drawSoftkeyPair(g, 12, 14);
                            break;
                        }
                        if (Ui.icons.drawButton(g, 12, 0, MainCanvas.height, 32, Ui.tick, flags, 36)) {
                            MainCanvas.pendingKey = 6;
                        }
                        break;
                    }
                    Ui.drawSoftkeys(g);
                    break;
                }
                case 26:
                    drawBackground(g);
                    Ui.drawSoftkeys(g);
                    break;
                case 28:
                    Ui.drawBackdrop(g, true);
                    if (pendingText2 != null) {
                        if (MainCanvas.width < 130) {
                            // Narrow screens lift the text by one line height for each screen
                            // width of text. For example, a 12 px font, 300 px of text and a 120
                            // px width give 12*300/120 = 30 px; multiplying first keeps the
                            // fraction.
                            Ui.drawCenteredText(g, pendingText2, MainCanvas.centerY - MainCanvas.mainFont.getHeight() * MainCanvas.mainFont.stringWidth(pendingText2) / MainCanvas.width, false, MainCanvas.mainFont, null);
                        } else {
                            Ui.drawCenteredText(g, pendingText2, MainCanvas.centerY, false, MainCanvas.mainFont, null);
                        }
                    }
                    Ui.drawCenteredText(g, statusText2, MainCanvas.height - MainCanvas.bottomMargin, false, MainCanvas.mainFont, null);
                    break;
                case 35:
                    Ui.drawScreen(g);
                    Ui.drawPopup(g);
                    break;
                case 37:
                    Ui.drawScreen(g);
                    break;
                case 40:
                    // focusY is reset to 1 so that drawScreen must raise it to place the star row;
                    // if it stays at 1, no stars are drawn.
                    Ui.focusY = 1;
                    Ui.drawScreen(g);
                    if (Ui.focusY > 1) {
                        int starWidth = Ui.icons.frameWidth(47);
                        // Starting 2.5 star widths left of centre centres five stars. For example,
                        // a width of 20 and a centre of 120 give x = 70..150, and starX ends at
                        // the right edge.
                        int starX = MainCanvas.centerX - starWidth - starWidth - (starWidth >> 1);
                        int starIndex = 0;
                        while (starIndex < 5) {
                            int starFrame = starIndex < starRating ? 47 : 48;
                            if (Ui.icons.drawTouchFrame(g, starFrame, starX, Ui.focusY, 6, 0, MainCanvas.pointerX, MainCanvas.pointerY, 0, 0)) {
                                // Tapping star n sets the rating to n+1.
                                starRating = starIndex + 1;
                            }
                            starIndex++;
                            starX += starWidth;
                        }
                        if (MainCanvas.getSetting("SKBD", 0) == 0) {
                            // Loaded on first use and then kept.
                            if (backBuffer == null) {
                                backBuffer = new SpriteSheet("/game2");
                            }
                            backBuffer.frames[3].draw(g, starX - backBuffer.frames[3].size - Ui.icons.frames[47].size * 5, Ui.focusY - (backBuffer.frames[3].size >> 1), 0, 0,
                                    new int[]{1, 2});
                            backBuffer.frames[4].draw(g, starX, Ui.focusY - (backBuffer.frames[3].size >> 1), 0, 0, new int[]{1, 2});
                            break;
                        }
                        // Without softkeys, hits on the first and last star set the rating to 0
                        // and 5.
                        int firstStarX = MainCanvas.centerX - starWidth - starWidth - (starWidth >> 1);
                        if (Ui.icons.hitTest(47, firstStarX, Ui.focusY, 6, MainCanvas.pointerX, MainCanvas.pointerY, 0, 0, true)) {
                            starRating = 0;
                        }
                        int lastStarX = firstStarX + starWidth * 4;
                        if (Ui.icons.hitTest(47, lastStarX, Ui.focusY, 6, MainCanvas.pointerX, MainCanvas.pointerY, 0, 0, false)) {
                            starRating = 5;
                        }
                    }
                    break;
                default:
                    break;
            }
            // Blinking "new" label.
            if (currentCol > 0 && (--currentCol & 8) == 0) {
                drawLabel(g, MainCanvas.getText("PNEW"), Ui.icons, 28, MainCanvas.width, 0, 8);
            }
        }
    }
}
