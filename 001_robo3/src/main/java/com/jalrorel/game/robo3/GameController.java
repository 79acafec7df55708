package com.jalrorel.game.robo3;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Vector;

public final class GameController {
    public static String statusText;
    private static Clip menuClip;
    private static SpriteSheet robotSprites;
    public static Config config;
    private static int[] menuFrames;
    private static int[] menuParams;
    private static int[] menuColors;
    private static boolean[] hashValues;
    private static int levelId;
    private static String levelName;
    private static SpriteSheet effectSprites;
    private static SpriteSheet decorMap;
    private static SpriteSheet cellRenderer;
    private static Clip[] clips;
    private static String replayPrompt;
    private static String winText;
    private static int keyHead;
    private static int[] hashKeys;
    private static int[] commandIds;
    private static String[] hashEntries;
    private static int[] categoryOffsets;
    public static SpriteSheet fontSprite;
    private static boolean needReset;
    private static byte[] byteBuffer;
    private static short type5Hits;
    private static short type1Hits;
    private static short type2Hits;
    private static short type3Hits;
    private static int elapsedTime;
    private static byte cellType;
    private static byte[][] tileGrid;
    private static byte[][] blockFlags;
    private static byte[][] tileTypes;
    private static byte[][] blockLayer;
    private static byte[][] cellMarks;
    private static byte[][] tileFlags;
    private static short[][] cellHeights;
    private static short[][] bulletData;
    private static int mapWidth;
    private static int mapHeight;
    private static int tileWidth;
    private static int tileHeight;
    public static SpriteSheet uiSprites;
    private static int[][] cellSlots;
    private static int[] completedIds;
    private static int gemTotal;
    private static int attempts;
    private static int[] levelsOpened;
    private static int[] levelsCompleted;
    private static int[] doorRows;
    private static int[] doorCols;
    private static int bonusA;
    private static int bonusB;
    private static int hitCount;
    private static int[] playerScores;
    private static boolean tutorialSeen;
    private static boolean bonusUnlocked;
    private static String editedName;
    private static StringBuffer logBuffer;
    private static int cursorIndex2;
    private static int cursorY3;
    private static int previousLevel;
    private static int previousWorld;
    private static char oldHash;
    private static boolean coinHits;
    private static int[] cellLevels;
    public static boolean soundEnabled;
    public static int balance;
    public static int currentLevel;
    public static int menuIndex;
    public static boolean vibrationEnabled;
    public static int unlockMask;
    public static boolean exitRequested;
    public static int gameMode;
    private static final byte[] menuFrameIds = {11, 34, 17, 18, 19, 20, 13, 35, 27, 32, 21, 36, 5};
    private static final byte[] pauseFrameIds = {11, 13};
    private static final byte[] startFrameIds = {0, 11};
    private static final byte[] keyMapA = {0, 46, 43, 31, 32, 19, 20, 22, 21};
    private static final byte[] keyMapB = {0, 46, 43, 33, 34, 19, 20, 22, 21};
    private static final byte[] keyMapC = {18, 47, 44, 35, 36, 23, 24, 26, 25, 27, 28, 30, 29, 45};
    private static int textColor = 16777215;
    private static final int signature = "s.o.v.a".hashCode();
    private static final String[] emptyLabels = {"", "", "", ""};
    private static String[] soundPaths = {"/main", "/robo_die", "/end", "/level_complete", "/laser_hit_bomb", "/laser_hit_gun",
            "/laser_hit_mirror", "/laser_hit_stone", "/move_anything", "/menu_select", "/menu_push", "/map", "/step"};
    private static Clip jingle = null;
    private static Clip gameClip = null;
    private static byte[] screenStack = new byte[10];
    private static boolean[] chapterUnlocked = {false, false, false};
    private static short[] cellBounds = {0, 0, 0, 0};
    public static Vector events = new Vector<>();
    private static boolean newRecord = false;
    private static int[][] gridSlots = {{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}};
    private static boolean[] winShown;
    private static boolean unlockN;
    public static int gameState;
    private static byte[] propertyKey;
    public static boolean interrupted;
    public static boolean restarting;
    private static Object statsKey;
    public static Object syncLock;
    public static final byte[] keyData;
    public static String platformName;

