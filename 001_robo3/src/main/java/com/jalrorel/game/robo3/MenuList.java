/*
 * Keeps one on-screen menu in static fields and draws it and handles its input: init resets the
 * state and copies the labels, the caller marks hidden rows, and layoutRows builds visibleItems
 * and the list geometry that render, update and scrollBy read. Framed menus are drawn as a
 * uiSprites panel with fixed rowStep rows, and unframed menus as backSprites rows that slide in
 * from below. Key 5 fires the selected row, and keys 6 and 7 close the menu with pendingMode 0 or
 * 1; each clears active, sets pressedIndex and stores the selection per menuId. The same class
 * also draws a message box, the popup for GameController.messages, and a scrolling help text
 * viewer that has its own state (setHelpText, updateHelp, renderHelp). drawWrappedText serves both
 * as a measurer, with null graphics, and as a renderer.
 */
package com.jalrorel.game.robo3;

/**
 * Scrollable menu list with optional framed layout, message box and help text viewer.
 */
public final class MenuList {
    private static String helpText;
    private static int helpHeight;
    /**
     * Y offset of the help text: positive when short text is centred, between helpViewHeight -
     * helpHeight and 0 when it scrolls.
     */
    private static int helpScroll;
    private static boolean helpVisible;
    /**
     * 0 while tracking presses, 1 while a press that hitTestHelp accepted is being dragged.
     */
    private static int helpPhase;
    private static boolean helpTouch;
    private static int listX;
    private static int listY;
    private static int listWidth;
    private static int listHeight;
    /**
     * Pixel shift of the rows, zero or negative; scrollBy keeps it between listHeight -
     * contentHeight and 0.
     */
    private static int scrollOffset;
    private static int rowWidth;
    private static int contentHeight;
    private static int rowHeight;
    /**
     * Item indices of the rows that are not hidden, stored as bytes; selectedIndex, selectable and
     * scrolling all count positions in this array, not item indices.
     */
    private static byte[] visibleItems;
    private static int visibleRows;
    private static boolean framedStyle;
    private static boolean hasEditable;
    /**
     * Vertical space for the framed panel; init sets it and initPrizeMenu shrinks it before
     * layoutRows reads it.
     */
    private static int availableHeight;
    private static boolean centerVertically;
    public static byte menuId;
    private static int panelWidth;
    private static int panelX;
    private static int panelY;
    private static int listTop;
    private static int panelHeight;
    private static int rowsHeight;
    private static int labelWidth;
    /**
     * Framed row height, 1.5 font lines or 2 when that is still below touchTargetSize.
     */
    private static int rowStep;
    public static SpriteSet backSprites;
    public static SpriteSet uiSprites;
    public static String headerText;
    /**
     * Position in visibleItems, or -1 when the menu has no selectable row.
     */
    public static int selectedIndex;
    public static boolean active;
    /**
     * Indexed by item index; marked rows are drawn with largeFont.
     */
    public static boolean[] markedItems;
    /**
     * Indexed by visible row; rebuilt by layoutRows from the labels.
     */
    public static boolean[] selectable;
    public static String[] items;
    public static boolean[] hiddenItems;
    public static boolean[] editableItems;
    public static String[] editValues;
    public static String message;
    /**
     * Reset to -1 by init; 17 makes render show the queued popup, and 20 in gameState 14 makes
     * update ignore key 7.
     */
    public static byte pendingAction;
    /**
     * -1 while open; update sets 0 for key 6 and 1 for key 7 when it closes the menu.
     */
    public static byte pendingMode;
    public static boolean hasHeader;
    public static boolean labelsOnly;
    /**
     * When it holds a row number at render time, render replaces it with that row's centre y on
     * screen.
     */
    public static int focusY;
    public static int tick;
    /**
     * 0 until hitTestItem accepts a press on a row, then 1 while that press is dragged or
     * released.
     */
    private static int touchState;
    private static boolean scrollEnabled;
    /**
     * Row that a release must land on to count as a tap; -1 cancels the tap.
     */
    private static int touchedIndex = -1;
    /**
     * While true, update ignores touch; framed layouts clear it at once, unframed ones when the
     * slide-in ends.
     */
    private static boolean animating = true;
    private static boolean helpPressed = false;
    private static boolean helpHeld = false;
    private static boolean helpDragging = false;
    // last selected row per menu id
    private static final int[] savedSelection = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Six icon sets of six icons each; prize row r uses set r / 6, frame r % 6.
     */
    public static SpriteSet[] prizeSprites = new SpriteSet[6];
    /**
     * Item index, not visible row, of the row that was active when the menu closed, or -1.
     */
    public static int pressedIndex = -1;
    /**
     * Pixel distance the unframed rows start below their place; render shrinks it each frame until
     * it reaches 0.
     */
    private static int slideOffset = 256;
    /**
     * Scratch rectangle filled by getFrameBounds; render reads its entry 1 as the text's vertical
     * offset in a row frame.
     */
    private static short[] frameRect = {0, 0, 0, 0};
    /**
     * Y of the scrolling message; drawMessage moves it up one pixel per call and wraps it to the
     * bottom.
     */
    public static int messageTop = 0;
    /** Read by changeScreen before it drops the menu content; nothing sets it. */
    public static boolean keepContent;

    /**
     * Measures and, with non-null graphics, draws one prize row: icon prizeSprites[row / 6] frame
     * row % 6 on the left and the wrapped description property "PD" + row beside it; the text y is
     * taken from the bottom of the screen, not from startY.
     */
    private static int drawPrizeRow(AbstractGraphics g, int row, int startX, int startY, int maxWidth, int maxHeight) {
        // Padding shrinks on small screens: 8 px, 4 px at 240 px high or less, 1 px at 130 px or
        // less.
        int padding = 8;
        if (GameThread.screenHeight <= 240) {
            padding = 4;
        }
        if (GameThread.screenHeight <= 130) {
            padding = 1;
        }
        int textX = startX + padding;
        int top = startY + padding;
        int innerHeight = maxHeight - (padding + padding);
        int textWidth = maxWidth - (padding + padding);
        // For example, row 13 uses set 2 and frame 1.
        SpriteSet icons = prizeSprites[row / 6];
        int icon = row % 6;
        int iconWidth = 0;
        int iconHeight = 0;
        if (icons != null) {
            if (g != null) {
                // Anchor 2 centres the icon vertically in the padded box.
                icons.drawFrame(g, icon, textX, top + (innerHeight >> 1), 2, 0);
            }
            iconWidth = icons.getFrameWidth(icon);
            iconHeight = icons.getFrameHeight(icon);
            textWidth -= iconWidth;
            textX += iconWidth;
        }
        // Measured first with null graphics, so the height is known before the text is placed.
        int textHeight = drawWrappedText(null, GameController.expandCountToken(GameThread.getProperty("PD" + row), row), 0, 0, textWidth, null, GameThread.largeFont);
        int y;
        // Text sits directly above bottom border frame 35. If the icon is taller, the text is
        // centred in a band of the icon's height ending at that border. For example, iconHeight 30 and
        // textHeight 20 place it 5 px below the band's top.
        int diff = iconHeight - textHeight;
        if (diff < 0) {
            y = GameThread.screenHeight - uiSprites.getFrameHeight(35) - textHeight;
        } else {
            y = (diff >> 1) + (GameThread.screenHeight - uiSprites.getFrameHeight(35) - iconHeight);
        }
        drawWrappedText(g, GameController.expandCountToken(GameThread.getProperty("PD" + row), row), textX, y, textWidth, null, GameThread.largeFont);
        // initPrizeMenu takes the maximum of this over all rows to size the description area.
        return Math.max(textHeight, iconHeight) + padding;
    }

