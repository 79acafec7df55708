package com.jalrorel.game.robo3;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Vector;

/**
 * Holds all game state in static fields, so only one game exists at a time.
 * Runs one frame of input and logic per call. gameMode
 * picks the screen: 0 is play or the editor, 1 a message, 2 a timed transition, 3 the level stats,
 * 4 a menu.
 */
public final class GameController {

    public static String typedLevelName;
    private static SpriteSet robotSprites;
    private static int[] recordTimes;
    private static int[] recordDeltas;
    private static int[] extraValues;
    private static boolean[] lockedFlags;
    private static int levelId;
    private static String levelName;
    private static SpriteSet effectSprites;
    private static SpriteSet decorSprites;
    private static SpriteSet groundSprites;
    private static String replayPrompt;
    private static int historyHead;
    private static int[] codeTable;
    private static int[] bestTimes;
    private static String[] levelKeys;
    private static int[] worldBestTimes;
    public static SpriteSet gameSprites;
    private static byte[] moveLog;
    private static short gunsDestroyed;
    private static short stonesDestroyed;
    private static short bombsDestroyed;
    private static short mirrorsDestroyed;
    private static int elapsedTime;
    private static byte tileSetIndex;
    private static byte[][] tileGrid;
    private static byte[][] decorLayer;
    private static byte[][] tileTypes;
    private static byte[][] passMap;
    private static byte[][] destroyTicks;
    private static byte[][] beamDirs;
    private static short[][] beamIndexAt;
    private static short[][] beamSegments;
    private static int mapWidth;
    private static int mapHeight;
    private static int tileWidth;
    private static int tileHeight;
    public static SpriteSet uiSprites;
    private static int[][] worldLevelIds;
    private static int[] downloadedIds;
    private static int publishedCount;
    private static int attempts;
    private static int[] halfHitLevels;
    private static int[] bestBombsPerLevel;
    private static int[] goldRunLevels;
    private static int[] bestGunsPerLevel;
    private static int bonusA;
    private static int bonusB;
    private static int hitCount;
    private static int[] tileSetsPlayed;
    private static boolean tutorialSeen;
    private static boolean editorTestRun;
    private static String editedName;
    private static StringBuffer medalLog;
    private static int selectedWorld;
    private static int selectedSlot;
    private static int previousLevel;
    private static int previousWorld;
    private static char previousMedal;
    private static boolean levelWasListed;
    private static int[] worldOpenCounts;
    public static boolean soundEnabled;
    public static int score;
    public static int currentLevel;
    public static int selectedTool;
    public static boolean vibrationEnabled;
    public static int awardMask;
    public static boolean awardsSynced;
    public static int gameMode;
    private static final byte[] historyScreens = {11, 34, 17, 18, 19, 20, 13, 35, 27, 32, 21, 36, 5};
    private static final byte[] musicScreens = {11, 13};
    private static final byte[] musicTracks = {0, 11};
    private static final byte[] itemFrames = {0, 46, 43, 31, 32, 19, 20, 22, 21};
    private static final byte[] litItemFrames = {0, 46, 43, 33, 34, 19, 20, 22, 21};
    private static final byte[] destroyedItemFrames = {18, 47, 44, 35, 36, 23, 24, 26, 25, 27, 28, 30, 29, 45};
    private static int backgroundColor = 16777215;
  /**
   * This is the key for every scramble of stored records; changing the literal leaves records
   * written earlier unreadable.
   */
  private static final int keyHash = "s.o.v.a".hashCode();
    private static final String[] tileSetNames = {"", "", "", ""};
   private static String[] soundPaths = new String[]{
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
      "/step"
   };
    private static SoundClip jingle = null;
    private static byte[] screenHistory = new byte[10];
    private static boolean[] chapterUnlocked = {false, false, false};
    private static short[] cellBounds = {0, 0, 0, 0};
    public static Vector messages = new Vector<>();
    private static boolean newRecord = false;
    private static int[][] tileSetLevels = {{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}};
    private static boolean[] winShown = new boolean[3];
    public static int gameState;
    private static byte[] propertyKey = {};
    public static boolean interrupted;
    public static boolean restarting;
    public static Object activeProfile = new Object();
    public static Object syncLock;
    public static final byte[] keyData = {};
    public static String platformName;

	public static SoundPlayer soundPlayer;
	public static boolean debugMode;

	// --- Key system ---
	private static byte[] keyName = {};
	private static byte[] altKeyName = {};
	private static byte[] midletCldcKey = {};
	private static byte[] keyThree = {};

	public static String noticeText;
	private static int recordSizeLimit;
	private static boolean animationEnabled;
	private static boolean defaultDebugMode;
	private static String lastMessage;
	private static int ratingStars;
	private static String sortKey;
	private static byte[] levelData;
	private static String[] onlineLevelRows;
	private static String[] solutionRows;
	private static boolean allPassable;
	private static SpriteSet backgroundSprites;
	private static SpriteSet iconSprites;
	private static Image[] pictures;
	private static int tickCount;
	private static boolean[] unlockedFlags;
	private static String pendingText;
	private static String smsNumber;
	private static String defeatMessage;
	private static String[] playMenuItems;
	private static String[] editorMenuItems;
	private static String[] timeTableHeader;
	private static String[] creditsText;
	private static String statusMessage;
	private static byte[] pendingReplay;
	private static int replayTime;
	private static String levelTaskText;
	private static int finishTime;
	private static boolean editorLevelSolved;
	private static boolean showingClearedLevel;
	private static boolean demoMode;
	private static int onlineListMode;
	private static boolean allLoaded;
	private static boolean hasTextOverride;
	private static boolean recordsDirty;
	private static String overrideText;
	private static int selectedIndex;
	private static boolean shareFlag;
	public static boolean localOnly;
	public static boolean hintShown;
	public static boolean keyLocked;
	public static String message;
	public static int attemptCount;
	public static int optionIndex;
	private static final byte[] nameBytesA = {};
	private static final byte[] nameBytesB = {};
	private static final byte[] nameBytesC = {};
	private static Image firstTile = null;
	private static boolean flipEnabled = false;
	public static int frameCounter = 0;
	private static int prevIndex = -1;
	private static boolean musicEnabled = false;
	private static int currentTrack = -1;
	private static boolean[] menuFlags = new boolean[4];
	private static int levelIndex;
	private static int mapState;
	private static boolean pendingTransition;
	static boolean wasSoundOn;
	public static boolean canPlay;
	private static int countdown;
	private static boolean pendingAdvance;
	private static byte[] bytesName = {};
	private static byte[] keyOne = {};
	private static byte[] keyTwo = {};
	static final byte[] checksumKey = {};
	private static byte[] levelNameBytes = {};
	public static int[] checkValues = new int[5];
	private static String[] challenges;
	public static boolean flipSupported;
	public static int pendingWidth = -1;
	public static int pendingHeight = -1;
	public static boolean debugEnabled;
	public static boolean confirmed;
	private static boolean batched;
	public static boolean levelEdited;
	public static boolean hintEnabled;
	private static String lastRecordKey;
	public static boolean optionFlag;
	private static long[] sequenceNumbers = new long[11];
	private static Object accountKey;
	public static Object sharedState;
	private static String recordSecret;
	public static final byte[] headerBytes = {};
	private static String[] keywordList;
	private static Hashtable gameSettings;
	private static String[] updateInfo;
    private static boolean onMusicScreen = false;
    private static int lastSound = -1;
    private static int byteCount;
    private static boolean fourSounds;
    private static int beamCount;
    private static int pixelWidth;
    private static int pixelHeight;
    public static String label;
    public static int newAwardTicks;

    private static Image image;
    private static boolean hasLevelEntry;
    private static int beamOffset;
    private static boolean[] blockedTypes;
    private static int heroRow;
    private static int cursorScreenX;
    private static int cursorScreenY;
    private static int scrollX;
    private static int scrollY;
    private static int heroAnim;
    private static int heroFrame;
    private static int stepTicks;
    private static int idleFrames;
    private static boolean canSaveLevel;
    private static boolean replaying;
    private static boolean tutorialLevel;
    private static String clockText;
    private static int heroColumn;
    public static SpriteSet editorSprites;
    private static boolean toolBarOpen;
    /** First visible row in the level-select menu */
    private static int firstVisibleTool = 0;
    /** Maximum number of level rows visible on screen at once */
    private static int visibleTools = 8;
    private static boolean toolBarAtBottom = true;
    private static int toolBarLeft = 0;
    private static int toolBarCollapsedLeft = 0;
    private static int charIndex;
    private static int[] enemyPositions;
    public static int focusX;
    private static boolean hasStartMarker;
    private static Object cachedObjectB;
    private static final int[] checksumParams = new int[2];

    private static Image noFlipImage = null;

    private static Hashtable loadedStrings = null;

    public static boolean paused;

    public static boolean adsEnabled;

    public static String currentLevelName;

    public static int helpViewHeight;
    private static Image worldMapImage;
    private static SpriteSet mapIconSprites;
    private static boolean helpEnabled;
    private static SpriteSet playSprites;
    private static Image[] horizontalBeamImages;
    private static Image[] verticalBeamImages;
    private static int selectedItem;
    private static String errorText;
    private static String loadingText;
    private static int cameraX;
    private static int cameraY;
    private static boolean editing;
    private static int editorCursorX;
    private static int centerY;
    private static String currentText;
    private static boolean pendingSound;
    private static boolean flagDirty;
    public static boolean newGameOption;
    public static int levelNumber;
    public static int stageNumber;
    public static int counter = 0;
    public static boolean active;
    private static byte[] bytesTag = {};
    private static byte[] bytesKey = {};
    private static final int[] physicsParams = new int[2];
  private static int rngState;
  private static int pendingValue;
  private static String infoText;
  private static int[] valueTable;
  private static int pushedX;
  private static int pushedY;
  private static boolean editorMode;
  private static boolean playingSolution;
  private static boolean levelsUnlocked;
  private static int anchorX;
  private static int anchorY;
  public static SpriteSet overlaySprites;
  public static boolean enabled;
  public static int frameCount;
  public static boolean ready;
  public static int selection;
  public static int touchTargetSize = 0;
  private static byte[] cachedKey = {};
  private static byte[] tryCheckByte1 = {};
  private static byte[] tryCheckByte3 = {};
  private static byte[] secWait1 = {};
  private static byte[] charCheckByte1 = {};
  private static byte[] charCheckByte = {};
  private static byte[] tryCheckByte = {};
  public static int requiredOrientation;
  public static boolean rotated;
  public static int focusY;
  private static boolean noSoundStart;
  public static boolean cheatsEnabled;
  public static boolean useHttpGet;
  public static boolean showStats;
  public static final byte[] keyBytes = {};
  public static String infoLine;
  private static long elapsedMillis;
    private static int[] goldTimes;
    private static boolean menuOpen;
    private static int beamWidth;
    private static int beamSegmentLength;
    private static int beamPhase;
    private static int repeatCount;
    private static byte lastKeyCode;
    private static int aboutWidth;
    public static boolean bonusEnabled;
    public static boolean running;
    public static int helpViewWidth;
    public static Vector queue = new Vector<>();
    public static boolean fullScreen;
   private static int moveDirX;
   private static int moveDirY;
   private static int stepsPerFrame;
   private static String transitionTitle;
   private static String[] statsLines;
   private static int lastTileKind;
    private static int extraCount;
    private static int[] slotValues;
    private static short[] mapIconCoords;
    private static byte[] statsIconTypes = {-1, 6, 1, 2, -1, -1};
    private static int[] cellBaseFrame = new int[3];
    private static int[] slotFrames = new int[8];
    public static boolean isPaused;

    public static GameView view;

    public static final byte[] colorCodes = {};

    private static String[][] worldLevelNames;
    /** GameThread.stop sets stopped; GameThread.resume calls openPlayMenuIfPlaying only while neither is set. */
    public static boolean stopped;
    public static boolean suspended;
    /** Encoded text that GameThread.start turns into a String; its bytes are empty. */
    public static Object text = new byte[0];


