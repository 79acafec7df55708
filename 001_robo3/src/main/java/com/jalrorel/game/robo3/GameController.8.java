package com.jalrorel.game.robo3;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Holds all game state in static fields, so only one game exists at a time.
 */
public final class GameController {

    public static SoundPlayer display;
    private static boolean allPassable;
    private static int[] levelTimes;
    private static int rngState;
    private static boolean menuOpen;
    private static SpriteSet backBuffer;
    private static SpriteSet cellRenderer;
    private static GameImage[] layers;
    private static GameImage[] altTiles;
    private static int beamWidth;
    private static int beamSegmentLength;
    private static int beamOffset;
    private static int beamPhase;
    private static String aboutOverride;
    private static int[] codeTable;
    public static SpriteSet tileSprites;
    private static int robotRow;
    private static int robotX;
    private static int robotY;
    private static int targetCol;
    private static int targetRow;
    private static int scrollX;
    private static int scrollY;
    private static int robotFrame;
    private static int robotAnimFlags;
    private static int moveProgress;
    private static boolean hasBestTime;
    private static int repeatCount;
    private static byte lastKeyCode;
    private static boolean hardMode;
    private static String hintText2;
    private static byte[][] tileGrid;
    private static byte[][] tileTypes;
    private static byte[][] cellMarks;
    private static byte[][] tileFlags;
    private static short[][] bulletData;
    private static int beamCount;
    private static int mapWidth;
    private static int mapHeight;
    private static int tileWidth;
    private static int tileHeight;
    private static int pixelWidth;
    private static int pixelHeight;
    private static int robotCol;
    public static SpriteSet menuSprite;
    private static boolean editing;
    private static boolean bonusUnlocked;
    private static int charIndex;
    private static String currentText;
    private static int aboutWidth;
    public static boolean bonusEnabled;
    private static int[] enemyPositions;
    public static int currentLevel;
    public static boolean running;
    public static int score;
    public static int currentCol;
    public static int aboutTextY;
    public static int aboutTextWidth;
    public static int gameMode;
    private static final byte[] tileFrames = {0, 46, 43, 31, 32, 19, 20, 22, 21};
    public static int flags = 0;
    private static short[] cellBounds = {0, 0, 0, 0};
    public static Vector queue = new Vector<>();
    private static boolean pendingTransition;
    static boolean wasSoundOn;
    public static boolean resumed;
    private static int resumeDelay;
    public static int countdown;
    private static String[] challenges;
    public static boolean fullScreen;
    public static boolean debugEnabled;
    private static boolean batched;
    private static long[] sequenceNumbers;
    private static String[] aboutLines;