    /**
     * Draws word-wrapped, horizontally centred text. A backslash followed by a number
     * inserts a sprite frame from {@code icons}. Returns the y below the last line;
     * with a null graphics only the height is measured.
     */
    public static int drawWrappedText(AbstractGraphics g, String text, int x, int y, int maxWidth, SpriteSet icons, BitmapFont font) {
        // Each loop pass either lays out one line of text or one sprite token, and y grows by the
        // height of each.
        int lineHeight = font.getLineHeight();
        int len = text.length();
        int i = 0;
        while (i < len) {
            int tokenStart;
            // A newline that ended the previous line is consumed here so it starts no empty line.
            if (text.charAt(i) == '\n') {
                i++;
                tokenStart = i;
            } else {
                tokenStart = i;
            }
            // Leading spaces of a line are dropped.
            while (tokenStart < len && text.charAt(tokenStart) == ' ') {
                tokenStart++;
            }
            // Sprite token: the digits after the backslash pick the frame. With null icons the
            // token is skipped and adds no height.
            if (tokenStart < len && text.charAt(tokenStart) == '\\') {
                i = tokenStart + 1;
                int spriteIdx = MathUtil.parseInt(text, i, 0);
                // The digits of the token are skipped so the text resumes after the number.
                while (i < text.length() && text.charAt(i) >= '0' && text.charAt(i) <= '9') {
                    i++;
                }
                if (icons != null) {
                    int spriteWidth = icons.getFrameWidth(spriteIdx);
                    if (g != null) {
                        // Frame 5 of the editor sprites is drawn with anchor 1 at the centre;
                        // other frames are shifted left by half their width.
                        if (icons == GameController.editorSprites && spriteIdx == 5) {
                            icons.drawFrame(g, spriteIdx, x + (maxWidth >> 1), y, 1, 0);
                        } else {
                            icons.drawFrame(g, spriteIdx, x + (maxWidth >> 1) - (spriteWidth >> 1), y, 0, 0);
                        }
                    }
                    // The next line starts below the sprite.
                    y = icons.getFrameHeight(spriteIdx) + y;
                }
                continue;
            }
            int lineWidth = 0;
            int lineBreak = tokenStart;
            // Character widths are summed until the line reaches maxWidth or hits a newline, and
            // the last space seen is kept as the break point; for example, with 6 px glyphs,
            // maxWidth 50 and "hello world again", the loop stops at index 8 with 54 px and the
            // last space at index 5.
            for (i = tokenStart; i < len; i++) {
                lineWidth += font.getStringWidth(text, i, 1);
                if (lineWidth >= maxWidth) {
                    break;
                }
                if (text.charAt(i) == '\n') {
                    lineBreak = i;
                    break;
                }
                if (text.charAt(i) == ' ') {
                    lineBreak = i;
                }
            }
            // If a space or newline was found and text remains, the line ends there, so "hello" is
            // drawn and the next pass starts at the space; without one the word is cut where it
            // overflowed, and the last line takes the rest.
            if (tokenStart != lineBreak && i < len) {
                i = lineBreak;
            }
            if (g != null && y + lineHeight > Integer.MIN_VALUE && y < Integer.MAX_VALUE) {
                // Anchor 1 centres each line at x + maxWidth / 2.
                font.drawSubstring(g, text, tokenStart, i - tokenStart, x + (maxWidth >> 1), y, 1);
            }
            y += lineHeight;
        }
        // With y passed as 0 the result is the total height, which is how callers measure text.
        return y;
    }

    /** Builds the list of visible rows and computes the list layout. */
    public static void layoutRows() {
        // Does nothing when no labels were given.
        if (items != null) {
            int count = 0;
            for (int idx = 0; idx < items.length; idx++) {
                // Reads hiddenItems, which must have one entry per item, as init creates it.
                if (!hiddenItems[idx]) {
                    count++;
                }
            }
            // With every row hidden there is no selection and the layout fields keep their
            // previous values.
            if (count == 0) {
                visibleItems = null;
                selectedIndex = -1;
            } else {
                visibleItems = new byte[count];
                int pos = 0;
                for (byte idx = 0; idx < items.length; idx++) {
                    if (!hiddenItems[idx]) {
                        visibleItems[pos] = idx;
                        pos++;
                    }
                }
                selectable = new boolean[visibleItems.length];
                for (int idx = 0; idx < visibleItems.length; idx++) {
                    String item = items[visibleItems[idx]];
                    if (item != null) {
                        // A row is unselectable when its label is empty or starts with 'x'; render
                        // skips that first character.
                        selectable[idx] = item.length() != 0 && item.charAt(0) != 'x';
                    }
                }
                if (framedStyle) {
                    int fontHeight = (headerText == null ? GameThread.font : GameThread.smallFont).getLineHeight();
                    // For example, fontHeight 12 gives rowStep 18, raised to 24 if touchTargetSize
                    // is above 18.
                    if ((rowStep = (fontHeight >> 1) + fontHeight) < GameController.touchTargetSize) {
                        rowStep += fontHeight >> 1;
                    }
                    int headerHeight;
                    if (headerText == null) {
                        headerHeight = 0;
                    } else {
                        headerHeight = GameThread.titleFont.getLineHeight();
                    }
                    // Rows that fit the height, capped by the number of visible items.
                    if ((visibleRows = availableHeight / rowStep) > visibleItems.length) {
                        visibleRows = visibleItems.length;
                    }
                    // Rows are then removed until they plus two arrow rows and the header fit; for
                    // example, availableHeight 200, rowStep 24, no header and 10 items gives 8,
                    // then 7 (216), then 6 (192).
                    if (visibleRows * rowStep + (rowStep << 1) + headerHeight > availableHeight) {
                        while (--visibleRows * rowStep + (rowStep << 1) + headerHeight > availableHeight) {
                        }
                    }
                    // Panel width is the screen minus the left and right border frames 36 and 41,
                    // centred on the screen.
                    panelWidth = GameThread.screenWidth - uiSprites.getFrameWidth(36) - uiSprites.getFrameWidth(41);
                    panelX = GameThread.centerX - (panelWidth >> 1);
                    panelY = uiSprites.getFrameHeight(40);
                    // Label width starts as the panel minus three font lines and is reduced per
                    // menu id to leave room for the value column.
                    labelWidth = panelWidth - fontHeight - fontHeight - fontHeight;
                    if (menuId == 12) {
                        if (GameThread.screenWidth < 130) {
                            labelWidth -= fontHeight << 1;
                        } else if (GameThread.screenWidth < 180) {
                            labelWidth -= (fontHeight << 2) + (fontHeight >> 1);
                        } else if (GameThread.screenWidth < 250) {
                            labelWidth -= fontHeight << 2;
                        } else {
                            labelWidth -= fontHeight << 2;
                        }
                    } else if (menuId != 8 && menuId != 17) {
                        if (headerText != null && headerText.startsWith(GameThread.getProperty("TIMETABLE"))) {
                            // Addition binds before the shift, so this subtracts one fontHeight.
                            labelWidth -= fontHeight + fontHeight >> 1;
                        }
                    } else if (GameThread.screenWidth < 130) {
                        labelWidth -= fontHeight << 1;
                    } else if (GameThread.screenWidth < 180) {
                        labelWidth -= fontHeight << 1;
                    } else if (GameThread.screenWidth < 250) {
                        labelWidth -= fontHeight << 2;
                    } else {
                        labelWidth -= fontHeight << 1;
                    }
                    // Panel height is the rows plus the header, plus two rowSteps for the scroll
                    // arrows when not every row fits.
                    panelHeight = (rowsHeight = visibleRows * rowStep) + headerHeight;
                    if (visibleRows < visibleItems.length) {
                        panelHeight += rowStep << 1;
                    }
                    if (centerVertically) {
                        // The subtraction is done before the shift, so the panel is centred
                        // vertically.
                        panelY = GameThread.screenHeight - panelHeight >> 1;
                    }
                    listTop = panelY + headerHeight;
                    // A scrolling list starts one rowStep below the header, leaving the row above
                    // it for the up arrow.
                    if (visibleRows < visibleItems.length) {
                        listTop += rowStep;
                    }
                    listX = panelX;
                    listY = listTop;
                    listWidth = panelWidth;
                    listHeight = rowStep * visibleRows;
                    scrollOffset = 0;
                    rowWidth = panelWidth;
                    rowHeight = rowStep;
                    contentHeight = rowStep * visibleItems.length;
                    // Framed lists have no slide-in, so touch is handled at once.
                    animating = false;
                } else {
                    // Unframed lists block touch until render finishes the slide-in.
                    animating = true;
                    int top;
                    // The top margin is the larger of topMargin and the height of cap frame 6.
                    if (GameThread.topMargin < backSprites.frames[6].height) {
                        top = backSprites.frames[6].height;
                    } else {
                        top = GameThread.topMargin;
                    }
                    int itemHeight = backSprites.getFrameHeight(4);
                    // Rows fit between equal top and bottom margins, and a partial row counts when
                    // its leftover space exceeds a quarter row; for example, 300 px with 40 px
                    // rows gives 7 rows plus 20 px leftover, which is over 10, so 8.
                    visibleRows = (GameThread.screenHeight - top - top) / itemHeight;
                    if (GameThread.screenHeight - top - top - visibleRows * itemHeight > itemHeight >> 2) {
                        visibleRows++;
                    }
                    if (visibleRows > visibleItems.length) {
                        visibleRows = visibleItems.length;
                    }
                    listX = 0;
                    listY = top;
                    listWidth = GameThread.screenWidth;
                    listHeight = visibleRows * itemHeight;
                    scrollOffset = 0;
                    rowWidth = GameThread.screenWidth;
                    rowHeight = itemHeight;
                    contentHeight = visibleItems.length * itemHeight;
                }
                // Menu 0 always opens on its first row; others reopen on the row saved for their
                // menu id, or the first row if that is now out of range.
                if (items != null && items.length != 0) {
                    if (menuId == 0) {
                        selectedIndex = 0;
                    } else if ((selectedIndex = savedSelection[menuId]) >= visibleItems.length) {
                        selectedIndex = 0;
                    }
                }
                if (selectedIndex == -1 || selectedIndex >= visibleItems.length) {
                    selectedIndex = 0;
                }
                // In gameState 4 or 5, framed menus always start at the first row.
                if (framedStyle && (GameController.gameState == 4 || GameController.gameState == 5)) {
                    selectedIndex = 0;
                } else if (selectable != null && !selectable[selectedIndex]) {
                    for (int idx = selectedIndex; idx < selectable.length && !selectable[idx]; idx++) {
                        selectedIndex++;
                    }
                }
                touchState = 0;
                touchedIndex = -1;
                // scroll so that the selected row is visible
                if (selectedIndex * rowHeight < -scrollOffset) {
                    scrollOffset = -selectedIndex * rowHeight;
                } else if ((selectedIndex + 1) * rowHeight + scrollOffset > listHeight) {
                    scrollOffset = listHeight - selectedIndex * rowHeight - rowHeight;
                }
                // No selectable row at or after the saved one leaves the menu without a selection.
                if (selectedIndex >= visibleItems.length) {
                    selectedIndex = -1;
                    scrollOffset = 0;
                }
            }
        }
    }

