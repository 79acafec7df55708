package com.jalrorel.game.robo3;
import java.io.IOException;
import java.util.Vector;

/**
 * Holds the game state as static fields and runs one frame of input and logic per call. gameMode
 * picks the screen: 0 is play or the editor, 1 a message, 2 a timed transition, 3 the level stats,
 * 4 a menu.
 */
public final class GameController {
   private static final byte[] allowedStates = new byte[]{11, 34, 17, 18, 19, 20, 13, 35, 27, 32, 21, 36, 5};
   public static String statusText;
   private static Image currentLayer;
   private static Sprite tileSprite;
   public static SoundPlayer display;
   private static byte[] levelData;
   private static boolean menuOpen;
   private static int levelId;
   private static String levelName;
   private static boolean hasLevelEntry;
   private static Sprite backBuffer;
   private static String pendingText;
   private static String defeatMessage;
   private static String[] helpLines;
   private static int[] codeTable;
   public static Sprite fontSprite;
   private static final byte[] keyMapA = new byte[]{0, 46, 43, 31, 32, 19, 20, 22, 21};
   private static int cursorY2;
   private static int cursorScreenX;
   private static int cursorScreenY;
   private static int moveDirX;
   private static int moveDirY;
   private static int lastRow;
   private static int lastCol;
   private static int scrollX;
   private static int scrollY;
   private static int facingDir;
   private static int heroFrame;
   private static int idleTicks;
   private static int idleFrames;
   private static int bombCount;
   private static boolean canSaveLevel;
   private static boolean levelDone;
   private static byte[] downloadData;
   private static String commandText;
   private static String[] commandNames;
   private static boolean hasBestTime;
   private static int bestTime;
   private static byte[] byteBuffer;
   private static int byteCount;
   private static String errorText;
   private static String pendingText2;
   private static short bestScoreA;
   private static short bestScoreB;
   private static short bestScoreC;
   private static int elapsedTime;
   private static byte cellType;
   private static byte[][] tileTypes;
   private static byte[][] blockLayer;
   private static byte[][] tileFlags;
   private static short[][] cellHeights;
   private static short[][] bulletData;
   private static int beamCount;
   private static int mapWidth;
   private static int mapHeight;
   private static int tileWidth;
   private static int tileHeight;
   private static int cursorColumn;
   public static Sprite menuSprite;
   private static int attempts;
   private static final String[] emptyStrings = new String[]{"", "", "", ""};
   private static int bonusA;
   private static int bonusB;
   private static int lastTileKind;
   private static boolean editing;
   private static boolean bonusUnlocked;
   private static boolean demoMode;
   private static boolean helpShown;
   private static int menuIndex;
   private static int centerX;
   private static int centerY;
   private static String editedName;
   public static boolean debugMode;
   private static boolean favouriteFlag;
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
      "/step"
   };
   private static Image firstTile = null;
   private static Image background = null;
   public static int flags = 0;
   public static int score;
   public static boolean bonusEnabled;
   public static int currentLevel;
   public static int currentCol;
   /**
    * One flag per chapter: levels below 20, levels 20 to 29, and levels 30 and up.
    */
   private static boolean[] chapterUnlocked = new boolean[]{false, false, false};
   public static boolean paused;
   /**
    * Filled in groups of four per unlocked hint: title, name, description and sprite.
    */
   public static Vector messages = new Vector();
   private static int scrollOffset = 0;
   private static int visibleRows = 8;
   private static boolean chLocked = false;
   public static String currentLevelName;
   public static int cameraX2;
   public static int unlockMask;
   public static boolean exitRequested;
   public static int gameMode;
   private static int mapState;
   public static int focusX;
   public static int focusY;
   public static boolean fullScreen;
   private static boolean forceMoves;
   public static boolean cheatsEnabled;
   public static boolean confirmed;
   public static Object activeProfile;

   /**
    * Runs one frame of the current screen. Code after setScreen or changeScreen still runs in the
    * same call, so each branch clears MenuList.pressedIndex and pendingMode itself to keep a press
    * from being handled twice.
    */
   private static void updateScreen() throws IOException {
      switch (gameMode) {
         case 0:
            if (editing) {
               if (menuSprite == null) {
                  menuSprite = new Sprite("/editor");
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
                           // bonusUnlocked marks that run: hints are not granted, and finishing
                           // the level returns to the editor.
                           if (saveLevel()) {
                              editing = false;
                              bonusUnlocked = true;
                              // With no byte buffer, the stats screen writes no replay record for
                              // the test run.
                              byteBuffer = null;
                              setScreen(8);
                              loadLevel(null, readRecord("q", editedName));
                              resetLevel(true);
                              setScreen(0);
                           }
                           break;
                        case 4:
                           if (saveLevel()) {
                              // Every edit clears favouriteFlag, so publishing is refused after
                              // any change made since the flag was last set.
                              if (favouriteFlag) {
                                 if (!HighScores.signedIn) {
                                    pushKey((byte)5);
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
                           centerX = 1;
                           break;
                        case 6:
                           if (saveLevel()) {
                              demoMode = true;
                              setBannerText(GameThread.getProperty("EDITORISSAVED"), true);
                           }
                           break;
                        case 7:
                           pushKey((byte)5);
                           changeScreen(23);
                           break;
                        case 8:
                           // the level counts as saved only if the stored record matches the current grid
                           demoMode = true;
                           if (!editedName.equals(statusText)) {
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

                           if (demoMode || statusText == "") {
                              changeScreen(30);
                           } else {
                              pushKey((byte)30);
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
               } else if (helpShown) {
                  switch (GameThread.keyAction) {
                     case 1:
                        // menuIndex stays in 0..7. scrollOffset follows it so the selected row
                        // stays inside the visibleRows window.
                        if (++menuIndex > 7) {
                           menuIndex--;
                        } else if (menuIndex > scrollOffset + visibleRows - 1) {
                           scrollOffset++;
                        }
                        break;
                     case 2:
                        if (--menuIndex < 0) {
                           menuIndex++;
                        } else if (menuIndex < scrollOffset) {
                           scrollOffset--;
                        }
                        break;
                     case 5:
                     case 6:
                        setCommand(10, 1);
                        helpShown = false;
                        break;
                     default:
                        break;
                  }
               } else {
                  switch (GameThread.keyAction) {
                     case 1:
                        centerX++;
                        break;
                     case 2:
                        centerX--;
                        break;
                     case 3:
                        centerY--;
                        break;
                     case 4:
                        centerY++;
                        break;
                     case 5:
                        favouriteFlag = false;
                        if (inBounds(centerX, centerY)) {
                           applyEditTool(centerX, centerY, false);
                        } else {
                           // editing just outside the map grows it on that side
                           if (centerX < 0) {
                              // Growing on the left or top side shifts the old cells by one. The
                              // cursor goes back to 0, and the scroll moves by one tile so the
                              // view does not jump.
                              expandMap(0, 0, 1, 0);
                              centerX = 0;
                              scrollX = scrollX + tileWidth;
                           }

                           if (centerY < 0) {
                              expandMap(1, 0, 0, 0);
                              centerY = 0;
                              scrollY = scrollY + tileHeight;
                           }

                           if (centerX >= mapWidth) {
                              expandMap(0, 0, 0, 1);
                              // This is read after expandMap, so it should name the new last
                              // column.
                              centerX = mapWidth - 1;
                           }

                           if (centerY >= mapHeight) {
                              expandMap(0, 1, 0, 0);
                              centerY = mapHeight - 1;
                           }

                           // The pass map and the lasers are rebuilt because the grid size
                           // changed.
                           resetPassMap();
                           computeLasers();
                           Renderer.queueFull = true;
                        }
                        break;
                     case 6:
                        setCommand(10, 1);
                        helpShown = true;
                        break;
                     case 7:
                        MenuList.open((byte)14, helpLines, true, true);
                        // cellType indexes emptyStrings, which has four entries.
                        MenuList.items[2] = helpLines[2] + ": " + emptyStrings[cellType];
                        MenuList.edited[3] = true;
                        MenuList.editedItems[3] = statusText;
                        MenuList.hidden[4] = bonusEnabled;
                        MenuList.layoutItems();
                        setScreen(4);
                        break;
                     default:
                        break;
                  }

                  // The cursor may sit one cell outside each edge, in -1..mapWidth and
                  // -1..mapHeight. That is what lets action 5 grow the map.
                  if (centerX < -1) {
                     centerX = -1;
                  }

                  if (centerY < -1) {
                     centerY = -1;
                  }

                  if (centerX >= mapWidth + 1) {
                     centerX = mapWidth + 1 - 1;
                  }

                  if (centerY >= mapHeight + 1) {
                     centerY = mapHeight + 1 - 1;
                  }

                  if (TouchInput.dragging) {
                     scrollMap(-TouchInput.dragDeltaX, -TouchInput.dragDeltaY);
                     TouchInput.dragDeltaY = 0;
                     TouchInput.dragDeltaX = 0;
                  }

                  if (TouchInput.tapped || GameThread.softKey >= 0) {
                     int pointerX = TouchInput.pointerX + scrollX;
                     // Integer division rounds toward zero, so negative positions are shifted by
                     // one tile first. With tileWidth 16, pointerX -5 gives -21 / 16 = -1, not 0.
                     int column = (pointerX < 0 ? pointerX - tileWidth : pointerX) / tileWidth;
                     int pointerY = TouchInput.pointerY + scrollY;
                     int row = (pointerY < 0 ? pointerY - tileHeight : pointerY) / tileHeight;
                     // Without a tap, the first trigger moves the cursor to the cell. A trigger on
                     // the cell it already marks queues key 5, which applies the tool on the next
                     // frame.
                     if (!TouchInput.tapped) {
                        if (centerX != column || centerY != row) {
                           centerX = column;
                           centerY = row;
                           TouchInput.pressed = false;
                        } else {
                           GameThread.pendingKey = 5;
                        }
                     }

                     TouchInput.tapped = false;
                  }

                  // In the editor the scroll argument is bombCount * 4, half of the value used in
                  // play.
                  updateScroll(
                     centerX * tileWidth, centerY * tileHeight, bombCount * 2 * 2
                  );
               }

               GameThread.keyAction = 0;
               break;
            } else if (!menuOpen) {
               // The idle hints depend on frames spent without the idle counter being reset.
               if ((lastTileKind == 3 || lastTileKind == 4) && idleFrames > 1500) {
                  unlockHint(21);
               }

               if (idleFrames > 2250) {
                  unlockHint(22);
               }

               if (bonusA > 1000) {
                  unlockHint(18);
               }

               updateScroll(cursorScreenX, cursorScreenY, bombCount * 2 * 2 * 2);
               tickBombs();
               int savedIdleFrames = idleFrames;
               // Movement runs bombCount sub-steps per frame. It returns at once when a sub-step
               // ends the level or switches screens, so updateGameFrame is skipped for that frame.
               if (!bonusUnlocked || forceMoves) {
                  for (int i = 0; i < bombCount; i++) {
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
            if (!(isEvenTile(currentLevel) && GameThread.keyAction == 6)
               && !(isEvenTile(currentLevel - 1) && (GameThread.keyAction != 0 || GameThread.softKey >= 0))
               && (isEvenTile(currentLevel) || GameThread.keyAction == 0 && GameThread.softKey < 0)) {
               break;
            }

            setCommand(10, 1);
            GameThread.resetState();
            MenuList.tick = 0;
            // Each dismissal removes one layer: errorText first, then pendingText2. Input is
            // cleared only when neither is set.
            if (errorText != null) {
               errorText = null;
            } else if (pendingText2 != null) {
               pendingText2 = null;
            } else {
               GameThread.keyAction = 0;
               GameThread.softKey = Integer.MIN_VALUE;
            }
            break;
         case 2:
            // The transition lasts until MenuList.tick reaches the count returned by
            // backBuffer.getFrameX(0).
            if (MenuList.tick >= backBuffer.getFrameX(0)) {
               commandText = null;
               // Levels 0..9 continue directly. Any other level shows the stats screen first.
               if (currentLevel >= 0 && currentLevel < 10) {
                  handleAction(true);
               } else {
                  updateLevelStats();
                  commandNames = new String[5];
                  commandNames[0] = pendingText;
                  commandNames[1] = "X " + bestScoreA;
                  commandNames[2] = "X " + bestScoreB;
                  commandNames[3] = "X " + bestScoreC;
                  // A stored best time is shown when it is positive. Otherwise the decoded time of
                  // this run is shown.
                  if (hasBestTime && bestTime > 0) {
                     commandNames[4] = GameThread.getProperty("LSTIME") + " " + formatTime(bestTime, true);
                  } else {
                     int decodedTime = Scoring.decode(
                        elapsedTime
                     );
                     commandNames[4] = GameThread.getProperty("LSTIME") + " " + formatTime(decodedTime, true);
                  }

                  GameThread.resetState();
                  setScreen(3);
               }
            }
            break;
         case 3:
            if (GameThread.keyAction != 5 && GameThread.softKey < 0) {
               break;
            }

            setCommand(10, 1);
            commandNames = null;
            // A replay record is written only for a named level outside 0..9 that has no best time
            // and was being recorded. Byte 43 and the decoded time are appended, and elapsedTime
            // keeps the decoded value.
            if (levelName != null && (currentLevel < 0 || currentLevel >= 10) && !hasBestTime && byteBuffer != null) {
               recordKey(0);
               appendByte((byte)43);
               elapsedTime = Scoring.decode(
                  elapsedTime
               );
               writeNumber(elapsedTime);
               byte[] oldBuffer = byteBuffer;
               // The buffer is trimmed to the bytes written. For example, 40 bytes in a larger
               // buffer give a 40-byte record, stored under levelId in store "r".
               byteBuffer = new byte[byteCount];
               System.arraycopy(oldBuffer, 0, byteBuffer, 0, byteBuffer.length);
               String recordName = Integer.toString(levelId);
               byte[] record = byteBuffer;
               updateRecord("r", recordName, record, 0, record.length);
               if (chLocked && !bonusEnabled) {
                  changeScreen(37);
                  break;
               }
            }

            GameThread.keyAction = 0;
            GameThread.softKey = Integer.MIN_VALUE;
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
               cellType++;
               loadTileSet();
               validateGrids();
               Renderer.queueFull = true;
               drawTiles();
               MenuList.items[2] = helpLines[2] + ": " + emptyStrings[cellType];
               MenuList.active = true;
               MenuList.pressedIndex = -1;
            }

            // The label lets the exit path leave after resetting the menu fields itself.
            menuHandling:
            if (!editing && (MenuList.pressedIndex >= 0 || MenuList.pendingMode >= 0)) {
               if (MenuList.dialogText != null) {
                  if (MenuList.dialogId == 17) {
                     if (MenuList.pendingMode == 0) {
                        exitToMenu();
                     }
                  } else if (MenuList.dialogId == 10) {
                     // The chapter is unlocked only when the SMS was reported sent. The third
                     // successful send also grants hint 29.
                     if (MenuList.pendingMode == 0 && SmsSender.send(GameThread.getConfig("SMS2NUMBER", null), GameThread.getProperty("SMS2TEXT"))) {
                        if (++attempts >= 3) {
                           unlockHint(29);
                        }

                        int level = currentLevel;
                        if (mapState == 1) {
                           level = levelId;
                        }

                        // The chapter is taken from the level number. For example, 25 gives
                        // chapter 1 and 31 gives chapter 2.
                        int chapter = level >= 30 ? 2 : level >= 20 ? 1 : 0;
                        chapterUnlocked[chapter] = true;
                        saveProgress();
                        if (mapState == 1) {
                           loadLevel(levelName, levelData);
                           // The odd chunk 2 * levelId + 1 holds the level's solution data. For
                           // example, levelId 7 reads chunk 15.
                           byteBuffer = loadPackChunk("/", (levelId << 1) + 1);
                           bestTime = 0;
                           resetLevel(true);
                        } else {
                           levelDone = true;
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
                        if (hasBestTime) {
                           if (mapState == 1) {
                              loadLevel(levelName, levelData);
                              byteBuffer = loadPackChunk("/", (levelId << 1) + 1);
                              bestTime = 0;
                              resetLevel(true);
                              break;
                           }

                           if (mapState == 2) {
                              if (HighScores.signedIn) {
                                 submitLevel();
                                 break;
                              }

                              pushKey((byte)4);
                              changeScreen(26);
                              break;
                           }

                           if (mapState == 3) {
                              downloadData = readRecord("r", Integer.toString(levelId));
                              if (validateDownload()) {
                                 replayDownload();
                                 break;
                              }

                              changeScreen(39);
                              break;
                           }

                           levelDone = true;
                           startLevel();
                           break;
                        }

                        levelDone = false;
                        handleAction(false);
                        break;
                     case 2:
                        if (mapState != 1 && mapState != 2) {
                           if (canSaveLevel) {
                              if (HighScores.signedIn) {
                                 submitLevel();
                                 break;
                              }

                              pushKey((byte)4);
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
                              if (!isLevelUnlocked(currentLevel) && !chapterUnlocked[chapter]) {
                                 MenuList.open((byte)0, null, false, false);
                                 MenuList.modal = true;
                                 MenuList.dialogText = defeatMessage;
                                 MenuList.dialogId = 10;
                                 MenuList.layoutItems();
                                 setScreen(4);
                                 break;
                              }

                              levelDone = true;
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
                           if (!isLevelUnlocked(levelId) && !chapterUnlocked[chapter]) {
                              MenuList.open((byte)0, null, false, false);
                              MenuList.modal = true;
                              MenuList.dialogText = defeatMessage;
                              MenuList.dialogId = 10;
                              MenuList.layoutItems();
                              setScreen(4);
                              break;
                           }

                           loadLevel(levelName, levelData);
                           byteBuffer = loadPackChunk("/", (levelId << 1) + 1);
                           bestTime = 0;
                           resetLevel(true);
                           break;
                        }

                        if (HighScores.signedIn) {
                           submitLevel();
                           break;
                        }

                        pushKey((byte)4);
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

                           exitToMenu();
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
                        if (bonusUnlocked) {
                           bonusUnlocked = false;
                           editing = true;
                           loadLevel(null, readRecord("q", editedName));
                           break;
                        }

                        if (hasBestTime) {
                           MenuList.pendingMode = -1;
                           MenuList.pressedIndex = -1;
                           exitToMenu();
                           break menuHandling;
                        }

                        MenuList.open((byte)0, null, false, false);
                        MenuList.modal = true;
                        MenuList.dialogText = GameThread.getProperty("MENU");
                        MenuList.dialogId = 17;
                        MenuList.layoutItems();
                        setScreen(4);
                        if (messages.size() > 0) {
                           saveProgress();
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
    * Grants a hint once: one bit per hint in unlockMask, hints 0..30. No hint is granted during an
    * editor test run. Each grant queues four message entries.
    */
   private static void unlockHint(int hint) {
      if (!bonusUnlocked && (unlockMask & 1 << hint) == 0) {
         unlockMask |= 1 << hint;
         currentCol = 48;
         // The recursive call for hint 30 sets bit 30 (0x40000000) first, so this check stops any
         // further recursion.
         if ((unlockMask & 0x40000000) == 0) {
            // once no other hint is left to unlock, hint 30 is granted too
            int other = 0;

            while (true) {
               if (other >= 30) {
                  unlockHint(30);
                  break;
               }

               // Hints 5 and 6 never count here. Hint 7 does not count while bonusEnabled is set,
               // and hint 29 does not count without an SMS2NUMBER entry.
               if (other != 5
                  && other != 6
                  && (other != 7 || !bonusEnabled)
                  && (other != 29 || GameThread.getConfig("SMS2NUMBER", null) != null)
                  && GameThread.getConfig("SMS2NUMBER", "").length() >= 2
                  && (unlockMask & 1 << other) == 0) {
                  break;
               }

               other++;
            }
         }

         // Six hints share one sprite sheet. For example, hint 19 is group 3, index 1, and loads
         // "/prises4" once.
         int group = hint / 6;
         int index = hint % 6;
         if (MenuList.priceSprites[group] == null) {
            MenuList.priceSprites[group] = new Sprite("/prises" + (group + 1));
         }

         Sprite sprite = MenuList.priceSprites[group];
         String title = GameThread.getProperty("PNEW");
         String name = "\\" + index + GameThread.getProperty("PR" + hint);
         String description = formatDescription(GameThread.getProperty("PD" + hint), hint);
         messages.addElement(title);
         messages.addElement(name);
         messages.addElement(description);
         messages.addElement(sprite);
         exitRequested = false;
      }
   }

   /**
    * Runs one movement sub-step. idleTicks > 0 means a walk or push is in progress; facingDir 18
    * never moves. Returns true when the level ended or the screen changed, and the caller then
    * stops the frame.
    */
   private static boolean updateMovement() {
      if (idleTicks > 0 && facingDir != 18) {
         idleTicks--;
         // The hero frame advances once every bombCount ticks, so the animation speed does not
         // depend on the sub-step count.
         if (MenuList.tick % bombCount == 0) {
            heroFrame++;
         }

         switch (facingDir) {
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

         // lastRow and lastCol mark the block being pushed; -1 means none. cellHeights holds the
         // index of the beam segment through a cell, or a negative value when no beam passes.
         if (lastRow >= 0) {
            int beam = cellHeights[lastRow][lastCol];
            if (beam >= 0) {
               byte cell = tileTypes[lastRow][lastCol];
               if (cell == 1) {
                  // Each beam segment has x and y in rows 0 and 1, a direction bit (1, 2, 4 or 8)
                  // in row 2, and a length in row 3.
                  if (facesDirection(facingDir, bulletData[2][beam] & 0xff)) {
                     bulletData[3][beam]--;
                  }
               } else {
                  int direction = facingDir;
                  boolean against;
                  // A push against the beam's direction shortens the segment: bit 1 with direction
                  // 9, 2 with 8, 4 with 6, and 8 with 7.
                  switch (bulletData[2][beam] & 0xff) {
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
                     bulletData[3][beam]--;
                  }

                  switch (facingDir) {
                     case 6:
                        bulletData[0][beam]--;
                        break;
                     case 7:
                        bulletData[0][beam]++;
                        break;
                     case 8:
                        bulletData[1][beam]++;
                        break;
                     case 9:
                        bulletData[1][beam]--;
                        break;
                     default:
                        break;
                  }
               }

               beam--;
               // For cell types 3 and 4, the segment before this one is also shortened when it
               // faces the push direction.
               if ((cell == 3 || cell == 4) && beam >= 0 && facesDirection(facingDir, bulletData[2][beam] & 0xff)) {
                  bulletData[3][beam]--;
               }

               beam++;
               // find the beam segments still joined to the end of their predecessor; the rest are cut
               int next = beam + 1;
               int end;
               for (end = next; end < beamCount; end++) {
                  int prev = end - 1;
                  int endX = bulletData[0][prev];
                  short startY = bulletData[1][prev];
                  short length = bulletData[3][prev];
                  int endY;
                  switch (bulletData[2][prev] & 0xff) {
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

                  short segmentX = bulletData[0][end];
                  short segmentY = bulletData[1][end];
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
                  bulletData[3][next] = 0;
               }
            }
         }

         // The step finishes when idleTicks reaches zero. The grid position is updated only then.
         if (idleTicks <= 0) {
            switch (facingDir) {
               case 2:
               case 3:
               case 4:
               case 5:
                  cursorColumn += moveDirX;
                  cursorY2 += moveDirY;
                  lastTileKind = -1;
                  // lastTileKind is the tile one step ahead, or -1 when that cell is outside the
                  // map.
                  if (inBounds(cursorColumn + moveDirX, cursorY2 + moveDirY)) {
                     lastTileKind = tileTypes[cursorColumn + moveDirX][cursorY2 + moveDirY];
                  }
                  break;
               case 6:
               case 7:
               case 8:
               case 9: {
                  boolean wasOffBeam = cellHeights[lastRow][lastCol] < 0;
                  int fromRow = lastRow;
                  int fromCol = lastCol;
                  int toRow = lastRow + moveDirX;
                  int toCol = lastCol + moveDirY;
                  // The pushed tile moves one cell and leaves -1 behind. lastRow and lastCol are
                  // then cleared so later sub-steps do not treat it as pushed.
                  tileTypes[lastRow + moveDirX][lastCol + moveDirY] = tileTypes[lastRow][lastCol];
                  tileTypes[lastRow][lastCol] = -1;
                  moveCellData(lastRow + moveDirX, lastCol + moveDirY);
                  cursorColumn += moveDirX;
                  cursorY2 += moveDirY;
                  lastCol = -1;
                  lastRow = -1;
                  computeLasers();
                  boolean onBeam = cellHeights[toRow][toCol] >= 0;
                  // The hit sound plays only when the block enters a beam it was not on before:
                  // command 7 for type 1, command 6 for types 3 and 4.
                  if (wasOffBeam && onBeam && (tileTypes[toRow][toCol] == 1 || tileTypes[toRow][toCol] == 3 || tileTypes[toRow][toCol] == 4)) {
                     if (tileTypes[toRow][toCol] == 1) {
                        setCommand(7, 1);
                     } else if (tileTypes[toRow][toCol] == 3 || tileTypes[toRow][toCol] == 4) {
                        setCommand(6, 1);
                     }
                  }

                  if (tileTypes[toRow][toCol] != 8 && tileTypes[toRow][toCol] != 7 && tileTypes[toRow][toCol] != 5 && tileTypes[toRow][toCol] != 6) {
                     break;
                  }

                  // For gun tiles 5 to 8, a push across the line of fire retargets the gun. The
                  // scan then reports what the beam now hits first.
                  boolean aligned;
                  int colStep;
                  int rowStep;
                  switch (tileTypes[toRow][toCol]) {
                     case 5:
                        aligned = toCol != fromCol && toRow == fromRow;
                        colStep = 0;
                        rowStep = -1;
                        break;
                     case 6:
                        aligned = toCol != fromCol && toRow == fromRow;
                        colStep = 0;
                        rowStep = 1;
                        break;
                     case 7:
                        aligned = toCol == fromCol && toRow != fromRow;
                        colStep = -1;
                        rowStep = 0;
                        break;
                     case 8:
                        aligned = toCol == fromCol && toRow != fromRow;
                        colStep = 1;
                        rowStep = 0;
                        break;
                     default:
                        aligned = false;
                        colStep = 0;
                        rowStep = 0;
                        break;
                  }

                  // follow the gun's line of fire to the first cell on a beam
                  int row = toRow + rowStep;
                  int col = toCol + colStep;
                  if (aligned && row >= 0 && row < mapWidth && col >= 0 && col < mapHeight) {
                     // The empty loop walks past cells with no beam, staying inside the grid.
                     for (; row >= 0 && row < mapWidth && col >= 0 && col < mapHeight && cellHeights[row][col] < 0; row += rowStep, col += colStep) {
                     }

                     if (row >= 0 && row < mapWidth && col >= 0 && col < mapHeight && cellHeights[row][col] >= 0) {
                        if (tileTypes[row][col] == 1) {
                           setCommand(7, 1);
                           break;
                        }

                        if (tileTypes[row][col] != 3 && tileTypes[row][col] != 4) {
                           break;
                        }

                        setCommand(6, 1);
                     }
                  }
                  break;
               }
               default:
                  break;
            }

            // A negative blockLayer cell under the hero ends the run: command 3, then the
            // transition screen.
            if (blockLayer[cursorColumn][cursorY2] < 0) {
               setCommand(3, 1);
               commandText = pendingText;
               setScreen(2);
               return true;
            }
         }
      } else {
         // The animation ends when heroFrame reaches the frame count for facingDir. Animation 18
         // ends the level; every other animation falls back to animation 1.
         if (++heroFrame >= fontSprite.getFrameX(facingDir)) {
            if (facingDir == 18) {
               if (bonusUnlocked) {
                  bonusUnlocked = false;
                  editing = true;
                  favouriteFlag = false;
                  loadLevel(null, readRecord("q", editedName));
                  return true;
               }

               showErrorScreen(GameThread.getProperty("LCLEAR"), (byte)11);
               if (messages.size() > 0) {
                  saveProgress();
               }

               return true;
            }

            startAnimation(1);
         }

         // After 1000 idle frames an idle animation is chosen with randomBetween(10, 18). It fires
         // once, because the test is for equality.
         if (++idleFrames == 1000) {
            startAnimation(randomBetween(10, 18));
         }
      }

      // checkTrigger runs only on flagged cells, and bonusB counts only its true results. Hint 19
      // is granted at the tenth.
      if (tileFlags[cursorColumn][cursorY2] != 0 && checkTrigger() && ++bonusB >= 10) {
         unlockHint(19);
      }

      return false;
   }
}