    // ### Finished world: show the win screen or move on
    private static void checkWorldComplete() {
        // Runs only when the level just left was the last slot of its world; previousLevel and
        // previousWorld are set where the cursor advances in updateLevelStats.
        if (previousLevel + 1 >= cellSlots[previousWorld].length) {
            // The old clip is dropped before collecting so its memory can be reclaimed before the
            // next clip is loaded.
            jingle = null;
            MathUtil.collectGarbage();
            int completed = countCompletedWorlds();
            int show;
            // Each win text is shown at most once, guarded by its winShown flag, when the count of
            // completed worlds first reaches 1, 2 or 3.
            if (completed == 1 && !winShown[0]) {
                winShown[0] = true;
                try {
                    jingle = SpriteSheet.loadClip("/level_end");
                } catch (Throwable e) {
                    GameThread.sound.stop();
                }
                winText = GameThread.getProperty("WIN");
                show = 1;
            } else if (completed == 2 && !winShown[1]) {
                winShown[1] = true;
                try {
                    jingle = SpriteSheet.loadClip("/level_end");
                } catch (Throwable e) {
                    GameThread.sound.stop();
                }
                winText = GameThread.getProperty("WIN2");
                show = 1;
            } else if (completed == 3 && !winShown[2]) {
                winShown[2] = true;
                // Unlike the two branches above, this load is not wrapped, so a Throwable from it
                // leaves the method before winText or the screen change.
                jingle = SpriteSheet.loadClip("/end");
                winText = GameThread.getProperty("WIN4");
                show = 1;
            } else {
                show = 0;
            }
            if (show != 0) {
                changeScreen(7);
                setCommand(2, 1);
            } else {
                // With no win screen due, jump to the first world that still has unopened slots;
                // cursorY3 becomes its opened count, which is the first unopened slot. If none is
                // found, the screen stays unchanged.
                if (countCompletedWorlds() != 3) {
                    for (int world = 0; world < cellLevels.length; world++) {
                        if (cellLevels[world] < cellSlots[world].length) {
                            cursorIndex2 = world;
                            cursorY3 = cellLevels[world];
                            changeScreen(13);
                            return;
                        }
                    }
                    return;
                }
                // All three worlds are done, so return to the screen below on the screen ring.
                changeScreen(nextRingValue());
            }
        }
    }

    // ### Start the selected level
    private static void startSelectedLevel() {
        int id = cellSlots[cursorIndex2][cursorY3];
        currentLevel = id;
        levelId = id;
        if (id > 35 && GameThread.getIntProperty(new String(propertyKey), Math.abs(currentSeed())) > 0) {
            GameThread.setProperty(new String(propertyKey), "1");
        }
        // Adds 105 (5 + 100) to stats slot 10 when levelId is at least the value in stats slot 2,
        // and 0 (5 - 5) otherwise; saveStats then persists it.
        int bonus = levelId >= ((long[]) GameThread.stats.get(statsKey))[2] ? 5 + 100 : 5 - 5;
        ((long[]) GameThread.stats.get(statsKey))[10] += (long) bonus;
        saveStats();
    }

    // ### Clamp the level selection
    private static void selectNextLevel() {
        // When either check is true, the world selection is forced back to world 0.
        if (isTampered() || hasCorruptFiles()) {
            cursorIndex2 = 0;
        } else {
            cursorIndex2 = MathUtil.clamp(cursorIndex2, 0, cellSlots.length - 1);
        }
        // The slot is capped by both the opened count and the last index. cellLevels may equal the
        // slot count for a finished world, so the second clamp is still needed: opened 12 with 10
        // slots gives 9.
        cursorY3 = MathUtil.clamp(cursorY3, 0, cellLevels[cursorIndex2]);
        cursorY3 = MathUtil.clamp(cursorY3, 0, cellSlots[cursorIndex2].length - 1);
    }

