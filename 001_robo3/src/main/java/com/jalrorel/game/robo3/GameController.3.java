package com.jalrorel.game.robo3;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class GameController
{
	public static String noticeText;
	public static SoundPlayer display;
	private static int[] extraValues;
	private static int[] recordDeltas;
	private static int[] recordTimes;
	private static boolean[] lockedFlags;
	private static int moveCount;
	private static boolean animationEnabled;
	private static boolean defaultDebugMode;
	private static String lastMessage;
	private static int cursorIndex;
	private static String sortKey;
	private static byte[] levelData;
	private static String[] helpPages;
	private static String[] entryNames;
	private static int levelId;
	private static String levelName;
	private static boolean allPassable;
	private static SpriteSet backgroundSprites;
	private static SpriteSet iconSprites;
	private static Picture[] pictures;
	private static int tickCount;
	private static boolean[] unlockedFlags;
	private static String pendingText;
	private static String smsNumber;
	private static String defeatMessage;
	private static String[] favMenuItems;
	private static String[] helpLines;
	private static String[] menuHints;
	private static String[] creditsText;
	private static String hintText;
	private static int[] codeTable;
	private static int[] bestTimes2;
	private static String[] levelKeys;
	private static int[] bestTimes;
	public static SpriteSet tileSprites;
	private static byte[] downloadData;
	private static int bestTime;
	private static byte[] byteBuffer;
	private static String pendingText2;
	private static int finishTime;
	public static SpriteSet uiSprites;
	private static int[][] cellSlots;
	private static int[] completedIds;
	private static int uploadCount;
	private static int[] exitRows;
	private static int[] coinCounts;
	private static int[] doorRows;
	private static int[] doorCols;
	private static int bonusA;
	private static int hitCount;
	private static int bonusB;
	private static int[] playerScores;
	private static boolean tutorialSeen;
	private static boolean favouriteFlag;
	private static String editedName;
	private static boolean inStoreScreen;
	private static StringBuffer logBuffer;
	private static int cursorIndex2;
	private static int cursorY3;
	private static int[] cellLevels;
	public static boolean debugMode;
	private static boolean demoMode;
	private static int helpMode;
	private static boolean allLoaded;
	private static boolean hasTextOverride;
	private static boolean recordsDirty;
	private static String overrideText;
	private static int selectedIndex;
	private static boolean shareFlag;
	public static int score;
	public static boolean localOnly;
	public static int currentLevel;
	public static int menuIndex;
	public static boolean hintShown;
	public static boolean keyLocked;
	public static String message;
	public static int attemptCount;
	public static int optionIndex;
	public static int unlockMask;
	public static boolean exitRequested;
	public static int gameMode;
	private static final byte[] screenSetA = {11, 13};
	private static final byte[] screenSetB = {0, 11};
	private static final byte[] nameBytesA = {};
	private static final byte[] nameBytesB = {};
	private static final byte[] nameBytesC = {};
	private static int backgroundColor = 16777215;
	private static final String[] emptyStrings = {"", "", "", ""};
	private static String[] levelPaths = {"/main", "", "/end", "/level_complete", "/laser_hit_bomb", "/laser_hit_gun",
			"/laser_hit_mirror", "/laser_hit_stone", "/move_anything", "/menu_select", "/menu_push", "/map", "/step"};
	private static Picture firstTile = null;
	private static boolean flipEnabled = false;
	public static int frameCounter = 0;
	private static int prevIndex = -1;
	private static boolean musicEnabled = false;
	private static int currentMenu = -1;
	public static Vector messages = new Vector<>();
	private static int[][] gridSlots = {{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}};
	private static boolean[] menuFlags;
	private static int levelIndex;
	private static int levelSource;
	private static boolean pendingTransition;
	static boolean wasSoundOn;
	public static boolean canPlay;
	private static int countdown;
	private static boolean pendingAdvance;
	public static int gameState;
	private static byte[] keyName;
	private static byte[] bytesName;
	private static byte[] keyOne;
	private static byte[] keyTwo;
	static final byte[] checksumKey;
	private static byte[] levelNameBytes;
	public static int[] checkValues;
	private static String[] challenges;
	public static boolean flipSupported;
	public static int pendingWidth;
	public static int pendingHeight;
	public static boolean debugEnabled;
	public static boolean confirmed;
	private static boolean batched;
	public static boolean levelEdited;
	public static boolean adsEnabled;
	private static String lastRecordKey;
	public static boolean optionFlag;
	private static long[] sequenceNumbers;
	private static Object accountKey;
	public static Object sharedState;
	private static String recordSecret;
	public static final byte[] headerBytes;
	private static String[] keywordList;
	private static Hashtable gameSettings;
	private static String[] updateInfo;

	public static void roboTick() throws IOException
	{
		FrameHook.update();
		if (flipEnabled && flipSupported) {
			try {
				Thread.sleep(100);
			} catch (Throwable t) {
			}
		} else if (pendingWidth != -1 && pendingHeight != -1) {
			GameMidlet.width = pendingWidth;
			GameMidlet.height = pendingHeight;
			pendingWidth = -1;
			pendingHeight = -1;
			GameThread.width = GameMidlet.width;
			GameThread.height = GameMidlet.height;

			GameThread.halfWidth = GameThread.width >> 1;
			GameThread.halfHeight = GameThread.height >> 1;

			GameThread.quarterWidth = GameThread.width >> 2;
			GameThread.quarterHeight = GameThread.height >> 2;

			GameThread.eighthWidth = GameThread.width >> 3;
			GameThread.eighthHeight = GameThread.height >> 3;

			pendingTransition = false;
			canPlay = true;
		} else {

			if (canPlay && !pendingTransition) {
				if (countdown == 0) {
					if (display != null) {
						if (wasSoundOn) {
							wasSoundOn = false;
							SoundPlayer.enabled = true;
						}
						if (musicEnabled && !batched) {
							if (GameThread.getIntProp("", 0) == 0) {
								display.pauseAll();
								GameThread.sleepMillis(500L);
							} else {
								GameThread.sleepMillis(500L);
								display.play(10, 1);
								GameThread.sleepMillis(500L);
								display.pauseAll();
								GameThread.sleepMillis(500L);
							}
							display.play(currentMenu, -1);
						} else if (musicEnabled && batched) {
							display.play(currentMenu, -1);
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
				resetIfTimeout();
			}
			pollPendingInput();

			if (!(gameState == 4 && gameMode == 0)) {
				if (messages.size() != 0) {
					if ((gameState == 4 && gameMode == 3) || gameState == 15 || gameState == 16
							|| (gameState == 14 && MenuList.dialogId == 11)
							|| (gameState == 4 && gameMode == 4 && MenuList.dialogId == 17)) {
						if (GameThread.action == 5 || (GameThread.touchX >= 0 && !GameMidlet.dragging)) {
							setCommand((byte) 10, 1);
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
				if (MenuList.timer < MenuList.sprites.getFrameX(0)) {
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
				favMenuItems = loadLocalizedStrings("", 6);
				favMenuItems[3] = "";

				helpLines = loadLocalizedStrings("", 9);

				menuHints = loadLocalizedStrings("", 1);
				for (int i = 0; i < menuHints.length; i += 1) {
					menuHints[i] = menuHints[i].replace('%', '\t');
				}
				creditsText = loadLocalizedStrings("", 7);

				boolean fontFlag = GameThread.getIntProp("DFVAL", 0) != 0;
				GameThread.blackFont = new BitmapFont("/fonts/black/", fontFlag);
				GameThread.blueFont = new BitmapFont("/fonts/blue/", fontFlag);
				GameThread.whiteFont = new BitmapFont("/fonts/white/", fontFlag);
				GameThread.titleFont = new BitmapFont("/fonts/title/", fontFlag);
				GameThread.clockFont = new BitmapFont("/fonts/clock/", fontFlag);

				animationEnabled = GameThread.getIntProp("ANIMATION", 0) != 0;

				if ((lastMessage = GameThread.getProperty("")) != null) {
					if (!lastMessage.startsWith("http://")) {
						lastMessage = GameThread.instance.getAppProperty(lastMessage);
					}
				}

				localOnly = GameThread.getIntProp("", 0) != 1;
				debugMode = defaultDebugMode = GameThread.getIntProp("", 0) == 1;

				moveCount = GameThread.getIntProp("RMSRECORDLIMIT", 0);

				changeScreen(0);

				int thirdWidth = GameThread.width / 3;

				if ((prevIndex = GameThread.getIntProp("", -1)) > 0) {
					if (GameThread.width != prevIndex) {
						thirdWidth = prevIndex / 3;
					}
				}

				backgroundColor = 0xffffff;

				firstTile = SpriteSet.loadImage("/splash");

				flipEnabled = true;

				optionFlag = GameThread.getBoolProp("", false);
				if (adsEnabled = GameThread.getBoolProp("SSAD", false)) {
					Recorder.setup(GameThread.getStringProp("SSADURL", null), "yumsad",
							GameThread.width, GameThread.height, Integer.parseInt(GameThread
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
					GameThread.screen.flush();
					runFrames(1500);
				}

				checkValues[0] = resolveVersion(GameThread.instance, GameThread.properties, "",
						thirdWidth);

				display = new SoundPlayer(levelPaths, GameThread.getIntProp("SMTYPE", 0));
				GameThread.getProperty("SOUND_PRIORITY");

				MenuList.sprites = new SpriteSet("/menu2");

				checkValues[1] = resolveSetting(GameThread.instance, GameThread.properties, "",
						thirdWidth);

				saveProgress2Helper();
				loadProgress();

				TileMap.preload();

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
						emptyStrings[i] = l.substring(nl + 1, nr);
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
					saveAccountKey();

					if (!demoMode) {
						byte[] buf = new byte[] { (byte) (shareFlag ? 1 : 0), (byte) 1, };

						demoMode = true;

						updateRecord("", editedName, buf, 0, buf.length);
					}

					uploadCount++;

					saveProgress();

					loadMapData();

					if (uploadCount >= 10) {
						unlockHint(7);
					} else if (uploadCount >= 7) {
						unlockHint(6);
					} else if (uploadCount >= 5) {
						unlockHint(5);
					}

					if (messages.size() == 0) {
						setBannerText(GameThread.getProperty("UGCUPLOADOK"), true);
						pushKey((byte) 30);
					}

				} else {
					setBannerText(HighScores.errorText(), true);
					pushKey((byte) 5);
				}

				break;
			}

			case 7: {
				if (GameThread.action == 0 && GameThread.touchX < 0) {
					break;
				}

				setCommand((byte) 10, 1);

				if (currentMode() != 3) {
					for (int i = 0; i < cellLevels.length; i++) {
						if (cellLevels[i] < cellSlots[i].length) {
							cursorIndex2 = i;
							cursorY3 = cellLevels[i];
							changeScreen(13);
							break;
						}
					}
				} else {
					advanceRandomAction();
				}
				GameThread.action = 0;
				GameThread.touchX = Integer.MIN_VALUE;

				break;
			}

			case 11: {
				if (GameMidlet.pointerPressed && adsEnabled) {
					if ((lastRecordKey = Recorder.hitTest(GameMidlet.pressX, GameMidlet.pressY)) != null) {
						if (GameMidlet.openUrl(lastRecordKey)) {
							GameThread.instance.exit();
						}
					}

				}

				MenuList.update();

				if (MenuList.dialogResult == 1) {
					showErrorScreen(GameThread.getProperty("SURE"), (byte) 2);
				}

				if (!(MenuList.dialogResult != 0 && MenuList.selected < 0)) {
					switch (MenuList.selected) {
					default:
						break;
					case 0: {

						switch (countSaves()) {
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
						if (MenuList.dialogResult != 0 && MenuList.selected < 0) {
							break;
						}

						if (GameThread.getIntProp("SAGEM", 0) == 0) {
							wasSoundOn = SoundPlayer.enabled;
							if (GameThread.getIntProp("PEARL", 0) == 1 || batched) {
								display.pauseAll();
								GameThread.sleepMillis(50L);
							}
							SoundPlayer.enabled = false;
						}

						String s = lastMessage;

						if (getInfoString().indexOf(49) != -1) {
							s = GameThread.getProperty("WSURL");
						}

						if (GameMidlet.openUrl(s)) {
							GameThread.instance.exit();
						}

						MenuList.selected = -1;
					}
						break;

					case 3: {
						if (MenuList.dialogResult != 0 && MenuList.selected < 0) {
							break;
						}

						SoundPlayer.enabled = !SoundPlayer.enabled;

						if (SoundPlayer.enabled) {
							MenuList.items[3] = GameThread.getProperty("SOUNDON");
							display.play(0, -1);
							currentMenu = 0;
							musicEnabled = true;
						} else {
							MenuList.items[3] = GameThread.getProperty("SOUNDOFF");

							currentMenu = -1;
							display.pauseAll();
							musicEnabled = false;
						}

						saveProgress();

						MenuList.selected = -1;
					}
						break;

					case 4: {

						changeScreen(19);
					}
						break;

					case 5: {
						if (MenuList.dialogResult != 0 && MenuList.selected < 0) {
							break;
						}

						if (unlockMask != 0 && !exitRequested && !localOnly) {
							showErrorScreen(GameThread.getProperty("PSENDQ"), (byte) 5);
						} else {
							changeScreen(35);
						}

						MenuList.selected = -1;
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
						if (MenuList.dialogResult != 0 && MenuList.selected < 0) {
							break;
						}

						String serverAddr = GameThread.getProperty("DURL");

						if (HighScores.loggedIn) {

							serverAddr += "?app=1&password=";
							serverAddr += HighScores.hashPassword(HighScores.getDeviceId() + HighScores.password);
							serverAddr += "&login=";
							serverAddr += HighScores.urlEncode(HighScores.login);
						}

						if (GameThread.getIntProp("SAGEM", 0) == 0) {
							wasSoundOn = SoundPlayer.enabled;
							if (GameThread.getIntProp("PEARL", 0) == 1 || batched) {
								display.pauseAll();
								GameThread.sleepMillis(50L);
							}
							SoundPlayer.enabled = false;
						}

						if (GameMidlet.openUrl(serverAddr)) {
							GameThread.instance.exit();
						} else {
							GameThread.resetState();
						}

						MenuList.selected = -1;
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

				if (MenuList.dialogResult == 1) {
					changeScreen(17);
				}

				if (MenuList.dialogResult != 0 && MenuList.selected < 0) {
					break;
				}

				String[] itemData = MathUtil.split(MenuList.items[MenuList.selected], '\t');

				if (itemData.length >= 5) {
					levelName = itemData[0];
					levelId = MathUtil.parseIntFrom(itemData[4], 0);

					MathUtil.parseIntFrom(itemData[5], 0);

					if (levelId <= 40) {
						System.err.println("!!wrong external level id!!");
					}

					changeScreen(39);
				}

				break;
			}

			case 19: {
				MenuList.update();
				if (!MenuList.busy) {
					if (MenuList.dialogResult == 1) {
						changeScreen(11);
					}
					if (MenuList.dialogResult != 0 && MenuList.selected < 0) {
						break;
					}
					switch (MenuList.selected) {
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

				switch (GameThread.action) {
				case 5:
				case 6: {
					setCommand((byte) 10, 1);

					advanceRandomAction();

					return;
				}
				case 7:
					if (cs == 25 && allLoaded) {
						wasSoundOn = SoundPlayer.enabled;
						display.pauseAll();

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
							GameThread.instance.exit();
						}
						return;
					}

					break;
				default:
					break;
				}

				GameThread.action = 0;

				MenuList.updateText();
			}

				break;

			case 21: {
				MenuList.update();
				if (!MenuList.busy) {
					if (MenuList.dialogResult != 1 && MenuList.selected != 0) {
						switch (MenuList.selected) {
						default:
							MenuList.busy = true;
							break;
						case 1:
							levelSource = 3;
							downloadData = readRecord("", Integer.toString(levelId));
							if (isLevelSelectable()) {
								startLevel();
							} else {
								changeScreen(39);
							}
							break;
						case 2:
							levelSource = 4;
							if (!HighScores.loggedIn) {
								pushKey((byte) 21);
								changeScreen(26);
							} else {
								if (isLevelSelectable()) {
									startLevel();
									GameThread.resetState();
									// run frames until a key or a touch comes in
									do {
										GameThread.sleepMillis(10L);
										pollPendingInput();
										updateFrame();
									} while (GameThread.action == 0 && GameThread.touchY < 0);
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
				if (!MenuList.busy) {
					if (MenuList.dialogResult == 1 || MenuList.selected == 0) {
						changeScreen(19);
						levelSource = -1;
					}
					if (MenuList.dialogResult != 0 && MenuList.selected < 0) {
						break;
					}
					String[] parts = MathUtil.split(MenuList.items[MenuList.selected], '\t');
					levelName = parts[0];
					levelId = MathUtil.parseIntFrom(parts[2], 0);

					if (localOnly) {
						levelSource = 3;
						downloadData = readRecord("", Integer.toString(levelId));
						if (isLevelSelectable()) {
							startLevel();
						} else {
							MenuList.busy = true;
						}
					} else {
						int index = MathUtil.indexOf(codeTable, levelId);
						if (index < 0) {
							MenuList.busy = true;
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
				if (!MenuList.busy) {
					if (MenuList.dialogResult != 0) {
						handleAction(true);
					} else if (!HighScores.loggedIn) {
						pushKey((byte) 37);
						changeScreen(26);
					} else {
						pushKey((isLevelSelectable() && !allPassable) ? ((byte) 41)
								: ((byte) 42));

						int lvid = levelId;
						String ss = new String(byteBuffer);
						int time = MathUtil.parseIntFrom(ss, ss.lastIndexOf(43) + 1);
						changeScreen(15);

						HighScores.submitTime(lvid, time, ss);
						GameThread.resetState();
						setBannerText(
								HighScores.status == 0 ? GameThread.getProperty("UGCUPLOADOK")
										: HighScores.errorText(), true);
						GameThread.screen.flush();

						boolean f = (HighScores.status == 0);

						if (f) {
							String[] topScores = MathUtil.split(HighScores.response, '|');

							String tap = MathUtil.substitute(GameThread.getProperty("WSPOS"), '%',
									formatTime(finishTime, true));
							tap = MathUtil.substitute(tap, '%', topScores[1]);
							tap = MathUtil.substitute(tap, '%',
									formatTime(MathUtil.parseIntFrom(topScores[2], 0), true));

							showErrorScreen(tap, (byte) 13);

						} else {
							String s = GameThread.getProperty("UPLOADERROR");
							s = MathUtil.substitute(s, '%', hintText);
							showErrorScreen(s, (byte) 14);
							pushKey((byte) 37);
						}
					}
				}
				break;
			}

			case 16: {

				if (messages.size() == 0
						&& (GameThread.touchX == 500 && GameThread.touchY == 500
								|| MenuList.dialogResult == -1 && GameThread.action == 5
								|| MenuList.dialogResult == 0 && GameThread.action == 6)) {
					setCommand((byte) 10, 1);
					final int next = nextRingValue();

					if (next == 17 && !HighScores.loggedIn) {
						advanceRandomAction();
					} else {
						changeScreen(next);
					}
					GameThread.action = 0;
					GameThread.touchX = Integer.MIN_VALUE;
				}
				break;
			}

			case 17: {

				MenuList.update();

				if (MenuList.dialogResult == 1 || MenuList.selected == 0) {
					changeScreen(34);
				}

				if (MenuList.dialogResult != 0 && MenuList.selected < 0) {
					break;
				}

				switch (MenuList.selected) {
				default: {
					break;
				}

				case 5: {

					pushKey((byte) 17);
					handleMenuChoice();
					break;
				}

				case 6: {

					if (!HighScores.loggedIn) {
						pushKey((byte) 17);
						handleMenuChoice();
						break;
					}

					changeScreen(15);
					wasSoundOn = SoundPlayer.enabled;
					SoundPlayer.enabled = false;
					if (GameMidlet.openUrl(HighScores.profileUrl())) {
						GameThread.instance.exit();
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
					helpMode = 1;

					if (!HighScores.loggedIn) {
						pushKey((byte) 17);
						changeScreen(26);
					} else {
						sortKey = "rating";
						showErrorScreen(GameThread.getProperty("UPDATEQ"), (byte) 0);
					}

					break;
				}

				case 3: {

					helpMode = 2;

					if (!HighScores.loggedIn) {
						pushKey((byte) 17);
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
				if (inStoreScreen) {
					switch (MenuList.timer) {
					case 16:
						checkLevelComplete();
						break;

					case 32:
						inStoreScreen = false;

						break;
					}

				} else {
					switch (GameThread.action) {
					default:
						break;

					case 6:
						if (GameThread.getIntProp("", 0) == 0) {
							setCommand((byte) 10, 1);
							pendingAdvance = true;
							recordLevelScore();
						}
						break;

					case 5:
						setCommand((byte) 10, 1);
						pendingAdvance = true;
						recordLevelScore();
						break;

					case 7:
						setCommand((byte) 10, 1);

						changeScreen(11);
						break;

					case 1:
						cursorIndex2++;
						selectNextLevel();
						break;
					case 2:
						cursorIndex2--;
						selectNextLevel();
						break;
					case 3:
						cursorY3++;
						selectNextLevel();
						break;
					case 4:
						cursorY3--;
						selectNextLevel();
						break;
					}

					GameThread.action = 0;
				}
			}
				break;
			case 14: {
				if (MenuList.dialogId == 11 && messages.size() > 0) {
					break;
				}
				MenuList.update();
				if (MenuList.busy) {
					break;
				}

				if (MenuList.dialogId == 2) {
					if (MenuList.dialogResult == 0) {
						GameThread.instance.exit();
					} else {
						changeScreen(11);
					}
					break;
				}
				if (MenuList.dialogId == 3) {
					if (MenuList.dialogResult == 0) {
						updateRecord("", editedName, null, 0, 0);
						updateRecord("", editedName, null, 0, 0);

						changeScreen(30);
					} else {
						changeScreen(30);
					}
					break;
				}
				if (MenuList.dialogId == 20) {
					if (MenuList.dialogResult == 0) {
						new String(Checksum.table[0]);
						checkValues[4] = -101;
						showErrorScreen(GameThread.getProperty("SOUNDQ"), (byte) 1);
					}
					break;
				}
				if (MenuList.dialogId == 1) {
					SoundPlayer.enabled = MenuList.dialogResult == 0;

					changeScreen(11);
					break;
				}
				if (MenuList.dialogId == 6) {
					if (MenuList.dialogResult != 0) {
						changeScreen(34);
					} else {
						menuFlags[0] = menuFlags[1] = menuFlags[2] = menuFlags[3] = false;

						editedName = "";
						cellLevels = new int[3];
						logBuffer = new StringBuffer();
						completedIds = null;
						exitRows = new int[40];
						coinCounts = new int[40];

						doorRows = new int[5];
						doorCols = new int[40];

						bonusB = 0;
						hitCount = 0;
						bonusA = 0;
						playerScores = new int[4];

						gridSlots = new int[4][4];

						cursorY3 = 0;
						cursorIndex2 = 0;
						for (int i = 0; i < cellLevels.length; i++) {
							cellLevels[i] = 0;
						}
						levelKeys = null;
						recordTimes = null;
						recordDeltas = null;
						extraValues = null;
						bestTimes = null;
						bestTimes2 = null;
						codeTable = null;
						lockedFlags = null;

						saveProgress();
						saveProgress2();

						changeScreen(24);

					}
					break;
				} else if (MenuList.dialogId == 9) {
					if (MenuList.dialogResult == 0) {
						String sendTxt;
						sendTxt = GameThread.getProperty("SMSTEXT");

						if (!debugMode) {
							if (HighScores.smsCode == 0) {
								handleMenuChoice();
								break;
							}

							sendTxt += HighScores.smsCode;
						}

						hintText = "~" + GameThread.getProperty("SMSSEND");

						changeScreen(16);
						GameThread.screen.flush();

						if (SmsSender.send(GameThread.getProperty("SMSNUMBER"), sendTxt)) {
							score += 50;
							saveProgress();
						}

						advanceRandomAction();
					}

					advanceRandomAction();

				} else if (MenuList.dialogId == 0) {
					if (helpMode == 1) {
						MenuList.setMenu(8);
					} else if (helpMode == 2) {
						MenuList.setMenu(17);
					}
					boolean fromServer = MenuList.dialogResult == 0;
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

							saveAccountKey();
							saveBytesA(sortKey,
									packStrings(ratings));

							boolean f = sortKey.equals("rating");

							f |= sortKey.equals("create");

							completedIds = null;
							saveProgress();
						}
					}
					helpPages = ratings;
					changeScreen(18);
				} else if (MenuList.dialogId == 8) {
					if (MenuList.dialogResult == 0) {
						String text = GameThread.getProperty("HSCLEARED");

						{
							levelKeys = null;
							recordTimes = null;
							recordDeltas = null;
							extraValues = null;

							bestTimes = null;
							bestTimes2 = null;

							codeTable = null;
							lockedFlags = null;

							saveProgress2();
						}

						setBannerText(text, true);
					} else {
						advanceRandomAction();
					}
				} else if (MenuList.dialogId == 5) {
					if (MenuList.dialogResult == 0) {
						if (HighScores.loggedIn) {
							pushKey((byte) 35);

							unlockSave();
						} else {
							pushKey((byte) 11);

							handleMenuChoice();
						}
					} else {
						changeScreen(35);
					}
				} else if (MenuList.dialogId == 16) {
					if (MenuList.dialogResult == 0) {
						showHighScores(true);
					} else {
						advanceRandomAction();
					}
				} else if (MenuList.dialogId == 7) {
					if (MenuList.dialogResult == 0) {
						if (HighScores.loggedIn) {
							pushKey((byte) 21);
							loadRecords(levelId);
						} else {
							pushKey((byte) 21);
							changeScreen(26);
						}
					} else {
						advanceRandomAction();
					}
				} else if (MenuList.dialogId == 4) {
					if (MenuList.dialogResult == 0) {
						MenuList.dialogResult = -1;

						wasSoundOn = SoundPlayer.enabled;
						SoundPlayer.enabled = false;

						LicenseGate c = new LicenseGate(overrideText, "", 30, 3);

						c.addCommand(new MenuCommand("", 4, 1));
						c.addCommand(new MenuCommand("Cancel", 2, 2));

						c.setListener(new PhoneInputListener());

						Codec.getInstance().show(c);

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
							GameThread.screen.flush();
						} else {
							setBannerText(GameThread.getProperty("SMSFAILED"), true);
						}
					} else {
						advanceRandomAction();
					}
				} else if (MenuList.dialogId == 19) {
					favouriteFlag = true;
					if (MenuList.dialogResult == 0) {
						saveLevel();
						setBannerText(GameThread.getProperty("EDITORISSAVED"), true);
					} else {
						advanceRandomAction();
					}
				} else if (MenuList.dialogId == 11) {
					if (messages.size() == 0) {

						if (MenuList.dialogResult == 0) {
							handleAction(false);
						} else {

							if ((unlockMask & 1) == 0) {
								for (int i = 0; i < 5; i += 1) {
									doorRows[i] = 0;
								}

								saveProgress();
								saveProgress2();
							}

							advanceRandomAction();
						}
					}
				} else if (MenuList.dialogId == 12 || MenuList.dialogId == 14 || MenuList.dialogId == 13) {
					if (MenuList.dialogResult == 0) {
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
				if (MenuList.focus == 0) {
					switch (GameThread.action) {
					default:
						break;
					case 1:
						if (cursorIndex < 5) {
							cursorIndex++;
						}
						break;
					case 2:
						if (cursorIndex > 0) {
							cursorIndex--;
						}
						break;
					case 5:
						MenuList.busy = true;
						break;
					}
				}
				MenuList.update();
				if (!MenuList.busy) {
					if (MenuList.dialogResult != 0) {
						advanceRandomAction();
					} else {
						HighScores.rateLevel(levelId, cursorIndex);
						setBannerText(
								HighScores.status == 0 ? GameThread.getProperty("")
										: HighScores.errorText(), true);
					}
				}
				break;
			}
			case 23: {
				switch (GameThread.action) {
				case 5:
				case 6:
					setCommand((byte) 10, 1);
					resetScroll();
					changeScreen(4);
					break;
				}
				GameThread.action = 0;
				MenuList.updateText();
				break;
			}
			case 26: {
				switch (GameThread.action) {
				case 5:
				case 6:
					setCommand((byte) 10, 1);
					handleMenuChoice();
					break;

				case 7: {
					final int next = nextRingValue();

					if (next == 17 && !HighScores.loggedIn) {
						advanceRandomAction();
					} else {
						changeScreen(next);
					}
					break;
				}
				default:
					GameThread.action = 0;
					MenuList.updateText();
					break;
				}
				break;
			}
			case 24: {
				switch (GameThread.action) {

				case 5:
				case 6: {
					setCommand((byte) 10, 1);

					if (pendingText != null) {
						firstTile = null;
						MathUtil.collectGarbage();

						firstTile = SpriteSet.loadImage("/intro");
						if (firstTile != null) {
							changeScreen(2);
							GameThread.screen.flush();
							runFrames(5000);
						}
						changeScreen(13);
						firstTile = null;
						MathUtil.collectGarbage();
					} else {
						if (updateInfo != null) {
							if (updateInfo[2] != null) {
								SmsSender.send(updateInfo[2], updateInfo[3] + getInfoString());
							}
							updateInfo = null;

							debugEnabled = true;
							final String cri = new String(new byte[] {});
							String url = GameThread.getStringProp(cri, null);
							if (url != null && url.length() > 5) {
								url = GameThread.getProperty(new String(new byte[] {}));
								GameMidlet.openUrl(url);
							}
							GameThread.shutdown();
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
					GameThread.action = 0;
					break;
				}
				if (pendingText == null && updateInfo == null && GameThread.action != 0) {
					debugEnabled = true;
					final String cri = new String(new byte[] {});
					String url = GameThread.getStringProp(cri, null);
					if (url != null && url.length() > 5) {
						url = GameThread.getProperty(new String(new byte[] {}));
						GameMidlet.openUrl(url);
					}
					GameThread.shutdown();
				}
				GameThread.action = 0;
				MenuList.updateText();
				break;
			}
			case 27: {
				MenuList.update();
				if (!MenuList.busy) {
					if (MenuList.dialogResult == 1) {
						nextRingValue();

						advanceRandomAction();
					} else {
						selectedIndex = MenuList.selected;
						String record = entryNames[selectedIndex];

						changeScreen(3);
						initGauges();
						loadLevel(levelName, levelData);
						int sepIndex = record.lastIndexOf('\t');
						if (sepIndex >= 0) {
							byteBuffer = record.substring(sepIndex + 1).getBytes();
							bestTime = MathUtil.parseIntFrom(MathUtil.split(record, '\t')[1], 0);
						}

						resetLevel(true);
						changeScreen(4);
					}
				}
				break;
			}
			case 28: {
				if (GameThread.action == 0 && GameThread.touchX < 0) {
					break;
				}
				pendingText2 = null;
				changeScreen(4);
				GameThread.action = 0;
				GameThread.touchX = Integer.MIN_VALUE;
				break;
			}
			case 32: {
				MenuList.update();
				if (!MenuList.busy) {
					if (MenuList.dialogResult == 1) {
						levelSource = -1;
						changeScreen(34);
					} else {
						final String record = MenuList.items[MenuList.selected];
						final String[] entry = MathUtil.split(record, '\t');
						if (entry.length >= 4)
						{
							levelName = entry[0];
							levelId = MathUtil.parseIntFrom(entry[3], 0);
							levelData = readRecord("", record);
							changeScreen(3);
							levelSource = ((levelId <= 40) ? 1 : 2);
							initGauges();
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
				if (!MenuList.busy) {
					if (MenuList.dialogResult == 1) {
						changeScreen(34);
					} else {
						switch (MenuList.selected) {
						case 0: {
							editedName = "";
							favouriteFlag = false;

							if (!tutorialSeen) {
								pushKey((byte) 5);
								changeScreen(22);

								tutorialSeen = true;
							} else {
								changeScreen(5);
							}
						}
							break;
						default: {
							editedName = MenuList.items[MenuList.selected];
							favouriteFlag = true;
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
				if (!MenuList.busy) {
					if (MenuList.dialogResult == 1) {
						changeScreen(30);
					} else {
						switch (MenuList.selected) {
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

				if (MenuList.dialogResult == 1) {
					changeScreen(11);
					break;
				}
				if (MenuList.dialogResult != 0 && MenuList.selected < 0) {
					break;
				}
				switch (MenuList.selected) {
				case 1:
					changeScreen(3);
					initGauges();
					currentLevel = 0;
					beginLevel();
					changeScreen(4);
					break;
				case 0:
					int clears = countSaves();

					if (clears != 0) {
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
						pushKey((byte) 17);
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
				if (!MenuList.busy && MenuList.dialogResult == 1) {
					changeScreen(11);
				}
				break;
			}
			case 36: {
				MenuList.update();
				if (!MenuList.busy) {
					if (MenuList.dialogResult == 1) {
						changeScreen(17);
					} else {
						String[] data = MathUtil.split(MenuList.items[MenuList.selected], '\t');
						if (data.length >= 2) {
							levelName = data[0];
							levelId = MathUtil.parseIntFrom(data[1], 0);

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

}