    /**
     * Starts a new menu. The caller must then set any hidden items and call layoutRows, which
     * builds the rows. uiSprites must already be loaded.
     */
    public static void init(byte id, String[] list, boolean framed, boolean editable) {
        menuId = id;
        // Clears the pending input in GameThread before the new menu takes keys.
        GameThread.resetState();
        if (backSprites == null) {
            // The unframed row sprites are loaded once and kept for later menus.
            backSprites = new SpriteSet("/menu");
        }
        active = true;
        items = null;
        if (list != null) {
            items = new String[list.length];
            // Each label is copied into its own String.
            for (int idx = 0; idx < list.length; idx++) {
                items[idx] = new String(list[idx]);
            }
        }
        headerText = null;
        framedStyle = framed;
        hasEditable = editable;
        hasHeader = false;
        // Height between top border frame 44 and bottom border frame 35. initPrizeMenu reduces it
        // further.
        availableHeight = GameThread.screenHeight - uiSprites.getFrameHeight(44) - uiSprites.getFrameHeight(35);
        centerVertically = true;
        message = null;
        pendingAction = -1;
        // The edit arrays are created only for editable menus, sized to the labels.
        if (!hasEditable) {
            editableItems = null;
        } else {
            editableItems = new boolean[items.length];
            editValues = new String[items.length];
        }
        labelsOnly = false;
        markedItems = null;
        selectable = null;
        visibleRows = 0;
        selectedIndex = 0;
        pendingMode = -1;
        pressedIndex = -1;
        if (items != null) {
            // All rows start visible; callers set entries before calling layoutRows.
            hiddenItems = new boolean[items.length];
        }
        // Restarts the blink and animation counter that render advances.
        tick = 0;
    }

    public static void clearSavedSelection(int index) {
        savedSelection[index] = 0;
    }