    // ### Submit level entry
    private static void submitLevelEntry() {
        boolean z;
        if (hashKeys != null) {
            int i = 0;
            while (true) {
                if (i >= hashKeys.length) {
                    z = true;
                    break;
                } else if (hashKeys[i] == levelId && hashValues != null && hashValues.length > i && hashValues[i]) {
                    z = false;
                    break;
                } else {
                    i++;
                }
            }
        } else {
            z = true;
        }
        if (z) {
            loadProgress();
            changeScreen(15);
            String[] highScoreText = HighScores.fetchScores(new int[]{levelId}, "id;pos;time;price;is_purchased");
            if (highScoreText == null) {
                setBannerText(HighScores.lastError(), true);
                return;
            } else if (highScoreText.length == 0) {
                setBannerText(GameThread.getProperty("UGC7"), true);
                return;
            } else {
                // hashKeys, commandIds and hashEntries are parallel arrays; a level is appended to
                // all three together so the indexes stay aligned.
                if (hashKeys != null) {
                    int i2 = -1;
                    for (int i3 = 0; i3 < hashKeys.length; i3++) {
                        if (hashKeys[i3] == levelId) {
                            i2 = i3;
                            break;
                        }
                    }
                    if (i2 < 0) {
                        hashKeys = MathUtil.appendInt(hashKeys, levelId);
                        commandIds = MathUtil.appendInt(commandIds, 0);
                        hashEntries = MathUtil.appendString(hashEntries, levelName);
                    }
                } else {
                    hashKeys = MathUtil.appendInt(hashKeys, levelId);
                    commandIds = MathUtil.appendInt(commandIds, 0);
                    hashEntries = MathUtil.appendString(hashEntries, levelName);
                }
                // i4 keeps the level's previous server position, so menuParams can hold the change
                // in position; it stays 0 when there was none.
                int i4 = 0;
                // The five side arrays follow hashKeys' length. On growth the old entries are
                // copied and the new ones start at zero or false.
                if (categoryOffsets == null) {
                    categoryOffsets = new int[hashKeys.length];
                    menuFrames = new int[hashKeys.length];
                    menuParams = new int[hashKeys.length];
                    menuColors = new int[hashKeys.length];
                    hashValues = new boolean[hashKeys.length];
                } else if (categoryOffsets.length < hashKeys.length) {
                    int size = menuFrames.length;
                    int[] tmp1 = menuFrames;
                    int[] oldOffsets = categoryOffsets;
                    int[] tmp3 = menuParams;
                    int[] tmp4 = menuColors;
                    boolean[] tmp6 = hashValues;
                    categoryOffsets = new int[hashKeys.length];
                    menuFrames = new int[hashKeys.length];
                    menuParams = new int[hashKeys.length];
                    menuColors = new int[hashKeys.length];
                    hashValues = new boolean[hashKeys.length];
                    for (int i6 = 0; i6 < size; i6++) {
                        categoryOffsets[i6] = oldOffsets[i6];
                        menuFrames[i6] = tmp1[i6];
                        menuParams[i6] = tmp3[i6];
                        menuColors[i6] = tmp4[i6];
                        hashValues[i6] = tmp6[i6];
                        if (hashKeys[i6] == levelId) {
                            i4 = tmp1[i6];
                        }
                    }
                } else {
                    int i7 = 0;
                    while (true) {
                        if (i7 >= hashKeys.length) {
                            break;
                        } else if (hashKeys[i7] == levelId) {
                            i4 = menuFrames[i7];
                            break;
                        } else {
                            i7++;
                        }
                    }
                }
                String[] parts = MathUtil.split(highScoreText[0], '\t');
                // a row holds id, pos, time, price and is_purchased
                if (parts.length < 5) {
                    setBannerText(GameThread.getProperty("UGC1"), true);
                    return;
                }
                int i8;
                boolean z2;
                // Only the first returned row is used. If its id matches no key, the price stays 0
                // but z2 is still true, so the payment path below runs with a price of 0.
                int i9 = 0;
                while (true) {
                    if (i9 >= hashKeys.length) {
                        i8 = 0;
                        z2 = true;
                        break;
                    } else if (MathUtil.parseInt(parts[0], 0, 0) != hashKeys[i9]) {
                        i9++;
                    } else {
                        categoryOffsets[i9] = MathUtil.parseInt(parts[2], 0, 0);
                        menuFrames[i9] = MathUtil.parseInt(parts[1], 0, 0);
                        menuParams[i9] = i4 != 0 ? menuFrames[i9] - i4 : 0;
                        menuColors[i9] = MathUtil.parseInt(parts[3], 0, 0);
                        hashValues[i9] = MathUtil.parseInt(parts[4], 0, 0) == 1;
                        i8 = menuColors[i9];
                        // A prompt is needed only for an unpurchased entry with a nonzero price.
                        z2 = !hashValues[i9] && menuColors[i9] != 0;
                        break;
                    }
                }
                saveProgress2();
                if (z2) {
                    // The shortfall fills the '%' placeholder: price 30 with a balance of 12 shows
                    // 18.
                    if (balance < i8) {
                        setBannerText(MathUtil.replaceChar(GameThread.getProperty("REPLAYNO"), '%', Integer.toString(i8 - balance)), true);
                        return;
                    }
                    showErrorScreen(replayPrompt = MathUtil.replaceChar(GameThread.getProperty("REPLAYQ"), '%', Integer.toString(i8)), (byte) 16);
                    return;
                }
                showHighScores(false);
            }
        } else {
            showHighScores(false);
        }
    }