    private static void drawHud(AbstractGraphics g) {
        int leftW;
        int rightX;
        int topH;
        int bottomY;
        int cornerW;
        int cornerH;
        int targetAction;
        int stickW;
        if (menuOpen) {
            // Map overview: frame, scroll arrows and enemy markers
            backBuffer.drawTiled(g, 2, 0, 0, GameThread.screenWidth, GameThread.screenHeight, 0, 0);
            leftW = backBuffer.getFrameWidth(8);
            rightX = GameThread.screenWidth - backBuffer.getFrameWidth(10);
            topH = backBuffer.getFrameHeight(8);
            bottomY = GameThread.screenHeight - backBuffer.getFrameHeight(9);
            cornerW = backBuffer.getFrameWidth(13);
            cornerH = backBuffer.getFrameHeight(15);
            backBuffer.drawFrame(g, 8, 0, 0, 0, MenuList.animTick);
            backBuffer.drawFrame(g, 10, rightX, 0, 0, MenuList.animTick);
            backBuffer.drawFrame(g, 9, 0, bottomY, 0, MenuList.animTick);
            backBuffer.drawFrame(g, 11, rightX, bottomY, 0, MenuList.animTick);
            backBuffer.drawTiled(g, 14, leftW, 0, rightX - leftW, 0, 0, 0);
            backBuffer.drawTiled(g, 12, 0, topH, 0, bottomY - topH, 0, 0);
            backBuffer.drawTiled(g, 13, GameThread.screenWidth - cornerW, topH, 0, bottomY - topH, 0, 0);
            backBuffer.drawTiled(g, 15, leftW, GameThread.screenHeight - cornerH, rightX - leftW, 0, 0, 0);
            if (backBuffer.consumeTouch(g, 7, GameThread.centerX, GameThread.centerY, 3, MenuList.animTick, flags, 3) && !GameMidlet.touchDown) {
                GameThread.screenState = 5;
                GameMidlet.touchEnabled = false;
            }
            targetAction = -1;
            if (backBuffer.wasTapped(g, 3, cornerW, GameThread.centerY, 2, MenuList.animTick, flags, 3)) {
                targetAction = 2;
            }
            if (backBuffer.wasTapped(g, 4, GameThread.screenWidth - cornerW, GameThread.centerY, 10, MenuList.animTick, flags, 3)) {
                targetAction = 1;
            }
            if (backBuffer.wasTapped(g, 5, GameThread.centerX, cornerH, 1, MenuList.animTick, flags, 3)) {
                targetAction = 3;
            }
            if (backBuffer.wasTapped(g, 6, GameThread.centerX, GameThread.screenHeight - cornerH, 33, MenuList.animTick, flags, 3)) {
                targetAction = 4;
            }
            // An arrow tap takes priority over dragging. Drag deltas are cleared once applied, so
            // each movement scrolls only once.
            if (targetAction != -1) {
                GameThread.screenState = targetAction;
            } else if (GameMidlet.touchDown) {
                scrollMap(-GameMidlet.dragX, -GameMidlet.dragY);
                GameMidlet.dragY = 0;
                GameMidlet.dragX = 0;
            }
            // The markers blink as bit 8 of the animation tick toggles.
            if ((MenuList.animTick & 8) != 0) {
                g.setColor(16711680);
                for (int i2 = 0; i2 < enemyPositions.length; i2 += 2) {
                    // Enemy positions are stored as x, y pairs in map pixels.
                    int dx = (enemyPositions[i2] - scrollX) - GameThread.centerX;
                    int dy = (enemyPositions[i2 + 1] - scrollY) - GameThread.centerY;
                    int maxDx = GameThread.centerX - 8;
                    int maxDy = GameThread.centerY - 8;
                    // markers outside the view are pinned to the screen edge
                    int cx = MathUtil.clamp(dx, -maxDx, maxDx) + (GameThread.centerX - 2);
                    int cy = MathUtil.clamp(dy, -maxDy, maxDy) + (GameThread.centerY - 2);
                    g.setColor(16711680);
                    g.fillRect(cx, cy, 6, 6);
                    g.setColor(12582912);
                    g.fillRect(cx + 1, cy + 1, 5, 5);
                }
            }
        } else if (!editing || (editing && bonusUnlocked)) {
            // Buttons respond to touch only in mode 0. Other modes draw them without handling
            // input.
            if (gameMode == 0) {
                if (MenuList.uiSprites.consumeTouch(g, 24, 0, GameThread.screenHeight, 36, MenuList.animTick, flags, 40)) {
                    GameThread.screenState = 5;
                }
                if (MenuList.uiSprites.consumeTouch(g, 30, GameThread.screenWidth, GameThread.screenHeight, 40, MenuList.animTick, flags, 40)) {
                    GameThread.screenState = 7;
                }
                if (!hasBestTime && GameThread.getIntProp("JSTK", 0) == 1) {
                    // on-screen joystick
                    stickW = backBuffer.frames[3].width;
                    if (backBuffer.consumeTouch(g, 6, GameThread.screenWidth >> 1, GameThread.screenHeight - 2, 33, MenuList.animTick, flags, 3)) {
                        GameThread.screenState = 4;
                    }
                    if (backBuffer.consumeTouch(g, 5, GameThread.screenWidth >> 1, (GameThread.screenHeight - 2) - (stickW << 1), 33, MenuList.animTick, flags, 3)) {
                        GameThread.screenState = 3;
                    }
                    if (backBuffer.consumeTouch(g, 3, (GameThread.screenWidth >> 1) - stickW, (GameThread.screenHeight - 2) - stickW, 33, MenuList.animTick, flags, 3)) {
                        GameThread.screenState = 2;
                    }
                    if (backBuffer.consumeTouch(g, 4, (GameThread.screenWidth >> 1) + stickW, (GameThread.screenHeight - 2) - stickW, 33, MenuList.animTick, flags, 3)) {
                        GameThread.screenState = 1;
                    }
                }
            } else {
                MenuList.uiSprites.drawFrame(g, 24, 0, GameThread.screenHeight, 36, MenuList.animTick);
                MenuList.uiSprites.drawFrame(g, 30, GameThread.screenWidth, GameThread.screenHeight, 40, MenuList.animTick);
            }
            // cellBounds is a shared four-entry buffer filled by decodeFrame for the text
            // position.
            MenuList.uiSprites.decodeFrame(24, 0, 0, cellBounds);
            GameThread.messageFont.drawString(g, hintText2, cellBounds[0], (GameThread.screenHeight - MenuList.uiSprites.getFrameHeight(24)) + cellBounds[1], 0);
        }
        if (hasBestTime && !hardMode && (MenuList.animTick & 16) == 0) {
            MenuList.uiSprites.drawFrame(g, 49, 5, 5, 0, 0);
        }
    }