    public static void render(AbstractGraphics g) {
        // tick drives the blinking of the selected row and the sprite animations.
        tick++;
        // While the keyboard is open, only the keyboard is drawn.
        if (GameController.paused) {
            GameController.drawKeyboard(g);
        } else {
            // The caller's clip is saved because the rows and the rating bar change it.
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();
            // A header menu first fills the screen: framed ones tile frame 46, unframed ones draw
            // the whole page outline.
            if (hasHeader) {
                if (framedStyle) {
                    uiSprites.drawTiled(g, 46, 0, 0, GameThread.screenWidth, GameThread.screenHeight, 0, 0);
                } else {
                    drawPageOutline(g, true);
                }
            }
            // A message replaces the list; the popup is shown when pendingAction is 17 and
            // messages are queued, otherwise the default soft keys.
            if (message != null) {
                if (framedStyle) {
                    drawMessageBackground(g, true);
                }
                drawMessage(g, message, GameThread.centerY, false, GameThread.font, null);
                if (pendingAction == 17 && GameController.messages.size() != 0) {
                    drawPopup(g);
                } else {
                    drawDefaultSoftKeys(g);
                }
            } else {
                if (framedStyle) {
                    if (items == null) {
                        // With no labels, nothing but the background is drawn, not even soft keys.
                        return;
                    }
                    BitmapFont font;
                    if (headerText == null) {
                        font = GameThread.font;
                    } else {
                        font = GameThread.smallFont;
                    }
                    int halfWidth = panelWidth >> 1;
                    int fontHeight = font.getLineHeight();
                    int halfRow = rowStep >> 1;
                    if (headerText != null) {
                        GameThread.titleFont.getLineHeight();
                    }
                    if (headerText != null) {
                        GameThread.titleFont.drawString(g, headerText, GameThread.centerX, panelY, 1);
                    }
                    // Without a header the rows sit on a filled panel; with a header the outline
                    // is drawn over them later.
                    if (!hasHeader) {
                        drawPanel(g, panelX, panelY, panelWidth, panelHeight, true);
                    }
                    // Rows start at scrollOffset, so those above the window fall outside the clip.
                    int rowY = scrollOffset;
                    g.setClip(listX, listY, listWidth, listHeight);
                    for (int row = 0; visibleItems != null && row < visibleItems.length; row++) {
                        // Once markedItems is set, the font is chosen again for every row.
                        if (markedItems != null) {
                            if (markedItems[visibleItems[row]]) {
                                font = GameThread.largeFont;
                            } else {
                                font = GameThread.font;
                            }
                        }
                        // The selected row is filled with a highlight; in header menus other rows
                        // alternate between two colours.
                        if (row == selectedIndex) {
                            g.setColor(15659766);
                            g.fillRect(listX, listY + rowY, rowWidth, rowHeight);
                        } else if (headerText != null) {
                            // alternating row colours
                            g.setColor((row & 1) == 0 ? 5084882 : 3174307);
                            g.fillRect(listX, listY + rowY, rowWidth, rowHeight);
                        }
                        String text;
                        // An editable row shows its typed value, or its label while the value is
                        // empty.
                        if (hasEditable && editableItems[visibleItems[row]]) {
                            text = editValues[visibleItems[row]].length() != 0 ? editValues[visibleItems[row]] : items[visibleItems[row]];
                        } else {
                            text = items[visibleItems[row]];
                        }
                        // unselectable rows start with a marker character that is not drawn
                        int skip;
                        if (selectable[row]) {
                            skip = 0;
                        } else {
                            skip = 1;
                        }
                        // Unselectable rows get an extra fill one pixel inside the row.
                        if (skip > 0) {
                            g.setColor(12632319);
                            g.fillRect(listX, listY + rowY + 1, rowWidth, rowHeight - 2);
                        }
                        // Only the selected row passes tick to drawMarquee, other rows pass -1.
                        int blink;
                        if (row == selectedIndex) {
                            blink = tick;
                        } else {
                            blink = -1;
                        }
                        // A tab splits a row into label and value. With labelsOnly, only the label
                        // is shown, centred.
                        int tab = text.indexOf('\t');
                        if (tab < 0) {
                            // Screens under 130 px wide leave a quarter line of margin instead of
                            // a full line.
                            if (GameThread.screenWidth < 130) {
                                font.drawMarquee(g, text, skip, text.length() - skip, listX + halfWidth, listY + rowY + halfRow, rowWidth - (fontHeight >> 2), 3, blink);
                            } else {
                                font.drawMarquee(g, text, skip, text.length() - skip, listX + halfWidth, listY + rowY + halfRow, rowWidth - fontHeight, 3, blink);
                            }
                        } else if (labelsOnly) {
                            font.drawMarquee(g, text, skip, tab - skip, listX + halfWidth, listY + rowY + halfRow, panelWidth - fontHeight, 3, blink);
                        } else {
                            // label left, value after the tab right-aligned
                            font.drawMarquee(g, text, skip, tab - skip, listX + 3, listY + rowY + halfRow, labelWidth, 2, blink);
                            int valueStart = tab + 1;
                            int valueEnd = text.indexOf('\t', valueStart);
                            if (valueEnd < 0) {
                                valueEnd = text.length();
                            }
                            if (GameController.gameState == 18) {
                                // rating bar of five icons, filled proportionally to the value (0..50)
                                int rating = MathUtil.parseInt(text, valueStart, 1);
                                int starSize = uiSprites.getFrameHeight(29);
                                int barWidth = (starSize << 2) + starSize;
                                int barX = panelX + panelWidth - barWidth;
                                int star = 0;
                                int starX = barX;
                                while (star < 5) {
                                    uiSprites.drawFrame(g, 29, starX, listY + rowY + halfRow, 2, 0);
                                    star++;
                                    starX += starSize;
                                }
                                // Example: rating 25 with 10 px icons gives a 50 px bar clipped to
                                // 25 px, which is two and a half filled icons.
                                g.setClip(barX, listY + rowY, rating * barWidth / 50, rowStep);
                                int filled = 0;
                                while (filled < 5) {
                                    uiSprites.drawFrame(g, 28, barX, listY + rowY + halfRow, 2, 0);
                                    filled++;
                                    barX += starSize;
                                }
                                // The list clip is restored after the rating bar narrowed it.
                                g.setClip(listX, listY, listWidth, listHeight);
                            } else {
                                font.drawSubstring(g, text, valueStart, valueEnd - valueStart, panelX + panelWidth - 3, listY + rowY + halfRow, 10);
                            }
                        }
                        // Later rows are compared with the new value, which is a y coordinate.
                        if (row == focusY) {
                            focusY = rowY + halfRow + listY;
                        }
                        rowY = rowHeight + rowY;
                    }
                    // Arrows are drawn after the caller's clip returns, so they can lie outside
                    // the list.
                    g.setClip(clipX, clipY, clipW, clipH);
                    // The up arrow shows when rows are scrolled off the top, the down arrow while
                    // rows remain below; for example, contentHeight 240, listHeight 96 and
                    // scrollOffset -48 give 48 + 96 = 144 < 240, so both show.
                    if (scrollOffset < 0) {
                        int arrowY = listY;
                        backSprites.consumeTouch(g, 1, GameThread.centerX, arrowY, 33, 0, GameController.touchTargetSize, 33);
                    }
                    if (-scrollOffset + listHeight < contentHeight) {
                        int arrowY = listY + listHeight;
                        backSprites.consumeTouch(g, 0, GameThread.centerX, arrowY, 1, 0, GameController.touchTargetSize, 17);
                    }
                } else {
                    if (items == null) {
                        return;
                    }
                    int top;
                    if (GameThread.topMargin < backSprites.frames[6].height) {
                        top = backSprites.frames[6].height;
                    } else {
                        top = GameThread.topMargin;
                    }
                    // rows slide in from below while slideOffset decays to zero
                    int rowY = scrollOffset - slideOffset;
                    if (slideOffset > 0) {
                        // Each frame removes an eighth plus one pixel: 256, 223, 195 and so on;
                        // the step never overshoots, so it ends at exactly 0 and the next frame
                        // clears animating.
                        slideOffset = slideOffset - (slideOffset >> 3) - 1;
                    } else {
                        animating = false;
                    }
                    g.setClip(listX, listY, listWidth, listHeight);
                    for (int row = 0; visibleItems != null && row < visibleItems.length; row++) {
                        // Frame 5 marks the selected row, 4 a normal row and 3 an unselectable
                        // one.
                        int frame = row == selectedIndex ? 5 : 4;
                        if (selectable != null && !selectable[row]) {
                            frame = 3;
                        }
                        backSprites.getFrameBounds(frame, 0, 0, frameRect);
                        short textOffset = frameRect[1];
                        backSprites.containsPoint(g, frame, GameThread.centerX, listY + rowY, 1, tick, GameThread.pointerX, GameThread.pointerY, 0, 0);
                        int blink = row == selectedIndex ? tick : -1;
                        String text = items[visibleItems[row]];
                        int skip;
                        if (selectable[row]) {
                            skip = 0;
                        } else {
                            skip = 1;
                        }
                        if (skip > 0) {
                            g.setColor(12632319);
                            g.fillRect(listX, listY + rowY + 1, rowWidth, rowHeight - 2);
                        }
                        // Row text gets three fifths of the width of frame 5.
                        int textWidth = backSprites.getFrameWidth(5) / 5 * 3;
                        GameThread.font.drawMarquee(g, text, skip, text.length() - skip, GameThread.centerX, listY + rowY + textOffset, textWidth, 1, blink);
                        rowY = rowHeight + rowY;
                    }
                    g.setClip(clipX, clipY, clipW, clipH);
                    // The top cap and bottom frame are drawn after the clip is restored, over the
                    // ends of the list.
                    backSprites.drawFrame(g, 6, GameThread.centerX, top, 33, 0);
                    backSprites.drawFrame(g, 2, GameThread.centerX, listHeight + listY, 1, 0);
                    if (scrollOffset < 0) {
                        backSprites.consumeTouch(g, 1, GameThread.centerX, top, 33, 0, GameController.touchTargetSize, 33);
                    }
                    if (-scrollOffset + listHeight < contentHeight) {
                        int arrowY = listY + listHeight;
                        backSprites.consumeTouch(g, 0, GameThread.centerX, arrowY, 1, 0, GameController.touchTargetSize, 17);
                    }
                }
                // In gameState 35 only the right key, frame 13, is shown; otherwise both default
                // keys.
                if (hasHeader) {
                    if (framedStyle) {
                        drawPageOutline(g, false);
                    }
                    if (GameController.gameState == 35) {
                        if (uiSprites.consumeTouch(g, 13, GameThread.screenWidth - GameThread.buttonInset, GameThread.screenHeight, 33, tick, GameController.touchTargetSize, 40)) {
                            GameThread.pendingKey = 7;
                        }
                    } else {
                        drawDefaultSoftKeys(g);
                    }
                } else if ((menuId == 15 || menuId == 14) && uiSprites.consumeTouch(g, 30, GameThread.screenWidth, GameThread.screenHeight, 40, tick, GameController.touchTargetSize, 40)) {
                    GameThread.pendingKey = 7;
                }
            }
        }
    }