    // ### Refresh the account balance
    private static void loadAccount() {
        // The balance changes only when the profile has an account field; a value that does not
        // parse becomes 0.
        String account = HighScores.readField(HighScores.profileData, "account");
        if (account != null) {
            balance = MathUtil.parseInt(account, 0, 0);
            saveProgress();
        }
    }

    // ### Allocate grid
    private static final void allocateGrid() {
        // Old layers are released and collected before the new ones are allocated, so both sets
        // never have to fit in memory at once. Layers are indexed [x][y].
        tileGrid = null;
        blockFlags = null;
        tileTypes = null;
        blockLayer = null;
        cellMarks = null;
        tileFlags = null;
        cellHeights = null;
        // bulletData is cleared but not allocated below, so it stays null after this call.
        bulletData = null;
        MathUtil.collectGarbage();
        tileGrid = (byte[][]) Array.newInstance(Byte.TYPE, mapWidth, mapHeight);
        blockFlags = (byte[][]) Array.newInstance(Byte.TYPE, mapWidth, mapHeight);
        tileTypes = (byte[][]) Array.newInstance(Byte.TYPE, mapWidth, mapHeight);
        blockLayer = (byte[][]) Array.newInstance(Byte.TYPE, mapWidth, mapHeight);
        cellMarks = (byte[][]) Array.newInstance(Byte.TYPE, mapWidth, mapHeight);
        tileFlags = (byte[][]) Array.newInstance(Byte.TYPE, mapWidth, mapHeight);
        cellHeights = (short[][]) Array.newInstance(Short.TYPE, mapWidth, mapHeight);
    }

