package com.jalrorel.game.robo3;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

public final class GameController {
  public static AppHost host;
  private static int rngState;
  private static byte[] rowBuffer;
  private static String[] entryNames;
  private static int levelId;
  private static String levelName;
  private static int pendingValue;
  private static String infoText;
  private static String statusText;
  private static int[] valueTable;
  public static SpriteSet fontSprite;
  private static int targetY;
  private static int lastRow;
  private static int lastCol;
  private static int scrollX;
  private static int scrollY;
  private static int facingDir;
  private static int heroFrame;
  private static int idleTicks;
  private static boolean editorMode;
  private static boolean levelDone;
  private static boolean hasBestTime;
  private static boolean levelsUnlocked;
  private static short score;
  private static short bestScoreB;
  private static short bestScoreC;
  private static short gems;
  private static byte cellType;
  private static byte[][] cellLayer;
  private static byte[][] tileTypes;
  private static byte[][] cellMarks;
  private static byte[][] tileFlags;
  private static int mapWidth;
  private static int mapHeight;
  private static int tileWidth;
  private static int tileHeight;
  private static int anchorX;
  private static int anchorY;
  private static int targetX;
  public static SpriteSet overlaySprites;
  private static int attempts;
  private static int helpCount;
  private static boolean teamMode;
  private static boolean bonusUnlocked;
  private static String editedName;
  private static int selectedKey;
  private static boolean inStoreScreen;
  public static boolean enabled;
  private static boolean flagDirty;
  private static boolean favouriteFlag;
  public static int frameCount;
  public static int currentLevel;
  public static boolean ready;
  public static String inputText;
  public static int selection;
  public static int gameMode;
  private static final byte[] keyMapA = { 0, 46, 43, 31, 32, 19, 20, 22, 21 };
  private static final byte[] keyMapB = { 0, 46, 43, 33, 34, 19, 20, 22, 21 };
  private static int backgroundColor = 16777215;
  /**
   * This is the key for every scramble of stored records; changing the literal leaves records
   * written earlier unreadable.
   */
  private static final int keyHash = "s.o.v.a".hashCode();
  private static Picture firstTile = null;
  public static int flags = 0;
  private static boolean chEnabled = true;
  private static int mapType;
  public static int gameState;
  private static byte[] cachedKey;
  private static byte[] tryCheckByte1;
  private static byte[] tryCheckByte3;
  private static byte[] secWait1;
  private static byte[] charCheckByte1;
  private static byte[] charCheckByte;
  private static byte[] tryCheckByte;
  private static String[] challenges;
  private static byte[] propertyKey;
  public static int frameStep;
  public static boolean rotated;
  public static int focusX;
  public static int focusY;
  public static boolean paused;
  public static boolean confirmed;
  private static boolean optionOne;
  private static boolean noSoundStart;
  public static boolean cheatsEnabled;
  public static boolean useHttpGet;
  private static boolean hintShown;
  public static boolean showStats;
  public static final byte[] keyBytes;
  public static String infoLine;
  private static long elapsedMillis;