    private static void showAbout(String source) {
        currentText = source;
        GameThread.font.getLineHeight();
        // When no override is set, the text comes from the ABOUT property with '%' replaced by the
        // version and its tags, or from the second loaded line if aboutLines exists.
        if (aboutOverride == null) {
            currentText = aboutLines == null ? MathUtil.replace(GameThread.getProperty("ABOUT"), '%', buildCheckTag(GameThread.version) + GameThread.version + buildVersionTag(GameThread.version)) : aboutLines[1];
        }
        aboutWidth = GameThread.screenWidth;
        aboutTextY = (GameThread.screenHeight - MenuList.uiSprites.getFrameHeight(12)) - (GameThread.font.getLineHeight() >> 1);
        aboutTextWidth = aboutWidth - MenuList.uiSprites.getFrameWidth(9);
        MenuList.setHelpText(currentText);
    }

    public static void releaseSound() {
        try {
            // Nulling the player makes repeated calls do nothing. Errors during release are
            // ignored.
            if (display != null) {
                display.release2();
                display = null;
            }
        } catch (Exception e) {
        }
    }

    private static void writeNumber(int value) {
        // Writes the decimal digits as bytes, for example 12 becomes the bytes for '1' and '2'.
        byte[] bytes = Integer.toString(value).getBytes();
        for (byte b : bytes) {
            appendByte(b);
        }
    }