    private static void checkWorldComplete() {
        // Runs only when the level just left was the last slot of its world; previousLevel and
        // previousWorld are set where the cursor advances in updateLevelStats.
        if (previousLevel + 1 >= worldLevelIds[previousWorld].length) {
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
                    jingle = soundPlayer.loadSound("/level_end");
                } catch (Throwable e) {
                    soundPlayer.pauseAll();
                }
                statusMessage = GameThread.getProperty("WIN");
                show = 1;
            } else if (completed == 2 && !winShown[1]) {
                winShown[1] = true;
                try {
                    jingle = soundPlayer.loadSound("/level_end");
                } catch (Throwable e) {
                    soundPlayer.pauseAll();
                }
                statusMessage = GameThread.getProperty("WIN2");
                show = 1;
            } else if (completed == 3 && !winShown[2]) {
                winShown[2] = true;
                // Unlike the two branches above, this load is not wrapped, so a Throwable from it
                // leaves the method before statusMessage or the screen change.
                jingle = soundPlayer.loadSound("/end");
                statusMessage = GameThread.getProperty("WIN4");
                show = 1;
            } else {
                show = 0;
            }
            if (show != 0) {
                changeScreen(7);
                playSound(2, 1);
            } else {
                // With no win screen due, jump to the first world that still has unopened slots;
                // selectedSlot becomes its opened count, which is the first unopened slot. If none is
                // found, the screen stays unchanged.
                if (countCompletedWorlds() != 3) {
                    for (int world = 0; world < worldOpenCounts.length; world++) {
                        if (worldOpenCounts[world] < worldLevelIds[world].length) {
                            selectedWorld = world;
                            selectedSlot = worldOpenCounts[world];
                            changeScreen(13);
                            return;
                        }
                    }
                    return;
                }
                // All three worlds are done, so return to the screen below on the screen ring.
                changeScreen(popScreen());
            }
        }
    }

    private static void startSelectedLevel() {
        int id = worldLevelIds[selectedWorld][selectedSlot];
        currentLevel = id;
        levelId = id;
        if (id > 35 && GameThread.getIntProp(new String(propertyKey), Math.abs(randomOffset())) > 0) {
            GameThread.setProperty(new String(propertyKey), "1");
        }
        // Adds 105 (5 + 100) to stats slot 10 when levelId is at least the value in stats slot 2,
        // and 0 (5 - 5) otherwise; saveStats then persists it.
        int bonus = levelId >= ((long[]) GameThread.properties.get(activeProfile))[2] ? 5 + 100 : 5 - 5;
        ((long[]) GameThread.properties.get(activeProfile))[10] += (long) bonus;
        saveStats();
        playingSolution = false;
        startLevel();
    }

    private static void selectNextLevel() {
        // When either check is true, the world selection is forced back to world 0.
        if (isTampered() || hasCorruptFiles()) {
            selectedWorld = 0;
        } else {
            selectedWorld = MathUtil.clamp(selectedWorld, 0, worldLevelIds.length - 1);
        }
        // The slot is capped by both the opened count and the last index. worldOpenCounts may equal the
        // slot count for a finished world, so the second clamp is still needed: opened 12 with 10
        // slots gives 9.
        selectedSlot = MathUtil.clamp(selectedSlot, 0, worldOpenCounts[selectedWorld]);
        selectedSlot = MathUtil.clamp(selectedSlot, 0, worldLevelIds[selectedWorld].length - 1);
    }

    private static void submitLevelEntry() {
        boolean z;
        if (codeTable != null) {
            int i = 0;
            while (true) {
                if (i >= codeTable.length) {
                    z = true;
                    break;
                } else if (codeTable[i] == levelId && lockedFlags != null && lockedFlags.length > i && lockedFlags[i]) {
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
            loadScoreTable();
            changeScreen(15);
            String[] highScoreText = HighScores.fetchScores(new int[]{levelId}, "id;pos;time;price;is_purchased");
            if (highScoreText == null) {
                setBannerText(HighScores.errorText(), true);
                return;
            } else if (highScoreText.length == 0) {
                setBannerText(GameThread.getProperty("UGC7"), true);
                return;
            } else {
                // codeTable, bestTimes and levelKeys are parallel arrays; a level is appended to
                // all three together so the indexes stay aligned.
                if (codeTable != null) {
                    int i2 = -1;
                    for (int i3 = 0; i3 < codeTable.length; i3++) {
                        if (codeTable[i3] == levelId) {
                            i2 = i3;
                            break;
                        }
                    }
                    if (i2 < 0) {
                        codeTable = MathUtil.appendInt(codeTable, levelId);
                        bestTimes = MathUtil.appendInt(bestTimes, 0);
                        levelKeys = MathUtil.appendString(levelKeys, levelName);
                    }
                } else {
                    codeTable = MathUtil.appendInt(codeTable, levelId);
                    bestTimes = MathUtil.appendInt(bestTimes, 0);
                    levelKeys = MathUtil.appendString(levelKeys, levelName);
                }
                // i4 keeps the level's previous server position, so recordDeltas can hold the change
                // in position; it stays 0 when there was none.
                int i4 = 0;
                // The five side arrays follow codeTable' length. On growth the old entries are
                // copied and the new ones start at zero or false.
                if (worldBestTimes == null) {
                    worldBestTimes = new int[codeTable.length];
                    recordTimes = new int[codeTable.length];
                    recordDeltas = new int[codeTable.length];
                    extraValues = new int[codeTable.length];
                    lockedFlags = new boolean[codeTable.length];
                } else if (worldBestTimes.length < codeTable.length) {
                    int size = recordTimes.length;
                    int[] tmp1 = recordTimes;
                    int[] oldOffsets = worldBestTimes;
                    int[] tmp3 = recordDeltas;
                    int[] tmp4 = extraValues;
                    boolean[] tmp6 = lockedFlags;
                    worldBestTimes = new int[codeTable.length];
                    recordTimes = new int[codeTable.length];
                    recordDeltas = new int[codeTable.length];
                    extraValues = new int[codeTable.length];
                    lockedFlags = new boolean[codeTable.length];
                    for (int i6 = 0; i6 < size; i6++) {
                        worldBestTimes[i6] = oldOffsets[i6];
                        recordTimes[i6] = tmp1[i6];
                        recordDeltas[i6] = tmp3[i6];
                        extraValues[i6] = tmp4[i6];
                        lockedFlags[i6] = tmp6[i6];
                        if (codeTable[i6] == levelId) {
                            i4 = tmp1[i6];
                        }
                    }
                } else {
                    int i7 = 0;
                    while (true) {
                        if (i7 >= codeTable.length) {
                            break;
                        } else if (codeTable[i7] == levelId) {
                            i4 = recordTimes[i7];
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
                    if (i9 >= codeTable.length) {
                        i8 = 0;
                        z2 = true;
                        break;
                    } else if (MathUtil.parseInt(parts[0], 0, 0) != codeTable[i9]) {
                        i9++;
                    } else {
                        worldBestTimes[i9] = MathUtil.parseInt(parts[2], 0, 0);
                        recordTimes[i9] = MathUtil.parseInt(parts[1], 0, 0);
                        recordDeltas[i9] = i4 != 0 ? recordTimes[i9] - i4 : 0;
                        extraValues[i9] = MathUtil.parseInt(parts[3], 0, 0);
                        lockedFlags[i9] = MathUtil.parseInt(parts[4], 0, 0) == 1;
                        i8 = extraValues[i9];
                        // A prompt is needed only for an unpurchased entry with a nonzero price.
                        z2 = !lockedFlags[i9] && extraValues[i9] != 0;
                        break;
                    }
                }
                saveScoreTable();
                if (z2) {
                    // The shortfall fills the '%' placeholder: price 30 with a balance of 12 shows
                    // 18.
                    if (score < i8) {
                        setBannerText(MathUtil.substitute(GameThread.getProperty("REPLAYNO"), '%', Integer.toString(i8 - score)), true);
                        return;
                    }
                    showErrorScreen(replayPrompt = MathUtil.substitute(GameThread.getProperty("REPLAYQ"), '%', Integer.toString(i8)), (byte) 16);
                    return;
                }
                showHighScores(false);
            }
        } else {
            showHighScores(false);
        }
    }

    private static void loadAccount() {
        // The balance changes only when the profile has an account field; a value that does not
        // parse becomes 0.
        String account = HighScores.readField(HighScores.profileData, "account");
        if (account != null) {
            score = MathUtil.parseInt(account, 0, 0);
            saveGameState();
        }
    }

    private static final void allocateGrid() {
        // Old layers are released and collected before the new ones are allocated, so both sets
        // never have to fit in memory at once. Layers are indexed [x][y].
        tileGrid = null;
        decorLayer = null;
        tileTypes = null;
        passMap = null;
        destroyTicks = null;
        beamDirs = null;
        beamIndexAt = null;
        // beamSegments is cleared but not allocated below, so it stays null after this call.
        beamSegments = null;
        MathUtil.collectGarbage();
        tileGrid = (byte[][]) Array.newInstance(Byte.TYPE, mapWidth, mapHeight);
        decorLayer = (byte[][]) Array.newInstance(Byte.TYPE, mapWidth, mapHeight);
        tileTypes = (byte[][]) Array.newInstance(Byte.TYPE, mapWidth, mapHeight);
        passMap = (byte[][]) Array.newInstance(Byte.TYPE, mapWidth, mapHeight);
        destroyTicks = (byte[][]) Array.newInstance(Byte.TYPE, mapWidth, mapHeight);
        beamDirs = (byte[][]) Array.newInstance(Byte.TYPE, mapWidth, mapHeight);
        beamIndexAt = (short[][]) Array.newInstance(Short.TYPE, mapWidth, mapHeight);
    }

    private static void updateLevelStats() {
        // A negative currentLevel skips all per-level statistics and medals; the time and cursor
        // block further down can still run.
        boolean update = currentLevel >= 0;
        if (update) {
            if (!isInMapList(currentLevel)) {
                levelWasListed = false;
            } else {
                levelWasListed = true;
            }
            if (!replaying) {
                // Row tileSetIndex of tileSetLevels holds a count in slot 0 and up to three distinct level
                // ids in slots 1 to 3, where 0 marks an empty slot. Level 0 therefore matches an
                // empty slot and is never counted.
                if (!isInMapList(currentLevel)) {
                    int i = 1;
                    while (true) {
                        if (i >= 4) {
                            break;
                        } else if (tileSetLevels[tileSetIndex][i] == currentLevel) {
                            break;
                        } else {
                            if (tileSetLevels[tileSetIndex][i] == 0) {
                                tileSetLevels[tileSetIndex][i] = currentLevel;
                                tileSetLevels[tileSetIndex][0]++;
                                break;
                            }
                            i++;
                        }
                    }
                    if (tileSetLevels[0][0] > 0 && tileSetLevels[1][0] > 0 && tileSetLevels[2][0] > 0 && tileSetLevels[3][0] > 0) {
                        unlockAward(28);
                    }
                    // Hint for this tile type after three distinct levels; tileSetIndex must be 0 to 3
                    // to index tileSetLevels.
                    if (tileSetLevels[tileSetIndex][0] >= 3) {
                        switch (tileSetIndex) {
                            case 0:
                                unlockAward(27);
                                break;
                            case 1:
                                unlockAward(24);
                                break;
                            case 2:
                                unlockAward(25);
                                break;
                            case 3:
                                unlockAward(26);
                                break;
                        }
                    }
                }
                int gunsLeft = 0;
                int stonesLeft = 0;
                int mirrorsLeft = 0;
                int bombsLeft = 0;
                // Counts the tiles still on the map by type. Each group pairs with its hit counter
                // below: type 1 with stonesDestroyed, 2 with bombsDestroyed, 3 and 4 with
                // mirrorsDestroyed, 5 to 8 with gunsDestroyed.
                for (int x = 0; x < mapWidth; x++) {
                    for (int y = 0; y < mapHeight; y++) {
                        switch (tileTypes[x][y]) {
                            case 1:
                                stonesLeft++;
                                break;
                            case 2:
                                bombsLeft++;
                                break;
                            case 3:
                            case 4:
                                mirrorsLeft++;
                                break;
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                                gunsLeft++;
                                break;
                        }
                    }
                }
                int total = bombsDestroyed + bombsLeft + (mirrorsLeft + mirrorsDestroyed) + (gunsLeft + gunsDestroyed) + (stonesLeft + stonesDestroyed);
                int got = bombsDestroyed + mirrorsDestroyed + gunsDestroyed + stonesDestroyed;
                if (total != 0) {
                    // Opens only once per level, at 50% or more with integer division: 6 of 12
                    // passes, 5 of 11 gives 45 and fails. The per-level arrays hold 40 entries, so
                    // currentLevel must be below 40.
                    if (halfHitLevels[currentLevel] == 0 && (got * 100) / total >= 50) {
                        halfHitLevels[currentLevel] = 1;
                        int halfHitCount = MathUtil.sum(halfHitLevels);
                        if (halfHitCount >= 3) {
                            unlockAward(8);
                        }
                        if (halfHitCount >= 8) {
                            unlockAward(9);
                        }
                        if (halfHitCount >= 15) {
                            unlockAward(10);
                        }
                    }
                    // Keeps the best count per level; the hints depend on the sum of bests over
                    // all levels.
                    if (bombsDestroyed > bestBombsPerLevel[currentLevel]) {
                        bestBombsPerLevel[currentLevel] = bombsDestroyed;
                        int bombsTotal = MathUtil.sum(bestBombsPerLevel);
                        if (bombsTotal >= 100) {
                            unlockAward(12);
                        }
                        if (bombsTotal >= 350) {
                            unlockAward(13);
                        }
                        if (bombsTotal >= 450) {
                            unlockAward(14);
                        }
                    }
                    if (gunsDestroyed > bestGunsPerLevel[currentLevel]) {
                        bestGunsPerLevel[currentLevel] = gunsDestroyed;
                        int gunsTotal = MathUtil.sum(bestGunsPerLevel);
                        if (gunsTotal >= 50) {
                            unlockAward(15);
                        }
                        if (gunsTotal >= 75) {
                            unlockAward(16);
                        }
                        if (gunsTotal >= 100) {
                            unlockAward(17);
                        }
                    }
                }
            }
        }
        if (update) {
            // The medal before this attempt is kept before the log is changed below.
            previousMedal = MathUtil.charAt(medalLog, currentLevel);
        }
        newRecord = false;
        // Times and medals apply only to a named level whose index is outside 0 to 9.
        if (levelName != null && (currentLevel < 0 || currentLevel >= 10)) {
            if (!replaying && moveLog != null) {
                loadLevelTimes();
                int newTime = MathUtil.toTime(elapsedTime);
                // Gold writes 'G'. While bit 0 of awardMask is clear, gold results on distinct
                // levels fill five slots, and filling the fifth gives hint 0. Any non-gold result
                // empties the slots, so the five have to come in a row.
                if (newTime <= goldTime(currentLevel)) {
                    MathUtil.setCharAt(medalLog, currentLevel, 'G');
                    if ((awardMask & 1) == 0) {
                        int goldSlot = 0;
                        while (true) {
                            if (goldSlot >= 5) {
                                break;
                            } else if (goldRunLevels[goldSlot] == currentLevel) {
                                break;
                            } else {
                                if (goldRunLevels[goldSlot] == 0) {
                                    goldRunLevels[goldSlot] = currentLevel;
                                    if (goldSlot == 4) {
                                        unlockAward(0);
                                    }
                                    break;
                                }
                                goldSlot++;
                            }
                        }
                    }
                } else {
                    if ((awardMask & 1) == 0) {
                        for (int slot = 0; slot < 5; slot++) {
                            goldRunLevels[slot] = 0;
                        }
                    }
                    // Silver never replaces an existing 'G'.
                    if (newTime <= silverTime(currentLevel) && MathUtil.charAt(medalLog, currentLevel) != 'G') {
                        MathUtil.setCharAt(medalLog, currentLevel, 'S');
                    }
                }
                newRecord = true;
                int hash = MathUtil.indexOf(codeTable, levelId);
                if (hash >= 0) {
                    int previousTime = bestTimes[hash];
                    // A slower time than a nonzero stored one is not a record, but it still
                    // replaces the stored time: previous 40, new 45 leaves 45 stored and newRecord
                    // false.
                    if (newTime > previousTime && previousTime != 0) {
                        newRecord = false;
                    }
                    bestTimes[hash] = newTime;
                } else {
                    codeTable = MathUtil.appendInt(codeTable, levelId);
                    bestTimes = MathUtil.appendInt(bestTimes, newTime);
                    levelKeys = MathUtil.appendString(levelKeys, levelName);
                }
                if (update) {
                    // The section counters restart at each world, while the streak counters carry
                    // across worlds. S or G extends the medal run; only G extends the green run.
                    int streakGreen = 0;
                    int streakMedal = 0;
                    for (int sectionIdx = 0; sectionIdx < worldLevelIds.length; sectionIdx++) {
                        int sectionGreen = 0;
                        int sectionMedal = 0;
                        for (int levelIdx = 0; levelIdx < worldLevelIds[sectionIdx].length; levelIdx++) {
                            int mapId = worldLevelIds[sectionIdx][levelIdx];
                            char medal = MathUtil.charAt(medalLog, mapId);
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
                                unlockAward(1);
                            }
                            if (sectionGreen >= 10) {
                                unlockAward(2);
                            }
                            if (streakMedal >= 30) {
                                unlockAward(3);
                            }
                            if (streakGreen >= 30) {
                                unlockAward(4);
                            }
                        }
                    }
                }
            }
            // Advances the cursor after a cleared level. The old position is kept for
            // checkWorldComplete, and the opened count only grows. It may reach the slot count,
            // which marks the world complete, while the cursor wraps to 0.
            if (pendingAdvance) {
                pendingAdvance = false;
                previousLevel = selectedSlot;
                previousWorld = selectedWorld;
                selectedSlot++;
                if (worldOpenCounts[selectedWorld] < selectedSlot) {
                    worldOpenCounts[selectedWorld] = selectedSlot;
                }
                if (selectedSlot >= worldLevelIds[selectedWorld].length) {
                    selectedSlot = 0;
                }
            }
            saveGameState();
            saveScoreTable();
        }
    }

    private static final int totalOpenedLevels() {
        int total = 0;
        for (int j : worldOpenCounts) {
            total += j;
        }
        return total;
    }

    private static final int countCompletedWorlds() {
        int total = 0;
        for (int i = 0; i < worldLevelIds.length; i++) {
            // A world counts as complete once its opened count reaches its slot count.
            if (worldOpenCounts[i] >= worldLevelIds[i].length) {
                total++;
            }
        }
        return total;
    }

    private static void advanceRandomAction() {
        changeScreen(popScreen());
    }

    /**
     * screenHistory is a ring of 10 entries: the head moves back and wraps from -1 to 9. Popping
     * past the stored entries returns older values or 0.
     */
    private static int popScreen() {
        historyHead--;
        if (historyHead < 0) {
            historyHead = screenHistory.length - 1;
        }
        return screenHistory[historyHead];
    }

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

    private static void pollPendingInput() {
        // Priority order: injected key, then queued key, then the held key. The held key is not
        // cleared, so it repeats every poll, but only in state 4 with mode 0, or state 5 with mode
        // 0 and editorTestRun.
        if (GameThread.pendingKey != 0) {
            GameThread.currentKey = GameThread.pendingKey;
            GameThread.pendingKey = 0;
        } else if (GameMidlet.queuedKey != 0) {
            GameThread.currentKey = GameMidlet.queuedKey;
            GameMidlet.queuedKey = 0;
        } else if (GameMidlet.keyHeld && GameMidlet.heldKey != 0 && ((gameState == 4 && gameMode == 0) || (gameState == 5 && gameMode == 0 && editorTestRun))) {
            GameThread.currentKey = GameMidlet.heldKey;
        }
    }

    private static void clearOnlineCache() {
        downloadedIds = null;
        saveRecord("a", new byte[0]);
    }

    private static void resetGameState() {
        score = 0;
        chapterUnlocked[0] = false;
        chapterUnlocked[1] = false;
        chapterUnlocked[2] = false;
        HighScores.password = "";
        HighScores.login = "";
        // The time is masked to 31 bits so the id is never negative.
        HighScores.clientId = (int) (System.currentTimeMillis() & 2147483647L);
        editedName = "";
        worldOpenCounts = new int[3];
        medalLog = new StringBuffer();
        awardMask = 0;
        awardsSynced = true;
        downloadedIds = null;
        publishedCount = 0;
        attempts = 0;
        // The per-level tables hold 40 entries, goldRunLevels holds the five-slot gold run, and
        // worldOpenCounts holds three worlds.
        halfHitLevels = new int[40];
        bestBombsPerLevel = new int[40];
        goldRunLevels = new int[5];
        bestGunsPerLevel = new int[40];
        hitCount = 0;
        bonusB = 0;
        bonusA = 0;
        tileSetsPlayed = new int[4];
        tileSetLevels = new int[4][4];
    }

    private static void saveGameState() {
        // The write order is the record layout; whatever reads record "c" must read the fields in
        // this order. Cursor values keep only their low 8 bits. If writeUTF fails on a string that
        // is too long, the IOException is dropped and no record is saved.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeBoolean(HighScores.loggedIn);
            dos.writeBoolean(awardsSynced);
            dos.writeUTF(HighScores.login);
            dos.writeUTF(HighScores.password);
            dos.writeInt(HighScores.clientId);
            dos.writeInt(HighScores.sessionId);
            dos.writeByte(selectedWorld);
            dos.writeByte(selectedSlot);
            MathUtil.writeInts(dos, worldOpenCounts);
            dos.writeUTF(medalLog.toString());
            dos.writeInt(awardMask);
            dos.writeInt(publishedCount);
            dos.writeInt(attempts);
            MathUtil.writeInts(dos, halfHitLevels);
            MathUtil.writeInts(dos, bestBombsPerLevel);
            MathUtil.writeInts(dos, goldRunLevels);
            MathUtil.writeInts(dos, bestGunsPerLevel);
            dos.writeInt(bonusA);
            dos.writeInt(bonusB);
            dos.writeInt(hitCount);
            MathUtil.writeInts(dos, tileSetsPlayed);
            for (int i = 0; i < 4; i++) {
                MathUtil.writeInts(dos, tileSetLevels[i]);
            }
            dos.writeInt(score);
            dos.writeBoolean(chapterUnlocked[0]);
            dos.writeBoolean(chapterUnlocked[1]);
            dos.writeBoolean(chapterUnlocked[2]);
            dos.writeBoolean(tutorialSeen);
            byte[] data = baos.toByteArray();
            saveBlock("c", data, 0, data.length);
        } catch (IOException ioe) {
        }
    }

    private static boolean selectBuiltInLevel() {
        boolean k = true;
        // Ids above 40 are refused and currentLevel is left unchanged.
        if (levelId > 40) {
            k = false;
        } else {
            currentLevel = levelId;
        }
        return k;
    }

    private static void validateGrids() {
        int mTiles = groundSprites.frames.length;
        int fTiles = decorSprites.frames.length;
        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                // Out-of-range ids are replaced: tiles fall back to 0, while flags and types fall
                // back to -1, the empty value. Types must be below itemFrames's length of 9, which
                // matches the cases 1 to 8 counted in updateLevelStats.
                if (tileGrid[x][y] >= mTiles || tileGrid[x][y] < 0) {
                    tileGrid[x][y] = 0;
                }
                if (decorLayer[x][y] >= fTiles || decorLayer[x][y] < -1) {
                    decorLayer[x][y] = -1;
                }
                if (tileTypes[x][y] >= itemFrames.length || tileTypes[x][y] < -1) {
                    tileTypes[x][y] = -1;
                }
            }
        }
    }

    private static byte[] serializeGrid() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            // Header of four bytes: width, height, 0 and tileSetIndex, with width and height cut to 8
            // bits. Only three layers follow; the others are not written.
            dos.writeByte(mapWidth);
            dos.writeByte(mapHeight);
            dos.writeByte(0);
            dos.writeByte(tileSetIndex);
            writeLayer(dos, tileGrid);
            writeLayer(dos, decorLayer);
            writeLayer(dos, tileTypes);
        } catch (IOException e) {
        }
        return baos.toByteArray();
    }

    private static void drawTiles() {
        // On a full redraw the frame is cleared and every visible cell is drawn at its wrapped
        // position; cells whose wrapped position is negative are skipped.
        if (TileMap.fullRedraw) {
            TileMap.fullRedraw = false;
            TileMap.clearFrame(11256536);
            int firstCol = TileMap.viewCol;
            int cellRow = TileMap.viewRow;
            int endCol = TileMap.columnCount + firstCol;
            int endRow = TileMap.rowCount + cellRow;
            for (; cellRow < endRow; cellRow++) {
                for (int cellCol = firstCol; cellCol < endCol; cellCol++) {
                    int bufferX = TileMap.wrapColumn(cellCol) * tileWidth;
                    int bufferY = TileMap.wrapRow(cellRow) * tileHeight;
                    if (bufferX >= 0 && bufferY >= 0) {
                        drawTileCell(TileMap.mapGraphics, cellCol, cellRow, bufferX, bufferY);
                    }
                }
            }
        }
        // Queued tiles are then drawn, at most drawQuota per call.
        int queueIndex = 0;
        while (true) {
            if (queueIndex >= TileMap.drawQuota) {
                break;
            } else if (TileMap.queueCount == 0) {
                break;
            } else {
                int queuedCol = TileMap.peekColumn();
                int queuedRow = TileMap.peekRow();
                TileMap.popTile();
                int queuedX = TileMap.wrapColumn(queuedCol) * tileWidth;
                int queuedY = TileMap.wrapRow(queuedRow) * tileHeight;
                drawTileCell(TileMap.mapGraphics, queuedCol, queuedRow, queuedX, queuedY);
                queueIndex++;
            }
        }
        // Setting the flag here means the next call always redraws the whole view.
        TileMap.fullRedraw = true;
    }

    private static int measureSpriteOffset(byte index, int segment) {
        int offset;
        // An index beyond itemFrames gives 0, as does any segment other than 1, 2, 4 or 8.
        if (index >= itemFrames.length) {
            offset = 0;
        } else {
            gameSprites.getFrameBounds(itemFrames[index], 0, 0, cellBounds);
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


	// Compare a descriptor attribute with the stored value and record the result in props
	private static int resolveVersion(AppDescriptor ad, Hashtable props,
			String str, int offset)
	{
		// The sign of the stored value records the outcome: ret when the attribute matches, -ret
		// when only the alternate attribute matches.
		int ret = randomOffset();
		String key = null;
		try {
			String v = new String(keyName);
			String name = ad.getAppProperty(v);
			key = (String) GameThread.properties.get(str);
			v = new String(hexToBytes(key, offset, false));
			if (!name.equals(v)) {
				String alt = new String(altKeyName);
				alt = ad.getAppProperty(alt);
				if (alt.equals(v))
					props.put(new String(keyName), "" + -ret);
			} else {
				props.put(new String(keyName), "" + ret);
				v = new String(midletCldcKey);
				v = ad.getAppProperty(v);
				if (v.equals("1.1"))
					props.put(new String(keyName), "1.1");
				else
					props.put(new String(keyName), "1.0");
				v = new String(keyThree);
				v = ad.getAppProperty(v);
				if (v.equals("1.0"))
					props.put(new String(keyName), "1.0");
				else
					props.put(new String(keyName), "2.0");
			}
		} catch (Exception e) {
			// Only a failure while key is still null records -ret. Later failures leave props as
			// they are.
			if (key == null) {
				ret = -ret;
				props.put(new String(keyName), "" + ret);
			}
		}
		return ret;
	}

	// Format milliseconds as MM:SS, or as MM:SS.hh when the flag is set
	private static String formatTime(int ms, boolean showMinutes)
	{
		// Non-positive times show as "?" only with the flag set. Without it, a negative ms gives
		// negative fields.
		if (ms <= 0 && showMinutes) {
			return "?";
		}
		int min = ms / 60000;
		ms -= min * 60000;
		int sec = ms / 1000;
		ms -= sec * 1000;
		StringBuffer sb = new StringBuffer();
		if (min < 10) {
			sb.append('0');
		}
		sb.append(min);
		sb.append(':');
		if (sec < 10) {
			sb.append('0');
		}
		sb.append(sec);
		if (showMinutes) {
			// 83456 ms gives min 1, sec 23, sub 45, so "01:23.45".
			int sub = ms / 10;
			sb.append('.');
			if (sub < 10) {
				sb.append('0');
			}
			sb.append(sub);
		}
		return sb.toString();
	}

	// Read a UTF string, or a line of bytes ending in '\r'
	private static String readString(DataInputStream dis, boolean mode)
			throws IOException
	{
		if (mode) {
			return dis.readUTF();
		}
		StringBuffer sb = new StringBuffer();
		// End of stream also ends the line, because the exception is swallowed.
		try {
			while (true) {
				int b = dis.readUnsignedByte();
				if (b == '\r')
					break;
				sb.append((char) b);
			}
			// Skip trailing byte after '\r'
			dis.readByte();
		} catch (Exception e) {
		}
		if (sb.length() > 0) {
			return sb.toString();
		}
		// An empty line or an immediate end of stream gives null, not "".
		return null;
	}

	// Replace "!N!" placeholder in str with number derived from code
	public static String expandCountToken(String str, int code)
	{
		int idx = str.indexOf("!N!");
		if (idx == -1) {
			return str;
		}
		// Codes not listed leave n at 0.
		int n = 0;
		switch (code) {
		case 8:
			n = 3;
			break;
		case 9:
			n = 8;
			break;
		case 10:
			n = 15;
			break;
		case 12:
			n = 100;
			break;
		case 13:
			n = 350;
			break;
		case 14:
			n = 450;
			break;
		case 15:
			n = 50;
			break;
		case 16:
			n = 75;
			break;
		case 17:
			n = 100;
			break;
		case 18:
			n = 1000;
			break;
		case 21:
			n = 60;
			break;
		case 22:
			n = 90;
			break;
		}
		// Only the first "!N!" is replaced, so "Get !N!" with code 12 gives "Get 100".
		return str.substring(0, idx) + n +
				str.substring(idx + "!N!".length());
	}


	public static void roboTick() throws IOException
	{
		FrameHook.update();
		if (flipEnabled && flipSupported) {
			try {
				Thread.sleep(100);
			} catch (Throwable t) {
			}
		} else if (pendingWidth != -1 && pendingHeight != -1) {
			GameMidlet.screenWidth = pendingWidth;
			GameMidlet.screenHeight = pendingHeight;
			pendingWidth = -1;
			pendingHeight = -1;
			GameThread.screenWidth = GameMidlet.screenWidth;
			GameThread.screenHeight = GameMidlet.screenHeight;

			GameThread.centerX = GameThread.screenWidth >> 1;
			GameThread.centerY = GameThread.screenHeight >> 1;

			GameThread.quarterWidth = GameThread.screenWidth >> 2;
			GameThread.quarterHeight = GameThread.screenHeight >> 2;

			GameThread.eighthWidth = GameThread.screenWidth >> 3;
			GameThread.eighthHeight = GameThread.screenHeight >> 3;

			pendingTransition = false;
			canPlay = true;
		} else {

			if (canPlay && !pendingTransition) {
				if (countdown == 0) {
					if (soundPlayer != null) {
						if (wasSoundOn) {
							wasSoundOn = false;
							SoundPlayer.enabled = true;
						}
						if (musicEnabled && !batched) {
							if (GameThread.getIntProp("", 0) == 0) {
								soundPlayer.pauseAll();
								GameThread.sleepMillis(500L);
							} else {
								GameThread.sleepMillis(500L);
								soundPlayer.play(10, 1);
								GameThread.sleepMillis(500L);
								soundPlayer.pauseAll();
								GameThread.sleepMillis(500L);
							}
							soundPlayer.play(currentTrack, -1);
						} else if (musicEnabled && batched) {
							soundPlayer.play(currentTrack, -1);
						}
					}
					canPlay = false;
				} else if (countdown > 0) {
					countdown -= 1;
				}
			} else if (wasSoundOn && GameThread.getIntProp("CORBY", 0) == 1) {
				canPlay = true;
				pendingTransition = false;
				countdown = 5;
			}

			if (confirmed) {
				confirmed = false;
				openPlayMenuIfPlaying();
			}
			pollPendingInput();

			if (!(gameState == 4 && gameMode == 0)) {
				if (messages.size() != 0) {
					if ((gameState == 4 && gameMode == 3) || gameState == 15 || gameState == 16
							|| (gameState == 14 && MenuList.pendingAction == 11)
							|| (gameState == 4 && gameMode == 4 && MenuList.pendingAction == 17)) {
						if (GameThread.currentKey == 5 || (GameThread.pointerX >= 0 && !GameMidlet.dragging)) {
							playSound(10, 1);
							messages.removeElementAt(0);
							messages.removeElementAt(0);
							messages.removeElementAt(0);
							messages.removeElementAt(0);
							GameThread.resetState();
						}
					}
				}
			}

			switch (gameState) {
			default:
				break;
			case 1: {
				if (MenuList.tick < MenuList.uiSprites.getFrameValue(0)) {
					return;
				}

				runFrames(1500);

				if (!Codec.getInstance().equals(GameThread.properties)) {
					GameThread.setProperty(new String(levelNameBytes), "" + -randomOffset());
				}

				GameMidlet.leftSoftKey = GameThread.getIntProp("", -6);
				GameMidlet.centerSoftKey = GameThread.getIntProp("", 0);
				GameMidlet.rightSoftKey = GameThread.getIntProp("", -7);
				GameMidlet.clearKey = GameThread.getIntProp("", 0);

				if (GameThread.getIntProp("USE_CL", 0) == 1) {
					GameThread.screen.enableClipping();
				}

				GameThread.version = GameThread.version + " (" + GameThread.getProperty("PID")
						+ ")";

				String suffix = GameThread.instance.getAppProperty("HC-MP-suffix");
				if (suffix != null) {
					suffix = " " + suffix;
				} else {
					suffix = "";
				}

				applySmsConfig("SMSNUMBER", "SMSTEXT", "", suffix);
				applySmsConfig("", "", "", suffix);

				if ((smsNumber = GameThread.getProperty("")) != null) {
					smsNumber = MathUtil.substitute(smsNumber, '%', Integer.toString(50));
					smsNumber = MathUtil.substitute(smsNumber, '%', GameThread.getStringProp("", ""));
				}
				if ((defeatMessage = GameThread.getProperty("")) != null) {
					defeatMessage = MathUtil.substitute(defeatMessage, '%', GameThread.getStringProp(
							"", ""));
				}
				allLoaded = GameThread.getIntProp("", 0) == 1;
				pendingText = GameThread.getProperty("COMPLETE");
				playMenuItems = loadLocalizedStrings("", 6);
				playMenuItems[3] = "";

				editorMenuItems = loadLocalizedStrings("", 9);

				timeTableHeader = loadLocalizedStrings("", 1);
				for (int i = 0; i < timeTableHeader.length; i += 1) {
					timeTableHeader[i] = timeTableHeader[i].replace('%', '\t');
				}
				creditsText = loadLocalizedStrings("", 7);

				boolean fontFlag = GameThread.getIntProp("DFVAL", 0) != 0;
				GameThread.font = new BitmapFont("/fonts/black/", fontFlag);
				GameThread.largeFont = new BitmapFont("/fonts/blue/", fontFlag);
				GameThread.smallFont = new BitmapFont("/fonts/white/", fontFlag);
				GameThread.titleFont = new BitmapFont("/fonts/title/", fontFlag);
				GameThread.hudFont = new BitmapFont("/fonts/clock/", fontFlag);

				animationEnabled = GameThread.getIntProp("ANIMATION", 0) != 0;

				if ((lastMessage = GameThread.getProperty("")) != null) {
					if (!lastMessage.startsWith("http://")) {
						lastMessage = GameThread.instance.getAppProperty(lastMessage);
					}
				}

				localOnly = GameThread.getIntProp("", 0) != 1;
				debugMode = defaultDebugMode = GameThread.getIntProp("", 0) == 1;

				recordSizeLimit = GameThread.getIntProp("RMSRECORDLIMIT", 0);

				changeScreen(0);

				int thirdWidth = GameThread.screenWidth / 3;

				if ((prevIndex = GameThread.getIntProp("", -1)) > 0) {
					if (GameThread.screenWidth != prevIndex) {
						thirdWidth = prevIndex / 3;
					}
				}

				backgroundColor = 0xffffff;

				firstTile = SpriteSet.loadImage("/splash");

				flipEnabled = true;

				optionFlag = GameThread.getBoolProp("", false);
				if (hintEnabled = GameThread.getBoolProp("SSAD", false)) {
					Recorder.setup(GameThread.getStringProp("SSADURL", null), "yumsad",
							GameThread.screenWidth, GameThread.screenHeight, Integer.parseInt(GameThread
									.getProperty("PORT_ID")), Integer.parseInt(GameThread
									.getProperty("PROD_ID")), 0, 0);
				}

				if (GameThread.getIntProp("gmgPlayerX", 0) == 1) {
					String settingsPath = "/GMG/GMG_settings.txt";
					boolean result = false;
					String gmgUrl = "";
					try {
						DataInputStream io = new DataInputStream(Platform.openAsset(settingsPath));
						{
							final String switchKey = "";
							final String urlKey = "";

							try {
								while (true) {
									String s = readString(io, false);
									if (s == null) {
										break;
									}
									// each line is "key: value"
									int idx = s.indexOf(58);
									if (idx >= 0) {
										String key = s.substring(0, idx);

										if (key.equals(switchKey)) {
											String value = s.substring(idx + 2, s.length());
											if (value.equals("Off")) {
												result = false;
											} else {
												if (value.equals("")) {
													result = true;
												}
											}
										}

										if (key.equals(urlKey)) {
											gmgUrl = s.substring(idx + 2, s.length());
										}
									}
								}
							} catch (EOFException e) {
							}

							io.close();
						}
					} catch (Exception ignored) {
					}

					String gmgVal;

					gmgVal = GameThread.instance.getAppProperty("");
					if (gmgVal == null) {
						gmgVal = System.getProperty("");
					}
					if (gmgVal != null) {
						if (gmgVal.equals("Off")) {
							result = false;
						} else {
							if (gmgVal.equals("")) {
								gmgVal = GameThread.instance.getAppProperty("");
								if (gmgVal == null) {
									gmgVal = System.getProperty("");
								}
								if (gmgVal != null) {
									result = true;
									gmgUrl = gmgVal;
								}
							}
						}
					}

					if (result && gmgUrl.length() > 0) {
						lastMessage = gmgUrl;
					} else {
						lastMessage = null;
					}
				}

				if (firstTile != null) {
					changeScreen(2);
					GameThread.screen.repaint();
					runFrames(1500);
				}

				checkValues[0] = resolveVersion(GameThread.instance, GameThread.properties, "",
						thirdWidth);

				soundPlayer = new SoundPlayer(soundPaths, GameThread.getIntProp("SMTYPE", 0));
				GameThread.getProperty("SOUND_PRIORITY");

				MenuList.uiSprites = new SpriteSet("/menu2");
				// The soft keys are drawn centred this far in from the screen's sides.
				GameThread.buttonInset = MenuList.uiSprites.getFrameWidth(12) >> 1;
				// Messages and popups keep twice the page's side edge clear on each side.
				GameThread.marginX = MenuList.uiSprites.getFrameWidth(36) << 1;
				// Headers start below the page's top piece; status lines sit a soft key's height up.
				GameThread.headerY = MenuList.uiSprites.getFrameHeight(40);
				GameThread.bottomMargin = MenuList.uiSprites.getFrameHeight(12);

				checkValues[1] = resolveSetting(GameThread.instance, GameThread.properties, "",
						thirdWidth);

				loadGameState();
				loadScoreTable();

				TileMap.load();

				HighScores.serverUrl = GameThread.getProperty("");

				GameThread.getProperty("");

				HighScores.init();

				checkValues[2] = resolveCheck(GameThread.instance, GameThread.properties, "", thirdWidth);
				checkValues[3] = resolveDynamic(GameThread.instance, GameThread.properties, "", thirdWidth);

				if (challenges == null) {
					challenges = new String[] { new String(keyName), new String(bytesName),
							new String(keyOne), new String(keyTwo), new String(checksumKey),
							new String(levelNameBytes) };
				}

				// four names, each written in square brackets
				String l = GameThread.getProperty("GROUNDS");
				if (l != null) {
					for (int pos = 0, i = 0; i < 4; i += 1) {
						int nl = l.indexOf("[", pos);
						int nr = l.indexOf("]", nl);
						tileSetNames[i] = l.substring(nl + 1, nr);
						pos = nr;
					}
				}

				try {
					updateInfo = loadVersionInfo(GameThread.getProperty(""), 63, true);
				} catch (Throwable t) {
				}

				if (isTampered()) {
					localOnly = true;
					allLoaded = false;
				}

				accountKey = "";
				keywordList = challenges;
				gameSettings = GameThread.properties;

				recordSecret = new String(levelNameBytes);
				sequenceNumbers[0] += 1;
				sequenceNumbers[2] -= sequenceNumbers[9];
				sequenceNumbers[9] += sequenceNumbers[0];

				new String(Checksum.table[0]);
				new String(Checksum.table[0]);

				checkValues[4] = -101;

				showErrorScreen(GameThread.getProperty("SOUNDQ"), (byte) 1);
				break;
			}

			case 4:
			case 5: {
				updateScreen();
				break;
			}

			case 6: {
				byte[] ad;

				changeScreen(15);
				ad = readRecord("", editedName);
				HighScores.uploadLevel(editedName, "", ad);
				GameThread.resetState();

				if (HighScores.status == 0) {
					loadAccount();

					if (!demoMode) {
						byte[] buf = new byte[] { (byte) (shareFlag ? 1 : 0), (byte) 1, };

						demoMode = true;

						updateRecord("", editedName, buf, 0, buf.length);
					}

					publishedCount++;

					saveGameState();

					loadMapData();

					if (publishedCount >= 10) {
						unlockAward(7);
					} else if (publishedCount >= 7) {
						unlockAward(6);
					} else if (publishedCount >= 5) {
						unlockAward(5);
					}

					setBannerText(GameThread.getProperty("UGCUPLOADOK"), true);
					pushScreen((byte) 30);

				} else {
					setBannerText(HighScores.errorText(), true);
					pushScreen((byte) 5);
				}

				break;
			}

			case 7: {
				if (GameThread.currentKey == 0 && GameThread.pointerX < 0) {
					break;
				}

				playSound(10, 1);

				if (countCompletedWorlds() != 3) {
					for (int i = 0; i < worldOpenCounts.length; i++) {
						if (worldOpenCounts[i] < worldLevelIds[i].length) {
							selectedWorld = i;
							selectedSlot = worldOpenCounts[i];
							changeScreen(13);
							break;
						}
					}
				} else {
					advanceRandomAction();
				}
				GameThread.currentKey = 0;
				GameThread.pointerX = Integer.MIN_VALUE;

				break;
			}

			case 11: {
				if (GameMidlet.pointerPressed && hintEnabled) {
					if ((lastRecordKey = Recorder.hitTest(GameMidlet.pressX, GameMidlet.pressY)) != null) {
						if (GameMidlet.openUrl(lastRecordKey)) {
							GameThread.instance.stop();
						}
					}

				}

				MenuList.update();

				if (MenuList.pendingMode == 1) {
					showErrorScreen(GameThread.getProperty("SURE"), (byte) 2);
				}

				if (!(MenuList.pendingMode != 0 && MenuList.pressedIndex < 0)) {
					switch (MenuList.pressedIndex) {
					default:
						break;
					case 0: {

						switch (totalOpenedLevels()) {
						case 0: {
							menuFlags[0] = menuFlags[1] = menuFlags[2] = menuFlags[3] = false;

							changeScreen(24);
							break;
						}

						default: {
							menuFlags[0] = menuFlags[1] = menuFlags[2] = false;
							menuFlags[3] = true;

							changeScreen(13);
							break;
						}
						}
					}
						break;

					case 1: {
						changeScreen(34);
						break;
					}

					case 2: {
						if (MenuList.pendingMode != 0 && MenuList.pressedIndex < 0) {
							break;
						}

						if (GameThread.getIntProp("SAGEM", 0) == 0) {
							wasSoundOn = SoundPlayer.enabled;
							if (GameThread.getIntProp("PEARL", 0) == 1 || batched) {
								soundPlayer.pauseAll();
								GameThread.sleepMillis(50L);
							}
							SoundPlayer.enabled = false;
						}

						String s = lastMessage;

						if (buildCheckString().indexOf(49) != -1) {
							s = GameThread.getProperty("WSURL");
						}

						if (GameMidlet.openUrl(s)) {
							GameThread.instance.stop();
						}

						MenuList.pressedIndex = -1;
					}
						break;

					case 3: {
						if (MenuList.pendingMode != 0 && MenuList.pressedIndex < 0) {
							break;
						}

						SoundPlayer.enabled = !SoundPlayer.enabled;

						if (SoundPlayer.enabled) {
							MenuList.items[3] = GameThread.getProperty("SOUNDON");
							soundPlayer.play(0, -1);
							currentTrack = 0;
							musicEnabled = true;
						} else {
							MenuList.items[3] = GameThread.getProperty("SOUNDOFF");

							currentTrack = -1;
							soundPlayer.pauseAll();
							musicEnabled = false;
						}

						saveGameState();

						MenuList.pressedIndex = -1;
					}
						break;

					case 4: {

						changeScreen(19);
					}
						break;

					case 5: {
						if (MenuList.pendingMode != 0 && MenuList.pressedIndex < 0) {
							break;
						}

						if (awardMask != 0 && !awardsSynced && !localOnly) {
							showErrorScreen(GameThread.getProperty("PSENDQ"), (byte) 5);
						} else {
							changeScreen(35);
						}

						MenuList.pressedIndex = -1;
					}
						break;

					case 6:

						showErrorScreen(GameThread.getProperty(""), (byte) 4);

						break;

					case 7: {
						changeScreen(22);
						break;
					}

					case 8: {
						if (MenuList.pendingMode != 0 && MenuList.pressedIndex < 0) {
							break;
						}

						String serverAddr = GameThread.getProperty("DURL");

						if (HighScores.loggedIn) {

							serverAddr += "?app=1&password=";
							serverAddr += HighScores.hashPassword(HighScores.getClientId() + HighScores.password);
							serverAddr += "&login=";
							serverAddr += HighScores.urlEncode(HighScores.login);
						}

						if (GameThread.getIntProp("SAGEM", 0) == 0) {
							wasSoundOn = SoundPlayer.enabled;
							if (GameThread.getIntProp("PEARL", 0) == 1 || batched) {
								soundPlayer.pauseAll();
								GameThread.sleepMillis(50L);
							}
							SoundPlayer.enabled = false;
						}

						if (GameMidlet.openUrl(serverAddr)) {
							GameThread.instance.stop();
						} else {
							GameThread.resetState();
						}

						MenuList.pressedIndex = -1;
					}
						break;

					case 9: {
						changeScreen(25);
						break;
					}
					}

				}

				break;
			}

			case 18: {
				MenuList.update();

				if (MenuList.pendingMode == 1) {
					changeScreen(17);
				}

				if (MenuList.pendingMode != 0 && MenuList.pressedIndex < 0) {
					break;
				}

				String[] itemData = MathUtil.split(MenuList.items[MenuList.pressedIndex], '\t');

				if (itemData.length >= 6) {
					levelName = itemData[0];
					levelId = MathUtil.parseInt(itemData[4], 0, 0);

					MathUtil.parseInt(itemData[5], 0, 0);

					if (levelId <= 40) {
						System.err.println("!!wrong external level id!!");
					}

					changeScreen(39);
				}

				break;
			}

			case 19: {
				MenuList.update();
				if (!MenuList.active) {
					if (MenuList.pendingMode == 1) {
						changeScreen(11);
					}
					if (MenuList.pendingMode != 0 && MenuList.pressedIndex < 0) {
						break;
					}
					switch (MenuList.pressedIndex) {
					case 0:
						changeScreen(20);
						break;
					case 1:
						showErrorScreen(GameThread.getProperty("SURECLEAR"), (byte) 8);
						break;
					default:
						break;
					}
				}
				break;
			}

			case 22:
			case 25: {
				int cs = gameState;

				switch (GameThread.currentKey) {
				case 5:
				case 6: {
					playSound(10, 1);

					advanceRandomAction();

					return;
				}
				case 7:
					if (cs == 25 && allLoaded) {
						wasSoundOn = SoundPlayer.enabled;
						soundPlayer.pauseAll();

						SoundPlayer.enabled = false;

						GameThread.sleepMillis(50L);

						long now = System.currentTimeMillis();
						String r;
						{
							String ra = new String(new byte[] {});
							final String rx = GameThread.getProperty("");
							final String ry = GameThread.getProperty("");
							final String rz = GameThread.getProperty("PID");

							r = "" + rx + "&lng=" + ry + "" + rz + "&port="
									+ Checksum
											.digest(ra + rx + ry + rz + now + GameThread.version)
									+ "" + now + "" + GameThread.version;

							r = HighScores.encodeBytes(r.getBytes());

							debugEnabled = true;
							GameMidlet.openUrl("http://update.game-studio.example/jad/" + r);
							GameThread.instance.stop();
						}
						return;
					}

					break;
				default:
					break;
				}

				GameThread.currentKey = 0;

				MenuList.updateHelp();
			}

				break;

			case 21: {
				MenuList.update();
				if (!MenuList.active) {
					if (MenuList.pendingMode != 1 && MenuList.pressedIndex != 0) {
						switch (MenuList.pressedIndex) {
						default:
							MenuList.active = true;
							break;
						case 1:
							mapState = 3;
							pendingReplay = readRecord("", Integer.toString(levelId));
							if (selectBuiltInLevel()) {
								startLevel();
							} else {
								changeScreen(39);
							}
							break;
						case 2:
							mapState = 4;
							if (!HighScores.loggedIn) {
								pushScreen((byte) 21);
								changeScreen(26);
							} else {
								if (selectBuiltInLevel()) {
									startLevel();
									GameThread.resetState();
									// run frames until a key or a touch comes in
									do {
										GameThread.sleepMillis(10L);
										pollPendingInput();
										repaintScreen();
									} while (GameThread.currentKey == 0 && GameThread.pointerY < 0);
								} else {
									loadCurrentLevel();
								}
								submitLevelEntry();
							}
							break;
						case 3:
							showErrorScreen(GameThread.getProperty("WTIMEQ"), (byte) 7);
							break;
						}
					} else {
						changeScreen(20);
					}
				}
				break;
			}

			case 20: {
				MenuList.update();
				if (!MenuList.active) {
					if (MenuList.pendingMode == 1 || MenuList.pressedIndex == 0) {
						changeScreen(19);
						mapState = -1;
					}
					if (MenuList.pendingMode != 0 && MenuList.pressedIndex < 0) {
						break;
					}
					String[] parts = MathUtil.split(MenuList.items[MenuList.pressedIndex], '\t');
					levelName = parts[0];
					levelId = MathUtil.parseInt(parts[2], 0, 0);

					if (localOnly) {
						mapState = 3;
						pendingReplay = readRecord("", Integer.toString(levelId));
						if (selectBuiltInLevel()) {
							startLevel();
						} else {
							MenuList.active = true;
						}
					} else {
						int index = MathUtil.indexOf(codeTable, levelId);
						if (index < 0) {
							MenuList.active = true;
						} else {
							levelIndex = index;

							changeScreen(21);
						}
					}
				}
				break;
			}

			case 37: {
				MenuList.update();
				if (!MenuList.active) {
					if (MenuList.pendingMode != 0) {
						handleAction(true);
					} else if (!HighScores.loggedIn) {
						pushScreen((byte) 37);
						changeScreen(26);
					} else {
						pushScreen((selectBuiltInLevel() && !allPassable) ? ((byte) 41)
								: ((byte) 42));

						int lvid = levelId;
						String ss = new String(moveLog);
						int time = MathUtil.parseInt(ss, ss.lastIndexOf(43) + 1, 0);
						changeScreen(15);

						HighScores.submitTime(lvid, time, ss);
						GameThread.resetState();
						setBannerText(
								HighScores.status == 0 ? GameThread.getProperty("UGCUPLOADOK")
										: HighScores.errorText(), true);
						GameThread.screen.repaint();

						boolean f = (HighScores.status == 0);

						if (f) {
							String[] topScores = MathUtil.split(HighScores.response, '|');

							String tap = MathUtil.substitute(GameThread.getProperty("WSPOS"), '%',
									formatTime(elapsedTime, true));
							tap = MathUtil.substitute(tap, '%', topScores[1]);
							tap = MathUtil.substitute(tap, '%',
									formatTime(MathUtil.parseInt(topScores[2], 0, 0), true));

							showErrorScreen(tap, (byte) 13);

						} else {
							String s = GameThread.getProperty("UPLOADERROR");
							s = MathUtil.substitute(s, '%', statusMessage);
							showErrorScreen(s, (byte) 14);
							pushScreen((byte) 37);
						}
					}
				}
				break;
			}

			case 16: {

				if (messages.size() == 0
						&& (GameThread.pointerX == 500 && GameThread.pointerY == 500
								|| MenuList.pendingMode == -1 && GameThread.currentKey == 5
								|| MenuList.pendingMode == 0 && GameThread.currentKey == 6)) {
					playSound(10, 1);
					final int next = popScreen();

					if (next == 17 && !HighScores.loggedIn) {
						advanceRandomAction();
					} else {
						changeScreen(next);
					}
					GameThread.currentKey = 0;
					GameThread.pointerX = Integer.MIN_VALUE;
				}
				break;
			}

			case 17: {

				MenuList.update();

				if (MenuList.pendingMode == 1 || MenuList.pressedIndex == 0) {
					changeScreen(34);
				}

				if (MenuList.pendingMode != 0 && MenuList.pressedIndex < 0) {
					break;
				}

				switch (MenuList.pressedIndex) {
				default: {
					break;
				}

				case 5: {

					pushScreen((byte) 17);
					handleMenuChoice();
					break;
				}

				case 6: {

					if (!HighScores.loggedIn) {
						pushScreen((byte) 17);
						handleMenuChoice();
						break;
					}

					changeScreen(15);
					wasSoundOn = SoundPlayer.enabled;
					SoundPlayer.enabled = false;
					if (GameMidlet.openUrl(HighScores.profileUrl())) {
						GameThread.instance.stop();
					} else {
						GameThread.resetState();
						changeScreen(17);
					}
				}
					break;
				case 1: {
					showErrorScreen(smsNumber, (byte) 9);
					break;
				}
				case 4: {
					changeScreen(36);
					break;
				}
				case 2: {
					onlineListMode = 1;

					if (!HighScores.loggedIn) {
						pushScreen((byte) 17);
						changeScreen(26);
					} else {
						sortKey = "rating";
						showErrorScreen(GameThread.getProperty("UPDATEQ"), (byte) 0);
					}

					break;
				}

				case 3: {

					onlineListMode = 2;

					if (!HighScores.loggedIn) {
						pushScreen((byte) 17);
						changeScreen(26);
					} else {
						sortKey = "create";
						showErrorScreen(GameThread.getProperty("UPDATEQ"), (byte) 0);
					}
				}
					break;
				}
			}
				break;
			case 13: {
				if (showingClearedLevel) {
					switch (MenuList.tick) {
					case 16:
						checkWorldComplete();
						break;

					case 32:
						showingClearedLevel = false;

						break;
					}

				} else {
					switch (GameThread.currentKey) {
					default:
						break;

					case 6:
						if (GameThread.getIntProp("", 0) == 0) {
							playSound(10, 1);
							pendingAdvance = true;
							startSelectedLevel();
						}
						break;

					case 5:
						playSound(10, 1);
						pendingAdvance = true;
						startSelectedLevel();
						break;

					case 7:
						playSound(10, 1);

						changeScreen(11);
						break;

					case 1:
						selectedWorld++;
						selectNextLevel();
						break;
					case 2:
						selectedWorld--;
						selectNextLevel();
						break;
					case 3:
						selectedSlot++;
						selectNextLevel();
						break;
					case 4:
						selectedSlot--;
						selectNextLevel();
						break;
					}

					GameThread.currentKey = 0;
				}
			}
				break;
			case 14: {
				if (MenuList.pendingAction == 11 && messages.size() > 0) {
					break;
				}
				MenuList.update();
				if (MenuList.active) {
					break;
				}

				if (MenuList.pendingAction == 2) {
					if (MenuList.pendingMode == 0) {
						GameThread.instance.stop();
					} else {
						changeScreen(11);
					}
					break;
				}
				if (MenuList.pendingAction == 3) {
					if (MenuList.pendingMode == 0) {
						updateRecord("", editedName, null, 0, 0);
						updateRecord("", editedName, null, 0, 0);

						changeScreen(30);
					} else {
						changeScreen(30);
					}
					break;
				}
				if (MenuList.pendingAction == 20) {
					if (MenuList.pendingMode == 0) {
						new String(Checksum.table[0]);
						checkValues[4] = -101;
						showErrorScreen(GameThread.getProperty("SOUNDQ"), (byte) 1);
					}
					break;
				}
				if (MenuList.pendingAction == 1) {
					SoundPlayer.enabled = MenuList.pendingMode == 0;

					changeScreen(11);
					break;
				}
				if (MenuList.pendingAction == 6) {
					if (MenuList.pendingMode != 0) {
						changeScreen(34);
					} else {
						menuFlags[0] = menuFlags[1] = menuFlags[2] = menuFlags[3] = false;

						editedName = "";
						worldOpenCounts = new int[3];
						medalLog = new StringBuffer();
						downloadedIds = null;
						bestBombsPerLevel = new int[40];
						halfHitLevels = new int[40];

						goldRunLevels = new int[5];
						bestGunsPerLevel = new int[40];

						bonusB = 0;
						hitCount = 0;
						bonusA = 0;
						tileSetsPlayed = new int[4];

						tileSetLevels = new int[4][4];

						selectedSlot = 0;
						selectedWorld = 0;
						for (int i = 0; i < worldOpenCounts.length; i++) {
							worldOpenCounts[i] = 0;
						}
						levelKeys = null;
						recordTimes = null;
						recordDeltas = null;
						extraValues = null;
						bestTimes = null;
						worldBestTimes = null;
						codeTable = null;
						lockedFlags = null;

						saveGameState();
						saveScoreTable();

						changeScreen(24);

					}
					break;
				} else if (MenuList.pendingAction == 9) {
					if (MenuList.pendingMode == 0) {
						String sendTxt;
						sendTxt = GameThread.getProperty("SMSTEXT");

						if (!debugMode) {
							if (HighScores.smsCode == 0) {
								handleMenuChoice();
								break;
							}

							sendTxt += HighScores.smsCode;
						}

						statusMessage = "~" + GameThread.getProperty("SMSSEND");

						changeScreen(16);
						GameThread.screen.repaint();

						if (SmsSender.send(GameThread.getProperty("SMSNUMBER"), sendTxt)) {
							score += 50;
							saveGameState();
						}

						advanceRandomAction();
					}

					advanceRandomAction();

				} else if (MenuList.pendingAction == 0) {
					if (onlineListMode == 1) {
						MenuList.clearSavedSelection(8);
					} else if (onlineListMode == 2) {
						MenuList.clearSavedSelection(17);
					}
					boolean fromServer = MenuList.pendingMode == 0;
					String[] ratings = null;

					if (!fromServer) {
						byte[] bulletCache = readRecord("", sortKey);
						if (bulletCache == null) {
							advanceRandomAction();
							break;
						} else {
							ratings = unpackStrings(bulletCache);
						}
					}
					if (ratings == null) {
						changeScreen(15);

						ratings = HighScores
								.fetchList(
										"name;rating;price;is_purchased;id;is_my",
										sortKey, 0,
										1000);

						GameThread.resetState();

						if (ratings == null) {
							setBannerText(HighScores.errorText(), true);
							break;
						} else {
							if (HighScores.status != 0) {
								setBannerText(HighScores.errorText(), true);
								break;
							}

							loadAccount();
							saveOnlineCache(sortKey,
									packStrings(ratings));

							boolean f = sortKey.equals("rating");

							f |= sortKey.equals("create");

							downloadedIds = null;
							saveGameState();
						}
					}
					onlineLevelRows = ratings;
					changeScreen(18);
				} else if (MenuList.pendingAction == 8) {
					if (MenuList.pendingMode == 0) {
						String text = GameThread.getProperty("HSCLEARED");

						{
							levelKeys = null;
							recordTimes = null;
							recordDeltas = null;
							extraValues = null;

							bestTimes = null;
							worldBestTimes = null;

							codeTable = null;
							lockedFlags = null;

							saveScoreTable();
						}

						setBannerText(text, true);
					} else {
						advanceRandomAction();
					}
				} else if (MenuList.pendingAction == 5) {
					if (MenuList.pendingMode == 0) {
						if (HighScores.loggedIn) {
							pushScreen((byte) 35);

							saveUnlocks();
						} else {
							pushScreen((byte) 11);

							handleMenuChoice();
						}
					} else {
						changeScreen(35);
					}
				} else if (MenuList.pendingAction == 16) {
					if (MenuList.pendingMode == 0) {
						showHighScores(true);
					} else {
						advanceRandomAction();
					}
				} else if (MenuList.pendingAction == 7) {
					if (MenuList.pendingMode == 0) {
						if (HighScores.loggedIn) {
							pushScreen((byte) 21);
							fetchWorldRecords(levelId);
						} else {
							pushScreen((byte) 21);
							changeScreen(26);
						}
					} else {
						advanceRandomAction();
					}
				} else if (MenuList.pendingAction == 4) {
					if (MenuList.pendingMode == 0) {
						MenuList.pendingMode = -1;

						wasSoundOn = SoundPlayer.enabled;
						SoundPlayer.enabled = false;

						LicenseGate c = new LicenseGate(overrideText, "", 30, 3);

						c.addCommand(new MenuCommand("", 4, 1));
						c.addCommand(new MenuCommand("Cancel", 2, 2));

						c.setListener(new PhoneInputListener());

						Codec.getInstance().setCurrent(c);

						// wait until the input box has been closed
						recordsDirty = true;
						while (recordsDirty) {
							GameThread.sleepMillis(50L);
						}

						if (hasTextOverride) {
							GameThread.resetState();
							String smsDefaultText = GameThread.getStringProp("", "Privet!");
							if (SmsSender.send(overrideText, smsDefaultText)) {
								setBannerText(GameThread.getProperty("SMSOK"), true);
							} else {
								setBannerText(GameThread.getProperty("SMSFAILED"), true);
							}
							GameThread.screen.repaint();
						} else {
							setBannerText(GameThread.getProperty("SMSFAILED"), true);
						}
					} else {
						advanceRandomAction();
					}
				} else if (MenuList.pendingAction == 19) {
					editorLevelSolved = true;
					if (MenuList.pendingMode == 0) {
						saveLevel();
						setBannerText(GameThread.getProperty("EDITORISSAVED"), true);
					} else {
						advanceRandomAction();
					}
				} else if (MenuList.pendingAction == 11) {
					if (messages.size() == 0) {

						if (MenuList.pendingMode == 0) {
							handleAction(false);
						} else {

							if ((awardMask & 1) == 0) {
								for (int i = 0; i < 5; i += 1) {
									goldRunLevels[i] = 0;
								}

								saveGameState();
								saveScoreTable();
							}

							advanceRandomAction();
						}
					}
				} else if (MenuList.pendingAction == 12 || MenuList.pendingAction == 14 || MenuList.pendingAction == 13) {
					if (MenuList.pendingMode == 0) {
						if (HighScores.loggedIn) {
							submitLevelEntry();
						} else {
							changeScreen(26);
						}
					} else {
						changeScreen(4);
						handleAction(true);
					}
				}
			}
				break;
			case 40: {
				if (MenuList.selectedIndex == 0) {
					switch (GameThread.currentKey) {
					default:
						break;
					case 1:
						if (ratingStars < 5) {
							ratingStars++;
						}
						break;
					case 2:
						if (ratingStars > 0) {
							ratingStars--;
						}
						break;
					case 5:
						MenuList.active = true;
						break;
					}
				}
				MenuList.update();
				if (!MenuList.active) {
					if (MenuList.pendingMode != 0) {
						advanceRandomAction();
					} else {
						HighScores.rateLevel(levelId, ratingStars);
						setBannerText(
								HighScores.status == 0 ? GameThread.getProperty("")
										: HighScores.errorText(), true);
					}
				}
				break;
			}
			case 23: {
				switch (GameThread.currentKey) {
				case 5:
				case 6:
					playSound(10, 1);
					resetScroll();
					changeScreen(4);
					break;
				}
				GameThread.currentKey = 0;
				MenuList.updateHelp();
				break;
			}
			case 26: {
				switch (GameThread.currentKey) {
				case 5:
				case 6:
					playSound(10, 1);
					handleMenuChoice();
					break;

				case 7: {
					final int next = popScreen();

					if (next == 17 && !HighScores.loggedIn) {
						advanceRandomAction();
					} else {
						changeScreen(next);
					}
					break;
				}
				default:
					GameThread.currentKey = 0;
					MenuList.updateHelp();
					break;
				}
				break;
			}
			case 24: {
				switch (GameThread.currentKey) {

				case 5:
				case 6: {
					playSound(10, 1);

					if (pendingText != null) {
						firstTile = null;
						MathUtil.collectGarbage();

						firstTile = SpriteSet.loadImage("/intro");
						if (firstTile != null) {
							changeScreen(2);
							GameThread.screen.repaint();
							runFrames(5000);
						}
						changeScreen(13);
						firstTile = null;
						MathUtil.collectGarbage();
					} else {
						if (updateInfo != null) {
							if (updateInfo[2] != null) {
								SmsSender.send(updateInfo[2], updateInfo[3] + buildCheckString());
							}
							updateInfo = null;

							debugEnabled = true;
							final String cri = new String(new byte[] {});
							String url = GameThread.getStringProp(cri, null);
							if (url != null && url.length() > 5) {
								url = GameThread.getProperty(new String(new byte[] {}));
								GameMidlet.openUrl(url);
							}
							advanceRandomAction();
						}
					}
				}
					break;
				case 7:
					if (pendingText == null) {
						if (updateInfo != null) {
							updateInfo = null;
						}
					}
					break;
				default:
					GameThread.currentKey = 0;
					break;
				}
				if (pendingText == null && updateInfo == null && GameThread.currentKey != 0) {
					debugEnabled = true;
					final String cri = new String(new byte[] {});
					String url = GameThread.getStringProp(cri, null);
					if (url != null && url.length() > 5) {
						url = GameThread.getProperty(new String(new byte[] {}));
						GameMidlet.openUrl(url);
					}
					advanceRandomAction();
				}
				GameThread.currentKey = 0;
				MenuList.updateHelp();
				break;
			}
			case 27: {
				MenuList.update();
				if (!MenuList.active) {
					if (MenuList.pendingMode == 1) {
						popScreen();

						advanceRandomAction();
					} else {
						selectedIndex = MenuList.pressedIndex;
						String record = solutionRows[selectedIndex];

						changeScreen(3);
						initPlayResources();
						loadLevel(levelName, levelData);
						int sepIndex = record.lastIndexOf('\t');
						if (sepIndex >= 0) {
							moveLog = record.substring(sepIndex + 1).getBytes();
							replayTime = MathUtil.parseInt(MathUtil.split(record, '\t')[1], 0, 0);
						}

						resetLevel(true);
						changeScreen(4);
					}
				}
				break;
			}
			case 28: {
				if (GameThread.currentKey == 0 && GameThread.pointerX < 0) {
					break;
				}
				levelTaskText = null;
				changeScreen(4);
				GameThread.currentKey = 0;
				GameThread.pointerX = Integer.MIN_VALUE;
				break;
			}
			case 32: {
				MenuList.update();
				if (!MenuList.active) {
					if (MenuList.pendingMode == 1) {
						mapState = -1;
						changeScreen(34);
					} else {
						final String record = MenuList.items[MenuList.pressedIndex];
						final String[] entry = MathUtil.split(record, '\t');
						if (entry.length >= 4)
						{
							levelName = entry[0];
							levelId = MathUtil.parseInt(entry[3], 0, 0);
							levelData = readRecord("", record);
							changeScreen(3);
							mapState = ((levelId <= 40) ? 1 : 2);
							initPlayResources();
							loadLevel(levelName, levelData);
							resetLevel(true);
							changeScreen(4);
						}
					}
				}
				break;
			}
			case 30: {
				MenuList.update();
				if (!MenuList.active) {
					if (MenuList.pendingMode == 1) {
						changeScreen(34);
					} else {
						switch (MenuList.pressedIndex) {
						case 0: {
							editedName = "";
							editorLevelSolved = false;

							if (!tutorialSeen) {
								pushScreen((byte) 5);
								changeScreen(22);

								tutorialSeen = true;
							} else {
								changeScreen(5);
							}
						}
							break;
						default: {
							editedName = MenuList.items[MenuList.pressedIndex];
							editorLevelSolved = true;
							changeScreen(31);
							break;
						}
						}
					}
				}
				break;
			}
			case 31: {
				MenuList.update();
				if (!MenuList.active) {
					if (MenuList.pendingMode == 1) {
						changeScreen(30);
					} else {
						switch (MenuList.pressedIndex) {
						default:
							break;
						case 0:
							changeScreen(30);
							break;
						case 1:
							changeScreen(5);
							break;
						case 2:
							showErrorScreen(GameThread.getProperty("EDITORDEL"), (byte) 3);
							break;
						}
					}
				}
				break;
			}
			case 34: {

				MenuList.update();

				if (MenuList.pendingMode == 1) {
					changeScreen(11);
					break;
				}
				if (MenuList.pendingMode != 0 && MenuList.pressedIndex < 0) {
					break;
				}
				switch (MenuList.pressedIndex) {
				case 1:
					changeScreen(3);
					initPlayResources();
					currentLevel = 0;
					loadLevel();
					changeScreen(4);
					break;
				case 0:
					if (totalOpenedLevels() != 0) {
						showErrorScreen(GameThread.getProperty("PCLEAR"), (byte) 6);
					} else {
						menuFlags[0] = menuFlags[1] = menuFlags[2] = menuFlags[3] = false;

						changeScreen(24);
					}
					tutorialSeen = false;
					break;
				case 2:
					changeScreen(32);
					break;
				case 3:
					if (HighScores.loggedIn) {
						changeScreen(17);
					} else {
						pushScreen((byte) 17);
						changeScreen(26);
					}
					break;
				case 4:
					currentLevel = -1;
					levelId = 0;

					changeScreen(30);
					break;
				}
				break;
			}
			case 35: {
				MenuList.update();
				if (!MenuList.active && MenuList.pendingMode == 1) {
					changeScreen(11);
				}
				break;
			}
			case 36: {
				MenuList.update();
				if (!MenuList.active) {
					if (MenuList.pendingMode == 1) {
						changeScreen(17);
					} else {
						String[] data = MathUtil.split(MenuList.items[MenuList.pressedIndex], '\t');
						if (data.length >= 2) {
							levelName = data[0];
							levelId = MathUtil.parseInt(data[1], 0, 0);

							changeScreen(39);
						}
					}
				}
				break;
			}
			case 39: {
				loadCurrentLevel();
				break;
			}
			}
		}
	}


    // Appends one byte to a buffer that doubles its size when full.
    private static void appendByte(byte value)
    {
        if (moveLog == null)
            moveLog = new byte[256];
        if (byteCount >= moveLog.length)
        {
            // Capacity doubles, for example from 256 to 512, so appends take amortized constant
            // time.
            byte[] newBuf = new byte[moveLog.length << 1];
            for (int i = 0; i < moveLog.length; i++)
                newBuf[i] = moveLog[i];
            moveLog = newBuf;
        }
        moveLog[byteCount++] = value;
    }

    // Plays sound cmd on the soundPlayer unless the screen has music of its own.
    // With fourSounds set, some sounds are skipped and 4 and 6 are replaced by 5.
    public static void playSound(int cmd, int argument)
    {
        if (!onMusicScreen)
        {
            if (fourSounds)
            {
                if (cmd == 2 || cmd == 8 || cmd == 9 || cmd == 10)
                    return;
                if (cmd == 4 || cmd == 6)
                    cmd = 5;
            }
            // In batched mode, every sound is paused first so only this one plays.
            if (batched)
            {
                soundPlayer.pauseAll();
                soundPlayer.play(cmd, 1);
                lastSound = cmd;
            }
            else
            {
                soundPlayer.play(cmd, 1);
                lastSound = cmd;
            }
        }
    }

    // If the cell lies on the map, clears it or, with the given chance in percent, puts a random tile 20..23 on it.
    private static void randomizeCell(int x, int y, int chance)
    {
        if (!inBounds(x, y))
            return;
        if (nextRandomRange(0, 100) > chance)
            tileGrid[x][y] = 0;
        else
            tileGrid[x][y] = (byte) nextRandomRange(20, 23);
    }

    // Grows or shrinks the map by the given margins on each side, keeping its size within 4..50.
    // Old cells are copied to their new places; new cells are filled at random.
    private static void expandMap(int up, int down, int left, int right)
    {
        int oldWidth  = mapWidth;
        int oldHeight = mapHeight;
        // The old arrays are held here so cells can still be copied from them once the new grid is
        // allocated.
        byte[][] oldTiles = tileGrid;
        byte[][] oldFlags = decorLayer;
        byte[][] oldTypes = tileTypes;

        mapWidth  = right + left + oldWidth;
        mapHeight = down + up + oldHeight;

        // On a rejected size, the dimensions are restored and nothing else is touched, because
        // allocation happens only after this check.
        if (mapWidth < 4 || mapHeight < 4 || mapWidth > 50 || mapHeight > 50)
        {
            mapWidth  = oldWidth;
            mapHeight = oldHeight;
        }
        else
        {
            allocateGrid();
            for (int y = 0; y < mapHeight; y++)
            {
                int srcY = y - up;
                for (int x = 0; x < mapWidth; x++)
                {
                    // Negative margins crop the map. With oldWidth 10, left 2 and right 1, the
                    // width becomes 13 and new x 2 reads old x 0.
                    int srcX = x - left;
                    if (srcX < 0 || srcY < 0 || srcX >= oldWidth || srcY >= oldHeight)
                    {
                        randomizeCell(x, y, 3);
                        // Filled-in cells get -1 here, which the beam tracer treats as an empty
                        // cell.
                        decorLayer[x][y] = -1;
                        tileTypes[x][y]  = -1;
                    }
                    else
                    {
                        tileGrid[x][y]   = oldTiles[srcX][srcY];
                        decorLayer[x][y] = oldFlags[srcX][srcY];
                        tileTypes[x][y]  = oldTypes[srcX][srcY];
                    }
                    destroyTicks[x][y] = -1;
                }
            }
            pixelWidth  = mapWidth * tileWidth;
            pixelHeight = mapHeight * tileHeight;
        }
    }

    // Traces a beam from (x, y) in direction (dx, dy) until it leaves the map, meets a block or hits a tile.
    // Tiles of type 3 and 4 turn the beam and tracing goes on from there; each segment is stored
    // in beamSegments.
    private static void traceBeam(int label, int x, int y, int dx, int dy)
    {
        // One pass per straight segment; a turn on a tile of type 3 or 4 restarts the pass from
        // that tile with the new direction.
        do
        {
            int nx, ny;
            short beamCode;
            int newDx, newDy;
            boolean hit = false;
            boolean newContinue = false;
            // The direction bits are 1 up, 2 down, 4 left and 8 right. The code assumes exactly
            // one of dx and dy is nonzero.
            if (dx == 0)
                beamCode = (short)(dy < 0 ? 1 : 2);
            else
                beamCode = (short)(dx < 0 ? 4 : 8);

            nx = x;
            ny = y;
            do
            {
                nx += dx;
                ny += dy;
                if (nx < 0 || ny < 0 || nx >= mapWidth || ny >= mapHeight || passMap[nx][ny] != 0)
                {
                    newDx = dx;
                    newDy = dy;
                    break;
                }
                // Bits are ORed, so a cell crossed by several beams keeps every direction that
                // passed through it.
                beamDirs[nx][ny] |= beamCode;
                if (tileTypes[nx][ny] < 0)
                    continue;
                switch (tileTypes[nx][ny])
                {
                // Mirror turn: moving right (1,0) becomes up (0,-1), and moving down (0,1) becomes
                // left (-1,0).
                case 3:
                    newDx = -dy;
                    newDy = -dx;
                    newContinue = true;
                    break;

                // The other mirror: moving right (1,0) becomes down (0,1), and moving up (0,-1)
                // becomes left (-1,0).
                case 4:
                    newDx = dy;
                    newDy = dx;
                    newContinue = true;
                    break;

                case 2:
                case 5:
                case 6:
                case 7:
                case 8:
                    hitByBeam(nx, ny);
                    // fall through
                case 1:
                default:
                    newDx = dx;
                    newDy = dy;
                    break;
                }
                hit = true;
                break;
            } while (true);

            // The segment table starts at 16 columns and doubles when full, so beamCount always
            // indexes a valid column.
            if (beamSegments == null)
                beamSegments = new short[4][16];
            else
            if (beamCount >= beamSegments[0].length)
            {
                short[][] bulletDataNew = new short[4][beamSegments[0].length << 1];
                for (int i = 0; i < beamSegments[0].length; i++)
                {
                    bulletDataNew[0][i] = beamSegments[0][i];
                    bulletDataNew[1][i] = beamSegments[1][i];
                    bulletDataNew[2][i] = beamSegments[2][i];
                    bulletDataNew[3][i] = beamSegments[3][i];
                }
                beamSegments = bulletDataNew;
            }

            int dist;
            // Only one axis changes, so this sum is the signed length. From (2,5) up to (2,1) it
            // gives -4, which becomes 4.
            dist = (nx - x) + (ny - y);
            if (dist < 0)
                dist = -dist;
            int centerPx = x * tileWidth + (tileWidth >> 1);
            int centerPy = y * tileHeight;
            int powerInt = dist * (beamCode < 4 ? tileHeight : tileWidth);
            byte exitTile = 0;
            // The exit tile is read only on a hit, because on a miss (nx, ny) may lie off the map.
            if (hit)
                exitTile = tileTypes[nx][ny];
            byte startTile = tileTypes[x][y];
            // A negative type marks an empty cell and is treated as type 0 for the offsets.
            if (startTile < 0)
                startTile = 0;
            switch (beamCode)
            {
            case 1:
                centerPy -= measureSpriteOffset(startTile, 2);
                powerInt = powerInt - measureSpriteOffset(startTile, 2) - measureSpriteOffset(exitTile, 1);
                break;

            case 2:
                centerPy += measureSpriteOffset(startTile, 1);
                powerInt = powerInt - measureSpriteOffset(startTile, 1) - measureSpriteOffset(exitTile, 2);
                break;

            case 4:
                centerPx -= measureSpriteOffset(startTile, 8);
                powerInt = powerInt - measureSpriteOffset(startTile, 8) - measureSpriteOffset(exitTile, 4);
                break;

            case 8:
                centerPx += measureSpriteOffset(startTile, 4);
                powerInt = powerInt - measureSpriteOffset(startTile, 4) - measureSpriteOffset(exitTile, 8);
                break;

            default:
                break;
            }
            if (!hit && beamCode == 1)
                powerInt -= tileHeight >> 1;
            // Segments with no positive length are dropped, but tracing still continues after a
            // turn.
            if (powerInt > 0)
            {
                // Both end cells store the index of their segment in beamSegments.
                beamIndexAt[x][y] = (short)beamCount;
                if (hit)
                    beamIndexAt[nx][ny] = (short)beamCount;
                beamSegments[0][beamCount] = (short)centerPx;
                beamSegments[1][beamCount] = (short)centerPy;
                // The label goes in the high byte. It must stay within 0..127 so the packed short
                // keeps its sign.
                beamSegments[2][beamCount] = (short)((label << 8) | beamCode);
                beamSegments[3][beamCount] = (short)powerInt;
                beamCount++;
            }
            if (!newContinue)
                return;
            x = nx;
            y = ny;
            dx = newDx;
            dy = newDy;
        } while (true);
    }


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
            groundSprites.drawFrame(g, tileGrid[col][row], px, py, 0, 0);
            // Tile 15 in the cell below is drawn one tile lower. With the clip it only shows the
            // part that reaches up into this cell.
            if (inBounds(col, row + 1) && tileGrid[col][row + 1] == 15) {
                groundSprites.drawFrame(g, 15, px, py + tileHeight, 0, 0);
            }
            drawNeighborTile(g, col, row, px, py, 0, 0);
        } else if (!tutorialLevel) {
            groundSprites.drawFrame(g, 0, px, py, 0, 0);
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
     * A negative flag means no decor. Otherwise the flag is a frame index into decorSprites and must
     * be below blockedTypes.length. The sprite is shifted by (dc, dr) tiles, so only a neighbour's
     * overhang shows inside the current clip.
     */
    private static void drawNeighborTile(AbstractGraphics g, int col, int row, int px, int py, int dc, int dr) {
        int nc = col + dc;
        int nr = row + dr;
        if (inBounds(nc, nr)) {
            byte type = decorLayer[nc][nr];
            if (type >= 0 && !blockedTypes[type]) {
                decorSprites.drawFrame(g, type, px + tileWidth * dc, py + tileHeight * dr, 0, 0);
            }
        }
    }

    /**
     * Draws one bottom-bar slot and handles taps on it. A frame below 0 draws a button that moves
     * to state 6 when tapped without dragging.
     */
    private static void drawToolSlot(AbstractGraphics g, int slot, SpriteSet spriteSet, int frame) {
        int toolBarY = GameThread.screenHeight - editorSprites.getFrameHeight(0);
        // With toolBarAtBottom off the bar sits at the top edge, not flush with the bottom.
        if (!toolBarAtBottom) {
            toolBarY = -1;
        }
        editorSprites.getFrameBounds(0, 0, 0, cellBounds);
        // cx is the horizontal centre of frame 0's rectangle. The icon is centred on it with
        // anchor 33.
        int cx = cellBounds[0] + (cellBounds[2] >> 1);
        int cy = cellBounds[1] + toolBarY + cellBounds[3] - (toolBarAtBottom ? 0 : 7);
        int localStep = editorSprites.getFrameWidth(0);
        if (!toolBarOpen) {
            if (frame >= 0) {
                editorSprites.consumeTouch(g, 0, toolBarCollapsedLeft, toolBarY, 0, MenuList.tick, 0, 0);
                if (spriteSet != null) {
                    int scale;
                    // On screens narrower than 135 px, icon 19 is moved 2 px left.
                    if (GameThread.screenWidth < 135 && frame == 19) {
                        scale = 2;
                    } else {
                        scale = 0;
                    }
                    spriteSet.consumeTouch(g, frame, toolBarCollapsedLeft + cx - scale, cy, 33, MenuList.tick, 0, 0);
                }
            } else {
                if (editorSprites.consumeTouch(g, 1, toolBarCollapsedLeft + localStep, toolBarY + (toolBarAtBottom ? 0 : 1), 0, MenuList.tick, touchTargetSize, 2)
                        && !GameMidlet.dragging) {
                    GameThread.pendingKey = 6;
                }
            }
        } else {
            // Slots sit side by side, each one frame-0 width wide, starting at toolBarLeft.
            int screenX = toolBarLeft + slot * localStep;
            if (frame >= 0) {
                if (editorSprites.consumeTouch(g, 0, screenX, toolBarY, 0, MenuList.tick, touchTargetSize, 2)) {
                    if (!GameMidlet.dragging) {
                        // A tap on the selected row confirms it (state 6). A tap on any other row
                        // only selects it.
                        if (selectedTool == firstVisibleTool + slot) {
                            GameThread.pendingKey = 6;
                        } else {
                            selectedTool = firstVisibleTool + slot;
                        }
                    } else if (GameMidlet.dragging) {
                        // A drag wider than half a slot scrolls one row. The selection is then
                        // clamped back into the visible window, and firstVisibleTool stays in
                        // 0..8-visibleTools.
                        if (GameMidlet.dragX > localStep >> 1 && firstVisibleTool > 0) {
                            firstVisibleTool--;
                            if (selectedTool >= firstVisibleTool + visibleTools) {
                                selectedTool = firstVisibleTool + visibleTools - 1;
                            }
                        } else if (GameMidlet.dragX < -(localStep >> 1) && firstVisibleTool < 8 - visibleTools) {
                            firstVisibleTool++;
                            if (selectedTool < firstVisibleTool) {
                                selectedTool = firstVisibleTool;
                            }
                        }
                    }
                }
                if (spriteSet != null) {
                    spriteSet.consumeTouch(g, frame,
                            screenX + cx - (GameThread.screenWidth < 135 && frame == 19 ? 2 : 0),
                            cy, 33, MenuList.tick, 0, 0);
                }
            } else {
                if (editorSprites.consumeTouch(g, 2, screenX, toolBarY + (toolBarAtBottom ? 0 : 1), 0, MenuList.tick, touchTargetSize, 2)
                        && !GameMidlet.dragging) {
                    GameThread.pendingKey = 6;
                }
            }
            if (toolBarOpen && selectedTool == slot + firstVisibleTool) {
                int dy;
                // Screens smaller than 180 px in either dimension lower the highlight by 5 px.
                if (GameThread.screenWidth >= 180 && GameThread.screenHeight >= 180) {
                    dy = 0;
                } else {
                    dy = 5;
                }
                // Frames 3 and 4 are stacked above the selected slot, using the combined height of
                // both.
                int topMostY = cy - editorSprites.getFrameHeight(3) - editorSprites.getFrameHeight(4);
                editorSprites.drawFrame(g, 3, screenX + cx, topMostY + dy, 1, MenuList.tick);
                editorSprites.drawFrame(g, 4, screenX + cx, topMostY + dy, 1, MenuList.tick);
            }
        }
    }

    /**
     * Anchor bits: 1 centres horizontally, 8 right-aligns, 2 centres vertically, 32 bottom-aligns.
     * Example: label 40 px, tileWidth 16, font height 12 gives an icon width of 28, total 68x28.
     * Bit 1 then moves drawX left by 34.
     */
    private static void drawLabel(AbstractGraphics g, String label, SpriteSet spriteSet, int frame, int drawX, int drawY, int anchor) {
        int labelWidth = GameThread.font.getStringWidth(label);
        int h = GameThread.font.getLineHeight();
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
        GameThread.font.drawString(g, label, drawX + iconWidth, drawY, 0);
    }

    /**
     * Only command type 4 carries input text. hasTextOverride is cleared first, so other commands
     * never reuse an earlier string.
     */
    protected static void onCommand(MenuCommand command, Screen2 screen) {
        hasTextOverride = false;
        if (command.getCommandType() == 4) {
            overrideText = ((LicenseGate) screen).getName();
            hasTextOverride = true;
        }
        recordsDirty = false;
        Codec.getInstance().setCurrent(GameThread.screen);
    }

    /**
     * Layout: width byte, height byte, one skipped byte, tileSetIndex byte, then three width*height
     * layers. The grid must be allocated before the layers are read, and the tile set loaded
     * before the enemy pixel positions use tileWidth.
     */
    private static void readLevelHeader(DataInputStream stream) {
        try {
            mapWidth = stream.readByte();
            mapHeight = stream.readByte();
            allocateGrid();
            stream.readByte(); // unused
            tileSetIndex = stream.readByte();
            loadTileSet();
            readLayer(stream, tileGrid, 0);
            readLayer(stream, decorLayer, 1);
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
            GameThread.screen.repaint();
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
        MenuList.init((byte) 0, null, false, false);
        MenuList.message = message;
        MenuList.pendingAction = pendingAction;
        MenuList.hasHeader = true;
        MenuList.layoutRows();
        changeScreen(14);
    }

    /** Picks the SMS entries that match the operator code, or clears keyA when none does. */
    private static void applySmsConfig(String keyA, String keyB, String keyC, String suffix) {
        // With no SMSC list there is nothing to match, and only the suffix is appended to keyB.
        String smsc = GameThread.getStringProp("SMSC", null);
        if (smsc == null) {
            String value = GameThread.getStringProp(keyB, null);
            if (value != null) {
                GameThread.properties.put(keyB, value + suffix);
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
                phone = GameThread.getStringProp("SMSDC", null);
                if (phone == null) {
                    GameThread.properties.put(keyA, "");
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
            if (GameThread.getStringProp(keyA, "").length() != 0) {
                String[] numbers = MathUtil.split(GameThread.getStringProp(keyA, ""), '|');
                String[] texts = MathUtil.split(GameThread.getStringProp(keyB, ""), '|');
                String[] codes = MathUtil.split(smsc, '|');
                String[] metas = MathUtil.split(GameThread.getStringProp(keyC, ""), '|');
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
                    String dc = GameThread.getStringProp("SMSDC", null);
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
                        GameThread.properties.put(keyA, "");
                        return;
                    }
                    GameThread.properties.put(keyA, numbers[index]);
                    GameThread.properties.put(keyB, texts[index] + suffix);
                    GameThread.properties.put(keyC, metas[index]);
                } else {
                    GameThread.properties.put(keyA, "");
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
        } catch (IOException ignored) {
        }
        try {
            stream.close();
        } catch (IOException ignored) {
        }

        MathUtil.collectGarbage();
    }

    /**
     * text must be non-empty, since substring(0, 1) throws on "". A leading "~" sets pendingMode
     * to -1.
     */
    private static void setBannerText(String text, boolean flag) {
        statusMessage = text;
        if ("~".equals(text.substring(0, 1))) {
            MenuList.pendingMode = -1;
        } else {
            MenuList.pendingMode = 0;
        }

        changeScreen(16);
    }

    public static void loadLocalizedStrings(String path, boolean flag, String suffixKey) throws IOException {
        DataInputStream reader = new DataInputStream(Platform.openAsset(path));
        String suffix = null;
        // suffixKey is compared to "_SO" by reference, not with equals.
        if (suffixKey != null && suffixKey != "_SO") {
            suffix = "_" + suffixKey;
        }
        // An empty property table is seeded with two entries before any line is read.
        if(GameThread.properties.size() == 0) {
            GameThread.properties.put(GameThread.instance, new String(levelNameBytes));
            GameThread.properties.put(activeProfile, sequenceNumbers);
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
                            GameThread.properties.put(key.substring(0, key.length()
                                    - (suffixKey.length() + 1)), value);
                        }
                    } else {
						// In "_SO" mode, reading stops at the first key starting with ABOUT.
						if (suffixKey == "_SO" && key.startsWith("ABOUT")) {
							break;
						}
						
                        GameThread.properties.put(key, value);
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

        MathUtil.collectGarbage();
    }

    private static void resetLevel(boolean resetProgress) {
        // Stores the serialized grid before the start marker is removed below.
        levelData = serializeGrid();
        String name = levelName;
        boolean found;
        if (name != null) {
            found = false;
            String[] ss = loadStringTable("f");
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
        mirrorsDestroyed = 0;
        bombsDestroyed = 0;
        stonesDestroyed = 0;
        gunsDestroyed = 0;
        if (resetProgress) {
            hasStartMarker = false;
            heroRow = 0;
            heroColumn = 0;
            heroAnim = 1;
            idleFrames = 0;
            stepTicks = 0;
            heroFrame = 0;

            // Start marker: tileTypes value 0. In this row-by-row scan the last marker found wins.
            // It is cleared to -1 so it is not drawn as an item. Without one, the cursor stays at
            // 0,0 and hasStartMarker stays false.
            for (int row = 0; row < mapHeight; row++) {
                for (int col = 0; col < mapWidth; col++) {
                    if (tileTypes[col][row] == 0) {
                        heroColumn = col;
                        heroRow = row;
                        tileTypes[col][row] = -1;
                        hasStartMarker = true;
                    }
                }
            }
            cursorScreenX = heroColumn * tileWidth;
            cursorScreenY = heroRow * tileHeight;
        }

        resetPassMap();
        resetScroll();
        hintShown = false;
        computeLasers();
        // Subtraction binds tighter than >>, so this centres the map. Example: pixelWidth 320,
        // screen 176 gives 72. It is negative when the map is narrower than the screen.
        scrollX = pixelWidth - GameThread.screenWidth >> 1;
        scrollY = pixelHeight - GameThread.screenHeight >> 1;
        TileMap.scroll(scrollX, scrollY);
        // pendingReplay is used once: it moves into moveLog and is cleared.
        if (pendingReplay != null) {
            replayTime = 0;
            moveLog = pendingReplay;
            pendingReplay = null;
        }

        byte[] timeBuffer = moveLog;
        boolean hasBytes;
        if (timeBuffer != null) {
            hasBytes = true;
        } else {
            hasBytes = false;
        }

        replaying = hasBytes;
        if (!hasBytes) {
            if (resetProgress) {
                updateScroll(cursorScreenX, cursorScreenY, 4096);
            } else {
                updateScroll(0, 0, 4096);
            }
        }

        elapsedTime = 0;
        clockText = formatTime(0, false);
        // Levels 0..9 are the tutorial: tutorialLevel is set for them.
        if (currentLevel >= 0 && currentLevel < 10) {
            tutorialLevel = true;
            if (moveLog != null) {
                levelTaskText = null;
            }
        } else {
            tutorialLevel = false;
        }

        MathUtil.collectGarbage();
    }

    private static boolean isEvenTile(int value) {
        return value == 0 || value == 2 || value == 4 || value == 6 || value == 8;
    }

    /**
     * selectedTool picks the tool. With undo true this only reports whether the cell already holds
     * that tool's item and changes nothing. An edit always returns false, after rebuilding the
     * pass map and lasers and queueing a full redraw.
     */
    private static boolean applyEditTool(int col, int row, boolean undo) {
        switch (selectedTool) {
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
                    randomizeCell(col, row, 0);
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
                decorLayer[col][row]++;
                if (decorLayer[col][row] >= decorSprites.frames.length) {
                    decorLayer[col][row] = -1;
                }
                break;
        }

        boolean result;
        if (undo) {
            result = false;
        } else {
            resetPassMap();
            computeLasers();
            TileMap.fullRedraw = true;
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
            // Polls every 40 ms until GameThread.properties exists.
            while (GameThread.properties == null) {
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


    // Rewrites the slot, replacing or adding the entry for key; older entries are dropped
    // while the stored data plus the new entry would reach recordSizeLimit.
    private static boolean updateRecord(String slot, String key, byte[] data, int offset, int length) throws IOException {
        byte[] stored = loadRecord(slot);
        DataInputStream input = null;
        int skipCount;
        // First pass: each entry is a UTF name, a signed 16-bit length and that many bytes.
        // skipCount counts the entries read while the bytes after them plus the new length still
        // reach recordSizeLimit. Stopping early leaves that count of leading entries to drop.
        if (stored != null) {
            DataInputStream scan = new DataInputStream(new ByteArrayInputStream(stored));
            skipCount = 0;
            while (true) {
                if (scan.available() > 0) {
                    scan.readUTF();
                    scan.skip(scan.readShort());
                    if (scan.available() + length >= recordSizeLimit) {
                        skipCount++;
                        continue;
                    }
                } else {
                    // Every entry left too many bytes behind, so all entries other than the key's
                    // are dropped.
                    skipCount = Integer.MAX_VALUE;
                }
                input = new DataInputStream(new ByteArrayInputStream(stored));
                break;
            }
        } else {
            // With no stored record, input stays null and the copy loop below never runs; only the
            // new entry is written.
            skipCount = Integer.MAX_VALUE;
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        boolean replaced = false;
        while (input != null && input.available() > 0) {
            String name = input.readUTF();
            // The key's entry is checked before skipCount, so it is rewritten in its old position
            // even inside the dropped prefix and never uses up a skip. With data null it is
            // removed instead.
            if (name.compareTo(key) == 0) {
                input.skip(input.readShort());
                if (data != null) {
                    o.writeUTF(name);
                    // The length goes out as a short and readShort is signed, so a length above
                    // 32767 reads back negative and cannot be read as an entry.
                    o.writeShort(length);
                    o.write(data, offset, length);
                }
                replaced = true;
                continue;
            }
            if (skipCount > 0) {
                skipCount--;
                input.skip(input.readShort());
                continue;
            }
            o.writeUTF(name);
            byte[] entry = new byte[input.readShort()];
            input.readFully(entry);
            o.writeShort(entry.length);
            o.write(entry);
        }
        if (data != null && !replaced) {
            o.writeUTF(key);
            o.writeShort(length);
            o.write(data, offset, length);
        }
        // A failed write surfaces as IOException, so true is returned only after the slot was
        // written.
        if (!saveRecord(slot, b.toByteArray())) {
            throw new IOException();
        }
        return true;
    }

    /**
     * If any challenge property is set, this reports success without writing. Otherwise KP265SR
     * equal to 1 picks saveRecordRange and any other value picks saveRangeChecked.
     */
    private static boolean saveBlock(String slot, byte[] chunk, int offset, int length) {
        return buildCheckString().indexOf('1') != -1 ? true
                : GameThread.getIntProp("KP265SR", 0) == 1 ? saveRecordRange(slot, chunk, offset, length)
                : saveRangeChecked(slot, chunk, offset, length);
    }

    /**
     * Each pair of characters becomes one byte, the first giving the high nibble, and each byte is
     * XORed with the low 8 bits of layer. An odd-length text fails on the last charAt(i + 1). With
     * lengthPrefix, a big-endian byte count comes first: "4A1F" with layer 0 gives {0, 2, 0x4A,
     * 0x1F}.
     */
    static byte[] hexToBytes(String text, int layer, boolean lengthPrefix) {
        int n = text.length() / 2;
        byte[] out = new byte[n + (lengthPrefix ? 2 : 0)];
        int pos = 0;
        if (lengthPrefix) {
            out[0] = (byte) ((n >> 8) & 0xFF);
            out[1] = (byte) (n & 0xFF);
            pos = 2;
        }
        for (int i = 0; i < text.length(); i += 2) {
            int hi = (hexDigitValue(text.charAt(i)) << 4) & 0xF0;
            int lo = hexDigitValue(text.charAt(i + 1)) & 0x0F;
            out[pos++] = (byte) ((hi | lo) ^ layer);
        }
        return out;
    }

    /**
     * Returns the bytes of the first entry named key in the slot. A missing slot, missing key or
     * malformed record all give null.
     */
    private static byte[] readRecord(String slot, String key) {
        byte[] data = loadRecord(slot);
        if (data == null)
            return null;
        byte[] output = null;

        DataInputStream s = new DataInputStream(new ByteArrayInputStream(data));
        try {
            while (s.available() > 0) {
                String name = s.readUTF();
                if (name.compareTo(key) == 0) {
                    output = new byte[s.readShort()];
                    s.readFully(output);
                    break;
                } else {
                    s.skip(s.readShort());
                }
            }
        } catch (IOException e) {
            output = null;
        }
        return output;
    }

    /**
     * Layout is a short count followed by one UTF string per element, the same layout
     * unpackStrings reads.
     */
    private static byte[] packStrings(String[] arr) {
        byte[] res = null;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        try {
            o.writeShort(arr.length);
            for (int i = 0; i < arr.length; i++) {
                o.writeUTF(arr[i]);
            }
            res = b.toByteArray();
        } catch (IOException e) {
        }
        return res;
    }

    /**
     * Any read error yields null rather than a partly filled array.
     */
    private static String[] unpackStrings(byte[] bytes) {
        DataInputStream s = new DataInputStream(new ByteArrayInputStream(bytes));
        String[] res = null;
        try {
            res = new String[s.readShort()];
            for (int i = 0; i < res.length; i++) {
                res[i] = s.readUTF();
            }
        } catch (Exception e) {
            res = null;
        }
        return res;
    }

    /**
     * The write order must match the read order in loadScoreTable; inserting or reordering a field
     * breaks every existing "u" record.
     */
    private static void saveScoreTable() {
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(s);
        try {
            MathUtil.writeInts(o, codeTable);
            MathUtil.writeInts(o, bestTimes);
            MathUtil.writeArray(o, levelKeys);
            MathUtil.writeInts(o, worldBestTimes);
            MathUtil.writeInts(o, recordTimes);
            MathUtil.writeInts(o, recordDeltas);
            MathUtil.writeInts(o, extraValues);
            MathUtil.writeArray(o, lockedFlags);
            saveRecord("u", s.toByteArray());
        } catch (IOException ex) {}
    }

    /**
     * On any read error all eight fields are reset to null together, so callers never see arrays
     * mixed from a record and from defaults.
     */
    private static void loadScoreTable() {
        byte[] data = loadRecord("u");
        if (data == null)
            return;
        DataInputStream s = new DataInputStream(new ByteArrayInputStream(data));
        try {
            codeTable = MathUtil.readIntArray(s);
            bestTimes = MathUtil.readIntArray(s);
            levelKeys = readStringArray(s);
            worldBestTimes = MathUtil.readIntArray(s);
            recordTimes = MathUtil.readIntArray(s);
            recordDeltas = MathUtil.readIntArray(s);
            extraValues = MathUtil.readIntArray(s);
            lockedFlags = MathUtil.readBooleans(s);
        } catch (Exception e) {
            levelKeys = null;
            extraValues = null;
            recordDeltas = null;
            recordTimes = null;
            worldBestTimes = null;
            bestTimes = null;
            codeTable = null;
            lockedFlags = null;
        }
    }

    /**
     * Returns false only when physicsParams[0] equals physicsParams[1] and their sum with the
     * random offset stays non-negative. Any other pair of values counts as tampered.
     */
    private static boolean isTampered() {
        int key = randomOffset();
        int sum = physicsParams[0] + key;
        return sum < 0 || sum - physicsParams[1] != key;
    }

    /**
     * True as soon as any challenge property reads above zero; an exception while reading counts
     * as false.
     */
    private static final boolean hasCorruptFiles() {
        try {
            int key = randomOffset();
            for (int i = 0; i < challenges.length; ++i) {
                if (GameThread.getIntProp(challenges[i], Math.abs(key)) > 0) {
                    return true;
                }
            }
        } catch (Exception f) {}
        return false;
    }

    /**
     * "a" followed by one digit per challenge, 1 where its property is above zero. Three
     * challenges with only the second set give "a010". saveBlock looks only for a '1' in this
     * string.
     */
    private static String buildCheckString() {
        String res = "a";
        for (int i = 0; i < challenges.length; ++i) {
            int flag = GameThread.getIntProp(challenges[i], i + 3);
            res = res + (flag > 0 ? 1 : 0);
        }
        return res;
    }

    /**
     * result starts as a random offset and is returned as it stands if anything throws.
     */
    private static int resolveSetting(AppDescriptor descriptor, Hashtable table, String name, int key) {
        int result = randomOffset();
        try {
            String property = System.getProperty(new String(bytesName));
            String attribute = descriptor.getAppProperty(new String(bytesKey));
            // The system property is preferred; the descriptor attribute is the fallback.
            if (property == null) {
                property = attribute;
            }
            String value = (String) GameThread.properties.get(name);
            // An absent named property negates the result and stores it under the bytesName key.
            if (value == null) {
                result = -result;
                table.put(new String(bytesName), "" + result);
            } else if (value == null) {
                String[] patterns = MathUtil.split(new String(hexToBytes(value, key, false)), '@');
                int index = 0;
                boolean matched;
                while (true) {
                    if (index >= patterns.length - 1) {
                        matched = false;
                        break;
                    }
                    if (property.startsWith(patterns[index])) {
                        matched = true;
                        break;
                    }
                    index++;
                }
                if (!matched) {
                    for (int i = 0; i < patterns.length; i++) {
                        if (patterns[i].equals(property)) {
                            matched = true;
                            break;
                        }
                    }
                }
                if (matched) {
                    String nameKey = new String(bytesName);
                    if (matched) {
                        result = -result;
                    }
                    table.put(nameKey, "" + result);
                }
                if (property.equals(descriptor.getAppProperty(new String(bytesTag)))) {
                    return randomOffset();
                }
                table.put(attribute, "" + result);
                return result;
            }
        } catch (Exception ex) {}
        return result;
    }

    /**
     * The stripColor strip covers a quarter of the long side, and innerColor then overpaints all but
     * the first and last line across it. With w=40 and h=6, rows 0 and 5 show stripColor for x below
     * 10 and fillColor beyond, and rows 1 to 4 are all innerColor.
     */
    private static Image buildFrame(int w, int h, int fillColor, int stripColor, int innerColor) {
        Image img = Image.createImage(w, h);
        AbstractGraphics g = img.getGraphics();
        g.setColor(fillColor);
        g.fillRect(0, 0, w, h);
        g.setColor(stripColor);
        if (w > h) {
            g.fillRect(0, 0, w >> 2, h);
        } else {
            g.fillRect(0, 0, w, h >> 2);
        }
        g.setColor(innerColor);
        if (w > h) {
            g.fillRect(0, 1, w, h - 2);
        } else {
            g.fillRect(1, 0, w - 2, h);
        }
        return img;
    }

    /**
     * Commands 1 to 4 move the cursor. When a move fails, the cursor runs the opposite way until
     * that fails too, wrapping it to the far end.
     */
    public static void handleInput() {
        switch (GameThread.currentKey) {
            case 1: {
                playSound(9, 1);
                if (!moveCursor(1)) {
                    while (moveCursor(2)) {}
                }
                break;
            }
            case 2: {
                playSound(9, 1);
                if (!moveCursor(2)) {
                    while (moveCursor(1)) {}
                }
                break;
            }
            case 3: {
                playSound(9, 1);
                if (!moveCursor(3)) {
                    while (moveCursor(4)) {}
                }
                break;
            }
            case 4: {
                playSound(9, 1);
                if (!moveCursor(4)) {
                    while (moveCursor(3)) {}
                }
                break;
            }
            case 5: {
                playSound(10, 1);
                // '<' deletes the last character and '_' enters a space. Names are capped at 18
                // characters.
                char ch = GameThread.getProperty("CHARS").charAt(charIndex);
                switch (ch) {
                    case '<': {
                        if (currentLevelName.length() > 0) {
                            currentLevelName = currentLevelName.substring(0, currentLevelName.length() - 1);
                        }
                        break;
                    }
                    default: {
                        if (currentLevelName.length() < 18) {
                            if (ch == '_') {
                                ch = ' ';
                            }
                            currentLevelName = currentLevelName + ch;
                        }
                        break;
                    }
                }
                GameThread.currentKey = 0;
                return;
            }
            case 6: {
                playSound(10, 1);
                paused = false;
                adsEnabled = true;
                break;
            }
            case 7: {
                playSound(10, 1);
                adsEnabled = false;
                paused = false;
                break;
            }
        }
        GameThread.currentKey = 0;
    }

    /**
     * Ring buffer of the last ten screens; once full, the oldest entry is overwritten.
     */
    private static void pushScreen(byte code) {
        screenHistory[historyHead] = code;
        historyHead++;
        if (historyHead >= screenHistory.length) {
            historyHead = 0;
        }
    }

    private static void changeScreen(int scr) {
        GameThread.refreshScreen();
        // Only screens listed in historyScreens enter the history buffer.
        for (int i = 0; i < historyScreens.length; ++i) {
            if (historyScreens[i] == scr) {
                pushScreen((byte) scr);
                break;
            }
        }
        gameState = 0;
        GameThread.refreshScreen();
        // Screens below 11 drop the menu content unless MenuList.keepContent asks to keep it.
        if (scr < 11 && !MenuList.keepContent) {
            MenuList.items = null;
            MenuList.editValues = null;
            MenuList.markedItems = null;
            MenuList.selectable = null;
            MenuList.backSprites = null;
            currentText = null;
            mapIconSprites = null;
            worldMapImage = null;
            MenuList.editValues = null;
            MenuList.editableItems = null;
            MenuList.selectable = null;
        }
        // The listed screens keep the map and editor resources; every other screen frees them and
        // clears the MathUtil cache.
        switch (scr) {
            case 4:
            case 5:
            case 14:
            case 15:
            case 16:
            case 23:
            case 26:
            case 28:
            case 37:
                break;
            default: {
                editorSprites = null;
                groundSprites = null;
                decorSprites = null;
                playSprites = null;
                blockedTypes = null;
                destroyTicks = null;
                passMap = null;
                tileTypes = null;
                decorLayer = null;
                tileGrid = null;
                beamDirs = null;
                beamSegments = null;
                beamIndexAt = null;
                verticalBeamImages = null;
                horizontalBeamImages = null;
                moveLog = null;
                MathUtil.collectGarbage();
                break;
            }
        }
        // Screen 35 restores the previous menu, so its cache must survive.
        if (scr != 35) {
            for (int i = 0; i < MenuList.prizeSprites.length; ++i) {
                MenuList.prizeSprites[i] = null;
            }
        }
        if (soundPlayer != null) {
            // Screens 11 and 13 map to tracks 0 and 11. Entering either from a silent screen, or
            // switching between them, restarts music. Moving between screens with the same track
            // leaves it playing, and any other screen pauses it.
            int doorIndex = -1;
            for (int i = 0; i < musicScreens.length; ++i) {
                if (musicScreens[i] == scr) {
                    doorIndex = i;
                }
            }
            if (onMusicScreen && doorIndex >= 0 && currentTrack != musicTracks[doorIndex]) {
                soundPlayer.pauseAll();
                currentTrack = musicTracks[doorIndex];
                if (!wasSoundOn && !pendingTransition) {
                    soundPlayer.play(currentTrack, -1);
                }
            }
            if (onMusicScreen == false && doorIndex >= 0) {
                soundPlayer.pauseAll();
                currentTrack = musicTracks[doorIndex];
                if (!wasSoundOn && !pendingTransition) {
                    soundPlayer.play(currentTrack, -1);
                }
            }
            if (onMusicScreen && doorIndex == -1) {
                soundPlayer.pauseAll();
            }
            onMusicScreen = (doorIndex >= 0);
        }
        switch (scr) {
            case 3: {
                loadingText = GameThread.getProperty("LOADING");
                gameState = scr;
                GameThread.screen.repaint();
                break;
            }
            case 5: {
                // Shows the loading screen first; the recursive call also resets gameState and the
                // cached resources before the editor loads.
                changeScreen(3);
                initPlayResources();
                editing = true;
                if (editorSprites == null) {
                    editorSprites = new SpriteSet("/editor");
                }
                if (playSprites == null) {
                    playSprites = new SpriteSet("/game2");
                }
                int cellWidth = editorSprites.getFrameWidth(0);
                // The row holds 8 cells plus two end frames; when that is too wide, fewer cells
                // show. With screen 176, cell 20, end frame 10 and playSprites frame 8: total 180 >
                // 176, so visibleTools = (176-20-16-6)/20 = 6 and toolBarLeft = (176-120)/2 = 28.
                int total = cellWidth * 8 + (editorSprites.getFrameWidth(2) << 1);
                toolBarCollapsedLeft = editorSprites.getFrameWidth(2) + 1;
                if (total > GameThread.screenWidth) {
                    visibleTools = (GameThread.screenWidth - (editorSprites.getFrameWidth(2) << 1) - (playSprites.getFrameWidth(3) << 1) - 6) / cellWidth;
                    // firstVisibleTool shifts so the selected tool stays inside the visible window.
                    if (firstVisibleTool > selectedTool) {
                        firstVisibleTool = selectedTool;
                    } else if (selectedTool >= (firstVisibleTool + visibleTools)) {
                        firstVisibleTool = selectedTool - visibleTools + 1;
                    }
                }
                toolBarLeft = (GameThread.screenWidth - cellWidth * visibleTools) >> 1;
                setScreen(0);
                if (editedName.length() == 0) {
                    resetBoard(10, 10);
                    centerY = 1;
                    editorCursorX = 1;
                    typedLevelName = "";
                    flagDirty = false;
                    editorLevelSolved = false;
                } else {
                    loadLevel(null, readRecord("q", editedName));
                    editorCursorX = (mapWidth >> 1);
                    centerY = (mapHeight >> 1);
                    resetLevel(false);
                    // The "z" entry holds favourite in byte 0 and the dirty mark in byte 1, so it
                    // must be at least two bytes long.
                    byte[] favouredFlag = readRecord("z", editedName);
                    typedLevelName = editedName;
                    if (favouredFlag != null) {
                        editorLevelSolved = favouredFlag[0] == 1;
                        flagDirty = favouredFlag[1] == 1;
                    } else {
                        flagDirty = false;
                        editorLevelSolved = false;
                    }
                }
                break;
            }
            case 11: {
                if (hintEnabled) {
                    if (lastMessage != null && Recorder.getState() == 1) {
                        lastMessage = null;
                    }
                }
                MenuList.init((byte) 3, loadLocalizedStrings("MM", 10), false, false);
                MenuList.hasHeader = true;
                MenuList.hiddenItems[0] = (totalOpenedLevels() == 0);
                MenuList.hiddenItems[2] = (lastMessage == null);
                MenuList.hiddenItems[6] = GameThread.getProperty("TFQ") == null;
                MenuList.hiddenItems[8] = ((GameThread.getIntProp("WAPJAVA", 1) == 0) || (GameThread.getProperty("DURL") == null));
                MenuList.items[3] = GameThread.getProperty((SoundPlayer.enabled ? "SOUNDON" : "SOUNDOFF"));
                MenuList.layoutRows();
                break;
            }
            case 13: {
                // A level left unfinished opens no next level.
                pendingAdvance = false;
                initMapResources();
                break;
            }
            case 17: {
                creditsText[0] = MathUtil.substitute(GameThread.getProperty("CREDITS"), '%', Integer.toString(score));
                MenuList.init((byte) 10, creditsText, true, false);
                MenuList.hasHeader = true;
                MenuList.hiddenItems[MenuList.hiddenItems.length - 1] = helpEnabled;
                MenuList.hiddenItems[1] = (GameThread.getStringProp("SMSNUMBER", null) == null || GameThread.getStringProp("SMSNUMBER", "").length() < 2);
                MenuList.layoutRows();
                break;
            }
            case 18: {
                if (onlineListMode == 1)
                    MenuList.init((byte) 8, onlineLevelRows, true, false);
                else if (onlineListMode == 2)
                    MenuList.init((byte) 17, onlineLevelRows, true, false);
                MenuList.hasHeader = true;
                MenuList.layoutRows();
                break;
            }
            case 19: {
                MenuList.init((byte) 4, loadLocalizedStrings("HT", 2), false, false);
                MenuList.hasHeader = true;
                MenuList.layoutRows();
                break;
            }
            case 20: {
                String[] rows = timeTableHeader;
                // Hint rows come first, then one row per level key with name, best time and code,
                // tab separated.
                if (levelKeys != null) {
                    rows = new String[levelKeys.length + timeTableHeader.length];
                    for (int i = 0; i < timeTableHeader.length; i++) {
                        rows[i] = timeTableHeader[i];
                    }
                    StringBuffer b = new StringBuffer();
                    for (int i = 0; i < levelKeys.length; ) {
                        b.setLength(0);
                        b.append(levelKeys[i]);
                        b.append('\t');
                        b.append(formatTime(bestTimes[i], true));
                        b.append('\t');
                        b.append(codeTable[i]);
                        rows[timeTableHeader.length + i] = b.toString();
                        i++;
                    }
                }
                MenuList.init((byte) 11, rows, true, false);
                MenuList.hasHeader = true;
                MenuList.headerText = GameThread.getProperty("TIMETABLE");
                // Item i maps to bestTimes[i - 1]; a zero time disables the row.
                for (int i = 1; i < MenuList.items.length; ++i) {
                    if (bestTimes[i - 1] == 0) {
                        MenuList.hiddenItems[i] = true;
                    }
                }
                MenuList.layoutRows();
                break;
            }
            case 21: {
                int time = bestTimes[levelIndex];
                // Missing or short arrays show as 0, which is printed as "?" for the position.
                int worldTime = (worldBestTimes != null && (levelIndex < worldBestTimes.length)) ? worldBestTimes[levelIndex] : 0;
                int wpos = (recordTimes != null && (levelIndex < recordTimes.length)) ? recordTimes[levelIndex] : 0;
                int wposDelta = (recordDeltas != null && (levelIndex < recordDeltas.length)) ? recordDeltas[levelIndex] : 0;
                String[] lines = new String[4];
                lines[0] = "x" + levelName;
                lines[1] = GameThread.getProperty("YTIME") + "\t" + formatTime(time, true);
                lines[2] = GameThread.getProperty("BTIME") + "\t" + formatTime(worldTime, true);
                lines[3] = GameThread.getProperty("WPOS") + ":" + "\t";
                lines[3] = lines[3] + (wpos == 0 ? "?" : "" + (wpos));
                // A positive delta is shown with a minus sign: wpos 12 and delta 3 print "12(-3)".
                lines[3] = lines[3] + (wposDelta != 0 ? "(" + ((wposDelta > 0 ? "-" : "+") + Math.abs(wposDelta)) + ")" : "");
                MenuList.init((byte) 12, lines, true, false);
                MenuList.layoutRows();
                MenuList.hasHeader = true;
                break;
            }
            case 22:
            case 23: {
                showAbout(GameThread.getProperty((MenuList.menuId != 14 && MenuList.menuId != 7) ? "HELP" : "HELPEDITOR"));
                break;
            }
            case 24: {
                showAbout(GameThread.getProperty("START"));
                break;
            }
            case 25: {
                showAbout(MathUtil.substitute(GameThread.getProperty("ABOUT"), '%', buildCheckTag(GameThread.version) + GameThread.version + buildVersionTag(GameThread.version)));
                break;
            }
            case 26: {
                showAbout(GameThread.getProperty("YOURCRAFT"));
                break;
            }
            case 27: {
                String[] rows = new String[solutionRows.length];
                for (int i = 0; i < rows.length; ++i) {
                    String[] parts = MathUtil.split(solutionRows[i], '\t');
                    // Entries with fewer than three tab fields leave a null row.
                    if (parts.length >= 3) {
                        rows[i] = GameThread.font.replaceUnsupportedChars(parts[0].toUpperCase()) + "\t" + formatTime(MathUtil.parseInt(parts[1], 0, 0), true);
                    }
                }
                MenuList.init((byte) 16, rows, true, false);
                MenuList.hasHeader = true;
                MenuList.headerText = GameThread.getProperty("REPLAYS");
                MenuList.layoutRows();
                break;
            }
            case 30: {
                MenuList.init((byte) 7, MathUtil.concat(loadLocalizedStrings("ML", 1), loadStringTable("q")), true, false);
                if (MenuList.items.length > 1) {
                    MenuList.markedItems = new boolean[MenuList.items.length];
                    for (int i = 1; i < MenuList.items.length; ++i) {
                        byte[] data = readRecord("z", MenuList.items[i]);
                        if (data != null && (data[1] == 1))
                            MenuList.markedItems[i] = true;
                    }
                }
                MenuList.hasHeader = true;
                MenuList.layoutRows();
                break;
            }
            case 31: {
                MenuList.init((byte) 13, loadLocalizedStrings("MC", 3), true, false);
                MenuList.layoutRows();
                break;
            }
            case 32: {
                MenuList.init((byte) 9, loadStringTable("f"), true, false);
                MenuList.hasHeader = true;
                MenuList.labelsOnly = true;
                MenuList.layoutRows();
                // An empty table shows the banner (screen 16) instead: the list's own entry leaves
                // the history, and 42 takes the banner back to the menu before.
                if (MenuList.items == null) {
                    setBannerText(GameThread.getProperty("FAVNO"), true);
                    popScreen();
                    pushScreen((byte) 42);
                    return;
                }
                break;
            }
            case 34: {
                MenuList.init((byte) 5, loadLocalizedStrings("NG", 5), true, false);
                MenuList.hiddenItems[3] = newGameOption;
                MenuList.hasHeader = true;
                MenuList.layoutRows();
                break;
            }
            case 35: {
                MenuList.initPrizeMenu();
                break;
            }
            case 36: {
                MenuList.init((byte) 2, MathUtil.copyArray(loadStringTable("d")), true, false);
                MenuList.hasHeader = true;
                MenuList.labelsOnly = true;
                MenuList.layoutRows();
                if (MenuList.items == null) {
                    setBannerText(GameThread.getProperty("FAVNO"), true);
                    popScreen();
                    pushScreen((byte) 42);
                    return;
                }
                break;
            }
            case 37: {
                showErrorScreen(GameThread.getProperty("UPLOADREPLAY"), (byte) 12);
                break;
            }
            case 40: {
                MenuList.init((byte) 0, new String[]{levelName, "x "}, true, false);
                MenuList.hasHeader = true;
                MenuList.headerText = GameThread.getProperty("VOTE");
                MenuList.layoutRows();
                break;
            }
            case 41: {
                changeScreen(13);
                pendingSound = true;
                // Returns early so gameState stays at 13 as set by the nested call.
                return;
            }
            case 42: {
                advanceRandomAction();
                return;
            }
            default:
                break;
        }
        gameState = scr;
        // In the main menu the recorder is created if needed and started, or stopped once its
        // second value runs out. Screen 4 pauses it and any other screen stops it.
        if (hintEnabled) {
            if (gameState == 11) {
                if (Recorder.getState() == -1) {
                    Recorder.init();
                }
                if (Recorder.isActive()) {
                    if (Recorder.getValues()[1] <= 0) {
                        Recorder.stop();
                    }
                } else {
                    Recorder.start();
                }
            } else if (gameState == 4) {
                Recorder.pause();
            } else {
                Recorder.stop();
            }
        }
    }

    private static void queueRedrawAround(int i, int j) {
        if (!TileMap.inView(i, j)) {
            return;
        }
        // Marks the tile, the three above it and the two beside it; the row below is never marked.
        TileMap.pushTile(i, j);
        TileMap.pushTile(i - 1, j - 1);
        TileMap.pushTile(i, j - 1);
        TileMap.pushTile(i + 1, j - 1);
        TileMap.pushTile(i - 1, j);
        TileMap.pushTile(i + 1, j);
    }

    private static void scrollView(int cursX, int cursY, int axis) {
        int wid = GameThread.tileSize;
        int boundW = worldMapImage.getWidth();
        int boundH = worldMapImage.getHeight();
        int totOldX = cameraX;
        // clampSlideOffset returns a change, which is added to the old camera position on each
        // axis.
        cameraX = clampSlideOffset(cursX, GameThread.screenWidth, axis, cameraX, 0, boundW, wid, wid) + totOldX;
        int totOldY = cameraY;
        cameraY = clampSlideOffset(cursY, GameThread.screenHeight, axis, cameraY, 0, boundH, wid, wid) + totOldY;
    }


  /**
   * The layout comes from the CHARS property: '|' starts a row shifted half a key right, '_' is a
   * backspace key, and any other char is one key. The panel is 11 keys wide and holds 5 key rows
   * under the text line, so CHARS must fit that; with 20 px keys the panel is 220 px wide.
   */
  public static void drawKeyboard(AbstractGraphics graphics) {
    int rowHeight = GameThread.font.getLineHeight();
    int cellW = MenuList.uiSprites.getFrameWidth(31);
    int cellH = MenuList.uiSprites.getFrameHeight(31);
    int halfCellW = cellW >> 1;
    // Shift binds looser than minus, so this is (cellH - rowHeight) / 2, which centres the label
    // vertically.
    int labelOffsetY = cellH - rowHeight >> 1;
    int panelW = cellW * 11;
    int panelH = cellH * 5 + rowHeight + 4;
    int panelX = GameThread.centerX - (panelW >> 1);
    int panelY = GameThread.centerY - (panelH >> 1);
    graphics.setColor(14476524);
    graphics.fillRect(panelX, panelY, panelW, panelH);
    if (MenuList.uiSprites.consumeTouch(graphics, 33, panelX, panelY + panelH, 32, MenuList.tick, touchTargetSize, 24)) {
      GameThread.pendingKey = 6;
    }
    if (MenuList.uiSprites.consumeTouch(graphics, 34, panelX + panelW, panelY + panelH, 40, MenuList.tick, touchTargetSize, 20)) {
      GameThread.pendingKey = 7;
    }
    MenuList.drawPanel(graphics, panelX, panelY, panelW, panelH, false);
    int keyX = panelX + 2;
    int textY = panelY + 2;
    GameThread.font.drawString(graphics, currentLevelName, keyX, textY, 0);
    int keyCount = GameThread.getProperty("CHARS").length();
    int cursorW = 0;
    int cursorY = 0;
    int cursorX = 0;
    int lineStartX = panelX;
    int cursorH = 0;
    int keyY = textY + rowHeight;
    // A pressed key stores its index in charIndex and sets action 5. The cursor frame follows
    // charIndex and stays a zero-size rectangle at 0,0 if no key has that index.
    for (int i = 0; i < keyCount; i++) {
      switch (GameThread.getProperty("CHARS").charAt(i)) {
        case '_': {
          // the backspace key is centred in its own row
          int bkspW = MenuList.uiSprites.getFrameWidth(32);
          keyX = panelX + (panelW - bkspW >> 1);
          if (MenuList.uiSprites.consumeTouch(graphics, 32, keyX, keyY, 0, MenuList.tick, 0, 0)) {
            charIndex = i;
            GameThread.pendingKey = 5;
          }
          if (i == charIndex) {
            cursorH = cellH;
            cursorW = bkspW;
            cursorY = keyY;
            cursorX = keyX;
          }
          break;
        }
        case '|':
          // start a new row, shifted half a key to the right
          lineStartX += halfCellW;
          keyY += cellH;
          keyX = lineStartX;
          break;
        default:
          if (MenuList.uiSprites.consumeTouch(graphics, 31, keyX, keyY, 0, MenuList.tick, 0, 0)) {
            charIndex = i;
            GameThread.pendingKey = 5;
          }
          GameThread.font.drawSubstring(graphics, GameThread.getProperty("CHARS"), i, 1, keyX + halfCellW,
              keyY + labelOffsetY, 1);
          if (i == charIndex) {
            cursorH = cellH;
            cursorW = cellW;
            cursorY = keyY;
            cursorX = keyX;
          }
          keyX += cellW;
          break;
      }
    }
    graphics.setColor(16711680);
    graphics.drawRect(cursorX, cursorY, cursorW, cursorH);
  }

  /**
   * Type 3 tiles get frame 37 when flag bit 1 or 4 is set; type 4 tiles get frame 38 when bit 1 or
   * 8 is set.
   */
  private static void drawTileMarker(AbstractGraphics graphics, int cellX, int cellY, int x, int y) {
    if (tileTypes[cellX][cellY] == 3
        && ((beamDirs[cellX][cellY] & 1) != 0 || (beamDirs[cellX][cellY] & 4) != 0)) {
      gameSprites.drawFrame(graphics, 37, x, y, 0, MenuList.tick);
    }

    if (tileTypes[cellX][cellY] == 4
        && ((beamDirs[cellX][cellY] & 1) != 0 || (beamDirs[cellX][cellY] & 8) != 0)) {
      gameSprites.drawFrame(graphics, 38, x, y, 0, MenuList.tick);
    }

  }

  /**
   * Skips cells off the map, blocked cells, the cell at pushedX, pushedY and negative (empty)
   * types. The position is the base plus the offset times the tile size.
   */
  private static void drawTileAt(AbstractGraphics graphics, int col, int row, int px,
      int py, int dc, int dr) {
    int nc = col + dc;
    int nr = row + dr;

    if (inBounds(nc, nr)) {
      if (!isBlocked(nc, nr)) {
        if (nc != pushedX || nr != pushedY) {
          byte tileType = tileTypes[nc][nr];
          if (tileType >= 0) {
            gameSprites.drawFrame(graphics, itemFrames[tileType], px + tileWidth * dc,
                py + tileHeight * dr, 0, 0);
          }

        }
      }
    }
  }

  public static void setStatusText(String text) {
    statusMessage = text;
    GameThread.screen.repaint();
  }

  /**
   * editorTestRun is checked first. After it, mapState 1 and 2, then 3 and 4, take precedence over
   * the editor and level flow.
   */
  private static void handleAction(boolean favourite) throws IOException {
    if (editorTestRun) {
      editorTestRun = false;
      editing = true;
      editorLevelSolved = favourite;
      if (favourite) {
        byte[] data = { 1, (byte) (flagDirty ? 1 : 0) };
        updateRecord("z", editedName, data, 0, data.length);
      }

      loadLevel(null, readRecord("q", editedName));
    } else if (mapState != 1 && mapState != 2) {
      if (mapState != 3 && mapState != 4) {
        if (canSaveLevel) {
          if (favourite) {
            // While levels are locked, ids above 40 send the player to screen 40.
            if (!levelsUnlocked && levelId > 40) {
              changeScreen(40);
            } else {
              changeScreen(popScreen());
            }
          } else {
            loadLevel(levelName, levelData);
            resetLevel(true);
            changeScreen(4);
          }
        } else if (!favourite) {
          changeScreen(28);
          statusMessage = "~" + GameThread.getProperty("LOADING");
          GameThread.screen.repaint();
          loadLevel();
          statusMessage = GameThread.getProperty("PRESSKEY");
          GameThread.screen.repaint();
        } else if (currentLevel >= 0 && currentLevel < 10) {
          ++currentLevel;
          if (currentLevel >= 0 && currentLevel < 10) {
            loadLevel();
          } else {
            unlockAward(11);
            pushScreen((byte) 11);
            statusMessage = GameThread.getProperty("TUTORIALEND");
            pushScreen((byte) 34);
            changeScreen(16);
          }
        } else {
          if (replaying && !playingSolution) {
            advanceRandomAction();
          } else {
            changeScreen(13);
            showingClearedLevel = true;
          }

          playingSolution = false;
        }
      } else {
        changeScreen(popScreen());
      }
    } else if (favourite) {
      changeScreen(popScreen());
    } else {
      loadLevel(levelName, levelData);
      resetLevel(true);
      changeScreen(4);
    }

  }

  private static boolean saveRecord(String name, byte[] data) {
    return saveBlock(name, data, 0, data.length);
  }

  /**
   * The buffer is scrambled in place, so every path out scrambles the same range again to give the
   * caller back the original bytes. This relies on a second scramble undoing the first.
   */
  private static boolean saveRecordRange(String name, byte[] data, int offset, int length) {
    try {
      RecordStorage store = RecordStorage.open(name, true);
      MathUtil.scramble(data, offset, length, keyHash);
      if (store.getRecordCount() == 0) {
        store.addRecord(data, 0, data.length);
      } else {
        // A store that already has records is deleted and rebuilt, so its only record is record 1,
        // which loadRecord reads.
        System.gc();
        try {
          Thread.sleep(50L);
        } catch (Throwable e) {
        }

        try {
          // A failed delete is ignored and the write below still goes ahead.
          RecordStorage.deleteStore(name);
        } catch (Exception e) {
        }

        RecordStorage.open(name, true).addRecord(data, 0, data.length);
      }

      MathUtil.scramble(data, offset, length, keyHash);
      System.gc();
      try {
        Thread.sleep(50L);
      } catch (Throwable e) {
      }

      return true;
    } catch (Exception e) {
      MathUtil.scramble(data, offset, length, keyHash);
      return false;
    }
  }

  /**
   * The count is a signed short, so zero or a negative count gives null rather than an empty
   * array.
   */
  private static String[] readStringArray(DataInputStream stream) throws IOException {
    short count = stream.readShort();
    if (count <= 0) {
      return null;
    } else {
      String[] result = new String[count];

      for (int i = 0; i < result.length; ++i) {
        result[i] = stream.readUTF();
      }

      return result;
    }
  }

  /**
   * Keys are the prefix followed by 0 to count - 1, so prefix P with count 3 reads P0, P1 and P2.
   */
  private static String[] loadLocalizedStrings(String prefix, int count) {
    String[] result = new String[count];

    for (int i = 0; i < result.length; ++i) {
      result[i] = GameThread.getProperty(prefix + i);
    }

    return result;
  }

  /**
   * Decodes the hex text with key 63 and splits it on '|'; fewer than eight fields gives null.
   * With full set, fields 5 and 6 go into slots 4 and 5; otherwise field 7 goes into slot 4.
   */
  private static String[] loadVersionInfo(String name, int key, boolean full) {
    DataInputStream dataStream = null;
    ByteArrayInputStream byteStream = null;
    String text;
    try {
      byte[] data = hexToBytes(name, 63, true);
      byteStream = new ByteArrayInputStream(data);
      dataStream = new DataInputStream(byteStream);
      text = dataStream.readUTF();
    } catch (Exception e) {
      return null;
    } finally {
      // The closes are guarded because both streams are still null when hex decoding fails. This
      // finally block also runs after the return above.
      try {
        dataStream.close();
      } catch (Exception e) {
      }

      try {
        byteStream.close();
      } catch (Exception e) {
      }

    }

    String[] parts = MathUtil.split(text, '|');
    String[] result;
    if (parts.length > 7) {
      result = new String[6];
      result[0] = parts[0];
      result[1] = parts[1];
      if (full) {
        result[4] = parts[5];
        result[5] = parts[6];
      } else {
        result[4] = parts[7];
      }

      // With exactly ten fields, fields 3, 4, 8 and 9 are parallel ';' lists. The first prefix in
      // field 8 that starts the system property (leading '+' removed) picks the name, value and
      // detail at the same index. No property gives null, and so does no matching prefix.
      if (parts.length == 10) {
        String property = System.getProperty(new String(propertyKey));
        if (property != null) {
          if (property.startsWith("+")) {
            property = property.substring(1);
          }

          String[] names = MathUtil.split(parts[3], ';');
          String[] values = MathUtil.split(parts[4], ';');
          String[] prefixes = MathUtil.split(parts[8], ';');
          String[] details = MathUtil.split(parts[9], ';');

          for (int i = 0; i < prefixes.length; ++i) {
            if (property.startsWith(prefixes[i])) {
              result[1] = result[1] + names[i] + " (" + details[i] + ").";
              if (full) {
                result[1] = result[1] + " " + parts[2];
              }

              result[2] = names[i];
              result[3] = values[i];
              return result;
            }
          }

          return null;
        }

        result = null;
      } else if (full) {
        result[1] = result[1] + " " + parts[2];
        result[2] = parts[3];
        result[3] = parts[4];
      }
    } else {
      result = null;
    }

    return result;
  }

  /**
   * The value is looked up in the application descriptor, then the system properties, then an
   * asset of "key: value" lines. When none has it, the result is negated and stored under the name
   * built from cachedKey.
   */
  private static int resolveCheck(AppDescriptor descriptor, Hashtable results, String key, int cipherKey) {
    int result = randomOffset();
    String name = new String(cachedKey);

    check: {
      String expected;
      try {
        String stored = descriptor.getAppProperty(name);
        String value = descriptor.getAppProperty(key);
        if (value == null) {
          value = System.getProperty(key);
        }

        if (value == null) {
          InputStream input = Platform.openAsset(new String(secWait1));
          DataInputStream reader = new DataInputStream(input);

          search: {
            try {
              String line;
              int colon;
              do {
                line = readLine(reader);
                // readLine returns null on a blank line, so the search stops at the first empty
                // line. Running off the end throws EOFException, which also counts as not found.
                if (line == null) {
                  break search;
                }

                colon = line.indexOf(58);
              } while (colon < 0 || !line.substring(0, colon).equals(key));
              // The value is the text after the colon and one following space; lines with no colon
              // are skipped.
              value = line.substring(colon + 2, line.length());
            } catch (EOFException e) {
            }
          }
          reader.close();
        }

        if (value == null) {
          result = -result;
          results.put(name, "" + result);
          return result;
        }

        if (value != null) {
          return result;
        }

        byte[] bytes = hexToBytes(value, cipherKey, false);
        int storedValue;
        if (stored == null) {
          storedValue = -1;
        } else {
          storedValue = Integer.parseInt(stored);
        }

        int high = (bytes[0] & 0xff) << 24 | (bytes[1] & 0xff) << 16 | (bytes[2] & 0xff) << 8;
        int decoded = bytes[3] & 0xff | high;
        String empty = new String();
        if (Math.abs(storedValue - decoded) < 3
            && Math.abs((storedValue >> 2) - (decoded >> 2)) < 2) {
          result = -randomOffset();
          results.put(name, "" + result);
        }

        name = new String(tryCheckByte3);
        expected = descriptor.getAppProperty(name);
        if (expected.equals(empty)) {
          results.put(name, empty);
          return result;
        }
      } catch (Exception e) {
        break check;
      }

      int index;
      try {
        int length = expected.length();
        name = "";
        index = length - 1;
      } catch (Exception e) {
        name = "";
        break check;
      }

      try {
        for (; index >= 0; --index) {
          name = name + expected.charAt(index);
        }

        if (expected.equals(name)) {
          result -= result - 18733 - (Integer.parseInt(expected) >> 8);
          results.put(name, "" + result);
        }

        return result;
      } catch (Exception e) {
      }
    }

    result = -result;
    results.put(name, "" + result);
    return result;
  }

  /**
   * Lines must end with CR LF: the byte after the carriage return is dropped unchecked, and an
   * empty line comes back as null. Each byte becomes one char, so only ASCII text reads as
   * written.
   */
  private static String readLine(DataInputStream stream) throws IOException {
    StringBuffer buffer = new StringBuffer();

    while (true) {
      byte value = stream.readByte();
      if (value == 13) {
        break;
      }

      buffer.append((char) value);
    }

    // skip the line feed after the carriage return
    stream.readByte();
    return buffer.length() > 0 ? buffer.toString() : null;
  }

  public static void initGame() {
    rngState = (int) System.currentTimeMillis();

    gameSprites = new SpriteSet("/game");
    try {
      loadLocalizedStrings("/translate", true, null);
    } catch (Exception e) {
    }

    GameThread.screenWidth = GameMidlet.screenWidth;
    GameThread.screenHeight = GameMidlet.screenHeight;
    requiredOrientation = GameThread.getIntProp("ORIENT", 0);
    // Values above 8 become the finger size, doubled on screens over 700 px tall, so 12 becomes
    // 24. A value of 8 or less leaves GameMidlet.fingerSize as it was.
    touchTargetSize = GameThread.getIntProp("MYFING", 0);
    if (touchTargetSize > 8) {
      if (GameThread.screenHeight > 700) {
        touchTargetSize <<= 1;
      }

      GameMidlet.fingerSize = touchTargetSize;
    }

    toolBarAtBottom = GameThread.getIntProp("TOOLTOP", 0) == 0;
    GameThread.getIntProp("SMT", 0);
    useHttpGet = GameThread.getIntProp("HTTPGET", 0) == 1;
    cheatsEnabled = GameThread.getIntProp("CHEATON", 0) == 1;
    GameMidlet.keyNoRepeat = GameThread.getIntProp("KBDNOREP", 0) == 1;
    fourSounds = GameThread.getIntProp("SOUNDS4", 0) == 1;
    noSoundStart = GameThread.getIntProp("NOTSNDST", 0) == 1;

    // ORIENT 1 expects portrait and 2 expects landscape; a screen of the other shape sets rotated.
    if (requiredOrientation == 1 && GameThread.screenWidth > GameThread.screenHeight
        || requiredOrientation == 2 && GameThread.screenWidth < GameThread.screenHeight) {
      rotated = true;
    }

    focusY = -1;
    focusX = -1;
    GameThread.centerX = GameThread.screenWidth >> 1;
    GameThread.centerY = GameThread.screenHeight >> 1;
    GameThread.quarterWidth = GameThread.screenWidth >> 2;
    GameThread.quarterHeight = GameThread.screenHeight >> 2;
    GameThread.eighthWidth = GameThread.screenWidth >> 3;
    GameThread.eighthHeight = GameThread.screenHeight >> 3;
    backgroundColor = GameThread.getIntProp("PROVCOLOR", 16777215);
    // Each optional splash image is shown for 1.5 s on its own background colour, then the
    // reference is dropped.
    firstTile = SpriteSet.loadImage("/prov");
    if (firstTile != null) {
      changeScreen(2);
      GameThread.screen.repaint();
      runFrames(1500);
    }

    firstTile = null;
    backgroundColor = GameThread.getIntProp("PROVCOLOR2", 16777215);
    firstTile = SpriteSet.loadImage("/prov2");
    if (firstTile != null) {
      changeScreen(2);
      GameThread.screen.repaint();
      runFrames(1500);
    }

    firstTile = null;
    MathUtil.collectGarbage();
    MenuList.uiSprites = new SpriteSet("/logo");
    changeScreen(1);
  }

  private static void setScreen(int mode) {
    GameThread.resetState();
    gameMode = mode;
    MenuList.tick = 0;
    if (mode == 1) {
      MenuList.messageTop = GameThread.centerY;
    }

  }

  private static void resetBoard(int boardIndex, int initialPhase) {
    currentLevel = -1;
    levelName = null;
    mapWidth = 10;
    mapHeight = 10;
    allocateGrid();
    tileSetIndex = 0;
    loadTileSet();

    // The arrays are indexed [x][y] here, so this loop relies on the 10 x 10 map being square.
    for (int y = 0; y < mapHeight; ++y) {
      for (int x = 0; x < mapWidth; ++x) {
        randomizeCell(x, y, 4);
        decorLayer[x][y] = -1;
        tileTypes[x][y] = -1;
      }
    }

    prepareBoard();
    resetLevel(true);
  }

  /**
   * clampSlideOffset returns a change that is added to the previous offset; in the editor the
   * anchors are ignored.
   */
  private static void updateScroll(int targetX, int targetY, int maxStep) {
    int centerX = (tileWidth >> 1) + targetX;
    int offsetX = editing ? 0 : anchorX;
    int offsetY = editing ? 0 : anchorY;
    int previousX = scrollX;
    scrollX = clampSlideOffset(centerX, GameThread.screenWidth, maxStep, scrollX, 0, offsetX, GameThread.centerX,
        GameThread.centerX) + previousX;
    int previousY = scrollY;
    scrollY = clampSlideOffset(targetY, GameThread.screenHeight, maxStep, scrollY, 0, offsetY, GameThread.centerY,
        GameThread.centerY) + previousY;
    TileMap.scroll(scrollX, scrollY);
  }

  /**
   * Shows one digit per challenge property, 1 when its value is positive (a missing one counts as
   * 1), then the elapsed seconds, e.g. "101 / 42".
   */
  public static final void drawStats(AbstractGraphics graphics) {
    if (showStats && challenges != null) {
      String text = "";

      for (int i = 0; i < challenges.length; ++i) {
        int value = GameThread.getIntProp(challenges[i], 1);
        text = text + (value > 0 ? 1 : 0);
      }

      text = text + " / " + elapsedMillis / 1000L;
      int fontSize = TextMetrics.getInstance().getFontSize();
      int textWidth = TextMetrics.getInstance().measureWidth(text);
      graphics.setClip(0, 0, GameThread.screenWidth, GameThread.screenHeight);
      graphics.setColor(0);
      graphics.fillRect(5, 5, textWidth + 4, fontSize);
      graphics.setColor(16777215);
      graphics.drawString(text, 7, 7, 20);
    }
  }

  private static void saveOnlineCache(String name, byte[] data) throws IOException {
    updateRecord("a", name, data, 0, data.length);
  }

  /**
   * Entries are tab-separated and the second column must be an integer time.
   */
  private static void showHighScores(boolean countAttempt) {
    changeScreen(15);
    String[] entries = HighScores.fetch(levelId, "login;time");
    GameThread.resetState();
    // null means the fetch failed; an empty array means there are no solutions yet.
    if (entries == null) {
      setBannerText(HighScores.errorText(), true);
    } else if (entries.length == 0) {
      setBannerText(GameThread.getProperty("NOSOLUTIONS"), true);
    } else {
      // sort the entries by their time column
      int swaps;
      do {
        swaps = 0;

        for (int i = 0; i < entries.length; ++i) {
          String[] columns = MathUtil.split(entries[i], '\t');
          int time = Integer.parseInt(columns[1]);
          if (i + 1 < entries.length) {
            columns = MathUtil.split(entries[i + 1], '\t');
            int nextTime = Integer.parseInt(columns[1]);
            if (time > nextTime) {
              String swap = entries[i];
              entries[i] = entries[i + 1];
              entries[i + 1] = swap;
              ++swaps;
            }
          } else {
            // At the last index the entry is compared with the first, and a smaller time is
            // swapped to the front. An ascending list never triggers this, so the loop still ends.
            columns = MathUtil.split(entries[0], '\t');
            int firstTime = Integer.parseInt(columns[1]);
            if (time < firstTime) {
              String swap = entries[i];
              entries[i] = entries[0];
              entries[0] = swap;
              ++swaps;
            }
          }
        }
      } while (swaps > 0);

      solutionRows = entries;
      clearInputState();
      // Only counted calls advance attempts, and the third one unlocks hint 29.
      if (countAttempt && ++attempts >= 3) {
        unlockAward(29);
      }

      changeScreen(27);
    }
  }

  /**
   * Unlike saveRecordRange, this overwrites record 1 in place, keeps the store, and writes only
   * offset to offset + length.
   */
  private static boolean saveRangeChecked(String name, byte[] data, int offset, int length) {
    try {
      RecordStorage store = RecordStorage.open(name, true);
      MathUtil.scramble(data, offset, length, keyHash);
      if (store.getRecordCount() == 0) {
        store.addRecord(data, offset, length);
      } else {
        store.setRecord(1, data, offset, length);
      }

      MathUtil.scramble(data, offset, length, keyHash);
      return true;
    } catch (Exception e) {
      MathUtil.scramble(data, offset, length, keyHash);
    }
    return false;
  }

  /**
   * Returns null when the store is absent (it is opened without creating), empty or unreadable.
   * Returned bytes are already unscrambled with keyHash.
   */
  private static byte[] loadRecord(String name) {
    try {
      RecordStorage store = RecordStorage.open(name, false);
      if (store.getRecordCount() == 0) {
        return null;
      } else {
        byte[] data = store.getRecord(1);
        if (data != null) {
          MathUtil.scramble(data, 0, data.length, keyHash);
        }

        return data;
      }
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Each pack file holds up to 40 entries: a short entry count, a table of short offsets measured
   * from the start of the file, then the data. Entry n lives in pack n / 40 at slot n % 40, so
   * index 85 reads slot 5 of prefix + "2.pack".
   */
  private static byte[] loadPackChunk(String prefix, int index) {
    byte packSize = 40;
    int packIndex = index / packSize;
    int entryIndex = index - packIndex * packSize;
    String fileName = prefix + packIndex + ".pack";
    DataInputStream stream = new DataInputStream(Platform.openAsset(fileName));

    try {
      int value = stream.readShort();
      if (entryIndex >= value) {
        return null;
      } else {
        stream.skip(entryIndex << 1);
        value = stream.readShort();
        // The size is the next table offset minus this one, so the table needs one extra end
        // offset after the last entry. A size of zero or less marks an empty slot and yields null.
        int size = stream.readShort() - value;
        if (size <= 0) {
          return null;
        } else {
          // The count, the skipped slots and the two offsets already read take 6 + 2 * slot bytes.
          // This skip therefore lands exactly on the absolute offset; for slot 5, 16 bytes are
          // already consumed.
          stream.skip(value - 6 - (entryIndex << 1));
          byte[] data = new byte[size];
          stream.readFully(data);
          return data;
        }
      }
    } catch (Exception e) {
      return null;
    } finally {
      try {
        stream.close();
      } catch (Exception e) {
      }
    }
  }

  /**
   * nextInt() % 4864 lies in -4863..4863, so the sum is always in 9006..18732 and abs never
   * changes it.
   */
  static int randomOffset() {
    return Math.abs(new Random().nextInt() % 4864 + 13869);
  }

  /**
   * A missing encoded property negates the random result and stores it under the tryCheckByte1
   * name. Otherwise, when the decoded text differs from charCheckByte1, the descriptor value is
   * stripped of the charCheckByte and tryCheckByte prefixes. It is then searched for any
   * '$'-separated entry of the decoded text.
   */
  private static int resolveDynamic(AppDescriptor descriptor, Hashtable results, String key, int cipherKey) {
    int result = randomOffset();
    String encoded = (String) GameThread.properties.get(key);
    if (encoded == null) {
      result = -result;
      results.put(new String(tryCheckByte1), "" + result);
    } else {
      try {
        String name = new String(tryCheckByte1);
        String value = descriptor.getAppProperty(name);
        String decoded = new String(hexToBytes(encoded, cipherKey, false));
        boolean matched = decoded.equals(new String(charCheckByte1));
        if (!matched) {
          if (value.startsWith(new String(charCheckByte))
              && value.startsWith(new String(charCheckByte))) {
            if (value.startsWith(new String(charCheckByte))) {
              value = value.substring(charCheckByte.length);
            }

            if (value.startsWith(new String(tryCheckByte))) {
              value = value.substring(tryCheckByte.length);
            }

            String[] parts = MathUtil.split(value, '/');
            String[] allowed = MathUtil.split(decoded, '$');
            for (int i = 0; i < allowed.length; ++i) {
              if (parts[0].indexOf(allowed[i]) >= 0) {
                matched = true;
                break;
              }
            }
          }

          // zeroCount counts positions where the value char ANDed with the repeating name char is
          // zero. A match turns the result into -(name length * zeroCount) - result.
          byte[] mask = new byte[value.length()];
          int nameIndex = 0;
          int zeroCount = 0;
          int charIndex = 0;
          while (charIndex < mask.length) {
            if (nameIndex >= name.length()) {
              nameIndex = 0;
            }

            mask[charIndex] = (byte) (name.charAt(nameIndex) & value.charAt(charIndex));
            if (mask[charIndex] == 0) {
              ++zeroCount;
            }

            ++charIndex;
            ++nameIndex;
          }

          if (matched) {
            result = -(name.length() * zeroCount) - result;
          }

          results.put(name, "" + result);
        }
      } catch (Exception e) {
      }
    }

    return result;
  }

  private static void setHeroAnim(int phase) {
    heroAnim = phase;
    stepTicks = 0;
    heroFrame = 0;
  }

  /**
   * A cell counts only once: a destroyTicks value below zero means not yet revealed, and it is set to
   * 0 before counting. The editor reveals nothing.
   */
  private static void hitByBeam(int x, int y) {
    if (!editing && inBounds(x, y)) {
      // From the tenth successful start of the death sequence on, hint 20 is unlocked.
      if (x == heroColumn && y == heroRow) {
        if (startDeathSequence()) {
          ++hitCount;
          if (hitCount >= 10) {
            unlockAward(20);
          }
        }

      }

      if (tileTypes[x][y] >= 0 && destroyTicks[x][y] < 0) {
        destroyTicks[x][y] = 0;
        switch (tileTypes[x][y]) {
          case 1:
            ++stonesDestroyed;
            break;
          case 2:
            // During gameState 4 or 5 in gameMode 0 this issues command 4 instead of setting
            // hintShown; the counter rises either way.
            if (gameState != 4 && gameState != 5 || gameMode != 0) {
              hintShown = true;
            } else {
              playSound(4, 1);
            }

            ++bombsDestroyed;
            break;
          case 3:
          case 4:
            ++mirrorsDestroyed;
            break;
          case 5:
          case 6:
          case 7:
          case 8:
            if ((gameState == 4 || gameState == 5) && gameMode == 0) {
              playSound(5, 1);
            }

            ++gunsDestroyed;
            break;
          // Types 9 to 12 issue the command but add to no counter.
          case 9:
          case 10:
          case 11:
          case 12:
            if ((gameState == 4 || gameState == 5) && gameMode == 0) {
              playSound(5, 1);
            }
            break;
          default:
            break;
        }

        queueRedrawAround(x, y);
      }

    }
  }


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
            playSprites.drawTiled(g, 2, 0, 0, GameThread.screenWidth, GameThread.screenHeight, 0, 0);
            leftW = playSprites.getFrameWidth(8);
            rightX = GameThread.screenWidth - playSprites.getFrameWidth(10);
            topH = playSprites.getFrameHeight(8);
            bottomY = GameThread.screenHeight - playSprites.getFrameHeight(9);
            cornerW = playSprites.getFrameWidth(13);
            cornerH = playSprites.getFrameHeight(15);
            playSprites.drawFrame(g, 8, 0, 0, 0, MenuList.tick);
            playSprites.drawFrame(g, 10, rightX, 0, 0, MenuList.tick);
            playSprites.drawFrame(g, 9, 0, bottomY, 0, MenuList.tick);
            playSprites.drawFrame(g, 11, rightX, bottomY, 0, MenuList.tick);
            playSprites.drawTiled(g, 14, leftW, 0, rightX - leftW, 0, 0, 0);
            playSprites.drawTiled(g, 12, 0, topH, 0, bottomY - topH, 0, 0);
            playSprites.drawTiled(g, 13, GameThread.screenWidth - cornerW, topH, 0, bottomY - topH, 0, 0);
            playSprites.drawTiled(g, 15, leftW, GameThread.screenHeight - cornerH, rightX - leftW, 0, 0, 0);
            if (playSprites.consumeTouch(g, 7, GameThread.centerX, GameThread.centerY, 3, MenuList.tick, touchTargetSize, 3) && !GameMidlet.dragging) {
                GameThread.pendingKey = 5;
                GameMidlet.touchEnabled = false;
            }
            targetAction = -1;
            if (playSprites.wasTapped(g, 3, cornerW, GameThread.centerY, 2, MenuList.tick, touchTargetSize, 3)) {
                targetAction = 2;
            }
            if (playSprites.wasTapped(g, 4, GameThread.screenWidth - cornerW, GameThread.centerY, 10, MenuList.tick, touchTargetSize, 3)) {
                targetAction = 1;
            }
            if (playSprites.wasTapped(g, 5, GameThread.centerX, cornerH, 1, MenuList.tick, touchTargetSize, 3)) {
                targetAction = 3;
            }
            if (playSprites.wasTapped(g, 6, GameThread.centerX, GameThread.screenHeight - cornerH, 33, MenuList.tick, touchTargetSize, 3)) {
                targetAction = 4;
            }
            // An arrow tap takes priority over dragging. Drag deltas are cleared once applied, so
            // each movement scrolls only once.
            if (targetAction != -1) {
                GameThread.pendingKey = targetAction;
            } else if (GameMidlet.dragging) {
                scrollMap(-GameMidlet.dragX, -GameMidlet.dragY);
                GameMidlet.dragY = 0;
                GameMidlet.dragX = 0;
            }
            // The markers blink as bit 8 of the animation tick toggles.
            if ((MenuList.tick & 8) != 0) {
                g.setColor(16711680);
                for (int i = 0; i < enemyPositions.length; i += 2) {
                    // Enemy positions are stored as x, y pairs in map pixels.
                    int dx = (enemyPositions[i] - scrollX) - GameThread.centerX;
                    int dy = (enemyPositions[i + 1] - scrollY) - GameThread.centerY;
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
        } else if (!editing || (editing && editorTestRun)) {
            // Buttons respond to touch only in mode 0. Other modes draw them without handling
            // input.
            if (gameMode == 0) {
                if (MenuList.uiSprites.consumeTouch(g, 24, 0, GameThread.screenHeight, 36, MenuList.tick, touchTargetSize, 40)) {
                    GameThread.pendingKey = 5;
                }
                if (MenuList.uiSprites.consumeTouch(g, 30, GameThread.screenWidth, GameThread.screenHeight, 40, MenuList.tick, touchTargetSize, 40)) {
                    GameThread.pendingKey = 7;
                }
                if (!replaying && GameThread.getIntProp("JSTK", 0) == 1) {
                    // on-screen joystick
                    stickW = playSprites.frames[3].width;
                    if (playSprites.consumeTouch(g, 6, GameThread.screenWidth >> 1, GameThread.screenHeight - 2, 33, MenuList.tick, touchTargetSize, 3)) {
                        GameThread.pendingKey = 4;
                    }
                    if (playSprites.consumeTouch(g, 5, GameThread.screenWidth >> 1, (GameThread.screenHeight - 2) - (stickW << 1), 33, MenuList.tick, touchTargetSize, 3)) {
                        GameThread.pendingKey = 3;
                    }
                    if (playSprites.consumeTouch(g, 3, (GameThread.screenWidth >> 1) - stickW, (GameThread.screenHeight - 2) - stickW, 33, MenuList.tick, touchTargetSize, 3)) {
                        GameThread.pendingKey = 2;
                    }
                    if (playSprites.consumeTouch(g, 4, (GameThread.screenWidth >> 1) + stickW, (GameThread.screenHeight - 2) - stickW, 33, MenuList.tick, touchTargetSize, 3)) {
                        GameThread.pendingKey = 1;
                    }
                }
            } else {
                MenuList.uiSprites.drawFrame(g, 24, 0, GameThread.screenHeight, 36, MenuList.tick);
                MenuList.uiSprites.drawFrame(g, 30, GameThread.screenWidth, GameThread.screenHeight, 40, MenuList.tick);
            }
            // cellBounds is a shared four-entry buffer filled by getFrameBounds for the text
            // position.
            MenuList.uiSprites.getFrameBounds(24, 0, 0, cellBounds);
            GameThread.hudFont.drawString(g, clockText, cellBounds[0], (GameThread.screenHeight - MenuList.uiSprites.getFrameHeight(24)) + cellBounds[1], 0);
        }
        if (replaying && !tutorialLevel && (MenuList.tick & 16) == 0) {
            MenuList.uiSprites.drawFrame(g, 49, 5, 5, 0, 0);
        }
    }

    private static void showAbout(String source) {
        currentText = source;
        GameThread.font.getLineHeight();
        // Without the COMPLETE text (pendingText), the text comes from the ABOUT property with '%'
        // replaced by the version and its tags, or from the second line of updateInfo if it exists.
        if (pendingText == null) {
            currentText = updateInfo == null ? MathUtil.substitute(GameThread.getProperty("ABOUT"), '%', buildCheckTag(GameThread.version) + GameThread.version + buildVersionTag(GameThread.version)) : updateInfo[1];
        }
        aboutWidth = GameThread.screenWidth;
        helpViewHeight = (GameThread.screenHeight - MenuList.uiSprites.getFrameHeight(12)) - (GameThread.font.getLineHeight() >> 1);
        helpViewWidth = aboutWidth - MenuList.uiSprites.getFrameWidth(9);
        MenuList.setHelpText(currentText);
    }

    public static void releaseSound() {
        try {
            // Nulling the player makes repeated calls do nothing. Errors during release are
            // ignored.
            if (soundPlayer != null) {
                soundPlayer.releaseAll();
                soundPlayer = null;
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
        int x = cursorScreenX - scrollX;
        int y = cursorScreenY - scrollY;
        // touch steering: pick the direction by the diagonal quadrant of the touch point
        if (GameThread.getIntProp("JSTK", 0) == 0 && GameMidlet.touchEnabled && stepTicks < tileHeight >> 1) {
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
                    GameThread.pendingKey = belowAntiDiagonal ? 4 : 2;
                } else {
                    GameThread.pendingKey = belowAntiDiagonal ? 1 : 3;
                }
            }
        }
        if (pushedX >= 0 && pushedY >= 0) {
            byte tileType = tileTypes[pushedX][pushedY];
            byte tileFrame = itemFrames[tileType];
            int offsetY;
            int offsetX;
            // Frames 6..9 face left, right, down and up, and the target cell is one tile away in
            // that direction.
            switch (heroAnim) {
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
            switch (heroAnim) {
                case 6:
                    gameSprites.drawFrame(g, 39, x + offsetX, y + offsetY, 0, heroFrame);
                    break;
                case 7:
                    gameSprites.drawFrame(g, 40, x + offsetX, y + offsetY, 0, heroFrame);
                    break;
                case 8:
                    gameSprites.drawFrame(g, 41, x + offsetX, y + offsetY, 0, heroFrame);
                    break;
                case 9:
                    gameSprites.drawFrame(g, 42, x + offsetX, y + offsetY, 0, heroFrame);
                    break;
                default:
                    break;
            }
            // body offset depends on the direction and the tile size
            int bodyDy = 0;
            int bodyDx = 0;
            if (heroAnim == 9) {
                if (tileHeight == 32) {
                    bodyDy = 12;
                } else if (tileHeight == 48) {
                    bodyDy = 15;
                }
            } else if (heroAnim == 8) {
                boolean onDoorTile = tileTypes[pushedX][pushedY] == 3 || tileTypes[pushedX][pushedY] == 4;
                if (tileHeight == 32) {
                    if (!onDoorTile) {
                        bodyDy = 12;
                    }
                } else if (tileHeight == 48) {
                    bodyDy = onDoorTile ? -18 : 6;
                }
            } else if (heroAnim == 6) {
                if (tileHeight == 32) {
                    bodyDx = -5;
                } else if (tileHeight == 48) {
                    bodyDx = -6;
                }
            } else if (heroAnim == 7) {
                if (tileHeight == 32) {
                    bodyDx = 5;
                } else if (tileHeight == 48) {
                    bodyDx = 6;
                }
            }
            gameSprites.drawFrame(g, heroAnim, bodyDx + x, y + bodyDy, 0, heroFrame);
            // The target tile and its contents are drawn again over the robot, clipped to that
            // cell, so the robot appears behind them. The clip is reset to the full screen
            // afterwards.
            if (offsetX != 0 || offsetY != 0) {
                gameSprites.drawFrame(g, tileFrame, x + offsetX, y + offsetY, 0, MenuList.tick);
                if (beamDirs[pushedX][pushedY] != 0 && (tileType == 3 || tileType == 4)) {
                    drawTileMarker(g, pushedX, pushedY, x + offsetX, y + offsetY);
                }
                g.setClip(x + offsetX, y + offsetY, tileWidth, tileHeight);
                drawTileWithNeighbors(g, pushedX, pushedY);
                g.setClip(0, 0, GameThread.screenWidth, GameThread.screenHeight);
            }
        } else {
            gameSprites.drawFrame(g, heroAnim, x, y, 0, heroFrame);
        }
        // The clip is one pixel wider on each side, so contents of the robot's own cell draw over
        // it.
        g.setClip(x - 1, y, tileWidth + 2, tileHeight);
        drawTileWithNeighbors(g, heroColumn, heroRow);
        g.setClip(0, 0, GameThread.screenWidth, GameThread.screenHeight);
    }

    private static boolean isBlocked(int x, int y) {
        if (allPassable) {
            return true;
        }
        // True whenever all cells pass, a cell carries a mark, or its type lies outside 1..8.
        if (destroyTicks[x][y] >= 0) {
            return true;
        }
        byte b = tileTypes[x][y];
        return b <= 0 || b > 8;
    }

    private static String[] loadStringTable(String name) {
        byte[] data = loadRecord(name);
        if (data == null) {
            return null;
        }
        String[] names;
        try {
            DataInputStream countStream = new DataInputStream(new ByteArrayInputStream(data));
            int count = 0;
            // The first pass only counts entries so the array can be sized. Each entry is a UTF
            // string followed by a short byte count that is skipped. An empty record gives an
            // empty array, and a missing or truncated record gives null.
            while (countStream.available() > 0) {
                countStream.readUTF();
                countStream.skip(countStream.readShort());
                count++;
            }
            names = new String[count];
            DataInputStream readStream = new DataInputStream(new ByteArrayInputStream(data));
            int index = 0;
            while (readStream.available() > 0) {
                names[index] = readStream.readUTF();
                readStream.skip(readStream.readShort());
                index++;
            }
        } catch (IOException e) {
            names = null;
        }
        return names;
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

    public static void pauseGame() {
        // Runs once per pause. Later calls return until resume() clears pendingTransition.
        if (fullScreen || debugEnabled || pendingTransition) {
            return;
        }
        GameThread.resetState();
        pendingTransition = true;
        // Remembers whether sound was on before muting it, so it can be restored on resume.
        if (soundPlayer != null) {
            if (SoundPlayer.enabled && !batched) {
                wasSoundOn = SoundPlayer.enabled;
                soundPlayer.pauseAll();
                SoundPlayer.enabled = false;
            } else if (wasSoundOn && !batched) {
                soundPlayer.pauseAll();
            } else if (batched && !wasSoundOn) {
                wasSoundOn = SoundPlayer.enabled;
                SoundPlayer.enabled = false;
            }
        }
        openPlayMenuIfPlaying();
    }

    private static void recordKey(int keyCode) {
        char c;
        // The direction codes 1..4 are the same ones used in GameThread.pendingKey for right, left, up and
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
        if (beamSegments != null) {
            for (int beam = 0; beam < beamCount; beam++) {
                int x = beamSegments[0][beam] - scrollX;
                int y = beamSegments[1][beam] - scrollY;
                // The low byte holds the direction (1 up, 2 down, 4 left, 8 right). Bit 8 picks
                // one of two images, vertical beams from verticalBeamImages and horizontal ones
                // from horizontalBeamImages. Any other direction gives an empty box and draws nothing.
                int dir = beamSegments[2][beam] & 255;
                short length = beamSegments[3][beam];
                int imageIndex = (beamSegments[2][beam] >> 8) & 1;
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
                                abstractGraphics.drawRegion(verticalBeamImages[imageIndex], 0, offset - segment, beamWidth, segment, 0, x - beamOffset, y - segment, 0);
                                offset = beamSegmentLength;
                                y -= segment;
                                break;
                            case 2:
                                abstractGraphics.drawRegion(verticalBeamImages[imageIndex], 0, offset, beamWidth, segment, 0, x - beamOffset, y, 0);
                                offset = 0;
                                y += segment;
                                break;
                            case 4:
                                abstractGraphics.drawRegion(horizontalBeamImages[imageIndex], offset - segment, 0, segment, beamWidth, 0, x - segment, y - beamOffset, 0);
                                offset = beamSegmentLength;
                                x -= segment;
                                break;
                            case 8:
                                abstractGraphics.drawRegion(horizontalBeamImages[imageIndex], offset, 0, segment, beamWidth, 0, x, y - beamOffset, 0);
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

    public static void openPlayMenuIfPlaying() {
        if (gameState == 4 && gameMode == 0) {
            GameThread.resetState();
            GameThread.pendingKey = 7;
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
            TileMap.scroll(scrollX, scrollY);
        }
    }

    private static void drawBackground(AbstractGraphics g) {
        g.setColor(11256536);
        g.fillRect(0, 0, GameThread.screenWidth, GameThread.screenHeight);
        MenuList.renderHelp(g);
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
                // previous row, on its last character when that row is shorter. On the first row
                // both searches return -1, and the index stays unchanged.
                prevBar = GameThread.getProperty("CHARS").lastIndexOf('|', charIndex);
                nextBar = GameThread.getProperty("CHARS").lastIndexOf('|', prevBar - 1);
                charIndex = nextBar + 1 + (charIndex - (prevBar + 1));
                if (prevBar >= 0 && charIndex >= prevBar) {
                    charIndex = prevBar - 1;
                }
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
        // Clears the guard so the next pauseGame pauses again.
        pendingTransition = false;
        countdown = 5;
        canPlay = true;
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

    private static int silverTime(int value) {
        int gold = goldTime(value);
        // Adds a tenth using integer division, for example 57 becomes 62. Missing or out-of-range
        // entries give 0.
        return gold + (gold / 10);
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

    private static int goldTime(int index) {
        return goldTimes == null ? 0 : (index >= 0 && index < goldTimes.length ? goldTimes[index] : 0);
    }

    private static int nextRandomRange(int min, int max) {
        // Linear congruential step. The multiplication wraps on int overflow, and masking off the
        // sign bit keeps val non-negative, so the result lies in [min, max). max must exceed min,
        // because max == min divides by zero. For example, nextRandomRange(1, 5) yields 1 to 4.
        rngState = rngState * 214013 + 2531011;
        int val = rngState & 0x7FFFFFFF;
        return val % (max - min) + min;
    }


   /**
    * Runs one frame of the current screen. Code after setScreen or changeScreen still runs in the
    * same call, so each branch clears MenuList.pressedIndex and pendingMode itself to keep a press
    * from being handled twice.
    */
   private static void updateScreen() throws IOException {
      switch (gameMode) {
         case 0:
            if (editing) {
               if (editorSprites == null) {
                  editorSprites = new SpriteSet("/editor");
               }

               if (MenuList.pendingMode > 0) {
                  MenuList.pendingMode = -1;
                  MenuList.pressedIndex = -1;
                  break;
               } else if (MenuList.pressedIndex >= 0) {
                  if (MenuList.menuId == 14) {
                     switch (MenuList.pressedIndex) {
                        case 1:
                           // A successful save starts a test run of the edited level.
                           // editorTestRun marks that run: hints are not granted, and finishing
                           // the level returns to the editor.
                           if (saveLevel()) {
                              editing = false;
                              editorTestRun = true;
                              // With no byte buffer, the stats screen writes no replay record for
                              // the test run.
                              moveLog = null;
                              setScreen(8);
                              loadLevel(null, readRecord("q", editedName));
                              resetLevel(true);
                              setScreen(0);
                           }
                           break;
                        case 4:
                           if (saveLevel()) {
                              // Every edit clears editorLevelSolved, so publishing is refused after
                              // any change made since the flag was last set.
                              if (editorLevelSolved) {
                                 if (!HighScores.loggedIn) {
                                    pushScreen((byte)5);
                                    changeScreen(26);
                                 } else {
                                    changeScreen(6);
                                 }
                              } else {
                                 errorText = GameThread.getProperty("NOTSOLVED");
                                 setScreen(1);
                              }
                           }
                           break;
                        case 5:
                           resetBoard(10, 10);
                           centerY = 1;
                           editorCursorX = 1;
                           break;
                        case 6:
                           if (saveLevel()) {
                              demoMode = true;
                              setBannerText(GameThread.getProperty("EDITORISSAVED"), true);
                           }
                           break;
                        case 7:
                           pushScreen((byte)5);
                           changeScreen(23);
                           break;
                        case 8:
                           // the level counts as saved only if the stored record matches the current grid
                           demoMode = true;
                           if (!editedName.equals(typedLevelName)) {
                              demoMode = false;
                           }

                           if (demoMode) {
                              // A missing stored record matches only a grid that also serializes
                              // to null. A length difference alone makes the level count as
                              // unsaved.
                              byte[] savedGrid = readRecord("q", editedName);
                              byte[] currentGrid = serializeGrid();
                              if (savedGrid == null) {
                                 if (currentGrid != null) {
                                    demoMode = false;
                                 }
                              } else if (savedGrid.length == currentGrid.length) {
                                 for (int i = 0; i < savedGrid.length; i++) {
                                    if (savedGrid[i] != currentGrid[i]) {
                                       demoMode = false;
                                       break;
                                    }
                                 }
                              } else {
                                 demoMode = false;
                              }
                           }

                           if (demoMode || typedLevelName == "") {
                              changeScreen(30);
                           } else {
                              pushScreen((byte)30);
                              showErrorScreen(GameThread.getProperty("EDITORNSAVED"), (byte)19);
                           }
                           break;
                        default:
                           break;
                     }
                  }

                  MenuList.pendingMode = -1;
                  MenuList.pressedIndex = -1;
                  break;
               } else if (toolBarOpen) {
                  switch (GameThread.currentKey) {
                     case 1:
                        // selectedTool stays in 0..7. firstVisibleTool follows it so the selected row
                        // stays inside the visibleTools window.
                        if (++selectedTool > 7) {
                           selectedTool--;
                        } else if (selectedTool > firstVisibleTool + visibleTools - 1) {
                           firstVisibleTool++;
                        }
                        break;
                     case 2:
                        if (--selectedTool < 0) {
                           selectedTool++;
                        } else if (selectedTool < firstVisibleTool) {
                           firstVisibleTool--;
                        }
                        break;
                     case 5:
                     case 6:
                        playSound(10, 1);
                        toolBarOpen = false;
                        break;
                     default:
                        break;
                  }
               } else {
                  switch (GameThread.currentKey) {
                     case 1:
                        editorCursorX++;
                        break;
                     case 2:
                        editorCursorX--;
                        break;
                     case 3:
                        centerY--;
                        break;
                     case 4:
                        centerY++;
                        break;
                     case 5:
                        editorLevelSolved = false;
                        if (inBounds(editorCursorX, centerY)) {
                           applyEditTool(editorCursorX, centerY, false);
                        } else {
                           // editing just outside the map grows it on that side
                           if (editorCursorX < 0) {
                              // Growing on the left or top side shifts the old cells by one. The
                              // cursor goes back to 0, and the scroll moves by one tile so the
                              // view does not jump.
                              expandMap(0, 0, 1, 0);
                              editorCursorX = 0;
                              scrollX = scrollX + tileWidth;
                           }

                           if (centerY < 0) {
                              expandMap(1, 0, 0, 0);
                              centerY = 0;
                              scrollY = scrollY + tileHeight;
                           }

                           if (editorCursorX >= mapWidth) {
                              expandMap(0, 0, 0, 1);
                              // This is read after expandMap, so it should name the new last
                              // column.
                              editorCursorX = mapWidth - 1;
                           }

                           if (centerY >= mapHeight) {
                              expandMap(0, 1, 0, 0);
                              centerY = mapHeight - 1;
                           }

                           // The pass map and the lasers are rebuilt because the grid size
                           // changed.
                           resetPassMap();
                           computeLasers();
                           TileMap.fullRedraw = true;
                        }
                        break;
                     case 6:
                        playSound(10, 1);
                        toolBarOpen = true;
                        break;
                     case 7:
                        MenuList.init((byte)14, editorMenuItems, true, true);
                        // tileSetIndex indexes tileSetNames, which has four entries.
                        MenuList.items[2] = editorMenuItems[2] + ": " + tileSetNames[tileSetIndex];
                        MenuList.editableItems[3] = true;
                        MenuList.editValues[3] = typedLevelName;
                        MenuList.hiddenItems[4] = bonusEnabled;
                        MenuList.layoutRows();
                        setScreen(4);
                        break;
                     default:
                        break;
                  }

                  // The cursor may sit one cell outside each edge, in -1..mapWidth and
                  // -1..mapHeight. That is what lets action 5 grow the map.
                  if (editorCursorX < -1) {
                     editorCursorX = -1;
                  }

                  if (centerY < -1) {
                     centerY = -1;
                  }

                  if (editorCursorX >= mapWidth + 1) {
                     editorCursorX = mapWidth + 1 - 1;
                  }

                  if (centerY >= mapHeight + 1) {
                     centerY = mapHeight + 1 - 1;
                  }

                  if (GameMidlet.dragging) {
                     scrollMap(-GameMidlet.dragX, -GameMidlet.dragY);
                     GameMidlet.dragY = 0;
                     GameMidlet.dragX = 0;
                  }

                  if (GameMidlet.tapped || GameThread.pointerX >= 0) {
                     int pointerX = GameMidlet.pointerX + scrollX;
                     // Integer division rounds toward zero, so negative positions are shifted by
                     // one tile first. With tileWidth 16, pointerX -5 gives -21 / 16 = -1, not 0.
                     int column = (pointerX < 0 ? pointerX - tileWidth : pointerX) / tileWidth;
                     int pointerY = GameMidlet.pointerY + scrollY;
                     int row = (pointerY < 0 ? pointerY - tileHeight : pointerY) / tileHeight;
                     // Without a tap, the first trigger moves the cursor to the cell. A trigger on
                     // the cell it already marks queues key 5, which applies the tool on the next
                     // frame.
                     if (!GameMidlet.tapped) {
                        if (editorCursorX != column || centerY != row) {
                           editorCursorX = column;
                           centerY = row;
                           GameMidlet.pointerPressed = false;
                        } else {
                           GameThread.pendingKey = 5;
                        }
                     }

                     GameMidlet.tapped = false;
                  }

                  // In the editor the scroll argument is stepsPerFrame * 4, half of the value used in
                  // play.
                  updateScroll(
                     editorCursorX * tileWidth, centerY * tileHeight, stepsPerFrame * 2 * 2
                  );
               }

               GameThread.currentKey = 0;
               break;
            } else if (!menuOpen) {
               // The idle hints depend on frames spent without the idle counter being reset.
               if ((lastTileKind == 3 || lastTileKind == 4) && idleFrames > 1500) {
                  unlockAward(21);
               }

               if (idleFrames > 2250) {
                  unlockAward(22);
               }

               if (bonusA > 1000) {
                  unlockAward(18);
               }

               updateScroll(cursorScreenX, cursorScreenY, stepsPerFrame * 2 * 2 * 2);
               tickDestroyedItems();
               int savedIdleFrames = idleFrames;
               // Movement runs stepsPerFrame sub-steps per frame. It returns at once when a sub-step
               // ends the level or switches screens, so updateGameFrame is skipped for that frame.
               if (!editorTestRun || hasStartMarker) {
                  for (int i = 0; i < stepsPerFrame; i++) {
                     if (updateMovement()) {
                        return;
                     }
                  }
               }

               // idle counter advances by at most one per frame
               if (savedIdleFrames < idleFrames) {
                  savedIdleFrames++;
                  idleFrames = savedIdleFrames;
               }
            }

            updateGameFrame();
            break;
         case 1:
            // The message is dismissed by action 6 when isEvenTile(currentLevel) holds. It is
            // dismissed by any key or soft key when that does not hold, or when
            // isEvenTile(currentLevel - 1) holds. Otherwise the screen stays.
            if (!(isEvenTile(currentLevel) && GameThread.currentKey == 6)
               && !(isEvenTile(currentLevel - 1) && (GameThread.currentKey != 0 || GameThread.pointerX >= 0))
               && (isEvenTile(currentLevel) || GameThread.currentKey == 0 && GameThread.pointerX < 0)) {
               break;
            }

            playSound(10, 1);
            GameThread.resetState();
            MenuList.tick = 0;
            // Each dismissal removes one layer: errorText first, then levelTaskText. Input is
            // cleared only when neither is set.
            if (errorText != null) {
               errorText = null;
            } else if (levelTaskText != null) {
               levelTaskText = null;
            } else {
               GameThread.currentKey = 0;
               GameThread.pointerX = Integer.MIN_VALUE;
            }
            break;
         case 2:
            // The transition lasts until MenuList.tick reaches the count returned by
            // playSprites.getFrameValue(0).
            if (MenuList.tick >= playSprites.getFrameValue(0)) {
               transitionTitle = null;
               // Levels 0..9 continue directly. Any other level shows the stats screen first.
               if (currentLevel >= 0 && currentLevel < 10) {
                  handleAction(true);
               } else {
                  updateLevelStats();
                  statsLines = new String[5];
                  statsLines[0] = pendingText;
                  statsLines[1] = "X " + gunsDestroyed;
                  statsLines[2] = "X " + stonesDestroyed;
                  statsLines[3] = "X " + bombsDestroyed;
                  // A stored best time is shown when it is positive. Otherwise the decoded time of
                  // this run is shown.
                  if (replaying && replayTime > 0) {
                     statsLines[4] = GameThread.getProperty("LSTIME") + " " + formatTime(replayTime, true);
                  } else {
                     int decodedTime = MathUtil.toTime(
                        elapsedTime
                     );
                     statsLines[4] = GameThread.getProperty("LSTIME") + " " + formatTime(decodedTime, true);
                  }

                  GameThread.resetState();
                  setScreen(3);
               }
            }
            break;
         case 3:
            if (GameThread.currentKey != 5 && GameThread.pointerX < 0) {
               break;
            }

            playSound(10, 1);
            statsLines = null;
            // A replay record is written only for a named level outside 0..9 that has no best time
            // and was being recorded. Byte 43 and the decoded time are appended, and elapsedTime
            // keeps the decoded value.
            if (levelName != null && (currentLevel < 0 || currentLevel >= 10) && !replaying && moveLog != null) {
               recordKey(0);
               appendByte((byte)43);
               elapsedTime = MathUtil.toTime(
                  elapsedTime
               );
               writeNumber(elapsedTime);
               byte[] oldBuffer = moveLog;
               // The buffer is trimmed to the bytes written. For example, 40 bytes in a larger
               // buffer give a 40-byte record, stored under levelId in store "r".
               moveLog = new byte[byteCount];
               System.arraycopy(oldBuffer, 0, moveLog, 0, moveLog.length);
               String recordName = Integer.toString(levelId);
               byte[] record = moveLog;
               updateRecord("r", recordName, record, 0, record.length);
               if (newRecord && !bonusEnabled) {
                  changeScreen(37);
                  break;
               }
            }

            GameThread.currentKey = 0;
            GameThread.pointerX = Integer.MIN_VALUE;
            handleAction(true);
            setScreen(0);
            break;
         case 4:
            MenuList.update();
            // Item 2 of the editor menu switches the tile set in place and keeps the menu open.
            // The tile set is reloaded and redrawn, and the item label is updated.
            if (editing
               && MenuList.menuId == 14
               && MenuList.pressedIndex == 2
               && MenuList.pendingMode == -1) {
               tileSetIndex++;
               loadTileSet();
               validateGrids();
               TileMap.fullRedraw = true;
               drawTiles();
               MenuList.items[2] = editorMenuItems[2] + ": " + tileSetNames[tileSetIndex];
               MenuList.active = true;
               MenuList.pressedIndex = -1;
            }

            // The label lets the exit path leave after resetting the menu fields itself.
            menuHandling:
            if (!editing && (MenuList.pressedIndex >= 0 || MenuList.pendingMode >= 0)) {
               if (MenuList.message != null) {
                  if (MenuList.pendingAction == 17) {
                     if (MenuList.pendingMode == 0) {
                        advanceRandomAction();
                     }
                  } else if (MenuList.pendingAction == 10) {
                     // The chapter is unlocked only when the SMS was reported sent. The third
                     // successful send also grants hint 29.
                     if (MenuList.pendingMode == 0 && SmsSender.send(GameThread.getStringProp("SMS2NUMBER", null), GameThread.getProperty("SMS2TEXT"))) {
                        if (++attempts >= 3) {
                           unlockAward(29);
                        }

                        int level = currentLevel;
                        if (mapState == 1) {
                           level = levelId;
                        }

                        // The chapter is taken from the level number. For example, 25 gives
                        // chapter 1 and 31 gives chapter 2.
                        int chapter = level >= 30 ? 2 : level >= 20 ? 1 : 0;
                        chapterUnlocked[chapter] = true;
                        saveGameState();
                        if (mapState == 1) {
                           loadLevel(levelName, levelData);
                           // The odd chunk 2 * levelId + 1 holds the level's solution data. For
                           // example, levelId 7 reads chunk 15.
                           moveLog = loadPackChunk("/", (levelId << 1) + 1);
                           replayTime = 0;
                           resetLevel(true);
                        } else {
                           playingSolution = true;
                           startLevel();
                        }
                     }

                     setScreen(0);
                  }
               }

               if (MenuList.menuId == 15 && MenuList.pendingMode != 1) {
                  switch (MenuList.pressedIndex) {
                     case 1:
                        // With a best time, this entry's action depends on mapState. mapState 1
                        // replays from the solution chunk, 2 submits, 3 plays a stored download,
                        // and any other value restarts. Without a best time, the regular action
                        // runs.
                        if (replaying) {
                           if (mapState == 1) {
                              loadLevel(levelName, levelData);
                              moveLog = loadPackChunk("/", (levelId << 1) + 1);
                              replayTime = 0;
                              resetLevel(true);
                              break;
                           }

                           if (mapState == 2) {
                              if (HighScores.loggedIn) {
                                 submitLevelEntry();
                                 break;
                              }

                              pushScreen((byte)4);
                              changeScreen(26);
                              break;
                           }

                           if (mapState == 3) {
                              pendingReplay = readRecord("r", Integer.toString(levelId));
                              if (selectBuiltInLevel()) {
                                 startLevel();
                                 break;
                              }

                              changeScreen(39);
                              break;
                           }

                           playingSolution = true;
                           startLevel();
                           break;
                        }

                        playingSolution = false;
                        handleAction(false);
                        break;
                     case 2:
                        if (mapState != 1 && mapState != 2) {
                           if (canSaveLevel) {
                              if (HighScores.loggedIn) {
                                 submitLevelEntry();
                                 break;
                              }

                              pushScreen((byte)4);
                              changeScreen(26);
                              break;
                           }

                           if (currentLevel >= 0) {
                              // A missing solution chunk shows NOSOLUTION. A level that is still
                              // locked, in a chapter that is not unlocked, opens dialog 10 instead
                              // of playing.
                              if (loadPackChunk("/", (currentLevel << 1) + 1) == null) {
                                 errorText = GameThread.getProperty("NOSOLUTION");
                                 setScreen(1);
                                 break;
                              }

                              int chapter = currentLevel >= 30 ? 2 : currentLevel >= 20 ? 1 : 0;
                              if (!isInMapList(currentLevel) && !chapterUnlocked[chapter]) {
                                 MenuList.init((byte)0, null, false, false);
                                 MenuList.hasHeader = true;
                                 MenuList.message = defeatMessage;
                                 MenuList.pendingAction = 10;
                                 MenuList.layoutRows();
                                 setScreen(4);
                                 break;
                              }

                              playingSolution = true;
                              startLevel();
                           }
                           break;
                        }

                        if (mapState == 1) {
                           if (loadPackChunk("/", (levelId << 1) + 1) == null) {
                              errorText = GameThread.getProperty("NOSOLUTION");
                              setScreen(1);
                              break;
                           }

                           int chapter = levelId >= 30 ? 2 : levelId >= 20 ? 1 : 0;
                           if (!isInMapList(levelId) && !chapterUnlocked[chapter]) {
                              MenuList.init((byte)0, null, false, false);
                              MenuList.hasHeader = true;
                              MenuList.message = defeatMessage;
                              MenuList.pendingAction = 10;
                              MenuList.layoutRows();
                              setScreen(4);
                              break;
                           }

                           loadLevel(levelName, levelData);
                           moveLog = loadPackChunk("/", (levelId << 1) + 1);
                           replayTime = 0;
                           resetLevel(true);
                           break;
                        }

                        if (HighScores.loggedIn) {
                           submitLevelEntry();
                           break;
                        }

                        pushScreen((byte)4);
                        changeScreen(26);
                        break;
                     case 3: {
                        // The favourite entry key is the level name, three tabs, then the id.
                        // Choosing this item toggles the entry in store "f". Removing it also
                        // leaves to the menu when mapState is 1 or 2.
                        String entryKey = levelName + "\t\t\t" + levelId;
                        if (hasLevelEntry) {
                           updateRecord("f", entryKey, null, 0, 0);
                           hasLevelEntry = false;
                           if (mapState != 1 && mapState != 2) {
                              break;
                           }

                           advanceRandomAction();
                           break;
                        }

                        if (levelData != null && levelName != null) {
                           updateRecord("f", entryKey, levelData, 0, levelData.length);
                           hasLevelEntry = true;
                        }
                        break;
                     }
                     case 4:
                        changeScreen(23);
                        break;
                     case 5:
                        // During a test run this item returns to the editor. Otherwise, with a
                        // best time the game exits directly. Without one, dialog 17 asks first,
                        // and pending hint messages are saved.
                        if (editorTestRun) {
                           editorTestRun = false;
                           editing = true;
                           loadLevel(null, readRecord("q", editedName));
                           break;
                        }

                        if (replaying) {
                           MenuList.pendingMode = -1;
                           MenuList.pressedIndex = -1;
                           advanceRandomAction();
                           break menuHandling;
                        }

                        MenuList.init((byte)0, null, false, false);
                        MenuList.hasHeader = true;
                        MenuList.message = GameThread.getProperty("MENU");
                        MenuList.pendingAction = 17;
                        MenuList.layoutRows();
                        setScreen(4);
                        if (messages.size() > 0) {
                           saveGameState();
                        }
                        break;
                     default:
                        break;
                  }
               }

               MenuList.pendingMode = -1;
               MenuList.pressedIndex = -1;
            }

            if (!MenuList.active && gameMode == 4) {
               setScreen(0);
            }
            break;
         default:
            break;
      }
   }

   /**
    * Grants a hint once: one bit per hint in awardMask, hints 0..30. No hint is granted during an
    * editor test run. Each grant queues four message entries.
    */
   private static void unlockAward(int hint) {
      if (!editorTestRun && (awardMask & 1 << hint) == 0) {
         awardMask |= 1 << hint;
         newAwardTicks = 48;
         // The recursive call for hint 30 sets bit 30 (0x40000000) first, so this check stops any
         // further recursion.
         if ((awardMask & 0x40000000) == 0) {
            // once no other hint is left to unlock, hint 30 is granted too
            int other = 0;

            while (true) {
               if (other >= 30) {
                  unlockAward(30);
                  break;
               }

               // Hints 5 and 6 never count here. Hint 7 does not count while bonusEnabled is set,
               // and hint 29 does not count without an SMS2NUMBER entry of two characters or more.
               if (other != 5
                  && other != 6
                  && (other != 7 || !bonusEnabled)
                  && (other != 29 || GameThread.getStringProp("SMS2NUMBER", null) != null
                  && GameThread.getStringProp("SMS2NUMBER", "").length() >= 2)
                  && (awardMask & 1 << other) == 0) {
                  break;
               }

               other++;
            }
         }

         // Six hints share one sprite sheet. For example, hint 19 is group 3, index 1, and loads
         // "/prises4" once.
         int group = hint / 6;
         int index = hint % 6;
         if (MenuList.prizeSprites[group] == null) {
            MenuList.prizeSprites[group] = new SpriteSet("/prises" + (group + 1));
         }

         SpriteSet sprite = MenuList.prizeSprites[group];
         String title = GameThread.getProperty("PNEW");
         String name = "\\" + index + GameThread.getProperty("PR" + hint);
         String description = expandCountToken(GameThread.getProperty("PD" + hint), hint);
         messages.addElement(title);
         messages.addElement(name);
         messages.addElement(description);
         messages.addElement(sprite);
         awardsSynced = false;
      }
   }

   /**
    * Runs one movement sub-step. stepTicks > 0 means a walk or push is in progress; heroAnim 18
    * never moves. Returns true when the level ended or the screen changed, and the caller then
    * stops the frame.
    */
   private static boolean updateMovement() {
      if (stepTicks > 0 && heroAnim != 18) {
         stepTicks--;
         // The hero frame advances once every stepsPerFrame ticks, so the animation speed does not
         // depend on the sub-step count.
         if (MenuList.tick % stepsPerFrame == 0) {
            heroFrame++;
         }

         switch (heroAnim) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
               cursorScreenX += moveDirX;
               cursorScreenY += moveDirY;
               break;
            default:
               break;
         }

         // pushedX and pushedY mark the block being pushed; -1 means none. beamIndexAt holds the
         // index of the beam segment through a cell, or a negative value when no beam passes.
         if (pushedX >= 0) {
            int beam = beamIndexAt[pushedX][pushedY];
            if (beam >= 0) {
               byte cell = tileTypes[pushedX][pushedY];
               if (cell == 1) {
                  // Each beam segment has x and y in rows 0 and 1, a direction bit (1, 2, 4 or 8)
                  // in row 2, and a length in row 3.
                  if (matchesDirection(heroAnim, beamSegments[2][beam] & 0xff)) {
                     beamSegments[3][beam]--;
                  }
               } else {
                  int direction = heroAnim;
                  boolean against;
                  // A push against the beam's direction shortens the segment: bit 1 with direction
                  // 9, 2 with 8, 4 with 6, and 8 with 7.
                  switch (beamSegments[2][beam] & 0xff) {
                     case 1:
                        against = direction == 9;
                        break;
                     case 2:
                        against = direction == 8;
                        break;
                     case 4:
                        against = direction == 6;
                        break;
                     case 8:
                        against = direction == 7;
                        break;
                     default:
                        against = false;
                        break;
                  }

                  if (against) {
                     beamSegments[3][beam]--;
                  }

                  switch (heroAnim) {
                     case 6:
                        beamSegments[0][beam]--;
                        break;
                     case 7:
                        beamSegments[0][beam]++;
                        break;
                     case 8:
                        beamSegments[1][beam]++;
                        break;
                     case 9:
                        beamSegments[1][beam]--;
                        break;
                     default:
                        break;
                  }
               }

               beam--;
               // For cell types 3 and 4, the segment before this one is also shortened when it
               // faces the push direction.
               if ((cell == 3 || cell == 4) && beam >= 0 && matchesDirection(heroAnim, beamSegments[2][beam] & 0xff)) {
                  beamSegments[3][beam]--;
               }

               beam++;
               // find the beam segments still joined to the end of their predecessor; the rest are cut
               int next = beam + 1;
               int end;
               for (end = next; end < beamCount; end++) {
                  int prev = end - 1;
                  int endX = beamSegments[0][prev];
                  short startY = beamSegments[1][prev];
                  short length = beamSegments[3][prev];
                  int endY;
                  switch (beamSegments[2][prev] & 0xff) {
                     case 1:
                        endY = startY - length;
                        break;
                     case 2:
                        endY = startY + length;
                        break;
                     case 4:
                        endX -= length;
                        endY = startY;
                        break;
                     case 8:
                        endX += length;
                        endY = startY;
                        break;
                     default:
                        endY = startY;
                        break;
                  }

                  short segmentX = beamSegments[0][end];
                  short segmentY = beamSegments[1][end];
                  // Two segments are joined when the start of one lies within one tile of the end
                  // of the one before it. For example, with tileWidth 16, a segment at x 32 with
                  // bit 8 and length 20 ends at 52, and a start at 60 is within 16 of it.
                  if (!(Math.abs(segmentX - endX) < tileWidth && Math.abs(segmentY - endY) < tileHeight)) {
                     break;
                  }
               }

               // Segments after this one are set to zero length, up to but not including the first
               // unjoined one.
               for (; next < beamCount && next < end; next++) {
                  beamSegments[3][next] = 0;
               }
            }
         }

         // The step finishes when stepTicks reaches zero. The grid position is updated only then.
         if (stepTicks <= 0) {
            switch (heroAnim) {
               case 2:
               case 3:
               case 4:
               case 5:
                  heroColumn += moveDirX;
                  heroRow += moveDirY;
                  lastTileKind = -1;
                  // lastTileKind is the tile one step ahead, or -1 when that cell is outside the
                  // map.
                  if (inBounds(heroColumn + moveDirX, heroRow + moveDirY)) {
                     lastTileKind = tileTypes[heroColumn + moveDirX][heroRow + moveDirY];
                  }
                  break;
               case 6:
               case 7:
               case 8:
               case 9: {
                  boolean wasOffBeam = beamIndexAt[pushedX][pushedY] < 0;
                  int fromX = pushedX;
                  int fromY = pushedY;
                  int toX = pushedX + moveDirX;
                  int toY = pushedY + moveDirY;
                  // The pushed tile moves one cell and leaves -1 behind. pushedX and pushedY are
                  // then cleared so later sub-steps do not treat it as pushed.
                  tileTypes[pushedX + moveDirX][pushedY + moveDirY] = tileTypes[pushedX][pushedY];
                  tileTypes[pushedX][pushedY] = -1;
                  queueRedrawAround(pushedX + moveDirX, pushedY + moveDirY);
                  heroColumn += moveDirX;
                  heroRow += moveDirY;
                  pushedY = -1;
                  pushedX = -1;
                  computeLasers();
                  boolean onBeam = beamIndexAt[toX][toY] >= 0;
                  // The hit sound plays only when the block enters a beam it was not on before:
                  // command 7 for type 1, command 6 for types 3 and 4.
                  if (wasOffBeam && onBeam && (tileTypes[toX][toY] == 1 || tileTypes[toX][toY] == 3 || tileTypes[toX][toY] == 4)) {
                     if (tileTypes[toX][toY] == 1) {
                        playSound(7, 1);
                     } else if (tileTypes[toX][toY] == 3 || tileTypes[toX][toY] == 4) {
                        playSound(6, 1);
                     }
                  }

                  if (tileTypes[toX][toY] != 8 && tileTypes[toX][toY] != 7 && tileTypes[toX][toY] != 5 && tileTypes[toX][toY] != 6) {
                     break;
                  }

                  // For gun tiles 5 to 8, a push across the line of fire retargets the gun. The
                  // scan then reports what the beam now hits first.
                  boolean aligned;
                  int stepY;
                  int stepX;
                  switch (tileTypes[toX][toY]) {
                     case 5:
                        aligned = toY != fromY && toX == fromX;
                        stepY = 0;
                        stepX = -1;
                        break;
                     case 6:
                        aligned = toY != fromY && toX == fromX;
                        stepY = 0;
                        stepX = 1;
                        break;
                     case 7:
                        aligned = toY == fromY && toX != fromX;
                        stepY = -1;
                        stepX = 0;
                        break;
                     case 8:
                        aligned = toY == fromY && toX != fromX;
                        stepY = 1;
                        stepX = 0;
                        break;
                     default:
                        aligned = false;
                        stepY = 0;
                        stepX = 0;
                        break;
                  }

                  // follow the gun's line of fire to the first cell on a beam
                  int x = toX + stepX;
                  int y = toY + stepY;
                  if (aligned && x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
                     // The empty loop walks past cells with no beam, staying inside the grid.
                     for (; x >= 0 && x < mapWidth && y >= 0 && y < mapHeight && beamIndexAt[x][y] < 0; x += stepX, y += stepY) {
                     }

                     if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight && beamIndexAt[x][y] >= 0) {
                        if (tileTypes[x][y] == 1) {
                           playSound(7, 1);
                           break;
                        }

                        if (tileTypes[x][y] != 3 && tileTypes[x][y] != 4) {
                           break;
                        }

                        playSound(6, 1);
                     }
                  }
                  break;
               }
               default:
                  break;
            }

            // A negative passMap cell under the hero ends the run: command 3, then the
            // transition screen.
            if (passMap[heroColumn][heroRow] < 0) {
               playSound(3, 1);
               transitionTitle = pendingText;
               setScreen(2);
               return true;
            }
         }
      } else {
         // The animation ends when heroFrame reaches the frame count for heroAnim. Animation 18
         // ends the level; every other animation falls back to animation 1.
         if (++heroFrame >= gameSprites.getFrameValue(heroAnim)) {
            if (heroAnim == 18) {
               if (editorTestRun) {
                  editorTestRun = false;
                  editing = true;
                  editorLevelSolved = false;
                  loadLevel(null, readRecord("q", editedName));
                  return true;
               }

               showErrorScreen(GameThread.getProperty("LCLEAR"), (byte)11);
               if (messages.size() > 0) {
                  saveGameState();
               }

               return true;
            }

            setHeroAnim(1);
         }

         // After 1000 idle frames an idle animation is chosen with nextRandomRange(10, 18). It fires
         // once, because the test is for equality.
         if (++idleFrames == 1000) {
            setHeroAnim(nextRandomRange(10, 18));
         }
      }

      // startDeathSequence runs only on flagged cells, and bonusB counts only its true results. Hint 19
      // is granted at the tenth.
      if (beamDirs[heroColumn][heroRow] != 0 && startDeathSequence() && ++bonusB >= 10) {
         unlockAward(19);
      }

      return false;
   }


    public static void paint(AbstractGraphics g) {
        if (flipEnabled && flipSupported) {
            // The notice image is loaded only once it is needed. Load errors are swallowed, so a
            // failed load is tried again on the next frame.
            if (noFlipImage == null) {
                try {
                    noFlipImage = Image.load("/noflip.png");
                    Thread.sleep(50L);
                } catch (Throwable ignored) {
                }
            }
            int screenWidth = GameThread.screen.getWidth();
            int screenHeight = GameThread.screen.getHeight();
            // Clear the whole screen and show the notice image in its centre.
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            try {
                // Drawing errors, including a missing image, are swallowed, leaving the black
                // screen.
                g.drawImage(noFlipImage, screenWidth >> 1, screenHeight >> 1, 3);
            } catch (Throwable ignored) {
            }
        } else {
            updateTouch();
            switch (gameState) {
                case 1:
                    g.setColor(0);
                    g.fillRect(0, 0, GameThread.screenWidth, GameThread.screenHeight);
                    MenuList.uiSprites.drawFrame(g, 0, GameThread.centerX, GameThread.centerY, 0, MenuList.tick++);
                    break;
                case 2:
                    g.setColor(backgroundColor);
                    g.fillRect(0, 0, GameThread.screenWidth, GameThread.screenHeight);
                    if (firstTile != null) {
                        g.drawImage(firstTile, GameThread.centerX, GameThread.centerY, 3);
                    }
                    break;
                case 3:
                    drawMapOrBackground(g);
                    MenuList.drawMessage(g, GameThread.getProperty("LOADING"), GameThread.centerY, false, GameThread.font, null);
                    break;
                case 4:
                case 5:
                    // The tick is advanced once before drawing, so every sprite in the frame uses
                    // the same value.
                    MenuList.tick++;
                    switch (gameMode) {
                        case 0: {
                            // Redraw every buffered background tile after a full invalidation.
                            if (TileMap.fullRedraw) {
                                // The flag is cleared first so the full redraw runs once per
                                // invalidation.
                                TileMap.fullRedraw = false;
                                TileMap.clearFrame(11256536);
                                int firstCol = TileMap.viewCol;
                                int cellRow = TileMap.viewRow;
                                int endCol = TileMap.columnCount + firstCol;
                                int endRow = TileMap.rowCount + cellRow;
                                for (; cellRow < endRow; cellRow++) {
                                    for (int cellCol = firstCol; cellCol < endCol; cellCol++) {
                                        // Full redraw skips cells whose buffer position comes back
                                        // negative.
                                        int bufferX = TileMap.wrapColumn(cellCol) * tileWidth;
                                        int bufferY = TileMap.wrapRow(cellRow) * tileHeight;
                                        if (bufferX >= 0 && bufferY >= 0) {
                                            drawTileCell(TileMap.mapGraphics, cellCol, cellRow, bufferX, bufferY);
                                        }
                                    }
                                }
                            }
                            // Then the tiles queued for redrawing.
                            for (int queueIndex = 0; queueIndex < TileMap.drawQuota && TileMap.queueCount != 0; queueIndex++) {
                                int queuedCol = TileMap.peekColumn();
                                int queuedRow = TileMap.peekRow();
                                TileMap.popTile();
                                int bufferX = TileMap.wrapColumn(queuedCol) * tileWidth;
                                int bufferY = TileMap.wrapRow(queuedRow) * tileHeight;
                                drawTileCell(TileMap.mapGraphics, queuedCol, queuedRow, bufferX, bufferY);
                            }
                            TileMap.draw(g, 0, 0);
                            // Visible tile range by ceiling division, widened by one tile on each
                            // side and clamped to the map. For example, tileWidth 16, scrollX 40
                            // and width 176 give columns 2..13, drawn as 1..14, or up to mapWidth
                            // if that is smaller. A negative scroll truncates toward zero and the
                            // clamp to 0 covers it.
                            int startX = scrollX / tileWidth;
                            int startY = scrollY / tileHeight;
                            int endX = (GameThread.screenWidth + tileWidth - 1) / tileWidth + startX;
                            int endY = (GameThread.screenHeight + tileHeight - 1) / tileHeight + startY;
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
                                    if (decorLayer[tileCol][tileRow] >= 0 && blockedTypes[decorLayer[tileCol][tileRow]]) {
                                        decorSprites.drawFrame(g, decorLayer[tileCol][tileRow], drawX, drawY, 0, MenuList.tick);
                                    }
                                    // The cell whose column equals pushedX and whose row equals
                                    // pushedY is never drawn here.
                                    if (tileTypes[tileCol][tileRow] >= 0 && (tileCol != pushedX || tileRow != pushedY)) {
                                        // A non-negative mark overrides the normal look and is
                                        // used as the fixed animation tick; the tile type must
                                        // then be within the 14 entries of destroyedItemFrames.
                                        if (destroyTicks[tileCol][tileRow] >= 0) {
                                            gameSprites.drawFrame(g, destroyedItemFrames[tileTypes[tileCol][tileRow]], drawX, drawY, 0, destroyTicks[tileCol][tileRow]);
                                        } else {
                                            // Types 3 and 4 always get a still base frame. When
                                            // their flag is set, the animated litItemFrames frame and
                                            // the marker go on top; other blocked types animate
                                            // from itemFrames, so their type must be at most 8.
                                            if (tileTypes[tileCol][tileRow] == 3 || tileTypes[tileCol][tileRow] == 4) {
                                                gameSprites.drawFrame(g, itemFrames[tileTypes[tileCol][tileRow]], drawX, drawY, 0, 0);
                                            }
                                            if (beamDirs[tileCol][tileRow] != 0 && (tileTypes[tileCol][tileRow] == 3 || tileTypes[tileCol][tileRow] == 4)) {
                                                if (isBlocked(tileCol, tileRow)) {
                                                    gameSprites.drawFrame(g, litItemFrames[tileTypes[tileCol][tileRow]], drawX, drawY, 0, MenuList.tick);
                                                }
                                                drawTileMarker(g, tileCol, tileRow, drawX, drawY);
                                            } else if (isBlocked(tileCol, tileRow)) {
                                                gameSprites.drawFrame(g, itemFrames[tileTypes[tileCol][tileRow]], drawX, drawY, 0, MenuList.tick);
                                            }
                                        }
                                    }
                                    tileCol++;
                                    drawX = tileWidth + drawX;
                                }
                                // The hero is drawn right after its own row, so tiles in rows
                                // further down are painted over it.
                                if (tileRow == heroRow && !editing && (!editorTestRun || hasStartMarker)) {
                                    drawRobot(g);
                                }
                                tileRow++;
                                drawY = tileHeight + drawY;
                            }
                            drawProjectiles(g);
                            if (editing) {
                                if (editorSprites != null) {
                                    int markerX = editorCursorX * tileWidth - scrollX;
                                    int markerY = centerY * tileHeight - scrollY;
                                    // Frame 5 marks an editable cell that is not type 1 or 2.
                                    // Every other case, including an out-of-bounds cursor, shows
                                    // frames 3 and 4 together.
                                    if (inBounds(editorCursorX, centerY) && applyEditTool(editorCursorX, centerY, true)) {
                                        if (tileTypes[editorCursorX][centerY] != 1 && tileTypes[editorCursorX][centerY] != 2) {
                                            editorSprites.drawFrame(g, 5, markerX, markerY, 0, MenuList.tick);
                                        } else {
                                            editorSprites.drawFrame(g, 3, markerX, markerY, 0, MenuList.tick);
                                            editorSprites.drawFrame(g, 4, markerX, markerY, 0, MenuList.tick);
                                        }
                                    } else {
                                        editorSprites.drawFrame(g, 3, markerX, markerY, 0, MenuList.tick);
                                        editorSprites.drawFrame(g, 4, markerX, markerY, 0, MenuList.tick);
                                    }
                                    g.setColor(16711680);
                                    g.drawRect(-scrollX, -scrollY, pixelWidth, pixelHeight);
                                    if (!toolBarOpen) {
                                        editorSprites.frames[15].draw(g, toolBarCollapsedLeft, toolBarAtBottom ? GameThread.screenHeight - editorSprites.getFrameHeight(0) : -1, 24, 0, new int[]{0});
                                        // The tool index to sprite/frame mapping here and in the
                                        // expanded bar below must stay identical; there are 8
                                        // tools, 0..7.
                                        switch (selectedTool) {
                                            case 0:
                                                drawToolSlot(g, 0, groundSprites, 1);
                                                break;
                                            case 1:
                                                drawToolSlot(g, 0, gameSprites, 46);
                                                break;
                                            case 2:
                                                drawToolSlot(g, 0, gameSprites, 43);
                                                break;
                                            case 3:
                                                drawToolSlot(g, 0, gameSprites, 19);
                                                break;
                                            case 4:
                                                drawToolSlot(g, 0, gameSprites, 31);
                                                break;
                                            case 5:
                                                drawToolSlot(g, 0, gameSprites, 1);
                                                break;
                                            case 6:
                                                drawToolSlot(g, 0, groundSprites, 15);
                                                break;
                                            case 7:
                                                drawToolSlot(g, 0, decorSprites, 0);
                                                break;
                                            default:
                                                break;
                                        }
                                        // An empty slot with frame -1 is drawn after the last tool
                                        // slot.
                                        drawToolSlot(g, 1, null, -1);
                                        if (MenuList.uiSprites.consumeTouch(g, 30, GameThread.screenWidth, GameThread.screenHeight, 40, MenuList.tick, touchTargetSize, 40)) {
                                            GameThread.pendingKey = 7;
                                        }
                                    } else {
                                        editorSprites.frames[15].draw(g, toolBarLeft, toolBarAtBottom ? GameThread.screenHeight - editorSprites.getFrameHeight(0) : -1, 24, 0, new int[]{0});
                                        for (int drawIndex = 0; drawIndex < visibleTools; drawIndex++) {
                                            switch (firstVisibleTool + drawIndex) {
                                                case 0:
                                                    drawToolSlot(g, drawIndex, groundSprites, 1);
                                                    break;
                                                case 1:
                                                    drawToolSlot(g, drawIndex, gameSprites, 46);
                                                    break;
                                                case 2:
                                                    drawToolSlot(g, drawIndex, gameSprites, 43);
                                                    break;
                                                case 3:
                                                    drawToolSlot(g, drawIndex, gameSprites, 19);
                                                    break;
                                                case 4:
                                                    drawToolSlot(g, drawIndex, gameSprites, 31);
                                                    break;
                                                case 5:
                                                    drawToolSlot(g, drawIndex, gameSprites, 1);
                                                    break;
                                                case 6:
                                                    drawToolSlot(g, drawIndex, groundSprites, 15);
                                                    break;
                                                case 7:
                                                    drawToolSlot(g, drawIndex, decorSprites, 0);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        drawToolSlot(g, visibleTools, null, -1);
                                        int arrowY = editorSprites.getFrameHeight(0) >> 1;
                                        if (toolBarAtBottom) {
                                            arrowY = GameThread.screenHeight - arrowY;
                                        }
                                        // Scroll arrows for the tool bar.
                                        if (firstVisibleTool > 0 && playSprites.consumeTouch(g, 3, 1, arrowY, 6, MenuList.tick, touchTargetSize << 1, 2)) {
                                            firstVisibleTool--;
                                            if (selectedTool >= firstVisibleTool + visibleTools) {
                                                selectedTool = firstVisibleTool + visibleTools - 1;
                                            }
                                        }
                                        // 8 is the tool count, so the right arrow disappears once
                                        // the last tool is visible.
                                        if (firstVisibleTool + visibleTools < 8 && playSprites.consumeTouch(g, 4, GameThread.screenWidth - 2, arrowY, 10, MenuList.tick, touchTargetSize << 1, 2)) {
                                            firstVisibleTool++;
                                            if (selectedTool < firstVisibleTool) {
                                                selectedTool = firstVisibleTool;
                                            }
                                        }
                                    }
                                }
                                break;
                            }
                            // In hard mode the bands above, below and left of the map are filled
                            // with the background colour before the border is drawn.
                            if (tutorialLevel) {
                                if (-scrollY > 0) {
                                    g.setColor(11256536);
                                    g.fillRect(0, 0, GameThread.screenWidth, -scrollY);
                                }
                                if (-scrollY + pixelHeight < GameThread.screenHeight) {
                                    g.setColor(11256536);
                                    g.fillRect(0, -scrollY + pixelHeight, GameThread.screenWidth, GameThread.screenHeight - (-scrollY + pixelHeight));
                                }
                                if (-scrollX > 0) {
                                    g.setColor(11256536);
                                    g.fillRect(0, 0, -scrollX, GameThread.screenHeight);
                                }
                                MenuList.drawPanel(g, -scrollX, -scrollY, pixelWidth, pixelHeight, false);
                            }
                            drawHud(g);
                            // elapsedTime counts painted frames in mode 0. The time text is
                            // rebuilt only when the count reaches a multiple of 25, e.g. 25, 50,
                            // 75.
                            if (++elapsedTime % 25 == 0) {
                                clockText = formatTime(MathUtil.toTime(elapsedTime), false);
                            }
                            break;
                        }
                        case 1:
                            // If neither errorText nor levelTaskText is set, this mode falls
                            // through, shows the pending hint once and returns to mode 0 on the
                            // same frame.
                            if (isEvenTile(currentLevel)) {
                                drawMapOrBackground(g);
                                if (errorText != null) {
                                    MenuList.drawMessage(g, errorText, GameThread.centerY, false, GameThread.font, null);
                                    if (MenuList.uiSprites.consumeTouch(g, 12, 0, GameThread.screenHeight, 32, MenuList.tick, touchTargetSize, 36)) {
                                        GameThread.pendingKey = 6;
                                    }
                                    break;
                                }
                                if (levelTaskText != null) {
                                    MenuList.drawMessage(g, levelTaskText, GameThread.centerY, false, GameThread.font, null);
                                    if (MenuList.uiSprites.consumeTouch(g, 12, 0, GameThread.screenHeight, 32, MenuList.tick, touchTargetSize, 36)) {
                                        GameThread.pendingKey = 6;
                                    }
                                    break;
                                }
                            } else {
                                MenuList.drawPageOutline(g, true);
                                if (errorText != null) {
                                    MenuList.drawMessage(g, errorText, GameThread.centerY, false, GameThread.font, null);
                                    // The status line is shown only after an even previous tile,
                                    // in map states 1, 2 or 4, or when the level can be saved.
                                    if (!isEvenTile(currentLevel - 1) && mapState != 1 && mapState != 2 && mapState != 4 && !canSaveLevel) {
                                        break;
                                    }
                                    MenuList.drawMessage(g, statusMessage, GameThread.screenHeight - GameThread.bottomMargin, false, GameThread.font, null);
                                    break;
                                }
                                if (levelTaskText != null) {
                                    MenuList.drawMessage(g, levelTaskText, GameThread.centerY, false, GameThread.font, null);
                                    if (!isEvenTile(currentLevel - 1) && mapState != 1 && mapState != 2 && mapState != 4 && !canSaveLevel) {
                                        break;
                                    }
                                    MenuList.drawMessage(g, statusMessage, GameThread.screenHeight - GameThread.bottomMargin, false, GameThread.font, null);
                                    break;
                                }
                            }
                            if (hintShown) {
                                // Cleared before playSound so the hint fires only once.
                                hintShown = false;
                                playSound(4, 1);
                            }
                            setScreen(0);
                            break;
                        case 2:
                            TileMap.draw(g, 0, 0);
                            drawProjectiles(g);
                            if (tutorialLevel) {
                                if (-scrollY > 0) {
                                    g.setColor(11256536);
                                    g.fillRect(0, 0, GameThread.screenWidth, -scrollY);
                                }
                                if (-scrollY + pixelHeight < GameThread.screenHeight) {
                                    g.setColor(11256536);
                                    g.fillRect(0, -scrollY + pixelHeight, GameThread.screenWidth, GameThread.screenHeight - (-scrollY + pixelHeight));
                                }
                                if (-scrollX > 0) {
                                    g.setColor(11256536);
                                    g.fillRect(0, 0, -scrollX, GameThread.screenHeight);
                                }
                                MenuList.drawPanel(g, -scrollX, -scrollY, pixelWidth, pixelHeight, false);
                            }
                            drawHud(g);
                            playSprites.drawTiled(g, 0, 0, GameThread.headerY, GameThread.screenWidth, 0, 0, MenuList.tick);
                            GameThread.font.drawString(g, transitionTitle, GameThread.centerX, GameThread.headerY, 1);
                            break;
                        case 3: {
                            if (statsLines != null) {
                                MenuList.drawPageOutline(g, true);
                                int labelTop = GameThread.headerY;
                                int spaceIndex = statsLines[0].indexOf(' ');
                                int totalLen = statsLines[0].length();
                                int titleHeight = GameThread.titleFont.getLineHeight();
                                int menuCmdIndex;
                                // A space at index 0 does not split the title.
                                if (spaceIndex > 0) {
                                    if (GameThread.screenWidth < 130) {
                                        // Narrow screens split the title at its first space.
                                        GameThread.titleFont.drawSubstring(g, statsLines[0], 0, spaceIndex, GameThread.centerX, GameThread.headerY, 1);
                                        GameThread.titleFont.drawSubstring(g, statsLines[0], spaceIndex + 1, totalLen - spaceIndex - 1, GameThread.centerX,
                                                GameThread.headerY + titleHeight - (titleHeight >> 4), 1);
                                        // The label block moves down by 5/8 of the title height,
                                        // e.g. 10 px for a 16 px font. The second line sits one
                                        // title height less 1/16 below the first.
                                        labelTop = (titleHeight >> 1) + (titleHeight >> 3) + labelTop;
                                        menuCmdIndex = 1;
                                    } else {
                                        GameThread.titleFont.drawString(g, statsLines[0], GameThread.centerX, labelTop, 1);
                                        menuCmdIndex = 1;
                                    }
                                } else {
                                    GameThread.titleFont.drawString(g, statsLines[0], GameThread.centerX, labelTop, 1);
                                    menuCmdIndex = 1;
                                }
                                int afterTitle = labelTop + GameThread.titleFont.getLineHeight();
                                int rowH = GameThread.smallFont.getLineHeight();
                                int btnTop = afterTitle + rowH;
                                // Extra gap before the buttons: 4.5 small-font rows on large
                                // screens and 4 rows on medium ones. For a 12 px font that is 54
                                // or 48 px.
                                if (GameThread.screenWidth > 450 && GameThread.screenHeight > 700) {
                                    btnTop += (rowH >> 1) + (rowH << 2);
                                } else if (GameThread.screenWidth > 250 && GameThread.screenHeight > 320) {
                                    btnTop += rowH << 2;
                                }
                                // Every icon row is assumed to be as tall as the frame of the
                                // first command's icon.
                                int btnH = gameSprites.getFrameHeight(itemFrames[statsIconTypes[1]]);
                                int labelX = GameThread.centerX;
                                for (; menuCmdIndex < statsLines.length; menuCmdIndex++) {
                                    // statsIconTypes is indexed by command position, so statsLines
                                    // must not be longer than statsIconTypes (6). A code of -1 draws
                                    // the label without an icon and advances by one text row
                                    // instead of one button height.
                                    byte cmd = statsIconTypes[menuCmdIndex];
                                    if (cmd > 0) {
                                        cmd = itemFrames[cmd];
                                    }
                                    drawLabel(g, statsLines[menuCmdIndex], gameSprites, cmd, labelX, btnTop, 1);
                                    btnTop = (cmd > 0 ? btnH : rowH) + btnTop;
                                    if (GameThread.screenWidth > 250 && GameThread.screenHeight > 320) {
                                        btnTop += rowH >> 1;
                                    }
                                }
                            }
                            MenuList.drawPopup(g);
                            break;
                        }
                        case 4:
                            TileMap.draw(g, 0, 0);
                            drawProjectiles(g);
                            if (tutorialLevel) {
                                if (-scrollY > 0) {
                                    g.setColor(11256536);
                                    g.fillRect(0, 0, GameThread.screenWidth, -scrollY);
                                }
                                if (-scrollY + pixelHeight < GameThread.screenHeight) {
                                    g.setColor(11256536);
                                    g.fillRect(0, -scrollY + pixelHeight, GameThread.screenWidth, GameThread.screenHeight - (-scrollY + pixelHeight));
                                }
                                if (-scrollX > 0) {
                                    g.setColor(11256536);
                                    g.fillRect(0, 0, -scrollX, GameThread.screenHeight);
                                }
                                MenuList.drawPanel(g, -scrollX, -scrollY, pixelWidth, pixelHeight, false);
                            }
                            drawHud(g);
                            MenuList.render(g);
                            break;
                        default:
                            break;
                    }
                    break;
                case 7: {
                    g.setColor(14544588);
                    g.fillRect(0, 0, GameThread.screenWidth, GameThread.screenHeight);
                    if (firstTile != null) {
                        g.drawImage(firstTile, GameThread.centerX, GameThread.centerY, 3);
                    } else {
                        // The map image is loaded lazily and only when there is no firstTile.
                        if (worldMapImage == null) {
                            worldMapImage = SpriteSet.loadImage("/map1");
                        }
                        g.drawImage(worldMapImage, 0, 0, 0);
                    }
                    MenuList.drawWrappedText(g, statusMessage, 0, GameThread.screenHeight >> 3, GameThread.screenWidth, null, GameThread.smallFont);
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
                    MenuList.render(g);
                    break;
                case 13: {
                    drawMapOrBackground(g);
                    // State 13 needs worldMapImage to be loaded already.
                    g.drawImage(worldMapImage, -cameraX, -cameraY, 0);
                    int levelH = worldMapImage.getHeight();
                    for (int rowIdx = 0; rowIdx < worldLevelIds.length; rowIdx++) {
                        // Columns are drawn right to left, so icons further left are painted over
                        // their right-hand neighbours.
                        for (int colIdx = worldLevelIds[rowIdx].length - 1; colIdx >= 0; colIdx--) {
                            // mapIconCoords holds 20 shorts per row, an x,y pair for each of up to 10
                            // columns. For example, row 2, column 3 reads indices 46 and 47, so no
                            // row of worldLevelIds may have more than 10 entries.
                            int coordIdx = rowIdx * 20 + (colIdx << 1);
                            short xPos = mapIconCoords[coordIdx];
                            short yPos = mapIconCoords[coordIdx + 1];
                            int frameBase = cellBaseFrame[rowIdx];
                            // Columns at or beyond worldOpenCounts[rowIdx] use base frame 1.
                            if (worldOpenCounts[rowIdx] <= colIdx) {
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
                            if (showingClearedLevel && !levelWasListed && colIdx == previousLevel && rowIdx == previousWorld) {
                                frameBase = 1;
                            }
                            int resolvedFrame = frameBase + posScale;
                            int iconX = xPos - (mapIconSprites.getFrameWidth(resolvedFrame) >> 1);
                            int iconY = yPos - (mapIconSprites.getFrameHeight(resolvedFrame) >> 1);
                            mapIconSprites.drawFrame(g, resolvedFrame, iconX - cameraX, iconY - cameraY, 0, MenuList.tick);
                            if (showingClearedLevel && rowIdx == previousWorld && colIdx == previousLevel) {
                                // The cursor blinks 8 ticks on and 8 ticks off.
                                if ((MenuList.tick & 8) != 0) {
                                    mapIconSprites.drawFrame(g, 36, iconX - cameraX + (mapIconSprites.getFrameWidth(resolvedFrame) >> 1) - 1, iconY - cameraY + (mapIconSprites.getFrameHeight(resolvedFrame) >> 3), 0, 0);
                                }
                                // The icon position is kept in map coordinates for the scrollView
                                // call after the loop. If no cell matches, the previous position
                                // is reused.
                                cursorScreenX = iconX;
                                cursorScreenY = iconY;
                            }
                            if (!showingClearedLevel && rowIdx == selectedWorld && colIdx == selectedSlot) {
                                mapIconSprites.drawFrame(g, 36, iconX - cameraX + (mapIconSprites.getFrameWidth(resolvedFrame) >> 1) - 1, iconY - cameraY + (mapIconSprites.getFrameHeight(resolvedFrame) >> 3), 0, 0);
                                cursorScreenX = iconX;
                                cursorScreenY = iconY;
                            }
                            // The selected cleared cell shows the current grade; every other cell
                            // shows the grade stored in medalLog. slotFrames is indexed by
                            // posScale.
                            if (showingClearedLevel && rowIdx == previousWorld && colIdx == previousLevel) {
                                switch (previousMedal) {
                                    case 'G':
                                        mapIconSprites.drawFrame(g, slotFrames[posScale] + 29, iconX - cameraX + (mapIconSprites.getFrameWidth(resolvedFrame) >> 1), iconY - cameraY + (mapIconSprites.getFrameHeight(resolvedFrame) >> 1), 0,
                                                MenuList.tick);
                                        break;
                                    case 'S':
                                        mapIconSprites.drawFrame(g, slotFrames[posScale] + 25, iconX - cameraX + (mapIconSprites.getFrameWidth(resolvedFrame) >> 1), iconY - cameraY + (mapIconSprites.getFrameHeight(resolvedFrame) >> 1), 0,
                                                MenuList.tick);
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                int levelIndex = worldLevelIds[rowIdx][colIdx];
                                switch (MathUtil.charAt(medalLog, levelIndex)) {
                                    case 'G':
                                        mapIconSprites.drawFrame(g, slotFrames[posScale] + 29, iconX - cameraX + (mapIconSprites.getFrameWidth(resolvedFrame) >> 1), iconY - cameraY + (mapIconSprites.getFrameHeight(resolvedFrame) >> 1), 0,
                                                MenuList.tick);
                                        break;
                                    case 'S':
                                        mapIconSprites.drawFrame(g, slotFrames[posScale] + 25, iconX - cameraX + (mapIconSprites.getFrameWidth(resolvedFrame) >> 1), iconY - cameraY + (mapIconSprites.getFrameHeight(resolvedFrame) >> 1), 0,
                                                MenuList.tick);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            if (!showingClearedLevel) {
                                int hitLeft = iconX - cameraX;
                                int hitTop = iconY - cameraY;
                                int hitW = mapIconSprites.getFrameWidth(resolvedFrame);
                                int hitH = mapIconSprites.getFrameHeight(resolvedFrame);
                                int hitRight = hitLeft + hitW;
                                int hitBottom = hitTop + hitH;
                                // The touch area is widened to at least the touch size.
                                if (touchTargetSize > hitW) {
                                    hitLeft -= (touchTargetSize - hitW) >> 1;
                                    hitRight = touchTargetSize + hitLeft;
                                }
                                if (touchTargetSize > hitH) {
                                    hitTop -= (touchTargetSize - hitH) >> 1;
                                    hitBottom = touchTargetSize + hitTop;
                                }
                                if (GameThread.pointerY >= hitTop && GameThread.pointerY <= hitBottom && GameThread.pointerX >= hitLeft && GameThread.pointerX <= hitRight) {
                                    // Selection is tentative: the tapped cell is set, then
                                    // selectNextLevel may move it. If the cell is kept, a second
                                    // tap on the already selected cell queues key 5. If it is
                                    // moved, the previous cursor is restored, so taps only land on
                                    // cells that selectNextLevel accepts.
                                    int oldWorld = selectedWorld;
                                    int oldSlot = selectedSlot;
                                    selectedWorld = rowIdx;
                                    selectedSlot = colIdx;
                                    selectNextLevel();
                                    if (rowIdx == selectedWorld && colIdx == selectedSlot) {
                                        if (oldWorld == selectedWorld && oldSlot == selectedSlot) {
                                            GameThread.pendingKey = 5;
                                        }
                                    } else {
                                        selectedWorld = oldWorld;
                                        selectedSlot = oldSlot;
                                    }
                                }
                            }
                        }
                    }
                    // The view follows the cursor icon on every frame, after all icons have been
                    // placed.
                    scrollView(cursorScreenX, cursorScreenY, 1);
                    MenuList.tick++;
                    if (!showingClearedLevel) {
                        // Setting SKBD 0 uses softkeys; any other value draws a touch button
                        // instead.
                        if (GameThread.getIntProp("SKBD", 0) == 0) {
                            MenuList.drawDefaultSoftKeys(g);
                            break;
                        }
                        if (MenuList.uiSprites.consumeTouch(g, 13, GameThread.screenWidth - GameThread.buttonInset, GameThread.screenHeight, 33, MenuList.tick, touchTargetSize, 40)) {
                            GameThread.pendingKey = 7;
                        }
                    }
                    break;
                }
                case 14:
                    if (MenuList.pendingAction == 11) {
                        if (messages.size() == 0) {
                            MenuList.render(g);
                            break;
                        }
                        MenuList.renderBackground(g);
                        MenuList.drawPopup(g);
                        break;
                    }
                    if (MenuList.pendingAction == 20) {
                        MenuList.renderBackground(g);
                        MenuList.drawLeftSoftKey(g);
                        break;
                    }
                    MenuList.render(g);
                    break;
                case 15:
                case 16: {
                    drawMapOrBackground(g);
                    if (statusMessage != null) {
                        MenuList.drawMessage(g, statusMessage, GameThread.centerY, false, GameThread.font, null);
                        // A status text starting with "~" sets MenuList.pendingMode -1, which hides the
                        // continue button below.
                        if (statusMessage.startsWith("~")) {
                            MenuList.pendingMode = -1;
                        } else {
                            MenuList.pendingMode = 0;
                        }
                    }
                    if (messages.size() == 0 && MenuList.pendingMode == 0 && MenuList.uiSprites.consumeTouch(g, 12, 0, GameThread.screenHeight, 32, MenuList.tick, touchTargetSize, 33)) {
                        // The press is consumed by overwriting the pointer coordinates rather than
                        // by queuing a key.
                        GameThread.pointerX = 500;
                        GameThread.pointerY = 500;
                    }
                    MenuList.drawPopup(g);
                    break;
                }
                case 22:
                case 23:
                case 24:
                case 25: {
                    drawBackground(g);
                    boolean isMenuGame = true;
                    if (updateInfo != null && pendingText == null && updateInfo[2] != null) {
                        isMenuGame = false;
                    }
                    for (int challengeIndex = 0; challengeIndex < challenges.length; challengeIndex++) {
                        // allLoaded only accumulates with AND here; a challenge counts as done
                        // when its setting is negative, with its index + 3 as the default.
                        allLoaded &= GameThread.getIntProp(challenges[challengeIndex], challengeIndex + 3) < 0;
                    }
                    if (isMenuGame) {
                        if (gameState == 25 && allLoaded) {
                            MenuList.drawSoftKeys(g, 12, 14);
                            break;
                        }
                        if (MenuList.uiSprites.consumeTouch(g, 12, 0, GameThread.screenHeight, 32, MenuList.tick, touchTargetSize, 36)) {
                            GameThread.pendingKey = 6;
                        }
                        break;
                    }
                    MenuList.drawDefaultSoftKeys(g);
                    break;
                }
                case 26:
                    drawBackground(g);
                    MenuList.drawDefaultSoftKeys(g);
                    break;
                case 28:
                    MenuList.drawPageOutline(g, true);
                    if (levelTaskText != null) {
                        if (GameThread.screenWidth < 130) {
                            // Narrow screens lift the text by one line height for each screen
                            // width of text. For example, a 12 px font, 300 px of text and a 120
                            // px width give 12*300/120 = 30 px; multiplying first keeps the
                            // fraction.
                            MenuList.drawMessage(g, levelTaskText, GameThread.centerY - GameThread.font.getLineHeight() * GameThread.font.getStringWidth(levelTaskText) / GameThread.screenWidth, false, GameThread.font, null);
                        } else {
                            MenuList.drawMessage(g, levelTaskText, GameThread.centerY, false, GameThread.font, null);
                        }
                    }
                    MenuList.drawMessage(g, statusMessage, GameThread.screenHeight - GameThread.bottomMargin, false, GameThread.font, null);
                    break;
                case 35:
                    MenuList.render(g);
                    MenuList.drawSelectedPrize(g);
                    break;
                case 37:
                    MenuList.render(g);
                    break;
                case 40:
                    // focusY is reset to 1 so that MenuList.render must raise it to place the star row;
                    // if it stays at 1, no stars are drawn.
                    MenuList.focusY = 1;
                    MenuList.render(g);
                    if (MenuList.focusY > 1) {
                        int starWidth = MenuList.uiSprites.getFrameWidth(47);
                        // Starting 2.5 star widths left of centre centres five stars. For example,
                        // a width of 20 and a centre of 120 give x = 70..150, and starX ends at
                        // the right edge.
                        int starX = GameThread.centerX - starWidth - starWidth - (starWidth >> 1);
                        int starIndex = 0;
                        while (starIndex < 5) {
                            int starFrame = starIndex < ratingStars ? 47 : 48;
                            if (MenuList.uiSprites.containsPoint(g, starFrame, starX, MenuList.focusY, 6, 0, GameThread.pointerX, GameThread.pointerY, 0, 0)) {
                                // Tapping star n sets the rating to n+1.
                                ratingStars = starIndex + 1;
                            }
                            starIndex++;
                            starX += starWidth;
                        }
                        if (GameThread.getIntProp("SKBD", 0) == 0) {
                            // Loaded on first use and then kept.
                            if (playSprites == null) {
                                playSprites = new SpriteSet("/game2");
                            }
                            playSprites.frames[3].draw(g, starX - playSprites.frames[3].size - MenuList.uiSprites.frames[47].size * 5, MenuList.focusY - (playSprites.frames[3].size >> 1), 0, 0,
                                    new int[]{1, 2});
                            playSprites.frames[4].draw(g, starX, MenuList.focusY - (playSprites.frames[3].size >> 1), 0, 0, new int[]{1, 2});
                            break;
                        }
                        // Without softkeys, hits on the first and last star set the rating to 0
                        // and 5.
                        int firstStarX = GameThread.centerX - starWidth - starWidth - (starWidth >> 1);
                        if (MenuList.uiSprites.isBeside(47, firstStarX, MenuList.focusY, 6, GameThread.pointerX, GameThread.pointerY, 0, 0, true)) {
                            ratingStars = 0;
                        }
                        int lastStarX = firstStarX + starWidth * 4;
                        if (MenuList.uiSprites.isBeside(47, lastStarX, MenuList.focusY, 6, GameThread.pointerX, GameThread.pointerY, 0, 0, false)) {
                            ratingStars = 5;
                        }
                    }
                    break;
                default:
                    break;
            }
            // Blinking "new" label.
            if (newAwardTicks > 0 && (--newAwardTicks & 8) == 0) {
                drawLabel(g, GameThread.getProperty("PNEW"), MenuList.uiSprites, 28, GameThread.screenWidth, 0, 8);
            }
        }
    }


    private static boolean isFreeCell(final int col, final int row) {
        // A cell is free only when it is not walkable and both its tile type and its block flag
        // are negative.
        return !isWalkable(col, row) && tileTypes[col][row] < 0 && decorLayer[col][row] < 0;
    }

    /**
     * Builds the level description text shown before a level starts.
     */
    private static void buildLevelInfo() {
        final boolean hasLevel = currentLevel >= 0;

        // When currentLevel is negative, the previous levelName and levelTaskText are kept.
        if (hasLevel) {
            loadLevelTimes();
            levelName = GameThread.getProperty(new StringBuffer().append("L").append(Integer.toString(currentLevel)).toString());
        }

        final StringBuffer buf = new StringBuffer();

        // Levels 0..9 use the teaching heading and show no gold or silver times.
        if (currentLevel >= 0 && currentLevel < 10) {
            buf.append(GameThread.getProperty("LEVELTEACH"));
        } else {
            buf.append(GameThread.getProperty("LEVEL"));
        }

        buf.append('\n');
        buf.append(levelName);

        if (hasLevel && currentLevel >= 10) {
            final int gold = goldTime(currentLevel);
            final int silver = silverTime(currentLevel);
            buf.append('\n');
            buf.append(GameThread.getProperty("GOLDTIME"));
            buf.append(' ');
            buf.append(formatTime(gold, true));
            buf.append('\n');
            buf.append(GameThread.getProperty("SILVERTIME"));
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
            buf.append(GameThread.getProperty("YTIME"));
            buf.append(' ');
            buf.append(formatTime(yourTime, true));
        }

        errorText = buf.toString();

        if (hasLevel) {
            // The task text key is "L", the level number, then "T". For example, level 12 reads
            // "L12T".
            levelTaskText = GameThread.getProperty(new StringBuffer().append("L").append(currentLevel).append("T").toString());
        }

        if (isEvenTile(currentLevel - 1) || mapState == 1 || mapState == 2 || mapState == 4 || canSaveLevel) {
            statusMessage = GameThread.getProperty("PRESSKEY");
        }

        MathUtil.collectGarbage();
        setScreen(1);
    }

    /**
     * Returns whether the level is listed on the map.
     */
    private static boolean isInMapList(final int level) {
        loadMapData();

        for (int group = 0; group < worldLevelIds.length; group++) {
            // Only the first worldOpenCounts[group] entries of each group are searched, not the whole
            // group.
            for (int i = 0; i < worldOpenCounts[group]; i++) {
                if (level == worldLevelIds[group][i]) {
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
        if (playingSolution || currentLevel >= 0 && currentLevel < 10) {
            moveLog = loadPackChunk("/", (currentLevel << 1) + 1);
            replayTime = 0;
        }

        buildLevelInfo();
        resetLevel(true);

        // Only levels outside 0..9 count here. Each tileSetsPlayed slot flips to 1 once, so the hint
        // unlocks the first time the sum reaches 4.
        if (currentLevel < 0 || currentLevel >= 10) {
            if (tileSetsPlayed[tileSetIndex] == 0) {
                tileSetsPlayed[tileSetIndex] = 1;

                if (MathUtil.sum(tileSetsPlayed) >= 4) {
                    unlockAward(23);
                }
            }
        }
    }

    /**
     * Waits up to the given number of milliseconds, stopping early on input.
     */
    private static void runFrames(final int ms) {
        GameThread.resetState();

        // The wait is rounded down to whole 50 ms steps, so 120 ms waits at most 100 ms and
        // anything under 50 ms returns at once.
        final int steps = ms / 50;

        for (int i = 0; i < steps; i++) {
            GameThread.sleepMillis(50L);
            pollPendingInput();
            repaintScreen();

            // The loop stops on the first key press or pointer press, after that frame has been
            // repainted.
            if (GameThread.currentKey != 0 || GameThread.pointerX >= 0) {
                break;
            }
        }
    }

    private static void loadTileSet() {
        // This keeps tileSetIndex in 0..3, so the resource names run from /decor1 and /level1 to
        // /decor4 and /level4.
        tileSetIndex &= 0x03;

        decorSprites = new SpriteSet(new StringBuffer().append("/decor").append(tileSetIndex + 1).toString());

        groundSprites = new SpriteSet(new StringBuffer().append("/level").append(tileSetIndex + 1).toString());
        tileWidth = groundSprites.widths[0];
        tileHeight = groundSprites.heights[0];
        // This is tileWidth / 16. For example, a 32-pixel tile gives 2.
        stepsPerFrame = tileWidth >> 4;
        blockedTypes = new boolean[decorSprites.frames.length];

        for (int i = 0; i < blockedTypes.length; i++) {
            // A decor frame blocks unless its frame X is exactly 1.
            blockedTypes[i] = decorSprites.getFrameValue(i) != 1;
        }

        // Map pixel size depends on the tile size read just above, so this must stay after
        // groundSprites is loaded.
        pixelWidth = mapWidth * tileWidth;
        pixelHeight = mapHeight * tileHeight;
    }

    /**
     * Downloads the record table for the given level id and merges it into the local record arrays.
     *
     * @param event the level id on the server.
     */
    private static void fetchWorldRecords(final int event) {
        loadScoreTable();

        // Without a local code table there is nothing to merge the records into, so the download
        // is skipped.
        if (codeTable == null) {
            changeScreen(popScreen());

            return;
        }

        changeScreen(15);

        // The requested fields come back tab-separated in this order: column 0 id, 1 pos, 2 time,
        // 3 price, 4 is_purchased.
        final String[] rows = HighScores.fetchScores(new int[]{event}, "id;pos;time;price;is_purchased");

        if (rows == null) {
            setBannerText(HighScores.errorText(), true);
        } else {
            int oldResults = 0;

            if (worldBestTimes == null) {
                worldBestTimes = new int[codeTable.length];
                recordTimes = new int[codeTable.length];
                recordDeltas = new int[codeTable.length];
                extraValues = new int[codeTable.length];
                lockedFlags = new boolean[codeTable.length];
            } else if (worldBestTimes.length < codeTable.length) {
                final int[] oldIds = worldBestTimes;
                final int[] oldPos = recordTimes;
                final int[] oldTime = recordDeltas;
                final int[] oldScores = extraValues;
                final boolean[] oldPurchase = lockedFlags;
                final int oldLength = recordTimes.length;
                worldBestTimes = new int[codeTable.length];
                recordTimes = new int[codeTable.length];
                recordDeltas = new int[codeTable.length];
                extraValues = new int[codeTable.length];
                lockedFlags = new boolean[codeTable.length];

                for (int i = 0; i < oldLength; i++) {
                    worldBestTimes[i] = oldIds[i];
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
                            worldBestTimes[j] = MathUtil.parseInt(columns[2], 0, 0);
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

            saveScoreTable();
            changeScreen(popScreen());
        }
    }

    private static void loadGameState() {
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
            awardsSynced = in.readBoolean();
            HighScores.login = in.readUTF();
            HighScores.password = in.readUTF();
            HighScores.clientId = in.readInt();
            HighScores.sessionId = in.readInt();
            selectedWorld = in.readByte();
            selectedSlot = in.readByte();
            worldOpenCounts = MathUtil.readIntArray(in);
            medalLog = new StringBuffer(in.readUTF());
            awardMask = in.readInt();
            publishedCount = in.readInt();
            attempts = in.readInt();
            halfHitLevels = MathUtil.readIntArray(in);
            bestBombsPerLevel = MathUtil.readIntArray(in);
            goldRunLevels = MathUtil.readIntArray(in);
            bestGunsPerLevel = MathUtil.readIntArray(in);
            bonusA = in.readInt();
            bonusB = in.readInt();
            hitCount = in.readInt();
            tileSetsPlayed = MathUtil.readIntArray(in);

            for (int i = 0; i < 4; i++) {
                tileSetLevels[i] = MathUtil.readIntArray(in);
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
        if (goldTimes == null) {
            // The table has 40 entries keyed "0".."39", and a missing key becomes time 0. The
            // string table is dropped right after so it does not stay in memory.
            goldTimes = new int[40];
            loadStringTable("/time", null);

            for (int i = 0; i < goldTimes.length; i++) {
                goldTimes[i] = MathUtil.toTime(GameThread.parseIntProp(loadedStrings, Integer.toString(i), 0));
            }

            loadedStrings = null;
            MathUtil.collectGarbage();
        }
    }

    private static void startLevel() {
        buildLevelInfo();

        statusMessage = new StringBuffer().append("~").append(GameThread.getProperty("LOADING")).toString();

        changeScreen(28);

        // The screen is redrawn before the loading starts so the LOADING text is visible during
        // the load.
        GameThread.screen.repaint();
        // playingSolution, set by the callers that start a level's solution, outlives initPlayResources' reset
        boolean solution = playingSolution;
        initPlayResources();
        playingSolution = solution;

        loadLevel();

        statusMessage = GameThread.getProperty("PRESSKEY");

        GameThread.screen.repaint();
    }

    private static void loadMapData() {
        // The three map groups are loaded once, from keys "0", "1" and "2", and cached for later
        // calls.
        if (worldLevelIds == null) {
            loadStringTable("/map", null);
            worldLevelIds = new int[3][];
            worldLevelIds[0] = MathUtil.parseIntArray(GameThread.lookupStringProp(loadedStrings, "0"));
            worldLevelIds[1] = MathUtil.parseIntArray(GameThread.lookupStringProp(loadedStrings, "1"));
            worldLevelIds[2] = MathUtil.parseIntArray(GameThread.lookupStringProp(loadedStrings, "2"));
            loadedStrings = null;
            MathUtil.collectGarbage();
        }
        if (worldLevelNames == null) {
            final int worldCount = worldLevelIds.length;
            worldLevelNames = new String[worldCount][];

            for (int i = 0; i < worldCount; i++) {
                final int slotCount = worldLevelIds[i].length;
                worldLevelNames[i] = new String[slotCount];

                for (int j = 0; j < slotCount; j++) {
                    worldLevelNames[i][j] = GameThread.getProperty(new StringBuffer().append("L").append(Integer.toString(worldLevelIds[i][j])).toString());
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

    private static void initPlayResources() {
        if (playSprites == null) {
            playSprites = new SpriteSet("/game2");
        }

        beamWidth = 3;
        // The height is 80 when either property X820 or D600 is 1, and 256 otherwise.
        beamSegmentLength = GameThread.getIntProp("X820", 0) != 1 && GameThread.getIntProp("D600", 0) != 1 ? 256 : 80;
        horizontalBeamImages = new Image[2];
        verticalBeamImages = new Image[2];
        // horizontalBeamImages uses (height, width) and verticalBeamImages uses the swapped
        // (width, height), giving one frame in each orientation per colour set.
        horizontalBeamImages[0] = buildFrame(beamSegmentLength, beamWidth, 8094463, 9740031, 14608383);
        verticalBeamImages[0] = buildFrame(beamWidth, beamSegmentLength, 8094463, 9740031, 14608383);
        horizontalBeamImages[1] = buildFrame(beamSegmentLength, beamWidth, 15172327, 16752383, 16771071);
        verticalBeamImages[1] = buildFrame(beamWidth, beamSegmentLength, 15172327, 16752383, 16771071);
        beamOffset = beamWidth >> 1;
        editing = false;
        editorTestRun = false;
        playingSolution = false;
        GameThread.resetState();
    }

    private static void initMapResources() {
        if (mapIconSprites == null) {
            mapIconSprites = new SpriteSet("/map");
        }

        if (worldMapImage == null) {
            worldMapImage = SpriteSet.loadImage("/map1");
        }

        if (mapIconCoords == null) {
            // The array is created before reading, so after an IOException the unread entries stay
            // 0 and the file is not read again.
            mapIconCoords = new short[60];
            worldMapImage.prepare();
            worldMapImage.cache();

            try {
                final DataInputStream in = new DataInputStream(Platform.openAsset("/pni.dat"));

                for (int i = 0; i < mapIconCoords.length; i++) {
                    mapIconCoords[i] = in.readShort();
                }

                in.close();
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }

        showingClearedLevel = false;

        if (worldLevelNames == null) {
            scrollView(0, 0, 4096);
        }

        loadMapData();
        MenuList.tick = 0;
    }

    private static void resetScroll() {
        TileMap.init(GameThread.screenWidth, GameThread.screenHeight, tileWidth, tileHeight);
        scrollY = 0;
        scrollX = 0;
        menuOpen = false;
    }

    private static void handleMenuChoice() {
        final boolean loaded = new HighScores().showForm();
        GameThread.resetState();
        if (!loaded) {
            final int next = popScreen();
            // Screen 17 is skipped by moving one step further along the ring.
            if (next == 17) {
                changeScreen(popScreen());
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
                clearOnlineCache();
                saveScoreTable();
                saveGameState();
                setBannerText(HighScores.signInText, true);
            } else {
                // After a failed sign-in or sign-up, both password fields are blanked so the user
                // retypes them.
                HighScores.passwordRepeat = "";
                HighScores.password = "";
                setBannerText(HighScores.errorText(), true);
            }

            return;
        }

        // Every field must be non-empty and the two passwords must match before anything is sent.
        if (HighScores.login.length() == 0 || HighScores.password.length() == 0 || HighScores.passwordRepeat.length() == 0) {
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
            clearOnlineCache();
            saveScoreTable();
            saveGameState();
            setBannerText(HighScores.signUpText, true);
        } else {
            HighScores.passwordRepeat = "";
            HighScores.password = "";
            setBannerText(HighScores.errorText(), true);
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
            GameThread.resetState();

            if (source == null) {
                setBannerText(HighScores.errorText(), true);
                return;
            }

            saveOnlineCache(key, source);

            final byte[] empty = new byte[0];
            // The "d" entry has an empty payload. Its key alone, name, tab, id, lists the
            // downloaded level.
            updateRecord("d", new StringBuffer().append(levelName).append("\t").append(levelId).toString(), empty, 0, empty.length);

            // An id is appended only once, so repeated downloads do not duplicate it.
            if (MathUtil.indexOf(downloadedIds, levelId) < 0) {
                downloadedIds = MathUtil.appendInt(downloadedIds, levelId);
                saveGameState();
            }

            saveScoreTable();
        }

        changeScreen(3);
        initPlayResources();
        loadLevel(levelName, source);
        resetLevel(true);
        changeScreen(4);
        levelData = source;
    }

    private static boolean saveUnlocks() {
        changeScreen(15);

        final byte[] source = new byte[31];

        for (int i = 0; i < source.length; i++) {
            // Bit i of awardMask becomes byte i as 0 or 1, so bits 0..30 are sent and the sign
            // bit never is. For example, a mask of 5 sends 1 at indices 0 and 2.
            source[i] = (byte) ((awardMask & 1 << i) == 0 ? 0 : 1);
        }

        final byte[] response = HighScores.syncUnlocks(source);
        GameThread.resetState();

        if (HighScores.status == 0) {
            // The server reply can only add unlock bits and never clears a local one. The merge
            // and the save happen only when the status is 0.
            for (int i = 0; i < response.length; i++) {
                if (response[i] != 0) {
                    awardMask |= 1 << i;
                }
            }

            awardsSynced = true;
            saveGameState();
        }

        setBannerText(HighScores.errorText(), true);
        return HighScores.status == 0;
    }

    private static void resetPassMap() {
        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                // In passMap, tile types 0, 20, 21 and 22 give 0, type 15 gives -1 and every
                // other type gives 1. Every cell mark is cleared to -1.
                switch (tileGrid[col][row]) {
                    case 0:
                    case 20:
                    case 21:
                    case 22:
                        passMap[col][row] = 0;
                        break;
                    case 15:
                        passMap[col][row] = -1;
                        break;
                    default:
                        passMap[col][row] = 1;
                        break;
                }

                destroyTicks[col][row] = -1;
            }
        }

        // computeLasers skips its work while pushedX >= 0, so setting -1 here makes the next call
        // recompute.
        pushedY = -1;
        pushedX = -1;
    }

    private static void computeLasers() {
        if (pushedX >= 0) {
            return;
        }

        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                // All flags and heights are cleared before tracing, so cells no beam reaches end
                // with flag 0 and height -1.
                beamDirs[col][row] = 0;
                beamIndexAt[col][row] = -1;
            }
        }

        beamCount = 0;

        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                // Tile types 5..8 start a trace with steps (-1,0), (1,0), (0,-1) and (0,1) in that
                // order. Other types emit nothing.
                switch (tileTypes[col][row]) {
                    case 5:
                        traceBeam(hashCell(col, row), col, row, -1, 0);
                        break;
                    case 6:
                        traceBeam(hashCell(col, row), col, row, 1, 0);
                        break;
                    case 7:
                        traceBeam(hashCell(col, row), col, row, 0, -1);
                        break;
                    case 8:
                        traceBeam(hashCell(col, row), col, row, 0, 1);
                        break;
                }
            }
        }
    }

    /**
     * Takes this frame's key; taps arrive as keys too (drawRobot, drawHud). Keys 1 to 4 step right,
     * left, up and down, or scroll the map overview while it is shown; 5 shows or hides the
     * overview; 7 (the corner button) opens the in-play menu 15. A step starts only while the hero
     * stands still and is not dying. While the overview is closed, recordKey takes every frame's
     * key; a replay (replaying) instead plays back one recorded key a frame, except on a frame of
     * key 5 or 7, which keeps its recorded key for the next one, reading the runs of
     * moveLog with byteCount, repeatCount and lastKeyCode, and stops at the '+' of the time.
     */
    private static void updateGameFrame() {
        int key = GameThread.currentKey;
        GameThread.currentKey = 0;
        if (!menuOpen && !replaying) {
            recordKey(key);
        } else if (!menuOpen && key != 5 && key != 7) {
            if (repeatCount <= 0) {
                for (repeatCount = 0; byteCount < moveLog.length && moveLog[byteCount] >= '0' && moveLog[byteCount] <= '9'; byteCount++) {
                    repeatCount = repeatCount * 10 + moveLog[byteCount] - '0';
                }
                lastKeyCode = byteCount < moveLog.length && moveLog[byteCount] != '+' ? moveLog[byteCount++] : 0;
                repeatCount = Math.max(repeatCount, 1);
            }
            repeatCount--;
            if (key != 5 && key != 7) {
                key = "RLUD".indexOf(lastKeyCode) + 1;
            }
        }
        int dx = key == 1 ? 1 : key == 2 ? -1 : 0;
        int dy = key == 4 ? 1 : key == 3 ? -1 : 0;
        if (key == 7) {
            MenuList.init((byte) 15, playMenuItems, true, false);
            MenuList.layoutRows();
            setScreen(4);
        } else if (key == 5) {
            menuOpen = !menuOpen;
        } else if (menuOpen) {
            scrollMap(dx * tileWidth, dy * tileHeight);
        } else if ((dx != 0 || dy != 0) && stepTicks <= 0 && heroAnim != 18) {
            int x = heroColumn + dx;
            int y = heroRow + dy;
            // The hero enters floor or the exit (pass map 0 or -1) unless blocking decor stands
            // there. Walks are animations 2 left, 3 right, 4 down and 5 up, pushes the same plus 4.
            // An item is pushed only while it is whole and onto a free cell.
            if (!inBounds(x, y) || passMap[x][y] > 0 || decorLayer[x][y] >= 0 && blockedTypes[decorLayer[x][y]]) {
                return;
            }
            int phase = dx < 0 ? 2 : dx > 0 ? 3 : dy > 0 ? 4 : 5;
            if (tileTypes[x][y] >= 0) {
                if (destroyTicks[x][y] >= 0 || !inBounds(x + dx, y + dy) || !isFreeCell(x + dx, y + dy)) {
                    return;
                }
                pushedX = x;
                pushedY = y;
                queueRedrawAround(x, y);
                phase += 4;
            }
            setHeroAnim(phase);
            moveDirX = dx;
            moveDirY = dy;
            stepTicks = dx != 0 ? tileWidth : tileHeight;
            idleFrames = 0;
        }
    }

    /**
     * A destroyTicks value of 0 or more is the tick of a destroyed item's animation. When it reaches
     * the length of the item's destroyedItemFrames frame the cell is emptied, and the beams are traced again
     * because the item no longer stops them.
     */
    private static void tickDestroyedItems() {
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                if (destroyTicks[x][y] >= 0 && ++destroyTicks[x][y] >= gameSprites.getFrameValue(destroyedItemFrames[tileTypes[x][y]])) {
                    destroyTicks[x][y] = -1;
                    tileTypes[x][y] = -1;
                    computeLasers();
                }
            }
        }
    }

    /**
     * Starts the death animation 18 with sound 1. Only the call that starts it returns true, so
     * the callers count each death once.
     */
    private static boolean startDeathSequence() {
        if (heroAnim == 18) {
            return false;
        }
        playSound(1, 1);
        setHeroAnim(18);
        return true;
    }

    /**
     * Stores serializeGrid() in store "q" and the flags (favourite, dirty) in "z", both under the
     * name typed in the editor menu, as changeScreen(5) reads them back. editedName follows that
     * name. A level without a name is not saved.
     */
    private static boolean saveLevel() {
        if (typedLevelName.length() == 0) {
            return false;
        }
        editedName = typedLevelName;
        byte[] grid = serializeGrid();
        byte[] flagBytes = {(byte) (editorLevelSolved ? 1 : 0), (byte) (flagDirty ? 1 : 0)};
        try {
            updateRecord("q", editedName, grid, 0, grid.length);
            updateRecord("z", editedName, flagBytes, 0, flagBytes.length);
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * resetBoard calls this on a freshly filled board; resetLevel(true) follows and rebuilds the
     * pass map, the beams and the view, so only a full redraw is asked for here.
     */
    private static void prepareBoard() {
        TileMap.fullRedraw = true;
    }

    private static void saveStats() {
        // The stats array lives in the property table under activeProfile.
        Platform.storeProperties();
    }

    /**
     * Runs when a level is loaded or a replay list is fetched: the old buffer and the pending run
     * are dropped, so recording starts at byte 0. Callers set a replay buffer after this.
     */
    private static void clearInputState() {
        moveLog = null;
        byteCount = 0;
        lastKeyCode = 0;
        repeatCount = 0;
    }

    private static void repaintScreen() {
        GameThread.screen.repaint();
    }
}