    /**
     * Draws the left and right soft key buttons, frames leftFrame and rightFrame. A press queues
     * key 6 or 7 in pendingKey, and update closes the menu with pendingMode 0 or 1 for these keys.
     */
    public static void drawSoftKeys(AbstractGraphics g, int leftFrame, int rightFrame) {
        if (uiSprites.consumeTouch(g, leftFrame, GameThread.buttonInset, GameThread.screenHeight, 33, tick, GameController.touchTargetSize, 36)) {
            GameThread.pendingKey = 6;
        }
        if (uiSprites.consumeTouch(g, rightFrame, GameThread.screenWidth - GameThread.buttonInset, GameThread.screenHeight, 33, tick, GameController.touchTargetSize, 40)) {
            GameThread.pendingKey = 7;
        }
    }

    public static void drawPanel(AbstractGraphics g, int x, int y, int width, int height, boolean fill) {
        // The panel is at least as tall as its two corner frames; a shorter height moves y up by
        // half the difference, so for corners 10 + 10 and height 12 the panel is 20 px tall and
        // starts 4 px higher.
        int panelH = uiSprites.getFrameHeight(3) + uiSprites.getFrameHeight(2);
        if (height < panelH) {
            y -= panelH - height >> 1;
        } else {
            panelH = height;
        }
        if (fill) {
            g.setColor(11256536);
            g.fillRect(x, y, width, panelH);
        }
        // The side edges span the space between the middles of the corner frames.
        int topInset = uiSprites.getFrameHeight(3) >> 1;
        int bottomInset = uiSprites.getFrameHeight(2) >> 1;
        // Edges are tiled first and the corner frames 3, 6, 2 and 5 are drawn over their ends.
        uiSprites.drawTiled(g, 7, x, y, width, 0, 0, 0);
        uiSprites.drawTiled(g, 1, x, y + topInset, 0, panelH - bottomInset - topInset, 0, 0);
        uiSprites.drawTiled(g, 0, x, y + panelH, width, 0, 0, 0);
        uiSprites.drawTiled(g, 4, x + width, y + topInset, 0, panelH - bottomInset - topInset, 0, 0);
        uiSprites.drawFrame(g, 3, x, y, 0, 0);
        uiSprites.drawFrame(g, 6, x + width, y, 0, 0);
        uiSprites.drawFrame(g, 2, x, y + panelH, 0, 0);
        uiSprites.drawFrame(g, 5, x + width, y + panelH, 0, 0);
    }

    /** Draws a text block centred at {@code centerY}; text taller than the screen scrolls upward. */
    public static void drawMessage(AbstractGraphics g, String text, int centerY, boolean scrolling, BitmapFont font, SpriteSet icons) {
        int margin = GameThread.marginX;
        // Text width is the screen minus marginX on both sides, or minus twice frame 1's width and
        // 6 px on screens 130 px wide or less.
        int width = GameThread.screenWidth - margin - margin;
        if (GameThread.screenWidth <= 130) {
            width = GameThread.screenWidth - (uiSprites.getFrameWidth(1) << 1) - 6;
        }
        int x = GameThread.centerX - (width >> 1);
        // Measured first to centre the block at centerY.
        int height = drawWrappedText(null, text, margin, 0, width, null, font);
        int y = centerY - (height >> 1);
        int top = uiSprites.getFrameHeight(40);
        // When centring would put the top above frame 40, the text scrolls instead: it is drawn at
        // messageTop, which moves up one pixel per call and restarts at the bottom once the text
        // is above the top; for example, top 20 and height 300 wrap when messageTop falls below
        // -280.
        if (y < top) {
            int scrollY = messageTop;
            if (--messageTop < top - height) {
                messageTop = GameThread.screenHeight - top;
            }
            // Clipped between frame 40 at the top and frame 39 at the bottom.
            g.setClip(0, top, GameThread.screenWidth, GameThread.screenHeight - top - uiSprites.getFrameHeight(39));
            drawWrappedText(g, text, x, scrollY, width, null, font);
            g.setClip(0, 0, GameThread.screenWidth, GameThread.screenHeight);
        } else {
            drawWrappedText(g, text, x, y, width, null, font);
        }
    }

    public static void drawPageOutline(AbstractGraphics g, boolean fill) {
        // The fill is frame 46 tiled over the whole screen.
        if (fill) {
            uiSprites.drawTiled(g, 46, 0, 0, GameThread.screenWidth, GameThread.screenHeight, 0, 0);
        }
        // Edges 44, 36, 35 and 41 are the heights and widths that init and layoutRows subtract
        // from the screen; corners and the centre frames 40 and 39 are drawn over them.
        uiSprites.drawTiled(g, 44, 0, 0, GameThread.screenWidth, 0, 0, 0);
        uiSprites.drawTiled(g, 36, 0, 0, 0, GameThread.screenHeight, 0, 0);
        uiSprites.drawTiled(g, 35, 0, GameThread.screenHeight, GameThread.screenWidth, 0, 0, 0);
        uiSprites.drawTiled(g, 41, GameThread.screenWidth, 0, 0, GameThread.screenHeight, 0, 0);
        uiSprites.drawFrame(g, 38, 0, 0, 0, 0);
        uiSprites.drawFrame(g, 43, GameThread.screenWidth, 0, 0, 0);
        uiSprites.drawFrame(g, 37, 0, GameThread.screenHeight, 0, 0);
        uiSprites.drawFrame(g, 42, GameThread.screenWidth, GameThread.screenHeight, 0, 0);
        uiSprites.drawFrame(g, 40, GameThread.centerX, 0, 1, 0);
        uiSprites.drawFrame(g, 39, GameThread.centerX, GameThread.screenHeight, 33, 0);
    }

    /**
     * Measures the help text at width helpViewWidth with gameSprites icons. Text shorter than
     * helpViewHeight is centred and never scrolls. Taller text starts at -1, and scrollHelp keeps it in
     * range.
     */
    public static void setHelpText(String text) {
        helpHeight = drawWrappedText(null, text, 0, 0, GameController.helpViewWidth, GameController.gameSprites, GameThread.font);
        // For example, helpViewHeight 100 and a 60 px text give helpScroll 20.
        if (helpHeight < GameController.helpViewHeight) {
            helpScroll = GameController.helpViewHeight - helpHeight >> 1;
        } else {
            helpScroll = -1;
        }
        helpText = text;
        helpVisible = true;
        helpPhase = 0;
    }