    private static void drawRobot(AbstractGraphics g) {
        int x = robotX - scrollX;
        int y = robotY - scrollY;
        // touch steering: pick the direction by the diagonal quadrant of the touch point
        if (GameThread.getIntProp("JSTK", 0) == 0 && GameMidlet.touchEnabled && moveProgress < tileHeight >> 1) {
            int dx = GameMidlet.pointerX - ((tileWidth >> 1) + x);
            int dy = GameMidlet.pointerY - ((tileHeight >> 1) + y);
            int half = tileWidth >> 1;
            if (dx <= -half || dx >= half || dy <= -half || dy >= half) {
                // The two diagonals split the plane into four quadrants. Below both gives down
                // (4), below only the main diagonal gives left (2), below only the anti-diagonal
                // gives right (1), and above both gives up (3).
                boolean belowMainDiagonal = dy > dx;
                boolean belowAntiDiagonal = dy > -dx;
                if (belowMainDiagonal) {
                    GameThread.screenState = belowAntiDiagonal ? 4 : 2;
                } else {
                    GameThread.screenState = belowAntiDiagonal ? 1 : 3;
                }
            }
        }
        if (targetCol >= 0 && targetRow >= 0) {
            byte tileType = tileTypes[targetCol][targetRow];
            byte tileFrame = tileFrames[tileType];
            int offsetY;
            int offsetX;
            // Frames 6..9 face left, right, down and up, and the target cell is one tile away in
            // that direction.
            switch (robotFrame) {
                case 6:
                    offsetX = -tileWidth;
                    offsetY = 0;
                    break;
                case 7:
                    offsetX = tileWidth;
                    offsetY = 0;
                    break;
                case 8:
                    offsetY = tileHeight;
                    offsetX = 0;
                    break;
                case 9:
                    offsetY = -tileHeight;
                    offsetX = 0;
                    break;
                default:
                    offsetY = 0;
                    offsetX = 0;
                    break;
            }
            switch (robotFrame) {
                case 6:
                    tileSprites.drawFrame(g, 39, x + offsetX, y + offsetY, 0, robotAnimFlags);
                    break;
                case 7:
                    tileSprites.drawFrame(g, 40, x + offsetX, y + offsetY, 0, robotAnimFlags);
                    break;
                case 8:
                    tileSprites.drawFrame(g, 41, x + offsetX, y + offsetY, 0, robotAnimFlags);
                    break;
                case 9:
                    tileSprites.drawFrame(g, 42, x + offsetX, y + offsetY, 0, robotAnimFlags);
                    break;
                default:
                    break;
            }
            // body offset depends on the direction and the tile size
            int bodyDy = 0;
            int bodyDx = 0;
            if (robotFrame == 9) {
                if (tileHeight == 32) {
                    bodyDy = 12;
                } else if (tileHeight == 48) {
                    bodyDy = 15;
                }
            } else if (robotFrame == 8) {
                boolean onDoorTile = tileTypes[targetCol][targetRow] == 3 || tileTypes[targetCol][targetRow] == 4;
                if (tileHeight == 32) {
                    if (!onDoorTile) {
                        bodyDy = 12;
                    }
                } else if (tileHeight == 48) {
                    bodyDy = onDoorTile ? -18 : 6;
                }
            } else if (robotFrame == 6) {
                if (tileHeight == 32) {
                    bodyDx = -5;
                } else if (tileHeight == 48) {
                    bodyDx = -6;
                }
            } else if (robotFrame == 7) {
                if (tileHeight == 32) {
                    bodyDx = 5;
                } else if (tileHeight == 48) {
                    bodyDx = 6;
                }
            }
            tileSprites.drawFrame(g, robotFrame, bodyDx + x, y + bodyDy, 0, robotAnimFlags);
            // The target tile and its contents are drawn again over the robot, clipped to that
            // cell, so the robot appears behind them. The clip is reset to the full screen
            // afterwards.
            if (offsetX != 0 || offsetY != 0) {
                tileSprites.drawFrame(g, tileFrame, x + offsetX, y + offsetY, 0, MenuList.animTick);
                if (tileFlags[targetCol][targetRow] != 0 && (tileType == 3 || tileType == 4)) {
                    drawTileOverlay(g, targetCol, targetRow, x + offsetX, y + offsetY);
                }
                g.setClip(x + offsetX, y + offsetY, tileWidth, tileHeight);
                drawCellContents(g, targetCol, targetRow);
                g.setClip(0, 0, GameThread.screenWidth, GameThread.screenHeight);
            }
        } else {
            tileSprites.drawFrame(g, robotFrame, x, y, 0, robotAnimFlags);
        }
        // The clip is one pixel wider on each side, so contents of the robot's own cell draw over
        // it.
        g.setClip(x - 1, y, tileWidth + 2, tileHeight);
        drawCellContents(g, robotCol, robotRow);
        g.setClip(0, 0, GameThread.screenWidth, GameThread.screenHeight);
    }