    // ### Update stats
    private static void updateLevelStats() {
        // A negative currentLevel skips all per-level statistics and medals; the time and cursor
        // block further down can still run.
        boolean update = currentLevel >= 0;
        if (update) {
            if (!isInMapList(currentLevel)) {
                coinHits = false;
            } else {
                coinHits = true;
            }
            if (!needReset) {
                // Row cellType of gridSlots holds a count in slot 0 and up to three distinct level
                // ids in slots 1 to 3, where 0 marks an empty slot. Level 0 therefore matches an
                // empty slot and is never counted.
                if (!isInMapList(currentLevel)) {
                    int i = 1;
                    while (true) {
                        if (i >= 4) {
                            break;
                        } else if (gridSlots[cellType][i] == currentLevel) {
                            break;
                        } else {
                            if (gridSlots[cellType][i] == 0) {
                                gridSlots[cellType][i] = currentLevel;
                                gridSlots[cellType][0]++;
                                break;
                            }
                            i++;
                        }
                    }
                    if (gridSlots[0][0] > 0 && gridSlots[1][0] > 0 && gridSlots[2][0] > 0 && gridSlots[3][0] > 0) {
                        unlockHint(28);
                    }
                    // Hint for this tile type after three distinct levels; cellType must be 0 to 3
                    // to index gridSlots.
                    if (gridSlots[cellType][0] >= 3) {
                        switch (cellType) {
                            case 0:
                                unlockHint(27);
                                break;
                            case 1:
                                unlockHint(24);
                                break;
                            case 2:
                                unlockHint(25);
                                break;
                            case 3:
                                unlockHint(26);
                                break;
                        }
                    }
                }
                int col = 0;
                int row = 0;
                int ice = 0;
                int rock = 0;
                // Counts the tiles still on the map by type. Each group pairs with its hit counter
                // below: type 1 with type1Hits, 2 with type2Hits, 3 and 4 with type3Hits, 5 to 8
                // with type5Hits.
                for (int x = 0; x < mapWidth; x++) {
                    for (int y = 0; y < mapHeight; y++) {
                        switch (tileTypes[x][y]) {
                            case 1:
                                row++;
                                break;
                            case 2:
                                rock++;
                                break;
                            case 3:
                            case 4:
                                ice++;
                                break;
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                                col++;
                                break;
                        }
                    }
                }
                int total = type2Hits + rock + (ice + type3Hits) + (col + type5Hits) + (row + type1Hits);
                int got = type2Hits + type3Hits + type5Hits + type1Hits;
                if (total != 0) {
                    // Opens only once per level, at 50% or more with integer division: 6 of 12
                    // passes, 5 of 11 gives 45 and fails. The per-level arrays hold 40 entries, so
                    // currentLevel must be below 40.
                    if (levelsOpened[currentLevel] == 0 && (got * 100) / total >= 50) {
                        levelsOpened[currentLevel] = 1;
                        int i2 = MathUtil.sum(levelsOpened);
                        if (i2 >= 3) {
                            unlockHint(8);
                        }
                        if (i2 >= 8) {
                            unlockHint(9);
                        }
                        if (i2 >= 15) {
                            unlockHint(10);
                        }
                    }
                    // Keeps the best count per level; the hints depend on the sum of bests over
                    // all levels.
                    if (type2Hits > levelsCompleted[currentLevel]) {
                        levelsCompleted[currentLevel] = type2Hits;
                        int i3 = MathUtil.sum(levelsCompleted);
                        if (i3 >= 100) {
                            unlockHint(12);
                        }
                        if (i3 >= 350) {
                            unlockHint(13);
                        }
                        if (i3 >= 450) {
                            unlockHint(14);
                        }
                    }
                    if (type5Hits > doorCols[currentLevel]) {
                        doorCols[currentLevel] = type5Hits;
                        int i4 = MathUtil.sum(doorCols);
                        if (i4 >= 50) {
                            unlockHint(15);
                        }
                        if (i4 >= 75) {
                            unlockHint(16);
                        }
                        if (i4 >= 100) {
                            unlockHint(17);
                        }
                    }
                }
            }
        }
        if (update) {
            // The medal before this attempt is kept before the log is changed below.
            oldHash = MathUtil.charAt(logBuffer, currentLevel);
        }
        newRecord = false;
        // Times and medals apply only to a named level whose index is outside 0 to 9.
        if (levelName != null && (currentLevel < 0 || currentLevel >= 10)) {
            if (!needReset && byteBuffer != null) {
                loadLevelTimes();
                int newTime = MathUtil.decodeTime(elapsedTime);
                // Gold writes 'G'. While bit 0 of unlockMask is clear, gold results on distinct
                // levels fill five slots, and filling the fifth gives hint 0. Any non-gold result
                // empties the slots, so the five have to come in a row.
                if (newTime <= randomFromTable(currentLevel)) {
                    MathUtil.setCharAt(logBuffer, currentLevel, 'G');
                    if ((unlockMask & 1) == 0) {
                        int x2 = 0;
                        while (true) {
                            if (x2 >= 5) {
                                break;
                            } else if (doorRows[x2] == currentLevel) {
                                break;
                            } else {
                                if (doorRows[x2] == 0) {
                                    doorRows[x2] = currentLevel;
                                    if (x2 == 4) {
                                        unlockHint(0);
                                    }
                                    break;
                                }
                                x2++;
                            }
                        }
                    }
                } else {
                    if ((unlockMask & 1) == 0) {
                        for (int x3 = 0; x3 < 5; x3++) {
                            doorRows[x3] = 0;
                        }
                    }
                    // Silver never replaces an existing 'G'.
                    if (newTime <= scaleValue(currentLevel) && MathUtil.charAt(logBuffer, currentLevel) != 'G') {
                        MathUtil.setCharAt(logBuffer, currentLevel, 'S');
                    }
                }
                newRecord = true;
                int hash = MathUtil.indexOf(hashKeys, levelId);
                if (hash >= 0) {
                    int previousTime = commandIds[hash];
                    // A slower time than a nonzero stored one is not a record, but it still
                    // replaces the stored time: previous 40, new 45 leaves 45 stored and newRecord
                    // false.
                    if (newTime > previousTime && previousTime != 0) {
                        newRecord = false;
                    }
                    commandIds[hash] = newTime;
                } else {
                    hashKeys = MathUtil.appendInt(hashKeys, levelId);
                    commandIds = MathUtil.appendInt(commandIds, newTime);
                    hashEntries = MathUtil.appendString(hashEntries, levelName);
                }
                if (update) {
                    // The section counters restart at each world, while the streak counters carry
                    // across worlds. S or G extends the medal run; only G extends the green run.
                    int streakGreen = 0;
                    int streakMedal = 0;
                    for (int sectionIdx = 0; sectionIdx < cellSlots.length; sectionIdx++) {
                        int sectionGreen = 0;
                        int sectionMedal = 0;
                        for (int levelIdx = 0; levelIdx < cellSlots[sectionIdx].length; levelIdx++) {
                            int mapId = cellSlots[sectionIdx][levelIdx];
                            char medal = MathUtil.charAt(logBuffer, mapId);
                            if (medal != 'S' && medal != 'G') {
                                sectionMedal = 0;
                                streakMedal = 0;
                            } else {
                                streakMedal++;
                                sectionMedal++;
                            }
                            if (medal == 'G') {
                                streakGreen++;
                                sectionGreen++;
                            } else {
                                streakGreen = 0;
                                sectionGreen = 0;
                            }
                            if (sectionMedal >= 10) {
                                unlockHint(1);
                            }
                            if (sectionGreen >= 10) {
                                unlockHint(2);
                            }
                            if (streakMedal >= 30) {
                                unlockHint(3);
                            }
                            if (streakGreen >= 30) {
                                unlockHint(4);
                            }
                        }
                    }
                }
            }
            // Advances the cursor after a cleared level. The old position is kept for
            // checkWorldComplete, and the opened count only grows. It may reach the slot count,
            // which marks the world complete, while the cursor wraps to 0.
            if (unlockN) {
                unlockN = false;
                previousLevel = cursorY3;
                previousWorld = cursorIndex2;
                cursorY3++;
                if (cellLevels[cursorIndex2] < cursorY3) {
                    cellLevels[cursorIndex2] = cursorY3;
                }
                if (cursorY3 >= cellSlots[cursorIndex2].length) {
                    cursorY3 = 0;
                }
            }
            saveProgress();
            saveProgress2();
        }
    }