    /**
     * True when the point (x, y), taken as a 1 px box, lies inside the box at (boxX, boxY) of size
     * width by height. pointWidth and pointHeight are unused.
     */
    private static final boolean pointInBox(int boxX, int boxY, int x, int y, int width, int height, int pointWidth, int pointHeight) {
        return x < boxX + width && boxX < x + 1 && y < boxY + height && boxY < y + 1;
    }

    /** Handles soft keys, the on-screen keyboard and touch input for the list. */
    public static void update() {
        // While the keyboard is open, its input goes to GameController; when adsEnabled is set,
        // currentLevelName is copied into the selected row's value and typedLevelName, which needs
        // a selection and editValues.
        if (GameController.paused) {
            GameController.handleInput();
            if (GameController.adsEnabled) {
                editValues[visibleItems[selectedIndex]] = GameController.currentLevelName;
                GameController.typedLevelName = GameController.currentLevelName;
            }
        } else {
            switch (GameThread.currentKey) {
                case 5:
                    GameThread.currentKey = 0;
                    GameController.playSound(10, 1);
                    // Fire does nothing on an unselectable row, with no row selected, or while a
                    // message is shown.
                    if (selectedIndex < 0 || selectable != null && !selectable[selectedIndex] || message != null) {
                        return;
                    }
                    // An editable row queues its value as a message instead of closing the menu.
                    if (hasEditable && editableItems[visibleItems[selectedIndex]]) {
                        GameController.queueMessage(editValues[visibleItems[selectedIndex]]);
                        return;
                    }
                    // The item index is reported and the selection saved before active is cleared,
                    // so the next open of this menu id restores it.
                    pressedIndex = visibleItems[selectedIndex];
                    saveSelection();
                    active = false;
                    return;
                case 6:
                    GameThread.currentKey = 0;
                    GameController.playSound(10, 1);
                    GameThread.resetState();
                    // On an unselectable row or with no selection, key 6 does not close the menu
                    // and touch handling runs.
                    if (selectedIndex < 0 || selectable != null && !selectable[selectedIndex]) {
                        break;
                    }
                    // With no rows, pressedIndex is -1.
                    if (visibleItems != null && selectedIndex != -1 && selectedIndex <= visibleItems.length) {
                        pressedIndex = visibleItems[selectedIndex];
                    } else {
                        pressedIndex = -1;
                    }
                    saveSelection();
                    pendingMode = 0;
                    active = false;
                    return;
                case 7:
                    GameThread.currentKey = 0;
                    // In gameState 14 with pendingAction 20, key 7 is consumed without effect.
                    if (GameController.gameState == 14 && pendingAction == 20) {
                        return;
                    }
                    GameController.playSound(10, 1);
                    GameThread.resetState();
                    if (visibleItems != null && selectedIndex != -1 && selectedIndex <= visibleItems.length) {
                        pressedIndex = visibleItems[selectedIndex];
                    } else {
                        pressedIndex = -1;
                    }
                    saveSelection();
                    pendingMode = 1;
                    active = false;
                    return;
                default:
                    break;
            }
            // Any other key is dropped.
            GameThread.currentKey = 0;
            // Touch is ignored while rows slide in.
            if (!animating) {
                switch (touchState) {
                    case 0:
                        // A press remembers the old selection; if hitTestItem selected another
                        // row, the tap is cancelled, so a row needs one tap to select it and
                        // another to fire it.
                        if (GameMidlet.pointerAction == 1) {
                            touchedIndex = selectedIndex;
                            hitTestItem();
                            if (touchedIndex == selectedIndex) {
                                break;
                            }
                        } else if (GameMidlet.pointerAction == 2 ? touchedIndex == hitTestItem() : GameMidlet.pointerAction != 0 || GameMidlet.releaseFlag == 0 || touchedIndex >= 0 && touchedIndex == hitTestItem()) {
                            break;
                        }
                        touchedIndex = -1;
                        break;
                    case 1:
                        // A slow drag scrolls the list by the pointer's movement since the last
                        // event.
                        if (GameMidlet.pointerAction == 2 && !GameMidlet.isFlinging()) {
                            scrollBy(GameMidlet.pointerY - GameMidlet.lastY);
                            break;
                        }
                        // Releasing on the row that was pressed queues key 5 in pendingKey; any
                        // other release cancels the tap and returns to state 0.
                        if (GameMidlet.pointerAction == 0 && GameMidlet.releaseFlag != 0) {
                            // releasing on the row that was pressed acts as the fire key
                            if (touchedIndex != -1 && touchedIndex == selectedIndex) {
                                GameThread.pendingKey = 5;
                                touchState = 0;
                                return;
                            }
                            touchedIndex = -1;
                            touchState = 0;
                        }
                        break;
                    default:
                        break;
                }
                // Fling scrolling starts once a row was pressed and runs while the pointer stays
                // inside the list.
                if (scrollEnabled && GameMidlet.isInside(listX, listY, listWidth, listHeight) && GameMidlet.isFlinging()) {
                    scrollBy(-GameMidlet.velocity);
                }
            }
        }
    }

    /**
     * A positive delta moves the content down toward offset 0 and a negative one moves it up
     * toward listHeight - contentHeight; at either end, a move of more than a quarter row instead
     * steps the selection by one.
     */
    private static final void scrollBy(int delta) {
        if (items != null) {
            int oldSelection = selectedIndex;
            int oldOffset = scrollOffset;
            if (delta > 0) {
                if (scrollOffset == 0) {
                    // At the top, a downward move steps the selection to the next row.
                    if (Math.abs(delta) > rowHeight >> 2 && selectedIndex < visibleItems.length - 1) {
                        selectedIndex++;
                    }
                } else if ((scrollOffset += delta) > 0) {
                    scrollOffset = 0;
                }
            } else if (delta < 0) {
                if (scrollOffset == listHeight - contentHeight) {
                    // At the bottom, an upward move steps the selection back only if the row above
                    // is selectable.
                    if (Math.abs(delta) > rowHeight >> 2 && selectedIndex > 0 && selectable[selectedIndex - 1]) {
                        selectedIndex--;
                    }
                } else if ((scrollOffset += delta) < listHeight - contentHeight) {
                    scrollOffset = listHeight - contentHeight;
                }
            }
            // keep the selection inside the visible area
            if (delta < 0 && selectedIndex * rowHeight < -scrollOffset) {
                if ((selectedIndex = -scrollOffset / rowHeight) * rowHeight < -scrollOffset) {
                    selectedIndex++;
                }
            } else if (delta > 0 && (selectedIndex + 1) * rowHeight + scrollOffset > listHeight) {
                // A selection below the window moves to the last fully visible row; for example,
                // offset -50 and listHeight 96 give 146 / 24 - 1 = 5.
                selectedIndex = (-scrollOffset + listHeight) / rowHeight - 1;
            }
            // skip over unselectable rows
            if (oldSelection != selectedIndex && selectable != null && !selectable[selectedIndex]) {
                if (oldSelection < selectedIndex) {
                    int next;
                    for (next = selectedIndex; next < visibleItems.length && !selectable[next]; next++) {
                    }
                    if ((next + 1) * rowHeight + scrollOffset > listHeight) {
                        for (next = selectedIndex; next >= 0 && !selectable[next]; next--) {
                        }
                        if (selectedIndex * rowHeight < -scrollOffset) {
                            next = (-scrollOffset + listHeight) / rowHeight - 1;
                        }
                    }
                    selectedIndex = next;
                } else if (oldSelection > selectedIndex) {
                    int next;
                    for (next = selectedIndex; next >= 0 && !selectable[next]; next--) {
                    }
                    if (selectedIndex * rowHeight < -scrollOffset) {
                        for (next = selectedIndex; next < visibleItems.length && !selectable[next]; next++) {
                        }
                        if ((next + 1) * rowHeight + scrollOffset > listHeight) {
                            next = (-scrollOffset + listHeight) / rowHeight - 1;
                        }
                    }
                    selectedIndex = next;
                }
            }
            // Any change in selection or offset cancels the tap, so releasing after a drag fires
            // nothing.
            if (oldSelection != selectedIndex || oldOffset != scrollOffset) {
                touchedIndex = -1;
            }
        }
    }