  /**
   * The layout comes from the CHARS property: '|' starts a row shifted half a key right, '_' is a
   * backspace key, and any other char is one key. The panel is 11 keys wide and holds 5 key rows
   * under the text line, so CHARS must fit that; with 20 px keys the panel is 220 px wide.
   */
  public static void drawKeyboard(AbstractGraphics graphics) {
    int rowHeight = Engine.font.getHeight();
    int cellW = MenuList.sprites.frameWidth(31);
    int cellH = MenuList.sprites.frameHeight(31);
    int halfCellW = cellW >> 1;
    // Shift binds looser than minus, so this is (cellH - rowHeight) / 2, which centres the label
    // vertically.
    int labelOffsetY = cellH - rowHeight >> 1;
    int panelW = cellW * 11;
    int panelH = cellH * 5 + rowHeight + 4;
    int panelX = Engine.centerX - (panelW >> 1);
    int panelY = Engine.centerY - (panelH >> 1);
    graphics.setColor(14476524);
    graphics.fillRect(panelX, panelY, panelW, panelH);
    if (MenuList.sprites.drawButton(graphics, 33, panelX, panelY + panelH, 32, MenuList.tick, flags, 24)) {
      Engine.pendingAction = 6;
    }
    if (MenuList.sprites.drawButton(graphics, 34, panelX + panelW, panelY + panelH, 40, MenuList.tick, flags, 20)) {
      Engine.pendingAction = 7;
    }
    MenuList.drawPanel(graphics, panelX, panelY, panelW, panelH, false);
    int keyX = panelX + 2;
    int textY = panelY + 2;
    Engine.font.drawString(graphics, inputText, keyX, textY, 0);
    int keyCount = Engine.getProperty("CHARS").length();
    int cursorW = 0;
    int cursorY = 0;
    int cursorX = 0;
    int lineStartX = panelX;
    int cursorH = 0;
    int keyY = textY + rowHeight;
    // A pressed key stores its index in selectedKey and sets action 5. The cursor frame follows
    // selectedKey and stays a zero-size rectangle at 0,0 if no key has that index.
    for (int i = 0; i < keyCount; i++) {
      switch (Engine.getProperty("CHARS").charAt(i)) {
        case '_': {
          // the backspace key is centred in its own row
          int bkspW = MenuList.sprites.frameWidth(32);
          keyX = panelX + (panelW - bkspW >> 1);
          if (MenuList.sprites.drawButton(graphics, 32, keyX, keyY, 0, MenuList.tick, 0, 0)) {
            selectedKey = i;
            Engine.pendingAction = 5;
          }
          if (i == selectedKey) {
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
          if (MenuList.sprites.drawButton(graphics, 31, keyX, keyY, 0, MenuList.tick, 0, 0)) {
            selectedKey = i;
            Engine.pendingAction = 5;
          }
          Engine.font.drawSubstring(graphics, Engine.getProperty("CHARS"), i, 1, keyX + halfCellW,
              keyY + labelOffsetY, 1);
          if (i == selectedKey) {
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
  private static void drawTileMarker(AbstractGraphics graphics, int row, int col, int x, int y) {
    if (tileTypes[row][col] == 3
        && ((tileFlags[row][col] & 1) != 0 || (tileFlags[row][col] & 4) != 0)) {
      fontSprite.drawFrame(graphics, 37, x, y, 0, MenuList.tick);
    }

    if (tileTypes[row][col] == 4
        && ((tileFlags[row][col] & 1) != 0 || (tileFlags[row][col] & 8) != 0)) {
      fontSprite.drawFrame(graphics, 38, x, y, 0, MenuList.tick);
    }

  }

  /**
   * Skips cells off the map, blocked cells, the cell at lastRow, lastCol and negative (empty)
   * types. The position is the base plus the offset times the tile size.
   */
  private static void drawTileAt(AbstractGraphics graphics, int centerRow, int centerCol, int cursorRow,
      int cursorCol, int rowOffset, int colOffset) {
    int row = centerRow + rowOffset;
    int col = centerCol + colOffset;

    if (inBounds(row, col)) {
      if (!isBlocked(row, col)) {
        if (row != lastRow || col != lastCol) {
          byte tileType = tileTypes[row][col];
          if (tileType >= 0) {
            fontSprite.drawFrame(graphics, keyMapA[tileType], cursorRow + tileWidth * rowOffset,
                cursorCol + tileHeight * colOffset, 0, 0);
          }

        }
      }
    }
  }

  public static void setStatusText(String text) {
    statusText = text;
    Engine.screen.refreshScreen();
  }

  /**
   * bonusUnlocked is checked first. After it, mapType 1 and 2, then 3 and 4, take precedence over
   * the editor and level flow.
   */
  private static void handleAction(boolean favourite) throws IOException {
    if (bonusUnlocked) {
      teamMode = true;
      favouriteFlag = favourite;
      if (favourite) {
        byte[] data = { 1, (byte) (flagDirty ? 1 : 0) };
        updateRecord("z", editedName, data, 0, data.length);
      }

      readRecord(null, readRecord("q", editedName));
    } else if (mapType != 1 && mapType != 2) {
      if (mapType != 3 && mapType != 4) {
        if (editorMode) {
          if (favourite) {
            // While levels are locked, ids above 40 send the player to screen 40.
            if (!levelsUnlocked && levelId > 40) {
              changeScreen(40);
            } else {
              changeScreen(nextRingValue());
            }
          } else {
            saveLevel(levelName, rowBuffer);
            resetLevel(true);
            changeScreen(4);
          }
        } else if (!favourite) {
          changeScreen(28);
          statusText = "~" + Engine.getProperty("LOADING");
          Engine.screen.refreshScreen();
          loadLevel();
          statusText = Engine.getProperty("PRESSKEY");
          Engine.screen.refreshScreen();
        } else if (currentLevel >= 0 && currentLevel < 10) {
          ++currentLevel;
          if (currentLevel >= 0 && currentLevel < 10) {
            loadLevel();
          } else {
            unlockHint(11);
            pushKey((byte) 11);
            statusText = Engine.getProperty("TUTORIALEND");
            pushKey((byte) 34);
            changeScreen(16);
          }
        } else {
          if (hasBestTime && !levelDone) {
            advanceRandomAction();
          } else {
            changeScreen(13);
            inStoreScreen = true;
          }

          levelDone = false;
        }
      } else {
        changeScreen(nextRingValue());
      }
    } else if (favourite) {
      changeScreen(nextRingValue());
    } else {
      saveLevel(levelName, rowBuffer);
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
      result[i] = Engine.getProperty(prefix + i);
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

    fontSprite = new SpriteSet("/game");
    try {
      loadTranslations("/translate", true, null);
    } catch (Exception e) {
    }

    Engine.width = GameMidlet.screenWidth;
    Engine.height = GameMidlet.screenHeight;
    frameStep = Engine.getIntProp("ORIENT", 0);
    // Values above 8 become the finger size, doubled on screens over 700 px tall, so 12 becomes
    // 24. A value of 8 or less leaves GameMidlet.fingerSize as it was.
    flags = Engine.getIntProp("MYFING", 0);
    if (flags > 8) {
      if (Engine.height > 700) {
        flags <<= 1;
      }

      GameMidlet.fingerSize = flags;
    }

    chEnabled = Engine.getIntProp("TOOLTOP", 0) == 0;
    Engine.getIntProp("SMT", 0);
    useHttpGet = Engine.getIntProp("HTTPGET", 0) == 1;
    cheatsEnabled = Engine.getIntProp("CHEATON", 0) == 1;
    GameMidlet.keyNoRepeat = Engine.getIntProp("KBDNOREP", 0) == 1;
    optionOne = Engine.getIntProp("SOUNDS4", 0) == 1;
    noSoundStart = Engine.getIntProp("NOTSNDST", 0) == 1;

    // ORIENT 1 expects portrait and 2 expects landscape; a screen of the other shape sets rotated.
    if (frameStep == 1 && Engine.width > Engine.height
        || frameStep == 2 && Engine.width < Engine.height) {
      rotated = true;
    }

    focusY = -1;
    focusX = -1;
    Engine.centerX = Engine.width >> 1;
    Engine.centerY = Engine.height >> 1;
    Engine.quarterX = Engine.width >> 2;
    Engine.quarterY = Engine.height >> 2;
    Engine.eighthX = Engine.width >> 3;
    Engine.eighthY = Engine.height >> 3;
    backgroundColor = Engine.getIntProp("PROVCOLOR", 16777215);
    // Each optional splash image is shown for 1.5 s on its own background colour, then the
    // reference is dropped.
    firstTile = SpriteSet.loadImage("/prov");
    if (firstTile != null) {
      changeScreen(2);
      Engine.screen.refreshScreen();
      runFrames(1500);
    }

    firstTile = null;
    backgroundColor = Engine.getIntProp("PROVCOLOR2", 16777215);
    firstTile = SpriteSet.loadImage("/prov2");
    if (firstTile != null) {
      changeScreen(2);
      Engine.screen.refreshScreen();
      runFrames(1500);
    }

    firstTile = null;
    MathUtil.init();
    MenuList.sprites = new SpriteSet("/logo");
    changeScreen(1);
  }

  private static void setScreen(int mode) {
    Engine.resetState();
    gameMode = mode;
    MenuList.tick = 0;
    if (mode == 1) {
      MenuList.offsetY = Engine.centerY;
    }

  }

  private static void resetBoard(int boardIndex, int initialPhase) {
    currentLevel = -1;
    levelName = null;
    mapWidth = 10;
    mapHeight = 10;
    allocateGrid();
    cellType = 0;
    loadTileSet();

    // The arrays are indexed [x][y] here, so this loop relies on the 10 x 10 map being square.
    for (int y = 0; y < mapHeight; ++y) {
      for (int x = 0; x < mapWidth; ++x) {
        setCellFlag(x, y, 4);
        cellLayer[x][y] = -1;
        tileTypes[x][y] = -1;
      }
    }

    prepareBoard();
    resetLevel(true);
  }

  /**
   * clampSlideOffset returns a change that is added to the previous offset; in team mode the
   * anchors are ignored.
   */
  private static void updateScroll(int row, int col, int cellSize) {
    int centerX = (tileWidth >> 1) + row;
    int offsetX = teamMode ? 0 : anchorX;
    int offsetY = teamMode ? 0 : anchorY;
    int previousX = scrollX;
    scrollX = clampSlideOffset(centerX, Engine.width, cellSize, scrollX, 0, offsetX, Engine.centerX,
        Engine.centerX) + previousX;
    int previousY = scrollY;
    scrollY = clampSlideOffset(col, Engine.height, cellSize, scrollY, 0, offsetY, Engine.centerY,
        Engine.centerY) + previousY;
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
        int value = Engine.getIntProp(challenges[i], 1);
        text = text + (value > 0 ? 1 : 0);
      }

      text = text + " / " + elapsedMillis / 1000L;
      int fontSize = TextMetrics.getInstance().getFontSize();
      int textWidth = TextMetrics.getInstance().measureWidth(text);
      graphics.setClip(0, 0, Engine.width, Engine.height);
      graphics.setColor(0);
      graphics.fillRect(5, 5, textWidth + 4, fontSize);
      graphics.setColor(16777215);
      graphics.drawString(text, 7, 7, 20);
    }
  }

  private static void saveBytesA(String name, byte[] data) throws IOException {
    updateRecord("a", name, data, 0, data.length);
  }

  /**
   * Entries are tab-separated and the second column must be an integer time.
   */
  private static void showHighScores(boolean countAttempt) {
    changeScreen(15);
    String[] entries = HighScores.fetch(levelId, "login;time");
    Engine.resetState();
    // null means the fetch failed; an empty array means there are no solutions yet.
    if (entries == null) {
      setBannerText(HighScores.lastError(), true);
    } else if (entries.length == 0) {
      setBannerText(Engine.getProperty("NOSOLUTIONS"), true);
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

      entryNames = entries;
      clearInputState();
      // Only counted calls advance attempts, and the third one unlocks hint 29.
      if (countAttempt && ++attempts >= 3) {
        unlockHint(29);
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
    String encoded = (String) Engine.properties.get(key);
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

  private static void setPhase(int phase) {
    facingDir = phase;
    idleTicks = 0;
    heroFrame = 0;
  }

  /**
   * A cell counts only once: a cellMarks value below zero means not yet revealed, and it is set to
   * 0 before counting. Team mode reveals nothing.
   */
  private static void revealTile(int x, int y) {
    if (!teamMode && inBounds(x, y)) {
      // From the tenth successful start of the death sequence on, hint 20 is unlocked.
      if (x == targetX && y == targetY) {
        if (startDeathSequence()) {
          ++helpCount;
          if (helpCount >= 10) {
            unlockHint(20);
          }
        }

      }

      if (tileTypes[x][y] >= 0 && cellMarks[x][y] < 0) {
        cellMarks[x][y] = 0;
        switch (tileTypes[x][y]) {
          case 1:
            ++bestScoreB;
            break;
          case 2:
            // During gameState 4 or 5 in gameMode 0 this issues command 4 instead of setting
            // hintShown; the counter rises either way.
            if (gameState != 4 && gameState != 5 || gameMode != 0) {
              hintShown = true;
            } else {
              setCommand(4, 1);
            }

            ++bestScoreC;
            break;
          case 3:
          case 4:
            ++gems;
            break;
          case 5:
          case 6:
          case 7:
          case 8:
            if ((gameState == 4 || gameState == 5) && gameMode == 0) {
              setCommand(5, 1);
            }

            ++score;
            break;
          // Types 9 to 12 issue the command but add to no counter.
          case 9:
          case 10:
          case 11:
          case 12:
            if ((gameState == 4 || gameState == 5) && gameMode == 0) {
              setCommand(5, 1);
            }
            break;
          default:
            break;
        }

        markArea(x, y);
      }

    }
  }
}