    // ### Total of opened levels
    private static final int sumProgress() {
        int total = 0;
        for (int j : cellLevels) {
            total += j;
        }
        return total;
    }

    private static final int countCompletedWorlds() {
        int total = 0;
        for (int i = 0; i < cellSlots.length; i++) {
            // A world counts as complete once its opened count reaches its slot count.
            if (cellLevels[i] >= cellSlots[i].length) {
                total++;
            }
        }
        return total;
    }

    // ### Back to the previous screen
    private static void advanceRandomAction() {
        changeScreen(nextRingValue());
    }

    /**
     * screenStack is a ring of 10 entries: the head moves back and wraps from -1 to 9. Popping
     * past the stored entries returns older values or 0.
     */
    private static int nextRingValue() {
        keyHead--;
        if (keyHead < 0) {
            keyHead = screenStack.length - 1;
        }
        return screenStack[keyHead];
    }

    // ### Touches
    private static void updateTouch() {
        // Integer.MIN_VALUE means no touch this tick. While the pointer is held, its position is
        // passed on only on ticks 0, 8, 16 and so on. The counter resets on release, so a new
        // press reports at once.
        if (!GameMidlet.pointerDown) {
            GameThread.pointerY = Integer.MIN_VALUE;
            GameThread.pointerX = Integer.MIN_VALUE;
            GameThread.pointerTicks = 0;
        } else if ((GameThread.pointerTicks++ & 7) == 0) {
            GameThread.pointerX = GameMidlet.pointerX;
            GameThread.pointerY = GameMidlet.pointerY;
        } else {
            GameThread.pointerX = Integer.MIN_VALUE;
            GameThread.pointerY = Integer.MIN_VALUE;
        }
    }

    // ### Buttons
    private static void pollPendingInput() {
        // Priority order: injected key, then queued key, then the held key. The held key is not
        // cleared, so it repeats every poll, but only in state 4 with mode 0, or state 5 with mode
        // 0 and bonusUnlocked.
        if (GameThread.pendingKey != 0) {
            GameThread.currentKey = GameThread.pendingKey;
            GameThread.pendingKey = 0;
        } else if (GameMidlet.queuedKey != 0) {
            GameThread.currentKey = GameMidlet.queuedKey;
            GameMidlet.queuedKey = 0;
        } else if (GameMidlet.keyHeld && GameMidlet.heldKey != 0 && ((gameState == 4 && gameMode == 0) || (gameState == 5 && gameMode == 0 && bonusUnlocked))) {
            GameThread.currentKey = GameMidlet.heldKey;
        }
    }