    public static void drawDefaultSoftKeys(AbstractGraphics g) {
        // Frame 12 is the left key and frame 13 the right key.
        drawSoftKeys(g, 12, 13);
    }

    private static void drawMessageBackground(AbstractGraphics g, boolean fill) {
        // Frame 15 fills the screen, edges 18, 16, 23 and 17 are tiled and corners 19, 22, 20 and
        // 21 drawn over them.
        uiSprites.drawTiled(g, 15, 0, 0, GameThread.screenWidth, GameThread.screenHeight, 0, 0);
        uiSprites.drawTiled(g, 18, 0, 0, GameThread.screenWidth, 0, 0, 0);
        uiSprites.drawTiled(g, 16, 0, 0, 0, GameThread.screenHeight, 0, 0);
        uiSprites.drawTiled(g, 23, 0, GameThread.screenHeight, GameThread.screenWidth, 0, 32, 0);
        uiSprites.drawTiled(g, 17, GameThread.screenWidth, 0, 0, GameThread.screenHeight, 8, 0);
        uiSprites.drawFrame(g, 19, 0, 0, 0, 0);
        uiSprites.drawFrame(g, 22, GameThread.screenWidth, 0, 8, 0);
        uiSprites.drawFrame(g, 20, 0, GameThread.screenHeight, 32, 0);
        uiSprites.drawFrame(g, 21, GameThread.screenWidth, GameThread.screenHeight, 40, 0);
    }

    public static void initPrizeMenu() {
        // 31 prizes; sets /prises1 to /prises6 are loaded on first use, one per six rows.
        String[] prizeNames = new String[31];
        for (int j = 0; j < prizeNames.length; j++) {
            int setIdx = j / 6;
            if (prizeSprites[setIdx] == null) {
                prizeSprites[setIdx] = new SpriteSet("/prises" + (setIdx + 1));
            }
        }
        boolean[] wonPrizes = new boolean[prizeNames.length];
        // The same width as the framed panel in layoutRows.
        int descriptionWidth = GameThread.screenWidth - uiSprites.getFrameWidth(36) - uiSprites.getFrameWidth(41);
        int descriptionHeight = 0;
        for (int j = 0; j < prizeNames.length; j++) {
            prizeNames[j] = GameThread.getProperty("PR" + j);
            // Rows whose bit is set in awardMask are drawn with largeFont. Bits 0 to 30 fit in an
            // int.
            wonPrizes[j] = (GameController.awardMask & 1 << j) != 0;
            // Each description is measured with null graphics, keeping the tallest.
            descriptionHeight = Math.max(descriptionHeight, drawPrizeRow(null, j, 0, 0, descriptionWidth, GameThread.screenHeight));
        }
        descriptionHeight -= GameThread.font.getLineHeight();
        // init clears hasHeader and markedItems, so they are set after it.
        init((byte) 6, prizeNames, true, false);
        hasHeader = true;
        markedItems = wonPrizes;
        // The list shrinks by the tallest description minus one body line, leaving room for
        // drawSelectedPrize below it. With centerVertically off, the panel stays at the top.
        availableHeight -= descriptionHeight;
        centerVertically = false;
        // With bonusEnabled, items 5 to 7 are hidden.
        if (GameController.bonusEnabled) {
            hiddenItems[5] = true;
            hiddenItems[6] = true;
            hiddenItems[7] = true;
        }
        // Item 29 is hidden when SMS2NUMBER is missing or shorter than two characters.
        if (GameThread.getStringProp("SMS2NUMBER", null) == null || GameThread.getStringProp("SMS2NUMBER", "").length() < 2) {
            hiddenItems[29] = true;
        }
        // Rows are laid out in the reduced height.
        layoutRows();
    }

    /**
     * Text no taller than helpViewHeight never scrolls. Otherwise helpScroll stays between helpViewHeight -
     * helpHeight and 0.
     */
    private static final void scrollHelp(int delta) {
        // For example, helpViewHeight 100 and helpHeight 250 give a range from -150 to 0.
        if (helpHeight >= GameController.helpViewHeight) {
            if ((helpScroll += delta) > 0) {
                helpScroll = 0;
            } else if (helpScroll < GameController.helpViewHeight - helpHeight) {
                helpScroll = GameController.helpViewHeight - helpHeight;
            }
        }
    }

    public static void drawLeftSoftKey(AbstractGraphics g) {
        // Only the left key, frame 12, which queues key 6.
        if (uiSprites.consumeTouch(g, 12, GameThread.buttonInset, GameThread.screenHeight, 33, tick, GameController.touchTargetSize, 36)) {
            GameThread.pendingKey = 6;
        }
    }

    public static final void updateHelp() {
        if (helpVisible) {
            // Phase 0 tracks a press: hitTestHelp decides whether it hits the scrollable text and
            // moves to phase 1.
            switch (helpPhase) {
                case 0:
                    if (GameMidlet.pointerAction == 1) {
                        helpHeld = helpPressed = hitTestHelp();
                        break;
                    }
                    if (GameMidlet.pointerAction == 2) {
                        // During a drag in phase 0, helpHeld follows the hit test and helpPressed
                        // is dropped when the two disagree.
                        helpHeld = hitTestHelp();
                        if (helpPressed != helpHeld) {
                            helpPressed = false;
                        }
                        break;
                    }
                    // A release keeps helpPressed only if it was set and the hit test now matches
                    // it.
                    if (GameMidlet.pointerAction == 0 && GameMidlet.releaseFlag != 0) {
                        if (helpPressed && helpPressed == hitTestHelp()) {
                            helpHeld = false;
                            break;
                        }
                        helpPressed = false;
                        helpHeld = false;
                    }
                    break;
                case 1:
                    // In phase 1 a slow drag scrolls the text by the pointer's movement; a release
                    // ends the drag and returns to phase 0.
                    if (GameMidlet.pointerAction == 2 && !GameMidlet.isFlinging()) {
                        int delta = GameMidlet.pointerY - GameMidlet.lastY;
                        if (helpDragging) {
                            scrollHelp(delta);
                        }
                        break;
                    }
                    if (GameMidlet.pointerAction == 0 && GameMidlet.releaseFlag != 0) {
                        helpHeld = false;
                        helpDragging = false;
                        helpPhase = 0;
                    }
                    break;
                default:
                    break;
            }
            // The subtraction is done before the shift, so the fling area is the help view centred
            // horizontally; flinging works once a press has been accepted.
            if (helpTouch && GameMidlet.isInside(GameThread.screenWidth - GameController.helpViewWidth >> 1, 0, GameController.helpViewWidth, GameController.helpViewHeight) && GameMidlet.isFlinging()) {
                scrollHelp(-GameMidlet.velocity);
            }
        }
    }