    private static boolean isBlocked(int x, int y) {
        if (allPassable) {
            return true;
        }
        // True whenever all cells pass, a cell carries a mark, or its type lies outside 1..8.
        if (cellMarks[x][y] >= 0) {
            return true;
        }
        byte b = tileTypes[x][y];
        return b <= 0 || b > 8;
    }

    private static String[] loadStringTable(String str) {
        byte[] loadRecord = loadRecord(str);
        if (loadRecord == null) {
            return null;
        }
        String[] strArr;
        try {
            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(loadRecord));
            int i = 0;
            // The first pass only counts entries so the array can be sized. Each entry is a UTF
            // string followed by a short byte count that is skipped. An empty record gives an
            // empty array, and a missing or truncated record gives null.
            while (dataInputStream.available() > 0) {
                dataInputStream.readUTF();
                dataInputStream.skip(dataInputStream.readShort());
                i++;
            }
            strArr = new String[i];
            DataInputStream dataInputStream2 = new DataInputStream(new ByteArrayInputStream(loadRecord));
            int i2 = 0;
            while (dataInputStream2.available() > 0) {
                strArr[i2] = dataInputStream2.readUTF();
                dataInputStream2.skip(dataInputStream2.readShort());
                i2++;
            }
        } catch (IOException e) {
            strArr = null;
        }
        return strArr;
    }

    private static final String buildVersionTag(String str) {
        String str2 = "";
        try {
            int randomOffset = randomOffset();
            for (int i = 0; i < challenges.length; i++) {
                // Returns "." once any challenge property is positive. The loop continues past a
                // match only when str is ".", and any exception yields the value found so far.
                if (GameThread.getIntProp(challenges[i], Math.abs(randomOffset)) > 0) {
                    str2 = ".";
                    if (!".".equals(str)) {
                        break;
                    }
                }
            }
            return str2;
        } catch (Exception e) {
            return str2;
        }
    }

    public static void updateFrame() {
        // Runs once per pause. Later calls return until resume() clears pendingTransition.
        if (fullScreen || debugEnabled || pendingTransition) {
            return;
        }
        GameThread.resetState();
        pendingTransition = true;
        // Remembers whether sound was on before muting it, so it can be restored on resume.
        if (display != null) {
            if (SoundPlayer.enabled && !batched) {
                wasSoundOn = SoundPlayer.enabled;
                display.pauseAll();
                SoundPlayer.enabled = false;
            } else if (wasSoundOn && !batched) {
                display.pauseAll();
            } else if (batched && !wasSoundOn) {
                wasSoundOn = SoundPlayer.enabled;
                SoundPlayer.enabled = false;
            }
        }
        resetIfTimeout();
    }

    private static void recordKey(int keyCode) {
        char c;
        // The direction codes 1..4 are the same ones used in screenState for right, left, up and
        // down.
        switch (keyCode) {
            case 1:
                c = 'R';
                break;
            case 2:
                c = 'L';
                break;
            case 3:
                c = 'U';
                break;
            case 4:
                c = 'D';
                break;
            default:
                c = '_';
                break;
        }
        byte b = (byte) c;
        if (b == lastKeyCode) {
            // Repeats of the pending key only raise the count, and nothing is written until a
            // different key arrives. The final run stays pending until then.
            repeatCount++;
            return;
        }
        // run-length encoding: a repeat count precedes the key letter
        if (lastKeyCode != 0) {
            if (repeatCount > 1) {
                writeNumber(repeatCount);
            }
            appendByte(lastKeyCode);
        }
        lastKeyCode = b;
        repeatCount = 1;
    }

    private static void drawProjectiles(AbstractGraphics abstractGraphics) {
        if (bulletData != null) {
            for (int i7 = 0; i7 < beamCount; i7++) {
                int x = bulletData[0][i7] - scrollX;
                int y = bulletData[1][i7] - scrollY;
                // The low byte holds the direction (1 up, 2 down, 4 left, 8 right). Bit 8 picks
                // one of two images, vertical beams from altTiles and horizontal ones from layers.
                // Any other direction gives an empty box and draws nothing.
                int dir = bulletData[2][i7] & 255;
                short length = bulletData[3][i7];
                int imageIndex = (bulletData[2][i7] >> 8) & 1;
                int w;
                int h;
                switch (dir) {
                    case 1:
                        w = beamWidth;
                        h = -length;
                        break;
                    case 2:
                        w = beamWidth;
                        h = length;
                        break;
                    case 4:
                        h = beamWidth;
                        w = -length;
                        break;
                    case 8:
                        h = beamWidth;
                        w = length;
                        break;
                    default:
                        w = 0;
                        h = 0;
                        break;
                }
                int boxW;
                int boxX;
                // A negative extent means the beam runs toward smaller coordinates, so the box
                // origin moves back by that amount.
                if (w < 0) {
                    boxW = -w;
                    boxX = x + w;
                } else {
                    boxW = w;
                    boxX = x;
                }
                int boxH;
                int boxY;
                if (h < 0) {
                    boxH = -h;
                    boxY = y + h;
                } else {
                    boxH = h;
                    boxY = y;
                }
                int screenW = GameThread.screenWidth;
                int screenH = GameThread.screenHeight;
                int halfScreenW = screenW >> 1;
                int halfScreenH = screenH >> 1;
                int halfBoxW = boxW >> 1;
                int halfBoxH = boxH >> 1;
                // draw only beams that overlap the screen
                if (Math.abs(halfScreenW - boxX - halfBoxW) < halfBoxW + halfScreenW
                        && Math.abs(halfScreenH - boxY - halfBoxH) < halfScreenH + halfBoxH) {
                    int remaining;
                    int segment;
                    int offset;
                    switch (dir) {
                        case 1:
                        case 4:
                            // Up and left beams are drawn backwards from their start point. The
                            // first piece ends where the scrolling texture phase puts it, and
                            // every later piece is a full period.
                            offset = beamSegmentLength - beamPhase;
                            remaining = length;
                            segment = offset;
                            break;
                        case 2:
                        case 8:
                            // Down and right beams start mid-texture at beamPhase. For example,
                            // with a period of 16, phase 5 and length 40, the pieces are 11, 16
                            // and 13 pixels long.
                            offset = beamPhase;
                            segment = beamSegmentLength - beamPhase;
                            remaining = length;
                            break;
                        default:
                            remaining = length;
                            offset = 0;
                            segment = 0;
                            break;
                    }
                    // The last piece is cut to what remains, so the drawn length always equals the
                    // beam length.
                    while (remaining > 0) {
                        if (segment > remaining) {
                            segment = remaining;
                        }
                        switch (dir) {
                            case 1:
                                abstractGraphics.drawRegion(altTiles[imageIndex], 0, offset - segment, beamWidth, segment, 0, x - beamOffset, y - segment, 0);
                                offset = beamSegmentLength;
                                y -= segment;
                                break;
                            case 2:
                                abstractGraphics.drawRegion(altTiles[imageIndex], 0, offset, beamWidth, segment, 0, x - beamOffset, y, 0);
                                offset = 0;
                                y += segment;
                                break;
                            case 4:
                                abstractGraphics.drawRegion(layers[imageIndex], offset - segment, 0, segment, beamWidth, 0, x - segment, y - beamOffset, 0);
                                offset = beamSegmentLength;
                                x -= segment;
                                break;
                            case 8:
                                abstractGraphics.drawRegion(layers[imageIndex], offset, 0, segment, beamWidth, 0, x, y - beamOffset, 0);
                                x += segment;
                                offset = 0;
                                break;
                            default:
                                break;
                        }
                        remaining -= segment;
                        segment = beamSegmentLength;
                    }
                }
            }
            // scroll the beam texture
            if (--beamPhase < 0) {
                beamPhase = beamSegmentLength - 1;
            }
        }
    }

    private static boolean inBounds(int x, int y) {
        return x >= 0 && y >= 0 && x < mapWidth && y < mapHeight;
    }

    private static final String buildCheckTag(String str) {
        String str2 = "";
        for (int i = 0; i < (str == null ? 2 : 1); i++) {
            if (isTampered()) {
                str2 = ".";
                if (!".".equals(str)) {
                    break;
                }
            }
        }
        return str2;
    }

    public static void resetIfTimeout() {
        if (countdown == 4 && gameMode == 0) {
            GameThread.resetState();
            GameThread.screenState = 7;
        }
    }

    private static void scrollMap(int dx, int dy) {
        if (dx != 0 || dy != 0) {
            // Scrolling stops only after the view has passed an edge. The check comes before the
            // step, so the view can overshoot an edge by up to one step.
            if (dx < 0 && scrollX < 0) {
                dx = 0;
            }
            if (dy < 0 && scrollY < 0) {
                dy = 0;
            }
            int stepX = dx > 0 && scrollX > pixelWidth - GameThread.screenWidth ? 0 : dx;
            int stepY = dy > 0 && scrollY > pixelHeight - GameThread.screenHeight ? 0 : dy;
            scrollX = stepX + scrollX;
            scrollY += stepY;
            MapView.setOrigin(scrollX, scrollY);
        }
    }

    private static void drawBackground(AbstractGraphics g) {
        g.setColor(11256536);
        g.fillRect(0, 0, GameThread.screenWidth, GameThread.screenHeight);
        MenuList.drawHelp(g);
    }

    private static boolean moveCursor(int dir) {
        int oldIndex = charIndex;
        int prevBar, nextBar;
        switch (dir) {
            case 1: // right
                charIndex++;
                if (charIndex >= GameThread.getProperty("CHARS").length()
                        || GameThread.getProperty("CHARS").charAt(charIndex) == '|') {
                    charIndex--;
                }
                break;
            case 2: // left
                charIndex--;
                if (charIndex < 0
                        || GameThread.getProperty("CHARS").charAt(charIndex) == '|') {
                    charIndex++;
                }
                break;
            case 3: // up: same column in the previous '|'-separated row
                // Rows of CHARS are separated by '|'. Moving up keeps the column and lands in the
                // previous row. On the first row both searches return -1, and the index stays
                // unchanged.
                prevBar = GameThread.getProperty("CHARS").lastIndexOf('|', charIndex);
                nextBar = GameThread.getProperty("CHARS").lastIndexOf('|', prevBar - 1);
                charIndex = nextBar + 1 + (charIndex - (prevBar + 1));
                break;
            case 4: // down: same column in the next '|'-separated row
                // Moving down works only if a later bar exists. The result is clamped to the
                // string end and stepped back off a bar, so a shorter next row ends on its last
                // character. For example, in "ABC|DEFG", index 1 ('B') goes to 5 ('E').
                prevBar = GameThread.getProperty("CHARS").lastIndexOf('|', charIndex);
                nextBar = GameThread.getProperty("CHARS").indexOf('|', charIndex);
                if (nextBar >= 0) {
                    prevBar++;
                    nextBar++;
                    charIndex = nextBar + (charIndex - prevBar);
                    if (charIndex >= GameThread.getProperty("CHARS").length()) {
                        charIndex = GameThread.getProperty("CHARS").length() - 1;
                    }
                    if (GameThread.getProperty("CHARS").charAt(charIndex) == '|') {
                        charIndex--;
                    }
                }
                break;
            default:
                break;
        }
        // True only when the cursor actually moved.
        return oldIndex != charIndex;
    }

    /**
     * Digits map to 0..9. Letters of either case map to 10..35, so 'f' is 15 and 'z' is 35. Any
     * other character gives 0.
     */
    private static int hexDigitValue(int c) {
        return c >= 48 && c <= 57 ? c - 48
                : c >= 65 && c <= 90 ? (c - 65) + 10
                        : c >= 97 && c <= 122 ? (c - 97) + 10 : 0;
    }

    public static void resume() {
        // Clears the guard so the next updateFrame pauses again.
        pendingTransition = false;
        resumeDelay = 5;
        resumed = true;
    }

    private static void drawMapOrBackground(AbstractGraphics g) {
        if (MenuList.uiSprites == null) {
            g.setColor(11256536);
            g.fillRect(0, 0, GameThread.screenWidth, GameThread.screenHeight);
        } else {
            MenuList.uiSprites.drawTiled(g, 46, 0, 0, GameThread.screenWidth, GameThread.screenHeight, 0, 0);
        }
    }

    private static boolean isWalkable(int x, int y) {
        if (!inBounds(x, y)) {
            return false;
        }
        byte b = tileGrid[x][y];
        // Cells outside the map, empty cells and types 20..22 do not count as walkable.
        return b != 0 && (b < 20 || b > 22);
    }

    private static int scaleValue(int value) {
        int rand = randomFromTable(value);
        // Adds a tenth using integer division, for example 57 becomes 62. Missing or out-of-range
        // entries give 0.
        return rand + (rand / 10);
    }

    public static void initTimers() {
        sequenceNumbers[0] = 0L;
        sequenceNumbers[2] = 65L;
        sequenceNumbers[9] = 30L;
    }

    private static void updateTile(int x, int y) {
        if (inBounds(x, y)) {
            // neighbour mask selects the connecting tile
            int mask = 0;
            if (isWalkable(x + 1, y)) mask |= 4;
            if (isWalkable(x - 1, y)) mask |= 8;
            if (isWalkable(x, y + 1)) mask |= 1;
            if (isWalkable(x, y - 1)) mask |= 2;

            if (mask == 0) mask = 12;

            // Indexed by the neighbour mask: 1 = below, 2 = above, 4 = right, 8 = left. For
            // example, walkable cells to the right and below give mask 5 and tile 5. A cell with
            // no walkable neighbour is treated as mask 12 (left and right) and gets tile 1.
            byte[] autoTiles = {0, 18, 19, 6, 16, 5, 7, 8, 17, 10, 14, 12, 1, 9, 11, 13};

            // Tile 15 is never replaced by auto-tiling.
            if (tileGrid[x][y] != 15) {
                tileGrid[x][y] = autoTiles[mask];
                // Values 2..9 of the 0..9 draw replace tile 1 in 8 of 10 cases. The replacement is
                // drawn from 1..4, so it can still be 1.
                if (tileGrid[x][y] == 1 && nextRandomRange(0, 10) > 1) {
                    tileGrid[x][y] = (byte) nextRandomRange(1, 5);
                }
            }
        }
    }

    private static int randomFromTable(int index) {
        return levelTimes == null ? 0 : (index >= 0 && index < levelTimes.length ? levelTimes[index] : 0);
    }

    private static int nextRandomRange(int min, int max) {
        // Linear congruential step. The multiplication wraps on int overflow, and masking off the
        // sign bit keeps val non-negative, so the result lies in [min, max). max must exceed min,
        // because max == min divides by zero. For example, nextRandomRange(1, 5) yields 1 to 4.
        rngState = rngState * 214013 + 2531011;
        int val = rngState & 0x7FFFFFFF;
        return val % (max - min) + min;
    }
}