    // ### Clear saved game
    private static void clearSaveSlot() {
        completedIds = null;
        saveRecord("a", new byte[0]);
    }

    // ### Reset all counters
    private static void resetGameState() {
        balance = 0;
        chapterUnlocked[0] = false;
        chapterUnlocked[1] = false;
        chapterUnlocked[2] = false;
        HighScores.password = "";
        HighScores.login = "";
        // The time is masked to 31 bits so the id is never negative.
        HighScores.clientId = (int) (System.currentTimeMillis() & 2147483647L);
        editedName = "";
        cellLevels = new int[3];
        logBuffer = new StringBuffer();
        unlockMask = 0;
        exitRequested = true;
        completedIds = null;
        gemTotal = 0;
        attempts = 0;
        // The per-level tables hold 40 entries, doorRows holds the five-slot gold run, and
        // cellLevels holds three worlds.
        levelsOpened = new int[40];
        levelsCompleted = new int[40];
        doorRows = new int[5];
        doorCols = new int[40];
        hitCount = 0;
        bonusB = 0;
        bonusA = 0;
        playerScores = new int[4];
        gridSlots = new int[4][4];
    }

    // ### Save progress (v1)
    private static void saveProgress() {
        // The write order is the record layout; whatever reads record "c" must read the fields in
        // this order. Cursor values keep only their low 8 bits. If writeUTF fails on a string that
        // is too long, the IOException is dropped and no record is saved.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeBoolean(HighScores.registered);
            dos.writeBoolean(exitRequested);
            dos.writeUTF(HighScores.login);
            dos.writeUTF(HighScores.password);
            dos.writeInt(HighScores.clientId);
            dos.writeInt(HighScores.sessionId);
            dos.writeByte(cursorIndex2);
            dos.writeByte(cursorY3);
            MathUtil.writeInts(dos, cellLevels);
            dos.writeUTF(logBuffer.toString());
            dos.writeInt(unlockMask);
            dos.writeInt(gemTotal);
            dos.writeInt(attempts);
            MathUtil.writeInts(dos, levelsOpened);
            MathUtil.writeInts(dos, levelsCompleted);
            MathUtil.writeInts(dos, doorRows);
            MathUtil.writeInts(dos, doorCols);
            dos.writeInt(bonusA);
            dos.writeInt(bonusB);
            dos.writeInt(hitCount);
            MathUtil.writeInts(dos, playerScores);
            for (int i = 0; i < 4; i++) {
                MathUtil.writeInts(dos, gridSlots[i]);
            }
            dos.writeInt(balance);
            dos.writeBoolean(chapterUnlocked[0]);
            dos.writeBoolean(chapterUnlocked[1]);
            dos.writeBoolean(chapterUnlocked[2]);
            dos.writeBoolean(tutorialSeen);
            byte[] data = baos.toByteArray();
            saveBlock("c", data, 0, data.length);
        } catch (IOException ioe) {
        }
    }

    // ### Go to next level
    private static boolean isLevelSelectable() {
        boolean k = true;
        // Ids above 40 are refused and currentLevel is left unchanged.
        if (levelId > 40) {
            k = false;
        } else {
            currentLevel = levelId;
        }
        return k;
    }

    // ### Take maps and validate
    private static void validateGrids() {
        int mTiles = cellRenderer.frames.length;
        int fTiles = decorMap.frames.length;
        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                // Out-of-range ids are replaced: tiles fall back to 0, while flags and types fall
                // back to -1, the empty value. Types must be below keyMapA's length of 9, which
                // matches the cases 1 to 8 counted in updateLevelStats.
                if (tileGrid[x][y] >= mTiles || tileGrid[x][y] < 0) {
                    tileGrid[x][y] = 0;
                }
                if (blockFlags[x][y] >= fTiles || blockFlags[x][y] < -1) {
                    blockFlags[x][y] = -1;
                }
                if (tileTypes[x][y] >= keyMapA.length || tileTypes[x][y] < -1) {
                    tileTypes[x][y] = -1;
                }
            }
        }
    }

    // ### Serialize the level grid
    private static byte[] serializeGrid() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            // Header of four bytes: width, height, 0 and cellType, with width and height cut to 8
            // bits. Only three layers follow; the others are not written.
            dos.writeByte(mapWidth);
            dos.writeByte(mapHeight);
            dos.writeByte(0);
            dos.writeByte(cellType);
            writeLayer(dos, tileGrid);
            writeLayer(dos, blockFlags);
            writeLayer(dos, tileTypes);
        } catch (IOException e) {
        }
        return baos.toByteArray();
    }

    // ### Draw tiles
    private static void drawTiles() {
        // On a full redraw the frame is cleared and every visible cell is drawn at its wrapped
        // position; cells whose wrapped position is negative are skipped.
        if (TileMap.fullRedraw) {
            TileMap.fullRedraw = false;
            TileMap.clearFrame(11256536);
            int i2 = TileMap.viewCol;
            int i3 = TileMap.viewRow;
            int i4 = TileMap.columnCount + i2;
            int i5 = TileMap.rowCount + i3;
            for (; i3 < i5; i3++) {
                for (int i6 = i2; i6 < i4; i6++) {
                    int i7 = TileMap.wrapColumn(i6) * tileWidth;
                    int i8 = TileMap.wrapRow(i3) * tileHeight;
                    if (i7 >= 0 && i8 >= 0) {
                        drawTileCell(TileMap.screen, i6, i3, i7, i8);
                    }
                }
            }
        }
        // Queued tiles are then drawn, at most tileTotal per call.
        int i9 = 0;
        while (true) {
            if (i9 >= TileMap.tileTotal) {
                break;
            } else if (TileMap.queueCount == 0) {
                break;
            } else {
                int i10 = TileMap.peekTileId();
                int i11 = TileMap.peekTileData();
                TileMap.popTile();
                int i12 = TileMap.wrapColumn(i10) * tileWidth;
                int i13 = TileMap.wrapRow(i11) * tileHeight;
                drawTileCell(TileMap.screen, i10, i11, i12, i13);
                i9++;
            }
        }
        // Setting the flag here means the next call always redraws the whole view.
        TileMap.fullRedraw = true;
    }

    // ### Distance of a sprite frame's edge from the cell
    private static int measureSpriteOffset(byte index, int segment) {
        int offset;
        // An index beyond keyMapA gives 0, as does any segment other than 1, 2, 4 or 8.
        if (index >= keyMapA.length) {
            offset = 0;
        } else {
            fontSprite.decodeFrame(keyMapA[index], 0, 0, cellBounds);
            switch (segment) {
                case 1:
                    offset = Math.abs(cellBounds[3] + cellBounds[1]);
                    break;
                case 2:
                    offset = Math.abs(cellBounds[1]);
                    break;
                case 4:
                    // With tileWidth 24, cellBounds[0] = -5 and cellBounds[2] = 10: segment 4
                    // gives |5 - 12| = 7 and segment 8 gives |-5 - 12| = 17.
                    offset = Math.abs((cellBounds[2] + cellBounds[0]) - (tileWidth >> 1));
                    break;
                case 8:
                    offset = Math.abs(cellBounds[0] - (tileWidth >> 1));
                    break;
                default:
                    offset = 0;
                    break;
            }
        }
        return offset;
    }

    // ### Smooth movement
    private static int clampSlideOffset(int target, int sliderWidth, int maxDelta, int mapWidth, int mode, int bgWidth, int maxLeft, int maxRight) {
        // The mapWidth parameter shadows the field and holds the current offset here. The first
        // step is the shift that puts target inside the window from maxLeft to sliderWidth -
        // maxRight.
        int padding = target - mapWidth;
        int slideWidth = sliderWidth - maxRight;
        int delta = padding < maxLeft ? padding - maxLeft : 0;
        if (padding > slideWidth) {
            delta = padding - slideWidth;
        }
        // With a background width, offset plus delta is kept between 0 and bgWidth - sliderWidth.
        // A background no wider than the view is centred instead, at a negative offset.
        if (bgWidth != 0) {
            int bgMax = bgWidth - sliderWidth;
            if (mapWidth + delta < 0) {
                delta = 0 - mapWidth;
            }
            if (mapWidth + delta > bgMax) {
                delta = bgMax - mapWidth;
            }
            if (bgMax <= 0) {
                delta = (bgMax >> 1) - mapWidth;
            }
        }
        // The step is limited to plus or minus maxDelta. Example: target 200, offset 20,
        // sliderWidth 176, maxLeft and maxRight 16, bgWidth 190. The window check gives 20, the
        // background bound turns that into -6, and maxDelta 4 returns -4.
        if (delta > maxDelta) {
            delta = maxDelta;
        }
        return delta < (-maxDelta) ? -maxDelta : delta;
    }
}