    /** Draws the first queued popup message (title, body with icons, footer) in a panel. */
    public static boolean drawPopup(AbstractGraphics g) {
        boolean drawn;
        // Nothing is drawn and false is returned in gameState 4 with gameMode 0 or when no
        // messages are queued.
        if (GameController.gameState == 4 && GameController.gameMode == 0 || GameController.messages.size() == 0) {
            drawn = false;
        } else {
            GameController.newAwardTicks = 0;
            // A message is four consecutive elements: title, body, footer and icon set; this
            // method reads them and leaves the queue as it is.
            String title = (String) GameController.messages.elementAt(0);
            String body = (String) GameController.messages.elementAt(1);
            String footer = (String) GameController.messages.elementAt(2);
            SpriteSet icons = (SpriteSet) GameController.messages.elementAt(3);
            int margin = GameThread.marginX;
            int width = GameThread.screenWidth - margin - margin;
            int x = GameThread.centerX - (width >> 1);
            int titleHeight = drawWrappedText(null, title, margin, 0, width, null, GameThread.smallFont);
            int bodyHeight;
            if (GameThread.screenWidth < 130) {
                // on narrow screens add spaces after the dash so a long line can wrap there
                if (body.indexOf(45) > 0 && GameThread.largeFont.getStringWidth(body) > width) {
                    int dashPos = 0;
                    int k;
                    for (k = 0; k < "-".length(); k++) {
                        dashPos = body.indexOf("-".substring(k, k + 1));
                        if (dashPos < 0) {
                            break;
                        }
                    }
                    // Two spaces follow the first dash, so "Robo-part" becomes "Robo-  part" and
                    // the line can wrap there.
                    body = k != "-".length() ? body : body.substring(0, dashPos) + "-  " + body.substring("-".length() + dashPos);
                }
                bodyHeight = drawWrappedText(null, body, margin, 0, width, icons, GameThread.largeFont);
            } else {
                bodyHeight = drawWrappedText(null, body, margin, 0, width, icons, GameThread.largeFont);
            }
            // The three parts are measured, and the panel is centred on centerY at their total
            // height.
            int total = titleHeight + bodyHeight + drawWrappedText(null, footer, margin, 0, width, null, GameThread.smallFont);
            int y = GameThread.centerY - (total >> 1);
            drawPanel(g, x, y, width, total, true);
            drawWrappedText(g, title, x, y, width, null, GameThread.smallFont);
            int bodyY = y + titleHeight;
            drawWrappedText(g, body, x, bodyY, width, icons, GameThread.largeFont);
            drawWrappedText(g, footer, x, bodyY + bodyHeight, width, null, GameThread.smallFont);
            drawn = true;
        }
        return drawn;
    }

    private static void saveSelection() {
        if (items != null && items.length != 0) {
            // Saves the visible-row position under menuId, which indexes an 18-entry array.
            savedSelection[menuId] = selectedIndex;
        }
    }

    /**
     * Draws the selected prize's description in the area initPrizeMenu leaves below the list.
     * visibleItems holds item indices, which are the prize row numbers, so a valid selection is
     * required.
     */
    public static void drawSelectedPrize(AbstractGraphics g) {
        int x = uiSprites.getFrameWidth(36);
        // The area starts where the framed list space ends and reaches the bottom border frame 35.
        int y = uiSprites.getFrameHeight(44) + availableHeight;
        int width = GameThread.screenWidth - uiSprites.getFrameWidth(36) - uiSprites.getFrameWidth(41);
        int height = GameThread.screenHeight - y - uiSprites.getFrameHeight(35);
        drawPrizeRow(g, visibleItems[selectedIndex], x, y, width, height);
    }

    /** Returns the row under a new touch and selects it, or -1. */
    private static final int hitTestItem() {
        int index;
        // Only a press inside the list window is tested.
        if (visibleItems != null && pointInBox(listX, listY, GameMidlet.pointerX, GameMidlet.pointerY, listWidth, listHeight, 1, 1) && GameMidlet.pointerAction == 1) {
            // For example, listY 40, scrollOffset -48, rowHeight 24 and pointerY 70 give (48 - 40
            // + 70) / 24 = 3.
            index = (-scrollOffset - listY + GameMidlet.pointerY) / rowHeight;
            // A label starting with 'x' returns -1 without starting a drag; an empty label returns
            // -1 but still starts one.
            if (index >= 0 && items[visibleItems[index]].startsWith("x")) {
                index = -1;
            } else {
                if (selectable != null && !selectable[index]) {
                    index = -1;
                } else {
                    selectedIndex = index;
                }
                // Starts drag handling and enables fling scrolling in update.
                touchState = 1;
                scrollEnabled = true;
            }
        } else {
            index = -1;
        }
        return index;
    }

    public static void renderBackground(AbstractGraphics g) {
        // Draws the background and message layer of render without the list, the soft keys or the
        // popup.
        tick++;
        if (GameController.paused) {
            GameController.drawKeyboard(g);
        } else {
            if (hasHeader) {
                if (framedStyle) {
                    uiSprites.drawTiled(g, 46, 0, 0, GameThread.screenWidth, GameThread.screenHeight, 0, 0);
                } else {
                    drawPageOutline(g, true);
                }
            }
            if (message != null) {
                if (framedStyle) {
                    drawMessageBackground(g, true);
                }
                drawMessage(g, message, GameThread.centerY, false, GameThread.font, null);
            }
        }
    }

    /**
     * Draws the help text at helpScroll, clipped to helpViewWidth by helpViewHeight, plus a scroll bar
     * when it does not fit. The caller's clip is restored afterwards.
     */
    public static final void renderHelp(AbstractGraphics g) {
        if (helpVisible && helpText != null) {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();
            g.setClip(0, 0, GameController.helpViewWidth, GameController.helpViewHeight);
            // Menus 14 and 7 use the editor sprites, loaded on first need; others use gameSprites.
            if (menuId != 14 && menuId != 7) {
                drawWrappedText(g, helpText, 0, helpScroll, GameController.helpViewWidth, GameController.gameSprites, GameThread.font);
            } else {
                if (GameController.editorSprites == null) {
                    GameController.editorSprites = new SpriteSet("/editor");
                }
                drawWrappedText(g, helpText, 0, helpScroll, GameController.helpViewWidth, GameController.editorSprites, GameThread.font);
            }
            g.setClip(clipX, clipY, clipW, clipH);
            if (helpHeight > GameController.helpViewHeight) {
                // scroll bar on the right edge
                int screenWidth = GameThread.screenWidth;
                int viewHeight = GameController.helpViewHeight;
                int scroll = helpScroll;
                int minScroll = GameController.helpViewHeight - helpHeight;
                int barX = screenWidth - uiSprites.getFrameWidth(9);
                uiSprites.drawTiled(g, 8, barX, 0, 0, viewHeight, 0, 0);
                uiSprites.drawFrame(g, 9, barX, 0, 0, tick);
                uiSprites.drawFrame(g, 10, barX, viewHeight, 32, tick);
                int topCap = uiSprites.getFrameHeight(9);
                int bottomCap = uiSprites.getFrameHeight(10);
                // The thumb moves over the track between the caps in proportion to scroll /
                // minScroll, 0 at the top and 1 at the end; for example, a 100 px view, a 10 px
                // thumb and 5 px caps give an 80 px track, and scroll -75 of -150 puts the thumb
                // at 40 + 5.
                int thumbY = (viewHeight - uiSprites.getFrameHeight(11) - topCap - bottomCap) * scroll / minScroll;
                uiSprites.drawFrame(g, 11, barX, thumbY + topCap, 0, tick);
            }
        }
    }

    /**
     * A press inside the help area counts only when the text is taller than helpViewHeight. It enters
     * drag phase 1 and enables fling scrolling.
     */
    private static final boolean hitTestHelp() {
        boolean hit;
        // The help area is the help view centred horizontally at the top of the screen.
        if (pointInBox(GameThread.screenWidth - GameController.helpViewWidth >> 1, 0, GameMidlet.pointerX, GameMidlet.pointerY, GameController.helpViewWidth, GameController.helpViewHeight, 1, 1) && GameMidlet.pointerAction == 1 && helpHeight > GameController.helpViewHeight) {
            helpPhase = 1;
            helpTouch = true;
            helpDragging = true;
            hit = true;
        } else {
            hit = false;
        }
        return hit;
    }
}
