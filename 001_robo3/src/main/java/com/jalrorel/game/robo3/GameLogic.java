package com.jalrorel.game.robo3;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class GameLogic {
    public static int score;

    public static int currentLevel;

    public static int currentCol;

    public static boolean paused;

    public static String currentLevelName;

    public static int cameraX2;

    public static GameView view;

    public static SpriteSet fontSprite;

    public static SpriteSet menuSprite;

    public static boolean debugMode;

    public static final byte[] colorCodes;

    static private final byte[] altCodes = new byte[]{(byte) 0, (byte) 11};

    private static final byte[] keyMapB = {
            (byte) 0, (byte) 46, (byte) 43, (byte) 33, (byte) 34,
            (byte) 19, (byte) 20, (byte) 22, (byte) 21
    };

    private static final byte[] keyMapC = {
            (byte) 18, (byte) 47, (byte) 44, (byte) 35, (byte) 36,
            (byte) 23, (byte) 24, (byte) 26, (byte) 25, (byte) 27,
            (byte) 28, (byte) 30, (byte) 29, (byte) 45
    };

    public static int buildNumber;

    public static int unlockMask;

    public static boolean exitRequested;

    private static int backgroundColor = 16777215;

    private static final int keyHash = "s.o.v.a".hashCode();

    public static int gameMode;

    private static final String[] emptyStrings = new String[]{"", "", "", ""};

    private static String[] levelPaths = new String[]{
            "/main",
            "/robo_die",
            "/end",
            "/level_complete",
            "/laser_hit_bomb",
            "/laser_hit_gun",
            "/laser_hit_mirror",
            "/laser_hit_stone",
            "/move_anything",
            "/menu_select",
            "/menu_push",
            "/map",
            "/step",
    };

    private static boolean[] chapterUnlocked = {false, false, false};

    private static Hashtable loadedStrings = null;

    public static Vector messages = new Vector();

    private static int[][] gridSlots = {
            {0, 0, 0, 0},
            {0, 0, 0, 0},
            {0, 0, 0, 0},
            {0, 0, 0, 0}
    };

    private static boolean[] menuFlags;

    private static int mapState;

    public static boolean debugEnabled;

    public static boolean isPaused;

    static boolean wasSoundOn;

    public static boolean canPlay;

    public static int gameState;

    static final byte[] checksumKey;

    public static int[] values;

    public static int focusX;

    private static GameImage mapPattern;

    private static SpriteSet mapSprite;

    private static SpriteSet backBuffer;

    private static SpriteSet decorMap;

    private static SpriteSet cellRenderer;

    private static GameImage[] layers;

    private static GameImage[] altTiles;

    private static int cursorX;

    private static int cursorY;

    private static int animTick;

    private static boolean[] blockedTypes;

    private static String statusText2;

    private static int[] codeTable;

    private static int[] bestTimes;

    private static int[] bestTimes2;

    private static int[] recordTimes;

    private static int[] recordDeltas;

    private static int[] extraValues;

    private static boolean[] lockedFlags;

    private static int[] levelTimes;

    private static byte[] levelData;

    private static boolean menuOpen;

    private static int levelId;

    private static String levelName;

    private static int lastRow;

    private static int lastCol;

    private static int scrollX;

    private static int scrollY;

    private static int bombCount;

    private static boolean canSaveLevel;

    private static boolean levelDone;

    private static int bestTime;

    private static byte[] byteBuffer;

    private static String levelTask;

    private static String levelInfo;

    private static byte cellType;

    private static byte[][] tileGrid;

    private static byte[][] blockFlags;

    private static byte[][] tileTypes;

    private static byte[][] blockLayer;

    private static byte[][] cellMarks;

    private static byte[][] tileFlags;

    private static short[][] cellHeights;

    private static int beamCount;

    private static int mapWidth;

    private static int mapHeight;

    private static int pixelHeight;

    private static int pixelWidth;

    private static int tileWidth;

    private static int tileHeight;

    private static int[][] cellSlots;

    private static String[][] laserNames;

    private static int[] completedIds;

    private static int gemTotal;

    private static int attempts;

    private static int[] coinCounts;

    private static int[] exitRows;

    private static int[] doorRows;

    private static int[] doorCols;

    private static int bonusB;

    private static int bonusA;

    private static int hitCount;

    private static int[] playerScores;

    private static boolean tutorialSeen;

    private static boolean editing;

    private static boolean bonusUnlocked;

    private static boolean inStoreScreen;

    private static StringBuffer logBuffer;

    private static int cursorIndex2;

    private static int cursorY3;

    private static int[] cellLevels;

    private static short[] cellCoords;

    private static boolean isFreeCell(final int col, final int row) {
        // A cell is free only when it is not walkable and both its tile type and its block flag
        // are negative.
        return !isWalkable(col, row) && tileTypes[col][row] < 0 && blockFlags[col][row] < 0;
    }

    /**
     * Builds the level description text shown before a level starts.
     */
    private static void buildLevelInfo() {
        final boolean hasLevel = currentLevel >= 0;

        // When currentLevel is negative, the previous levelName and levelTask are kept.
        if (hasLevel) {
            loadLevelTimes();
            levelName = Engine.getText(new StringBuffer().append("L").append(Integer.toString(currentLevel)).toString());
        }

        final StringBuffer buf = new StringBuffer();

        // Levels 0..9 use the teaching heading and show no gold or silver times.
        if (currentLevel >= 0 && currentLevel < 10) {
            buf.append(Engine.getText("LEVELTEACH"));
        } else {
            buf.append(Engine.getText("LEVEL"));
        }

        buf.append('\n');
        buf.append(levelName);

        if (hasLevel && currentLevel >= 10) {
            final int gold = randomFromTable(currentLevel);
            final int silver = scaleValue(currentLevel);
            buf.append('\n');
            buf.append(Engine.getText("GOLDTIME"));
            buf.append(' ');
            buf.append(formatTime(gold, true));
            buf.append('\n');
            buf.append(Engine.getText("SILVERTIME"));
            buf.append(' ');
            buf.append(formatTime(silver, true));
        }

        final int yourTime;

        if (codeTable == null) {
            yourTime = 0;
        } else {
            final int id = MathUtil.indexOf(codeTable, levelId);

            if (id < 0) {
                yourTime = 0;
            } else {
                yourTime = bestTimes[id];
            }
        }

        // The player's own time appears only when levelId is in codeTable with a stored time above
        // 0.
        if (yourTime > 0) {
            buf.append('\n');
            buf.append(Engine.getText("YTIME"));
            buf.append(' ');
            buf.append(formatTime(yourTime, true));
        }

        levelInfo = buf.toString();

        if (hasLevel) {
            // The task text key is "L", the level number, then "T". For example, level 12 reads
            // "L12T".
            levelTask = Engine.getText(new StringBuffer().append("L").append(currentLevel).append("T").toString());
        }

        if (isEvenTile(currentLevel - 1) || mapState == 1 || mapState == 2 || mapState == 4 || canSaveLevel) {
            statusText2 = Engine.getText("PRESSKEY");
        }

        MathUtil.freeMemory();
        setScreen(1);
    }

    /**
     * Returns whether the level is listed on the map.
     */
    private static boolean isInMapList(final int level) {
        loadMapData();

        for (int group = 0; group < cellSlots.length; group++) {
            // Only the first cellLevels[group] entries of each group are searched, not the whole
            // group.
            for (int i = 0; i < cellLevels[group]; i++) {
                if (level == cellSlots[group][i]) {
                    return true;
                }
            }
        }

        return false;
    }

    private static boolean matchesDirection(final int tile, final int dir) {
        boolean matches;

        // Only the single-bit values 1, 2, 4 and 8 match, to tiles 8, 9, 7 and 6. A combined or
        // unknown value never matches.
        switch (dir) {
            case 1:
                matches = tile == 8;
                break;
            case 2:
                matches = tile == 9;
                break;
            case 4:
                matches = tile == 7;
                break;
            case 8:
                matches = tile == 6;
                break;
            default:
                matches = false;
        }

        return matches;
    }

    private static int hashCell(final int col, final int row) {
        // Addition binds tighter than the shift, and the shift tighter than the mask, so this is
        // ((currentLevel + col + row) >> 1) & 15, always in 0..15 even for a negative sum. For
        // example, level 12, col 3, row 4 gives 19 >> 1 = 9, then 9 & 15 = 9.
        return currentLevel + col + row >> 1 & 0x0f;
    }

    private static void loadLevel() {
        canSaveLevel = false;
        levelId = currentLevel;

        // Each level owns two consecutive pack chunks: the even one holds the header and the odd
        // one the extra data. For example, level 3 reads chunks 6 and 7.
        final byte[] level = loadPackChunk("/", currentLevel << 1);
        readLevelHeader(new DataInputStream(new ByteArrayInputStream(level)));

        clearInputState();

        // && binds before ||, so the second chunk loads when the level is done or for teaching
        // levels 0..9.
        if (levelDone || currentLevel >= 0 && currentLevel < 10) {
            byteBuffer = loadPackChunk("/", (currentLevel << 1) + 1);
            bestTime = 0;
        }

        buildLevelInfo();
        resetLevel(true);

        // Only levels outside 0..9 count here. Each playerScores slot flips to 1 once, so the hint
        // unlocks the first time the sum reaches 4.
        if (currentLevel < 0 || currentLevel >= 10) {
            if (playerScores[cellType] == 0) {
                playerScores[cellType] = 1;

                if (MathUtil.sum(playerScores) >= 4) {
                    unlockHint(23);
                }
            }
        }
    }

    /**
     * Waits up to the given number of milliseconds, stopping early on input.
     */
    private static void runFrames(final int ms) {
        Engine.clearKeys();

        // The wait is rounded down to whole 50 ms steps, so 120 ms waits at most 100 ms and
        // anything under 50 ms returns at once.
        final int steps = ms / 50;

        for (int i = 0; i < steps; i++) {
            Engine.sleep(50L);
            pollPendingInput();
            repaintScreen();

            // The loop stops on the first key press or pointer press, after that frame has been
            // repainted.
            if (Engine.keyCode != 0 || Engine.pointerState >= 0) {
                break;
            }
        }
    }

    private static void loadTileSet() {
        // This keeps cellType in 0..3, so the resource names run from /decor1 and /level1 to
        // /decor4 and /level4.
        cellType &= 0x03;

        decorMap = new SpriteSet(new StringBuffer().append("/decor").append(cellType + 1).toString());

        cellRenderer = new SpriteSet(new StringBuffer().append("/level").append(cellType + 1).toString());
        tileWidth = cellRenderer.widths[0];
        tileHeight = cellRenderer.heights[0];
        // This is tileWidth / 16. For example, a 32-pixel tile gives 2.
        bombCount = tileWidth >> 4;
        blockedTypes = new boolean[decorMap.frames.length];

        for (int i = 0; i < blockedTypes.length; i++) {
            // A decor frame blocks unless its frame X is exactly 1.
            blockedTypes[i] = decorMap.getFrameX(i) != 1;
        }

        // Map pixel size depends on the tile size read just above, so this must stay after
        // cellRenderer is loaded.
        pixelWidth = mapWidth * tileWidth;
        pixelHeight = mapHeight * tileHeight;
    }

    /**
     * Downloads the record table for the given level id and merges it into the local record arrays.
     *
     * @param event the level id on the server.
     */
    private static void loadRecords(final int event) {
        loadProgress();

        // Without a local code table there is nothing to merge the records into, so the download
        // is skipped.
        if (codeTable == null) {
            changeScreen(nextRingValue());

            return;
        }

        changeScreen(15);

        // The requested fields come back tab-separated in this order: column 0 id, 1 pos, 2 time,
        // 3 price, 4 is_purchased.
        final String[] rows = HighScores.fetchRecords(new int[]{event}, "id;pos;time;price;is_purchased");

        if (rows == null) {
            setBannerText(HighScores.getStatusText(), true);
        } else {
            int oldResults = 0;

            if (bestTimes2 == null) {
                bestTimes2 = new int[codeTable.length];
                recordTimes = new int[codeTable.length];
                recordDeltas = new int[codeTable.length];
                extraValues = new int[codeTable.length];
                lockedFlags = new boolean[codeTable.length];
            } else if (bestTimes2.length < codeTable.length) {
                final int[] oldIds = bestTimes2;
                final int[] oldPos = recordTimes;
                final int[] oldTime = recordDeltas;
                final int[] oldScores = extraValues;
                final boolean[] oldPurchase = lockedFlags;
                final int oldLength = recordTimes.length;
                bestTimes2 = new int[codeTable.length];
                recordTimes = new int[codeTable.length];
                recordDeltas = new int[codeTable.length];
                extraValues = new int[codeTable.length];
                lockedFlags = new boolean[codeTable.length];

                for (int i = 0; i < oldLength; i++) {
                    bestTimes2[i] = oldIds[i];
                    recordTimes[i] = oldPos[i];
                    recordDeltas[i] = oldTime[i];
                    extraValues[i] = oldScores[i];
                    lockedFlags[i] = oldPurchase[i];

                    if (codeTable[i] == event) {
                        oldResults = oldPos[i];
                    }
                }
            } else {
                for (int i = 0; i < codeTable.length; i++) {
                    if (codeTable[i] == event) {
                        oldResults = recordTimes[i];

                        break;
                    }
                }
            }

            for (int i = 0; i < rows.length; i++) {
                final String[] columns = MathUtil.split(rows[i], '\t');
                if (columns.length >= 3) {
                    for (int j = 0; j < codeTable.length; j++) {
                        // Rows whose id is not in codeTable are ignored, and only the first
                        // matching slot is filled.
                        if (MathUtil.parseInt(columns[0], 0, 0) == codeTable[j]) {
                            bestTimes2[j] = MathUtil.parseInt(columns[2], 0, 0);
                            recordTimes[j] = MathUtil.parseInt(columns[1], 0, 0);
                            // The delta is the new position minus the previous one. For example, a
                            // position of 10 that becomes 7 gives -3. It is 0 when no earlier
                            // position was stored.
                            recordDeltas[j] = oldResults != 0 ? recordTimes[j] - oldResults : 0;
                            extraValues[j] = MathUtil.parseInt(columns[3], 0, 0);
                            lockedFlags[j] = MathUtil.parseInt(columns[4], 0, 0) == 1;
                            break;
                        }
                    }
                }
            }

            storeRecords();
            changeScreen(nextRingValue());
        }
    }

    private static void loadProgress2() {
        final byte[] data = loadRecord("c");
        // When no saved record exists, the game starts from the default state.
        if (data == null) {
            resetGameState();
            return;
        }

        final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

        // Fields must be read in exactly the order they were written. Any read failure resets the
        // whole game state, though fields read before the failure have already been assigned.
        try {
            HighScores.loggedIn = in.readBoolean();
            exitRequested = in.readBoolean();
            HighScores.userName = in.readUTF();
            HighScores.password = in.readUTF();
            HighScores.accountId = in.readInt();
            HighScores.accountCode = in.readInt();
            cursorIndex2 = in.readByte();
            cursorY3 = in.readByte();
            cellLevels = MathUtil.readIntArray(in);
            logBuffer = new StringBuffer(in.readUTF());
            unlockMask = in.readInt();
            gemTotal = in.readInt();
            attempts = in.readInt();
            coinCounts = MathUtil.readIntArray(in);
            exitRows = MathUtil.readIntArray(in);
            doorRows = MathUtil.readIntArray(in);
            doorCols = MathUtil.readIntArray(in);
            bonusB = in.readInt();
            bonusA = in.readInt();
            hitCount = in.readInt();
            playerScores = MathUtil.readIntArray(in);

            for (int i = 0; i < 4; i++) {
                gridSlots[i] = MathUtil.readIntArray(in);
            }

            score = in.readInt();
            chapterUnlocked[0] = in.readBoolean();
            chapterUnlocked[1] = in.readBoolean();
            chapterUnlocked[2] = in.readBoolean();
            tutorialSeen = in.readBoolean();
        } catch (final Exception e) {
            e.printStackTrace();
            resetGameState();
        }
    }

    private static void loadLevelTimes() {
        if (levelTimes == null) {
            // The table has 40 entries keyed "0".."39", and a missing key becomes time 0. The
            // string table is dropped right after so it does not stay in memory.
            levelTimes = new int[40];
            loadStringTable("/time", null);

            for (int i = 0; i < levelTimes.length; i++) {
                levelTimes[i] = MathUtil.toTime(Engine.lookup(loadedStrings, Integer.toString(i), 0));
            }

            loadedStrings = null;
            MathUtil.freeMemory();
        }
    }

    private static void startLevel() {
        buildLevelInfo();

        statusText2 = new StringBuffer().append("~").append(Engine.getText("LOADING")).toString();

        changeScreen(28);

        // The screen is redrawn before the loading starts so the LOADING text is visible during
        // the load.
        Engine.canvas.redraw();
        initGauges();

        loadLevel();

        statusText2 = Engine.getText("PRESSKEY");

        Engine.canvas.redraw();
    }

    private static void loadMapData() {
        // The three map groups are loaded once, from keys "0", "1" and "2", and cached for later
        // calls.
        if (cellSlots == null) {
            loadStringTable("/map", null);
            cellSlots = new int[3][];
            cellSlots[0] = MathUtil.parseIntArray(Engine.lookupText(loadedStrings, "0"));
            cellSlots[1] = MathUtil.parseIntArray(Engine.lookupText(loadedStrings, "1"));
            cellSlots[2] = MathUtil.parseIntArray(Engine.lookupText(loadedStrings, "2"));
            loadedStrings = null;
            MathUtil.freeMemory();
        }
        if (levelName == null) {
            final int n = cellSlots.length;
            laserNames = new String[n][];

            for (int i = 0; i < n; i++) {
                final int n2 = cellSlots[i].length;
                laserNames[i] = new String[n2];

                for (int j = 0; j < n2; j++) {
                    laserNames[i][j] = Engine.getText(new StringBuffer().append("L").append(Integer.toString(cellSlots[i][j])).toString());
                }
            }
        }
        selectNextLevel();
        // This runs once per set flag, since flag 3 is cleared at the end. Three or more completed
        // worlds set flags 2 and 1, two set flag 1, and exactly one sets flag 0.
        if (menuFlags[3]) {
            final int completed = countCompletedWorlds();
            if (completed > 2) {
                menuFlags[2] = true;
            }
            if (completed > 1) {
                menuFlags[1] = true;
            }
            if (completed == 1) {
                menuFlags[0] = true;
            }
            menuFlags[3] = false;
        }
    }

    private static void initGauges() {
        if (backBuffer == null) {
            backBuffer = new SpriteSet("/game2");
        }

        cursorX = 3;
        // The height is 80 when either property X820 or D600 is 1, and 256 otherwise.
        cursorY = Engine.getIntProperty("X820", 0) != 1 && Engine.getIntProperty("D600", 0) != 1 ? 256 : 80;
        layers = new GameImage[2];
        altTiles = new GameImage[2];
        // layers uses (height, width) and altTiles uses the swapped (width, height), giving one
        // frame in each orientation per colour set.
        layers[0] = buildFrame(cursorY, cursorX, 8094463, 9740031, 14608383);
        altTiles[0] = buildFrame(cursorX, cursorY, 8094463, 9740031, 14608383);
        layers[1] = buildFrame(cursorY, cursorX, 15172327, 16752383, 16771071);
        altTiles[1] = buildFrame(cursorX, cursorY, 15172327, 16752383, 16771071);
        animTick = cursorX >> 1;
        editing = false;
        bonusUnlocked = false;
        levelDone = false;
        Engine.clearKeys();
    }

    private static void initMapResources() {
        if (mapSprite == null) {
            mapSprite = new SpriteSet("/map");
        }

        if (mapPattern == null) {
            mapPattern = SpriteSet.loadImage("/map1");
        }

        if (cellCoords == null) {
            // The array is created before reading, so after an IOException the unread entries stay
            // 0 and the file is not read again.
            cellCoords = new short[60];
            mapPattern.prepare();
            mapPattern.cache();

            try {
                final DataInputStream in = new DataInputStream(Platform.openAsset("/pni.dat"));

                for (int i = 0; i < cellCoords.length; i++) {
                    cellCoords[i] = in.readShort();
                }

                in.close();
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }

        inStoreScreen = false;

        if (laserNames == null) {
            scrollView(0, 0, 4096);
        }

        loadMapData();
        MenuList.tick = 0;
    }

    private static void resetScroll() {
        TileMap.init(Engine.screenWidth, Engine.screenHeight, tileWidth, tileHeight);
        scrollY = 0;
        scrollX = 0;
        menuOpen = false;
    }

    private static void handleMenuChoice() {
        final boolean loaded = new HighScores().showForm();
        Engine.clearKeys();
        if (!loaded) {
            final int next = nextRingValue();
            // Screen 17 is skipped by moving one step further along the ring.
            if (next == 17) {
                changeScreen(nextRingValue());
            } else {
                changeScreen(next);
            }
            return;
        }

        // Without a repeated password the form is a sign-in, otherwise a registration.
        if (HighScores.passwordRepeat == null) {
            changeScreen(15);
            HighScores.signIn();

            if (HighScores.status == 0) {
                clearSaveSlot();
                saveProgress2();
                saveProgress();
                setBannerText(HighScores.signInText, true);
            } else {
                // After a failed sign-in or sign-up, both password fields are blanked so the user
                // retypes them.
                HighScores.passwordRepeat = "";
                HighScores.password = "";
                setBannerText(HighScores.getStatusText(), true);
            }

            return;
        }

        // Every field must be non-empty and the two passwords must match before anything is sent.
        if (HighScores.userName.length() == 0 || HighScores.password.length() == 0 || HighScores.passwordRepeat.length() == 0) {
            setBannerText(HighScores.missingFieldsText, true);
            return;
        }

        if (!HighScores.password.equals(HighScores.passwordRepeat)) {
            setBannerText(HighScores.mismatchText, true);
            return;
        }

        changeScreen(15);
        HighScores.signUp();

        if (HighScores.status == 0) {
            clearSaveSlot();
            saveProgress2();
            saveProgress();
            setBannerText(HighScores.signUpText, true);
        } else {
            HighScores.passwordRepeat = "";
            HighScores.password = "";
            setBannerText(HighScores.getStatusText(), true);
        }
    }

    private static void loadCurrentLevel() throws IOException {
        changeScreen(15);
        final String key = Integer.toString(levelId);
        // The local record "a", keyed by level id, is tried first. Only when it is missing is the
        // level downloaded and cached.
        byte[] source = readRecord("a", key);

        if (source == null) {
            changeScreen(15);
            source = HighScores.downloadLevel(levelId);
            Engine.clearKeys();

            if (source == null) {
                setBannerText(HighScores.getStatusText(), true);
                return;
            }

            saveBytesA(key, source);

            final byte[] empty = new byte[0];
            // The "d" entry has an empty payload. Its key alone, name, tab, id, lists the
            // downloaded level.
            updateRecord("d", new StringBuffer().append(levelName).append("\t").append(levelId).toString(), empty, 0, empty.length);

            // An id is appended only once, so repeated downloads do not duplicate it.
            if (MathUtil.indexOf(completedIds, levelId) < 0) {
                completedIds = MathUtil.append(completedIds, levelId);
                saveProgress();
            }

            saveProgress2();
        }

        changeScreen(3);
        initGauges();
        loadLevelData(levelName, source);
        resetLevel(true);
        changeScreen(4);
        levelData = source;
    }

    private static boolean saveUnlocks() {
        changeScreen(15);

        final byte[] source = new byte[31];

        for (int i = 0; i < source.length; i++) {
            // Bit i of unlockMask becomes byte i as 0 or 1, so bits 0..30 are sent and the sign
            // bit never is. For example, a mask of 5 sends 1 at indices 0 and 2.
            source[i] = (byte) ((unlockMask & 1 << i) == 0 ? 0 : 1);
        }

        final byte[] response = HighScores.syncUnlocks(source);
        Engine.clearKeys();

        if (HighScores.status == 0) {
            // The server reply can only add unlock bits and never clears a local one. The merge
            // and the save happen only when the status is 0.
            for (int i = 0; i < response.length; i++) {
                if (response[i] != 0) {
                    unlockMask |= 1 << i;
                }
            }

            exitRequested = true;
            saveProgress();
        }

        setBannerText(HighScores.getStatusText(), true);
        return HighScores.status == 0;
    }

    private static void resetPassMap() {
        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                // In blockLayer, tile types 0, 20, 21 and 22 give 0, type 15 gives -1 and every
                // other type gives 1. Every cell mark is cleared to -1.
                switch (tileGrid[col][row]) {
                    case 0:
                    case 20:
                    case 21:
                    case 22:
                        blockLayer[col][row] = (byte) 0;
                        break;
                    case 15:
                        blockLayer[col][row] = (byte) -1;
                        break;
                    default:
                        blockLayer[col][row] = (byte) 1;
                        break;
                }

                cellMarks[col][row] = (byte) -1;
            }
        }

        // computeLasers skips its work while lastRow >= 0, so setting -1 here makes the next call
        // recompute.
        lastCol = -1;
        lastRow = -1;
    }

    private static void computeLasers() {
        if (lastRow >= 0) {
            return;
        }

        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                // All flags and heights are cleared before tracing, so cells no beam reaches end
                // with flag 0 and height -1.
                tileFlags[col][row] = (byte) 0;
                cellHeights[col][row] = (short) -1;
            }
        }

        beamCount = 0;

        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                // Tile types 5..8 start a trace with steps (-1,0), (1,0), (0,-1) and (0,1) in that
                // order. Other types emit nothing.
                switch (tileTypes[col][row]) {
                    case 5:
                        traceEdge(hashCell(col, row), col, row, -1, 0);
                        break;
                    case 6:
                        traceEdge(hashCell(col, row), col, row, 1, 0);
                        break;
                    case 7:
                        traceEdge(hashCell(col, row), col, row, 0, -1);
                        break;
                    case 8:
                        traceEdge(hashCell(col, row), col, row, 0, 1);
                        break;
                }
            }
        }
    }
}
