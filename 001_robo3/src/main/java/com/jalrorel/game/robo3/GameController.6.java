package com.jalrorel.game.robo3;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class GameController {

    public static String statusText;
    private static Image currentLayer;
    private static SpriteSet tileSprite;
    public static SoundPlayer display;
    private static int[] recordTimes;
    private static int[] recordDeltas;
    private static int[] extraValues;
    private static boolean[] lockedFlags;
    private static int moveCount;
    private static boolean helpEnabled;
    private static String lastMessage;
    private static String[] helpPages;
    private static String[] entryNames;
    private static String levelName;
    private static SpriteSet backBuffer;
    private static SpriteSet decorMap;
    private static SpriteSet cellRenderer;
    private static Image[] layers;
    private static Image[] altTiles;
    private static int selectedItem;
    private static boolean[] blockedTypes;
    private static String errorText;
    private static String[] menuHints;
    private static String[] creditsText;
    private static String loadingText;
    private static int selectedSlot;
    private static int[] codeTable;
    private static int[] bestTimes;
    private static String[] levelKeys;
    private static int[] bestTimes2;
    public static SpriteSet fontSprite;
    private static byte[] byteBuffer;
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
    public static SpriteSet menuSprite;
    private static int cameraX;
    private static int cameraY;
    private static boolean editing;
    private static int menuIndex;
    private static int centerX;
    private static int centerY;
    private static String editedName;
    private static int charIndex;
    private static String currentText;
    private static boolean pendingSound;
    public static boolean debugMode;
    private static boolean flagDirty;
    private static int helpMode;
    private static boolean favouriteFlag;
    public static int score;
    public static boolean newGameOption;
    public static int levelNumber;
    public static int stageNumber;
    public static boolean paused;
    public static boolean adsEnabled;
    public static String currentLevelName;
    public static int currentLevel;
    private static final byte[] allowedStates = {11, 34, 17, 18, 19, 20, 13, 35, 27, 32, 21, 36, 5};
    private static final byte[] doorBytes = {11, 13};
    private static final byte[] altCodes = {0, 11};
    private static final byte[] keyLayoutA = {0, 46, 43, 31, 32, 19, 20, 22, 21};
    private static final byte[] keyLayoutB = {0, 46, 43, 33, 34, 19, 20, 22, 21};
    public static int counter = 0;
    private static byte[] inputBuffer = new byte[10];
    private static boolean inMenuState = false;
    private static int currentMenu = -1;
    public static Vector messages = new Vector<>();
    private static int chBase = 0;
    private static int visibleCount = 8;
    private static int chStep = 0;
    private static int cellPad = 0;
    private static int selectedIndex;
    private static boolean pendingTransition;
    static boolean wasSoundOn;
    public static boolean active;
    public static int gameState;
    private static byte[] bytesTag;
    private static byte[] bytesName;
    private static byte[] bytesKey;
    static final byte[] checksumKey;
    public static int[] levelValues;
    private static String[] challenges;
    public static boolean hintEnabled;
    private static final int[] physicsParams;

    // Rewrites the slot, replacing or adding the entry for key; older entries are dropped
    // while the stored data plus the new entry would reach moveCount.
    private static boolean updateRecord(String slot, String key, byte[] data, int offset, int length) throws IOException {
        byte[] stored = loadRecord(slot);
        DataInputStream input = null;
        int skipCount;
        // First pass: each entry is a UTF name, a signed 16-bit length and that many bytes.
        // skipCount counts the entries read while the bytes after them plus the new length still
        // reach moveCount. Stopping early leaves that count of leading entries to drop.
        if (stored != null) {
            DataInputStream scan = new DataInputStream(new ByteArrayInputStream(stored));
            skipCount = 0;
            while (true) {
                if (scan.available() > 0) {
                    scan.readUTF();
                    scan.skip(scan.readShort());
                    if (scan.available() + length >= moveCount) {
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
     * The write order must match the read order in loadProgress; inserting or reordering a field
     * breaks every existing "u" record.
     */
    private static void saveProgress2() {
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(s);
        try {
            Scoring.writeArray(o, codeTable);
            Scoring.writeArray(o, bestTimes);
            Scoring.writeArray(o, levelKeys);
            Scoring.writeArray(o, bestTimes2);
            Scoring.writeArray(o, recordTimes);
            Scoring.writeArray(o, recordDeltas);
            Scoring.writeArray(o, extraValues);
            Scoring.writeArray(o, lockedFlags);
            saveRecord("u", s.toByteArray());
        } catch (IOException ex) {}
    }

    /**
     * On any read error all eight fields are reset to null together, so callers never see arrays
     * mixed from a record and from defaults.
     */
    private static void loadProgress() {
        byte[] data = loadRecord("u");
        if (data == null)
            return;
        DataInputStream s = new DataInputStream(new ByteArrayInputStream(data));
        try {
            codeTable = Scoring.readInts(s);
            bestTimes = Scoring.readInts(s);
            levelKeys = readStringArray(s);
            bestTimes2 = Scoring.readInts(s);
            recordTimes = Scoring.readInts(s);
            recordDeltas = Scoring.readInts(s);
            extraValues = Scoring.readInts(s);
            lockedFlags = Scoring.readBooleans(s);
        } catch (Exception e) {
            levelKeys = null;
            extraValues = null;
            recordDeltas = null;
            recordTimes = null;
            bestTimes2 = null;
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
            String attribute = descriptor.getAttribute(new String(bytesKey));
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
                String[] patterns = Scoring.split(new String(hexToBytes(value, key, false)), '@');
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
                if (property.equals(descriptor.getAttribute(new String(bytesTag)))) {
                    return randomOffset();
                }
                table.put(attribute, "" + result);
                return result;
            }
        } catch (Exception ex) {}
        return result;
    }

    /**
     * The c2 strip covers a quarter of the long side, and c3 then overpaints all but the first and
     * last line across it. With w=40 and h=6, rows 0 and 5 show c2 for x below 10 and c1 beyond,
     * and rows 1 to 4 are all c3.
     */
    private static Image buildFrame(int w, int h, int c1, int c2, int c3) {
        Image img = Image.create(w, h);
        AbstractGraphics g = img.getGraphics();
        g.setColor(c1);
        g.fillRect(0, 0, w, h);
        g.setColor(c2);
        if (w > h) {
            g.fillRect(0, 0, w >> 2, h);
        } else {
            g.fillRect(0, 0, w, h >> 2);
        }
        g.setColor(c3);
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
        switch (GameThread.pendingCommand) {
            case 1: {
                setCommand(9, 1);
                if (!moveCursor(1)) {
                    while (moveCursor(2)) {}
                }
                break;
            }
            case 2: {
                setCommand(9, 1);
                if (!moveCursor(2)) {
                    while (moveCursor(1)) {}
                }
                break;
            }
            case 3: {
                setCommand(9, 1);
                if (!moveCursor(3)) {
                    while (moveCursor(4)) {}
                }
                break;
            }
            case 4: {
                setCommand(9, 1);
                if (!moveCursor(4)) {
                    while (moveCursor(3)) {}
                }
                break;
            }
            case 5: {
                setCommand(10, 1);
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
                GameThread.pendingCommand = 0;
                return;
            }
            case 6: {
                setCommand(10, 1);
                paused = false;
                adsEnabled = true;
                break;
            }
            case 7: {
                setCommand(10, 1);
                adsEnabled = false;
                paused = false;
                break;
            }
        }
        GameThread.pendingCommand = 0;
    }

    /**
     * Ring buffer of the last ten screens; once full, the oldest entry is overwritten.
     */
    private static void pushKey(byte code) {
        inputBuffer[selectedSlot] = code;
        selectedSlot++;
        if (selectedSlot >= inputBuffer.length) {
            selectedSlot = 0;
        }
    }

    private static void changeScreen(int scr) {
        GameThread.refreshScreen();
        // Only screens listed in allowedStates enter the history buffer.
        for (int i = 0; i < allowedStates.length; ++i) {
            if (allowedStates[i] == scr) {
                pushKey((byte) scr);
                break;
            }
        }
        gameState = 0;
        GameThread.refreshScreen();
        // Screens below 11 drop the menu content unless MenuList.keepContent asks to keep it.
        if (scr < 11 && !MenuList.keepContent) {
            MenuList.items = null;
            MenuList.details = null;
            MenuList.marked = null;
            MenuList.textLines = null;
            MenuList.background = null;
            currentText = null;
            tileSprite = null;
            currentLayer = null;
            MenuList.details = null;
            MenuList.captions = null;
            MenuList.textLines = null;
        }
        // The listed screens keep the map and editor resources; every other screen frees them and
        // clears the Scoring cache.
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
                menuSprite = null;
                cellRenderer = null;
                decorMap = null;
                backBuffer = null;
                blockedTypes = null;
                cellMarks = null;
                blockLayer = null;
                tileTypes = null;
                blockFlags = null;
                tileGrid = null;
                tileFlags = null;
                bulletData = null;
                cellHeights = null;
                altTiles = null;
                layers = null;
                byteBuffer = null;
                Scoring.clearCache();
                break;
            }
        }
        // Screen 35 restores the previous menu, so its cache must survive.
        if (scr != 35) {
            for (int i = 0; i < MenuList.cache.length; ++i) {
                MenuList.cache[i] = null;
            }
        }
        if (display != null) {
            // Screens 11 and 13 map to tracks 0 and 11. Entering either from a silent screen, or
            // switching between them, restarts music. Moving between screens with the same track
            // leaves it playing, and any other screen pauses it.
            int doorIndex = -1;
            for (int i = 0; i < doorBytes.length; ++i) {
                if (doorBytes[i] == scr) {
                    doorIndex = i;
                }
            }
            if (inMenuState && doorIndex >= 0 && currentMenu != altCodes[doorIndex]) {
                display.pauseAll();
                currentMenu = altCodes[doorIndex];
                if (!wasSoundOn && !pendingTransition) {
                    display.play(currentMenu, -1);
                }
            }
            if (inMenuState == false && doorIndex >= 0) {
                display.pauseAll();
                currentMenu = altCodes[doorIndex];
                if (!wasSoundOn && !pendingTransition) {
                    display.play(currentMenu, -1);
                }
            }
            if (inMenuState && doorIndex == -1) {
                display.pauseAll();
            }
            inMenuState = (doorIndex >= 0);
        }
        switch (scr) {
            case 3: {
                loadingText = GameThread.getProperty("LOADING");
                gameState = scr;
                GameThread.screen.refreshScreen();
                break;
            }
            case 5: {
                // Shows the loading screen first; the recursive call also resets gameState and the
                // cached resources before the editor loads.
                changeScreen(3);
                initGauges();
                editing = true;
                if (menuSprite == null) {
                    menuSprite = new SpriteSet("/editor");
                }
                if (backBuffer == null) {
                    backBuffer = new SpriteSet("/game2");
                }
                int cellWidth = menuSprite.getFrameWidth(0);
                // The row holds 8 cells plus two end frames; when that is too wide, fewer cells
                // show. With screen 176, cell 20, end frame 10 and backBuffer frame 8: total 180 >
                // 176, so visibleCount = (176-20-16-6)/20 = 6 and chStep = (176-120)/2 = 28.
                int total = cellWidth * 8 + (menuSprite.getFrameWidth(2) << 1);
                cellPad = menuSprite.getFrameWidth(2) + 1;
                if (total > GameThread.screenWidth) {
                    visibleCount = (GameThread.screenWidth - (menuSprite.getFrameWidth(2) << 1) - (backBuffer.getFrameWidth(3) << 1) - 6) / cellWidth;
                    // chBase shifts so the selected menuIndex stays inside the visible window.
                    if (chBase > menuIndex) {
                        chBase = menuIndex;
                    } else if (menuIndex >= (chBase + visibleCount)) {
                        chBase = menuIndex - visibleCount + 1;
                    }
                }
                chStep = (GameThread.screenWidth - cellWidth * visibleCount) >> 1;
                setScreen(0);
                if (editedName.length() == 0) {
                    resetBoard(10, 10);
                    centerY = 1;
                    centerX = 1;
                    statusText = "";
                    flagDirty = false;
                    favouriteFlag = false;
                } else {
                    loadLevel(null, readRecord("q", editedName));
                    centerX = (mapWidth >> 1);
                    centerY = (mapHeight >> 1);
                    refreshMap(false);
                    // The "z" entry holds favourite in byte 0 and the dirty mark in byte 1, so it
                    // must be at least two bytes long.
                    byte[] favouredFlag = readRecord("z", editedName);
                    statusText = editedName;
                    if (favouredFlag != null) {
                        favouriteFlag = favouredFlag[0] == 1;
                        flagDirty = favouredFlag[1] == 1;
                    } else {
                        flagDirty = false;
                        favouriteFlag = false;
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
                MenuList.setup((byte) 3, loadLocalizedStrings("MM", 10), false, false);
                MenuList.shown = true;
                MenuList.disabled[0] = (sumProgress() == 0);
                MenuList.disabled[2] = (lastMessage == null);
                MenuList.disabled[6] = GameThread.getProperty("TFQ") == null;
                MenuList.disabled[8] = ((GameThread.getIntProp("WAPJAVA", 1) == 0) || (GameThread.getProperty("DURL") == null));
                MenuList.items[3] = GameThread.getProperty((SoundPlayer.enabled ? "SOUNDON" : "SOUNDOFF"));
                MenuList.layout();
                break;
            }
            case 13: {
                initMapResources();
                break;
            }
            case 17: {
                creditsText[0] = Scoring.replaceToken(GameThread.getProperty("CREDITS"), '%', Integer.toString(score));
                MenuList.setup((byte) 10, creditsText, true, false);
                MenuList.shown = true;
                MenuList.disabled[MenuList.disabled.length - 1] = helpEnabled;
                MenuList.disabled[1] = (GameThread.getStringProp("SMSNUMBER", null) == null || GameThread.getStringProp("SMSNUMBER", "").length() < 2);
                MenuList.layout();
                break;
            }
            case 18: {
                if (helpMode == 1)
                    MenuList.setup((byte) 8, helpPages, true, false);
                else if (helpMode == 2)
                    MenuList.setup((byte) 17, helpPages, true, false);
                MenuList.shown = true;
                MenuList.layout();
                break;
            }
            case 19: {
                MenuList.setup((byte) 4, loadLocalizedStrings("HT", 2), false, false);
                MenuList.shown = true;
                MenuList.layout();
                break;
            }
            case 20: {
                String[] rows = menuHints;
                // Hint rows come first, then one row per level key with name, best time and code,
                // tab separated.
                if (levelKeys != null) {
                    rows = new String[levelKeys.length + menuHints.length];
                    for (int i = 0; i < menuHints.length; i++) {
                        rows[i] = menuHints[i];
                    }
                    StringBuffer b = new StringBuffer();
                    for (int i = 0; i < levelKeys.length; ) {
                        b.setLength(0);
                        b.append(levelKeys[i]);
                        b.append('\t');
                        b.append(formatTime(bestTimes[i], true));
                        b.append('\t');
                        b.append(codeTable[i]);
                        rows[menuHints.length + i] = b.toString();
                        i++;
                    }
                }
                MenuList.setup((byte) 11, rows, true, false);
                MenuList.shown = true;
                MenuList.title = GameThread.getProperty("TIMETABLE");
                // Item i maps to bestTimes[i - 1]; a zero time disables the row.
                for (int i = 1; i < MenuList.items.length; ++i) {
                    if (bestTimes[i - 1] == 0) {
                        MenuList.disabled[i] = true;
                    }
                }
                MenuList.layout();
                break;
            }
            case 21: {
                int time = bestTimes[selectedIndex];
                // Missing or short arrays show as 0, which is printed as "?" for the position.
                int time2 = (bestTimes2 != null && (selectedIndex < bestTimes2.length)) ? bestTimes2[selectedIndex] : 0;
                int wpos = (recordTimes != null && (selectedIndex < recordTimes.length)) ? recordTimes[selectedIndex] : 0;
                int wposDelta = (recordDeltas != null && (selectedIndex < recordDeltas.length)) ? recordDeltas[selectedIndex] : 0;
                String[] lines = new String[4];
                lines[0] = "x" + levelName;
                lines[1] = GameThread.getProperty("YTIME") + "\t" + formatTime(time, true);
                lines[2] = GameThread.getProperty("BTIME") + "\t" + formatTime(time2, true);
                lines[3] = GameThread.getProperty("WPOS") + ":" + "\t";
                lines[3] = lines[3] + (wpos == 0 ? "?" : "" + (wpos));
                // A positive delta is shown with a minus sign: wpos 12 and delta 3 print "12(-3)".
                lines[3] = lines[3] + (wposDelta != 0 ? "(" + ((wposDelta > 0 ? "-" : "+") + Math.abs(wposDelta)) + ")" : "");
                MenuList.setup((byte) 12, lines, true, false);
                MenuList.layout();
                MenuList.shown = true;
                break;
            }
            case 22:
            case 23: {
                showAbout(GameThread.getProperty((MenuList.type != 14 && MenuList.type != 7) ? "HELP" : "HELPEDITOR"));
                break;
            }
            case 24: {
                showAbout(GameThread.getProperty("START"));
                break;
            }
            case 25: {
                showAbout(Scoring.replaceToken(GameThread.getProperty("ABOUT"), '%', buildCheckTag(GameThread.version) + GameThread.version + buildVersionTag(GameThread.version)));
                break;
            }
            case 26: {
                showAbout(GameThread.getProperty("YOURCRAFT"));
                break;
            }
            case 27: {
                String[] rows = new String[entryNames.length];
                for (int i = 0; i < rows.length; ++i) {
                    String[] parts = Scoring.split(entryNames[i], '\t');
                    // Entries with fewer than three tab fields leave a null row.
                    if (parts.length >= 3) {
                        rows[i] = GameThread.dictionary.lookup(parts[0].toUpperCase()) + "\t" + formatTime(Scoring.parseIntOr(parts[1], 0), true);
                    }
                }
                MenuList.setup((byte) 16, rows, true, false);
                MenuList.shown = true;
                MenuList.title = GameThread.getProperty("REPLAYS");
                MenuList.layout();
                break;
            }
            case 30: {
                MenuList.setup((byte) 7, Scoring.concat(loadLocalizedStrings("ML", 1), loadStringTable("q")), true, false);
                if (MenuList.items.length > 1) {
                    MenuList.marked = new boolean[MenuList.items.length];
                    for (int i = 1; i < MenuList.items.length; ++i) {
                        byte[] data = readRecord("z", MenuList.items[i]);
                        if (data != null && (data[1] == 1))
                            MenuList.marked[i] = true;
                    }
                }
                MenuList.shown = true;
                MenuList.layout();
                break;
            }
            case 31: {
                MenuList.setup((byte) 13, loadLocalizedStrings("MC", 3), true, false);
                MenuList.layout();
                break;
            }
            case 32: {
                MenuList.setup((byte) 9, loadStringTable("f"), true, false);
                MenuList.shown = true;
                MenuList.editable = true;
                MenuList.layout();
                // An empty table shows the banner and returns before gameState is set, so it stays
                // 0.
                if (MenuList.items == null) {
                    setBannerText(GameThread.getProperty("FAVNO"), true);
                    advanceRandomAction();
                    pushKey((byte) 42);
                    return;
                }
                break;
            }
            case 34: {
                MenuList.setup((byte) 5, loadLocalizedStrings("NG", 5), true, false);
                MenuList.disabled[3] = newGameOption;
                MenuList.shown = true;
                MenuList.layout();
                break;
            }
            case 35: {
                MenuList.restore();
                break;
            }
            case 36: {
                MenuList.setup((byte) 2, Scoring.copyArray(loadStringTable("d")), true, false);
                MenuList.shown = true;
                MenuList.editable = true;
                MenuList.layout();
                if (MenuList.items == null) {
                    setBannerText(GameThread.getProperty("FAVNO"), true);
                    advanceRandomAction();
                    pushKey((byte) 42);
                    return;
                }
                break;
            }
            case 37: {
                showErrorScreen(GameThread.getProperty("UPLOADREPLAY"), (byte) 12);
                break;
            }
            case 40: {
                MenuList.setup((byte) 0, new String[]{levelName, "x "}, true, false);
                MenuList.shown = true;
                MenuList.title = GameThread.getProperty("VOTE");
                MenuList.layout();
                break;
            }
            case 41: {
                changeScreen(13);
                pendingSound = true;
                // Returns early so gameState stays at 13 as set by the nested call.
                return;
            }
            case 42: {
                closeApp();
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

    private static void markArea(int i, int j) {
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
        int wid = GameThread.scaleFactor;
        int boundW = currentLayer.getWidth();
        int boundH = currentLayer.getHeight();
        int totOldX = cameraX;
        // clampSlideOffset returns a change, which is added to the old camera position on each
        // axis.
        cameraX = clampSlideOffset(cursX, GameThread.screenWidth, axis, cameraX, 0, boundW, wid, wid) + totOldX;
        int totOldY = cameraY;
        cameraY = clampSlideOffset(cursY, GameThread.screenHeight, axis, cameraY, 0, boundH, wid, wid) + totOldY;
    }
}
