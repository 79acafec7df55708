/*
 * Shows a scrollable list of text entries and turns key and touch input into a chosen entry. The
 * list is drawn either as a framed panel (paged) or as a column of sprite buttons. open() resets
 * the shared static state, callers then adjust flags such as hiddenItems, and layoutPage() builds
 * the visible-entry table, row metrics and starting scroll. Each frame, paint() draws the list and
 * may change selectedIndex or set Screen.touchAction from pointer hits, while handleInput() acts
 * on Screen.keyAction. Closing leaves the result in pendingItem, plus navAction for soft keys, and
 * remembers the position per menu id. The class also draws shared widgets: wrapped text, frames,
 * page outlines, message boxes, sliders and prize rows.
 */
package com.jalrorel.game.robo3;

public final class MenuScreen {
    /**
     * Indexes savedSelections, which has 18 slots, so ids must stay in 0..17. Menu 0 always opens
     * on its first entry.
     */
    public static byte menuId;
    public static SpriteSheet menuSprites;
    public static SpriteSheet iconSprites;
    public static String subtitle;
    public static int selectedIndex;
    public static boolean active;
    /**
     * Indexed by original item index, not visible position. A true entry draws that row with
     * Screen.accentFont in paged mode; when null, rows keep the normal font.
     */
    public static boolean[] checkedFlags;
    /**
     * Indexed by visible position. layoutPage() rebuilds it, marking an entry unselectable when
     * its text is empty or starts with 'x'.
     */
    public static boolean[] selectable;
    public static String[] items;
    /**
     * Indexed by original item index. open() allocates a fresh all-false array only when it
     * receives options; otherwise the previous array stays.
     */
    public static boolean[] hiddenItems;
    /**
     * Allocated by open() only when alternate names are requested, with one slot per original
     * item. A set flag with an empty altNames entry falls back to the item text.
     */
    public static boolean[] hasAltName;
    public static String[] altNames;
    /**
     * While non-null, paint() shows this text instead of the list, and the select key does
     * nothing.
     */
    public static String pendingMessage;
    public static byte messageType;
    /**
     * Set to -1 by open(), 0 when closed with the left soft key, and 1 with the right soft key.
     */
    public static byte navAction;
    public static boolean hasHeader;
    public static boolean paginated;
    public static boolean singleColumn;
    /**
     * paint() compares this to each drawn row's visible position. On a match it overwrites it with
     * that row's vertical center, so a stored position comes back as a y coordinate.
     */
    public static int focusY;
    /**
     * Bumped once per paint() or paintBackground() call and passed to the sprite and font calls as
     * the animation or blink phase of the highlighted item.
     */
    public static int tickCounter;
    /**
     * Maps visible position to original item index. It is null when every entry is hidden.
     */
    private static byte[] visibleIndices;
    /**
     * Number of rows shown at once. updatePageLabel() divides by it, so it must be positive once
     * layoutPage() has run.
     */
    private static int itemsPerPage;

    /**
     * Six prize frames per sheet, so prize i is frame i % 6 of sheet i / 6. The 31 prizes use
     * sheets 0 to 5.
     */
    public static SpriteSheet[] prizeSprites = new SpriteSheet[6];
    /**
     * Original item index of the entry chosen when the menu closed, or -1 if none was chosen.
     */
    public static int pendingItem = -1;

    /**
     * Current y of a message too tall to fit. drawCenteredText() moves it up one pixel per call.
     */
    public static int messageTop = 0;
    private static int slideOffset = 256;
    /**
     * Scratch buffer filled by getFrameRect(). Only index 1 is read, as the text's vertical offset
     * inside a button frame.
     */
    private static short[] itemOffsets = new short[4];
    /**
     * Last selected visible position for each menu id. layoutPage() restores it on open.
     */
    private static final int[] savedSelections = new int[18];

    // Layout
    private static int scrollOffset;
    /**
     * Chosen by open(). When true, the framed panel layout with itemHeight rows is used; when
     * false, rows are sprite buttons of menu frame 4.
     */
    private static boolean paged;
    private static boolean useAltNames;
    /**
     * open() sets this to the screen height minus the bars. layoutPage() and initPrizeMenu() then
     * take further space off it before rows are counted.
     */
    private static int availableHeight;
    /**
     * Height of the shown rows only, itemsPerPage * itemHeight. The arrows and page label are not
     * included.
     */
    private static int itemsHeight;
    private static boolean centerList;
    private static String pageLabel;
    /**
     * Y of the first row. It sits below the subtitle, and one row further down when an up arrow is
     * needed.
     */
    private static int itemsTop;
    private static int listY;
    private static int listX;
    private static int listWidth;
    /**
     * Width given to the left column of "label\tvalue" entries; the value is right-aligned in the
     * rest.
     */
    private static int labelWidth;
    private static int itemHeight;
    private static int listHeight;

    /** Word-wrap text and draw centered lines. Returns the y below the last line. */
    public static int drawWrappedText(Graphics g, String text, int x, int y, int width, SpriteSheet icons, int clipTop, int clipBottom, Font font) {
        // A null Graphics only measures. Nothing is drawn but y still advances, so callers get the
        // height as the returned value minus the y they passed.
        int lineH = font.getHeight();
        int len = text.length();
        int i = 0;
        while (i < len) {
            char ch;
            // A newline that ended the previous line is consumed here, and leading spaces of the
            // new line are dropped. A second consecutive newline becomes an empty line one font
            // height tall.
            if (text.charAt(i) == '\n') {
                i++;
            }
            while (i < len && text.charAt(i) == ' ') i++;
            // A backslash followed by digits is an icon escape. For example, "\\12" parses 12,
            // skips both digits, draws frame 12 of icons centered in the width and advances y by
            // its height. With icons null the escape vanishes and adds no height.
            if (i < len && text.charAt(i) == '\\') {
                i++;
                int iconNum = TextUtil.parseInt(text, i, 0);
                while (i < text.length()) {
                    if ((ch = text.charAt(i)) >= '0' && ch <= '9') i++;
                    else break;
                }
                if (icons != null) {
                    int iw = icons.getWidth(iconNum);
                    if (g != null) {
                        // Frame 5 of the HUD sheet is drawn with anchor 1 at the center x. Other
                        // icons are shifted left by half their width with anchor 0.
                        if (icons == GameState.hudSprites && iconNum == 5) {
                            icons.draw(g, iconNum, x + (width >> 1), y, 1, 0);
                        } else {
                            icons.draw(g, iconNum, (width >> 1) + x - (iw >> 1), y, 0, 0);
                        }
                    }
                    y += icons.getHeight(iconNum);
                }
                continue;
            }
            int curWidth = 0;
            int lastBreak = i;
            int start = i;
            int lineEnd = i;
            // Adds character widths one at a time until the width is reached or a newline ends the
            // line, remembering the last space as a possible break.
            while (lineEnd < len) {
                curWidth += font.substringWidth(text, lineEnd, 1);
                if (curWidth >= width) break;
                if (text.charAt(lineEnd) == '\n') {
                    lastBreak = lineEnd;
                    break;
                }
                if (text.charAt(lineEnd) == ' ') lastBreak = lineEnd;
                lineEnd++;
            }
            // When a space or newline was seen after the start and text remains, the line is cut
            // there; otherwise it breaks mid-word at the overflowing character. Example: if "hello
            // wor" fits and the next 'l' overflows, lastBreak is the space at 5, so "hello" is
            // drawn and the next line starts at that space.
            if (start != lastBreak && lineEnd < len) {
                lineEnd = lastBreak;
            }
            // Lines outside the clipTop..clipBottom band are skipped, but y still advances so the
            // returned height stays correct for scrolled text.
            if (g != null && y + lineH > clipTop && y < clipBottom) {
                font.drawSubstring(g, text, start, lineEnd - start, (width >> 1) + x, y, 1);
            }
            y += lineH;
            // Resumes at the break character; the space or newline there is skipped at the top of
            // the loop.
            i = lineEnd;
        }
        return y;
    }

    public static int drawWrappedText(Graphics g, String text, int x, int y, int width, SpriteSheet icons, Font font) {
        // An unbounded clip band, so every line is drawn.
        return drawWrappedText(g, text, x, y, width, icons, Integer.MIN_VALUE, Integer.MAX_VALUE, font);
    }

    /** Calculate which items are visible and compute layout for current page. */
    public static void layoutPage() {
        // This needs iconSprites loaded and must run after open() and any changes to hiddenItems,
        // hasHeader or centerList. With no enabled entries, visibleIndices becomes null and the
        // rest of the layout keeps its old values.
        if (items == null) return;
        // Counts entries that are not hidden, then fills visibleIndices in original order. For
        // example, with entry 1 of four hidden, the table is {0, 2, 3}.
        int visibleCount = 0;
        for (int i = 0; i < items.length; i++) {
            if (!hiddenItems[i]) visibleCount++;
        }
        if (visibleCount == 0) {
            visibleIndices = null;
            return;
        }
        visibleIndices = new byte[visibleCount];
        int idx = 0;
        for (byte i = 0; i < items.length; i++) {
            if (!hiddenItems[i]) visibleIndices[idx++] = i;
        }
        // Null entries stay unselectable (false). Unselectable rows are later drawn shaded with
        // their first character skipped.
        selectable = new boolean[visibleIndices.length];
        for (int i = 0; i < visibleIndices.length; i++) {
            String s = items[visibleIndices[i]];
            if (s != null) {
                selectable[i] = s.length() != 0 && s.charAt(0) != 'x';
            }
        }
        // barH is the taller of the top bar (frame 44) and bottom bar (frame 35).
        int h44 = iconSprites.getHeight(44);
        int h35 = iconSprites.getHeight(35);
        int barH = Math.max(h44, h35);
        if (paged && hasHeader) {
            availableHeight -= barH;
        }
        if (paged) {
            Font f = subtitle == null ? Screen.font : Screen.smallFont;
            int textHeight = f.getHeight();
            itemHeight = textHeight + (textHeight >> 1);
            // Rows are 1.5 font heights, grown to 2 when still below the touch size. Example: a
            // 12-pixel font gives 18, and with touchSize 20 becomes 24.
            if (itemHeight < GameState.touchSize) itemHeight += textHeight >> 1;
            int subtitleExtra = 0;
            if (subtitle != null) {
                subtitleExtra = Screen.titleFont.getHeight();
            }
            // A paginated menu reserves one row for the "PAGE n/m" label.
            if (paginated) availableHeight -= itemHeight;
            itemsPerPage = availableHeight / itemHeight;
            if (itemsPerPage > visibleIndices.length) itemsPerPage = visibleIndices.length;
            // Rows must also leave room for two arrow rows and the subtitle. Example:
            // availableHeight 200, itemHeight 18, no subtitle: 11 rows need 234, 10 need 216, 9
            // need 198, so 9 rows fit.
            if (itemsPerPage * itemHeight + (itemHeight << 1) + subtitleExtra > availableHeight) {
                do { itemsPerPage--; } while (itemsPerPage * itemHeight + (itemHeight << 1) + subtitleExtra > availableHeight);
            }
            // The list spans the gap between the left (36) and right (41) frame edges and is
            // centered on the screen.
            listWidth = Screen.width - iconSprites.getWidth(36) - iconSprites.getWidth(41);
            listX = Screen.centerX - (listWidth >> 1);
            listY = iconSprites.getHeight(40);
            // The label column leaves three font heights for the value. Menu 12, other menus with
            // a timetable subtitle, and menus 8 and 17 narrow it further, depending on screen
            // width.
            labelWidth = listWidth - textHeight - textHeight - textHeight;
            if (menuId == 12) {
                if (Screen.width < 130) labelWidth -= textHeight << 1;
                else if (Screen.width < 180) labelWidth -= (textHeight << 2) + (textHeight >> 1);
                else if (Screen.width < 250) labelWidth -= textHeight << 2;
                else labelWidth -= textHeight << 2;
            } else if (menuId != 8 && menuId != 17) {
                if (subtitle != null && subtitle.startsWith(Screen.getText("TIMETABLE"))) {
                    // Shift binds looser than +, so this subtracts (2 * textHeight) >> 1, exactly
                    // one textHeight.
                    labelWidth -= textHeight + textHeight >> 1;
                }
            } else if (Screen.width < 130) labelWidth -= textHeight << 1;
            else if (Screen.width < 180) labelWidth -= textHeight << 1;
            else if (Screen.width < 250) labelWidth -= textHeight << 2;
            else labelWidth -= textHeight << 1;
            // The arrow rows are added to listHeight only when not every entry fits on one page.
            itemsHeight = itemsPerPage * itemHeight;
            listHeight = itemsHeight + subtitleExtra;
            if (itemsPerPage < visibleIndices.length) listHeight += itemHeight << 1;
            if (paginated) listHeight += itemHeight;
            // Shift binds looser than -, so this is (Screen.height - listHeight) >> 1, centering
            // the block vertically.
            if (centerList) listY = Screen.height - listHeight >> 1;
            itemsTop = listY + subtitleExtra;
            if (itemsPerPage < visibleIndices.length) itemsTop += itemHeight;
        } else {
            int topY;
            // List mode keeps the same margin above and below, at least frame 6's height.
            if (Screen.menuTop < menuSprites.frames[6].height) topY = menuSprites.frames[6].height;
            else topY = Screen.menuTop;
            int itemH = menuSprites.getHeight(4);
            int available = Screen.height - topY - topY;
            itemsPerPage = available / itemH;
            int leftover = Screen.height - topY - topY - itemsPerPage * itemH;
            // One extra row is added when the leftover exceeds a quarter row, so the last row may
            // be cut off. Example: 100 pixels with 30-pixel rows gives 3 rows and a 10 leftover,
            // which is more than 7, so 4.
            if (leftover > itemH >> 2) itemsPerPage++;
            if (itemsPerPage > visibleIndices.length) itemsPerPage = visibleIndices.length;
        }
        if (items != null && items.length != 0) {
            // A saved position past the current visible count falls back to the first entry.
            if (menuId == 0) {
                selectedIndex = 0;
            } else {
                selectedIndex = savedSelections[menuId];
                if (selectedIndex >= visibleIndices.length) selectedIndex = 0;
            }
        }
        System.out.println("menuActive = " + selectedIndex);
        // Paged menus shown during GameState.state 4 or 5 always start at the top.
        if (paged && (GameState.state == 4 || GameState.state == 5)) {
            selectedIndex = 0;
        } else if (!selectable[selectedIndex]) {
            for (int i = selectedIndex; i < selectable.length && !selectable[i]; i++) {
                selectedIndex++;
            }
        }
        // Paginated menus move by whole pages until the selection is on screen. Example: 5 per
        // page and selection 12 move scrollOffset 0 to 5 to 10.
        if (paginated) {
            if (selectedIndex >= visibleIndices.length) {
                selectedIndex = scrollOffset;
            }
            if (selectedIndex >= scrollOffset + itemsPerPage) {
                while (selectedIndex > scrollOffset + itemsPerPage - 1) {
                    scrollOffset += itemsPerPage;
                }
            }
        } else {
            // Continuous menus first clamp scrollOffset so the last page is full, then scroll just
            // far enough to show the selection.
            if (scrollOffset + itemsPerPage > visibleIndices.length) {
                scrollOffset = visibleIndices.length - itemsPerPage;
            }
            if (selectedIndex >= visibleIndices.length) {
                selectedIndex = scrollOffset;
            } else if (selectedIndex < scrollOffset) {
                scrollOffset = selectedIndex;
            } else if (selectedIndex >= scrollOffset + itemsPerPage) {
                scrollOffset = selectedIndex - itemsPerPage + 1;
            }
        }
    }

    /** Open a new menu. */
    public static void open(byte id, String[] opts, boolean pp, boolean altName) {
        // This resets all per-menu state, so callers must set hasHeader, checkedFlags, hiddenItems
        // and similar fields after open() and before layoutPage(). When altName is true, opts must
        // not be null.
        menuId = id;
        Screen.clearKeys();
        // The menu sprite sheet is loaded on the first open and kept for later menus.
        if (menuSprites == null) menuSprites = new SpriteSheet("/menu");
        active = true;
        items = null;
        if (opts != null) {
            items = new String[opts.length];
            // Each option string is copied into items, so later edits to the caller's array do not
            // affect the menu.
            for (int i = 0; i < opts.length; i++) items[i] = new String(opts[i]);
        }
        subtitle = null;
        paged = pp;
        useAltNames = altName;
        hasHeader = false;
        paginated = false;
        // Paged menus reserve one bar height and list menus two. layoutPage() then subtracts
        // further space from availableHeight.
        int h44 = iconSprites.getHeight(44);
        int h35 = iconSprites.getHeight(35);
        int barH = Math.max(h44, h35);
        if (pp) availableHeight = Screen.height - barH;
        else availableHeight = Screen.height - (barH << 1);
        centerList = true;
        pageLabel = null;
        pendingMessage = null;
        messageType = -1;
        if (!useAltNames) hasAltName = null;
        else {
            hasAltName = new boolean[items.length];
            altNames = new String[items.length];
        }
        singleColumn = false;
        checkedFlags = null;
        selectable = null;
        itemsPerPage = 0;
        scrollOffset = 0;
        selectedIndex = 0;
        navAction = -1;
        pendingItem = -1;
        if (items != null) {
            // When opts is null, hiddenItems keeps the previous menu's array.
            hiddenItems = new boolean[items.length];
        }
        tickCounter = 0;
    }

    public static void resetSavedSelection(int menu) {
        // The next layoutPage() for that menu starts on the first entry.
        savedSelections[menu] = 0;
    }

    public static void paint(Graphics g) {
        // The counter advances every frame, even when the editor or a message is shown instead of
        // the list.
        tickCounter++;
        if (GameState.editing) {
            GameState.paintEditor(g);
        } else {
            // With a header, paged menus tile frame 46 as the background, and list menus draw the
            // full page outline.
            if (hasHeader) {
                if (paged) iconSprites.drawTiled(g, 46, 0, 0, Screen.width, Screen.height, 0, 0);
                else drawPageOutline(g, true);
            }
            if (pendingMessage != null) {
                if (paged) drawMessageBackground(g, true);
                drawCenteredText(g, pendingMessage, Screen.centerY, false, Screen.font, null);
                // With messageType 17 and queued messages, the queued message box is drawn in
                // place of the soft keys.
                if (messageType != 17 || GameState.messages.size() == 0) {
                    drawDefaultSoftKeys(g);
                } else {
                    drawMessageBox(g);
                }
            } else {
                Font font;
                int fh;
                if (paged) {
                    // This branch reads visibleIndices, itemHeight and itemsTop, so layoutPage()
                    // must have run since open().
                    if (items == null) return;
                    font = subtitle == null ? Screen.font : Screen.smallFont;
                    int halfWidth = listWidth >> 1;
                    fh = font.getHeight();
                    int halfH = itemHeight >> 1;
                    if (subtitle != null) {
                        Screen.titleFont.getHeight();
                    }
                    int y = itemsTop;
                    if (subtitle != null) {
                        Screen.titleFont.drawString(g, subtitle, Screen.centerX, listY, 1);
                    }
                    if (!hasHeader) drawFrame(g, listX, listY, listWidth, listHeight, true);
                    // scrollOffset is the visible position of the first drawn row. The loop stops
                    // at the page end or the last entry.
                    int i = scrollOffset;
                    while (i < visibleIndices.length && i < scrollOffset + itemsPerPage) {
                        if (checkedFlags != null) {
                            if (checkedFlags[visibleIndices[i]]) font = Screen.accentFont;
                            else font = Screen.font;
                        }
                        // Hit-testing happens while painting, ignored while dragging. Touching the
                        // selected row sets touchAction 5 (select); touching another selectable
                        // row moves the highlight there and plays a sound.
                        if (Screen.pointerY > y && Screen.pointerY < itemHeight + y
                                && Screen.pointerX > listX && Screen.pointerX < listX + listWidth) {
                            if (!Pointer.dragging) {
                                if (selectedIndex == i) {
                                    Screen.touchAction = 5;
                                } else if (selectable != null && selectable[i]) {
                                    GameState.playSound(9, 1);
                                    selectedIndex = i;
                                }
                            }
                        }
                        int rowColor;
                        // The selected row gets a highlight fill. With a subtitle, the other rows
                        // alternate between two fills by the parity of their position.
                        if (i == selectedIndex) {
                            rowColor = 15659766;
                            g.setColor(rowColor);
                            g.fillRect(listX, y, listWidth, itemHeight);
                        } else if (subtitle != null) {
                            rowColor = (i & 1) == 0 ? 5084882 : 3174307;
                            g.setColor(rowColor);
                            g.fillRect(listX, y, listWidth, itemHeight);
                        }
                        String text;
                        // The alternate name is shown only when alternate names are on, this entry
                        // has one, and it is non-empty.
                        if (!useAltNames || !hasAltName[visibleIndices[i]]) {
                            text = items[visibleIndices[i]];
                        } else {
                            text = altNames[visibleIndices[i]].length() != 0
                                    ? altNames[visibleIndices[i]] : items[visibleIndices[i]];
                        }
                        int skip = 0;
                        // Unselectable rows get a shaded band, and their first character (the 'x'
                        // marker) is not drawn.
                        if (!selectable[i]) skip = 1;
                        if (skip > 0) {
                            g.setColor(12632319);
                            g.fillRect(listX, y + 1, listWidth, itemHeight - 2);
                        }
                        int blink = i == selectedIndex ? tickCounter : -1;
                        // Text without a tab is centered, with a narrower margin on screens under
                        // 130 pixels wide. A tab splits "label\tvalue": singleColumn shows only
                        // the centered label; otherwise the label is left-aligned in labelWidth
                        // and the value right-aligned.
                        int tabIdx = text.indexOf('\t');
                        if (tabIdx < 0) {
                            if (Screen.width < 130) {
                                font.drawFitted(g, text, skip, text.length() - skip, listX + halfWidth, y + halfH, listWidth - (fh >> 2), 3, blink);
                            } else {
                                font.drawFitted(g, text, skip, text.length() - skip, listX + halfWidth, y + halfH, listWidth - fh, 3, blink);
                            }
                        } else if (singleColumn) {
                            font.drawFitted(g, text, skip, tabIdx - skip, listX + halfWidth, y + halfH, listWidth - fh, 3, blink);
                        } else {
                            font.drawFitted(g, text, skip, tabIdx - skip, listX + 3, y + halfH, labelWidth, 2, blink);
                            int valStart = tabIdx + 1;
                            int valEnd = text.indexOf('\t', valStart);
                            if (valEnd < 0) valEnd = text.length();
                            // In state 18 the value is parsed as a number and shown as a five-icon
                            // bar out of 50. Example: iconSize 10 gives barW 50, and a value of 30
                            // gives fillW 30, so three filled icons of frame 28 show over the
                            // empty frame 29 icons.
                            if (GameState.state == 18) {
                                int fill = TextUtil.parseInt(text, valStart, 1);
                                int iconSize = iconSprites.getHeight(29);
                                // The bar is five icons wide: (iconSize << 2) + iconSize.
                                int barW = (iconSize << 2) + iconSize;
                                int barStartX = listX + listWidth - barW;
                                int barY = y + halfH;
                                int ix = barStartX;
                                for (int ii = 0; ii < 5; ii++, ix += iconSize)
                                    iconSprites.draw(g, 29, ix, barY, 2, 0);
                                int fillW = fill * barW / 50;
                                // The clip limits the filled icons to fillW, then is reset to the
                                // full screen for later drawing.
                                g.setClip(barStartX, y, fillW, itemHeight);
                                ix = barStartX;
                                for (int ii = 0; ii < 5; ii++, ix += iconSize)
                                    iconSprites.draw(g, 28, ix, y + halfH, 2, 0);
                                g.setClip(0, 0, Screen.width, Screen.height);
                            } else {
                                font.drawSubstring(g, text, valStart, valEnd - valStart, listX + listWidth - 3, y + halfH, 10);
                            }
                        }
                        if (i == focusY) focusY = y + halfH;
                        y += itemHeight;
                        i++;
                    }
                    // The up arrow appears only when rows are hidden above. When drawButton
                    // reports a hit, the selection moves up one.
                    if (scrollOffset > 0) {
                        int arrowY = itemsTop;
                        if (menuSprites.drawButton(g, 1, Screen.centerX, arrowY, 33, 0, GameState.touchSize, 33))
                            moveSelection(-1);
                    }
                    // The down arrow sits under the last row, below the page label when paginated,
                    // and moves the selection down one.
                    if (scrollOffset + itemsPerPage < visibleIndices.length) {
                        int arrowY = itemsTop + itemsHeight;
                        if (paginated) arrowY += itemHeight;
                        if (menuSprites.drawButton(g, 0, Screen.centerX, arrowY, 1, 0, GameState.touchSize, 17))
                            moveSelection(1);
                    }
                    // The label is built lazily. A drag longer than the margin sets touchAction 1
                    // or 2 from the sign of whichever axis moved more, and handleInput() reads
                    // these as page moves.
                    if (paginated) {
                        if (pageLabel == null) updatePageLabel();
                        int pgY = itemsTop + itemsHeight;
                        Screen.smallFont.drawString(g, pageLabel, Screen.centerX, pgY, 1);
                        if (Pointer.dragging && Pointer.dragDistance > Screen.margin) {
                            int dragDelta = Pointer.dragX;
                            if (Math.abs(dragDelta) < Math.abs(Pointer.dragY)) dragDelta = Pointer.dragY;
                            if (Screen.pointerX >= 0) {
                                Screen.touchAction = dragDelta > 0 ? 1 : 2;
                            }
                        }
                    } else {
                        // A vertical drag of more than two rows scrolls by one row. Resetting
                        // dragY means the next step needs another two rows of drag.
                        int scrollDir = 0;
                        if (Pointer.dragging && itemsPerPage < visibleIndices.length
                                && Math.abs(Pointer.dragY) > itemHeight << 1) {
                            if (Pointer.dragY > 0) scrollDir = -1;
                            else if (Pointer.dragY < 0) scrollDir = 1;
                            if (scrollDir != 0) {
                                Pointer.dragY = 0;
                                scrollBy(scrollDir);
                            }
                        }
                    }
                } else {
                    if (items == null) return;
                    int topY;
                    if (Screen.menuTop < menuSprites.frames[6].height) topY = menuSprites.frames[6].height;
                    else topY = Screen.menuTop;
                    // The rows start slideOffset pixels above their final place.
                    int itemY = topY - slideOffset;
                    // The list slides in from slideOffset pixels above, shrinking by an eighth
                    // plus one each frame (256 -> 223 -> 195 ...). Values below 8 just count down,
                    // so it settles at exactly 0. Nothing resets it, so the slide plays once per
                    // run.
                    if (slideOffset > 0) slideOffset = (slideOffset -= slideOffset >> 3) - 1;
                    // Rows stop once their y passes this bottom margin, even if the page has more
                    // entries.
                    int topLimit = Screen.height - topY;
                    int itemH = menuSprites.getHeight(4);
                    String label;
                    int i = scrollOffset;
                    for (; i < visibleIndices.length && i < scrollOffset + itemsPerPage && itemY <= topLimit; i++, itemY += itemH) {
                        fh = itemY;
                        // The drawing y is clamped to Screen.menuMinY, while itemY keeps
                        // advancing, so rows still sliding in stack at that line.
                        if (fh < Screen.menuMinY) fh = Screen.menuMinY;
                        // Frame 4 is normal, frame 5 is selected, and frame 3 is unselectable,
                        // which wins even over selected.
                        int frame = 4;
                        if (i == selectedIndex) frame = 5;
                        if (!selectable[i]) frame = 3;
                        menuSprites.getFrameRect(frame, 0, 0, itemOffsets);
                        int textOffset = itemOffsets[1];
                        // Clearing Pointer.tapped after a hit keeps rows drawn later in this frame
                        // from reacting to the same tap.
                        if (menuSprites.drawButtonAt(g, frame, Screen.centerX, fh, 1, tickCounter,
                                Pointer.x, Pointer.y, 0, 0) && Pointer.tapped) {
                            if (selectedIndex == i) {
                                Screen.touchAction = 5;
                            } else if (selectable != null && selectable[i]) {
                                selectedIndex = i;
                            }
                            Pointer.tapped = false;
                        }
                        int blink = -1;
                        if (i == selectedIndex) blink = tickCounter;
                        label = items[visibleIndices[i]];
                        int skip = 0;
                        if (!selectable[i]) skip = 1;
                        if (skip > 0) {
                            g.setColor(12632319);
                            g.fillRect(0, itemY + 1, Screen.width, itemH - 2);
                        }
                        // Text is fitted into three fifths of frame 5's width and placed at the
                        // frame's text offset.
                        int textWidth = menuSprites.getWidth(5) / 5 * 3;
                        Screen.font.drawFitted(g, label, skip, label.length() - skip,
                                Screen.centerX, fh + textOffset, textWidth, 1, blink);
                    }
                    // The drag scroll is decided here but applied after the caps are drawn, so
                    // this frame still shows the old offset.
                    int scrollDir = 0;
                    if (Pointer.dragging && itemsPerPage < visibleIndices.length
                            && Math.abs(Pointer.dragY) > itemH << 1) {
                        if (Pointer.dragY > 0) scrollDir = -1;
                        else if (Pointer.dragY < 0) scrollDir = 1;
                    }
                    // Frame 6 caps the top of the column and frame 2 closes it under the last
                    // drawn row.
                    menuSprites.draw(g, 6, Screen.centerX, topY, 33, 0);
                    menuSprites.draw(g, 2, Screen.centerX, itemY, 1, 0);
                    if (scrollDir != 0) {
                        Pointer.dragY = 0;
                        scrollBy(scrollDir);
                    }
                    if (scrollOffset > 0 && menuSprites.drawButton(g, 1, Screen.centerX, topY, 33, 0, GameState.touchSize, 33))
                        moveSelection(-1);
                    // The down arrow appears when the loop stopped before the last entry, either
                    // at the page end or at the bottom margin.
                    if (i < visibleIndices.length && menuSprites.drawButton(g, 0, Screen.centerX, itemY, 1, 0, GameState.touchSize, 17))
                        moveSelection(1);
                }
                // Header pages draw their outline over the list. State 35 shows only the right
                // soft key; otherwise both default keys show. Menus 14 and 15 without a header get
                // a corner button that acts as the right soft key.
                if (hasHeader) {
                    if (paged) drawPageOutline(g, false);
                    if (GameState.state == 35) {
                        if (iconSprites.drawButton(g, 13, Screen.width - Screen.softKeyX, Screen.height, 33, tickCounter, GameState.touchSize, 40))
                            Screen.touchAction = 7;
                    } else {
                        drawDefaultSoftKeys(g);
                    }
                } else if ((menuId == 15 || menuId == 14)
                        && iconSprites.drawButton(g, 30, Screen.width, Screen.height, 40, tickCounter, GameState.touchSize, 40)) {
                    Screen.touchAction = 7;
                }
            }
        }
    }

    /** Draw the left soft key button. */
    public static void drawLeftSoftKey(Graphics g) {
        // Sets touchAction 6, which handleInput() treats as the left soft key.
        if (iconSprites.drawButton(g, 12, Screen.softKeyX, Screen.height, 33, tickCounter, GameState.touchSize, 36))
            Screen.touchAction = 6;
    }

    /** Update the "page/total" label. */
    private static void updatePageLabel() {
        if (paginated) {
            // Example: scrollOffset 10 with 5 per page and 12 entries gives page 10/5+1 = 3 of
            // (12+4)/5 = 3.
            int curPage = scrollOffset / itemsPerPage + 1;
            int totalPages = (visibleIndices.length + itemsPerPage - 1) / itemsPerPage;
            pageLabel = Screen.getText("PAGE") + " " + curPage + "/" + totalPages;
        }
    }

    /** Draw the first queued message in a frame. Returns false when nothing is shown. */
    public static boolean drawMessageBox(Graphics g) {
        // Messages are stored in groups of four: title, body, footer and icon sheet. Only the
        // first group is shown, and it is not removed here.
        if (GameState.state == 4 && GameState.stateStep == 0 || GameState.messages.size() == 0) return false;
        // The timer is reset on every frame the box is drawn.
        GameState.messageTimer = 0;
        String title = (String) GameState.messages.elementAt(0);
        String body = (String) GameState.messages.elementAt(1);
        String footer = (String) GameState.messages.elementAt(2);
        SpriteSheet icons = (SpriteSheet) GameState.messages.elementAt(3);
        int margin = Screen.margin;
        int availW = Screen.width - margin - margin;
        int boxX = Screen.centerX - (availW >> 1);
        // Measuring passes start at y 0 with no Graphics, so each returned value is that block's
        // height.
        int titleHeight = drawWrappedText(null, title, margin, 0, availW, null, Screen.smallFont);
        int bodyHeight;
        // On screens under 130 pixels wide, a body with a dash after its first character that is
        // too wide gets two spaces after the first dash, giving the wrapper a break point.
        // Example: "abc-def" becomes "abc-  def".
        if (Screen.width < 130) {
            int dashPos = 0;
            if (body.indexOf('-') > 0 && Screen.accentFont.stringWidth(body) > availW) {
                int k;
                for (k = 0; k < "-".length(); k++) {
                    dashPos = body.indexOf("-".substring(k, k + 1));
                    if (dashPos < 0) break;
                }
                if (k == "-".length()) {
                    body = body.substring(0, dashPos) + "-  " + body.substring("-".length() + dashPos);
                }
            }
            bodyHeight = drawWrappedText(null, body, margin, 0, availW, icons, Screen.accentFont);
        } else {
            bodyHeight = drawWrappedText(null, body, margin, 0, availW, icons, Screen.accentFont);
        }
        int footerHeight = drawWrappedText(null, footer, margin, 0, availW, null, Screen.smallFont);
        int totalH = titleHeight + bodyHeight + footerHeight;
        // The box is centered vertically, and title, body and footer are stacked inside it at the
        // measured heights.
        int boxY = Screen.centerY - (totalH >> 1);
        drawFrame(g, boxX, boxY, availW, totalH, true);
        drawWrappedText(g, title, boxX, boxY, availW, null, Screen.smallFont);
        int y = boxY + titleHeight;
        drawWrappedText(g, body, boxX, y, availW, icons, Screen.accentFont);
        drawWrappedText(g, footer, boxX, y + bodyHeight, availW, null, Screen.smallFont);
        return true;
    }

    /** Save current selection for this menu type. */
    private static void saveSelection() {
        // Not saved when the menu had no items, so an empty menu leaves the stored position alone.
        if (items != null && items.length != 0) {
            savedSelections[menuId] = selectedIndex;
        }
    }

    /** Draw the description of the currently selected item below the list. */
    public static void drawSelectedPrize(Graphics g) {
        // The description panel fills the space below the list, between the side frames. It relies
        // on initPrizeMenu() having taken the tallest description's height off availableHeight.
        int x = iconSprites.getWidth(36);
        int b44 = iconSprites.getHeight(44);
        // The panel starts just below the top bar plus the reduced availableHeight and runs down
        // to the bottom bar. The visible position is mapped to the original prize index first.
        int y = availableHeight + b44;
        int w = Screen.width - iconSprites.getWidth(36) - iconSprites.getWidth(41);
        int b35 = iconSprites.getHeight(35);
        int h = Screen.height - y - b35;
        drawPrizeRow(g, visibleIndices[selectedIndex], x, y, w, h);
    }

    // -------------------------------------------------------------------------
    // initPrizeMenu() — Prize / trophy list
    // -------------------------------------------------------------------------
    public static void initPrizeMenu() {
        // Sheets are loaded once and reused. For example, prize 30 needs sheet 5, loaded from
        // resource "/prises6".
        String[] prizeNames = new String[31];
        for (int i = 0; i < prizeNames.length; i++) {
            int sheet = i / 6;
            if (prizeSprites[sheet] == null)
                prizeSprites[sheet] = new SpriteSheet("/prises" + (sheet + 1));
        }
        boolean[] acquired = new boolean[prizeNames.length];
        int cellWidth = Screen.width - iconSprites.getWidth(36) - iconSprites.getWidth(41);
        int maxExtra = 0;
        for (int i = 0; i < prizeNames.length; i++) {
            // Names come from text keys "PR0" to "PR30", and prize i counts as acquired when bit i
            // of GameState.prizeMask is set.
            prizeNames[i] = Screen.getText("PR" + i);
            acquired[i] = (GameState.prizeMask & (1 << i)) != 0;
            // Each description row is measured with no Graphics, so maxExtra ends as the tallest
            // row.
            maxExtra = Math.max(maxExtra, drawPrizeRow(null, i, 0, 0, cellWidth, Screen.height));
        }
        maxExtra -= Screen.font.getHeight();
        // open() must come first because it allocates hiddenItems and resets hasHeader and
        // checkedFlags. layoutPage() comes last so it sees the final hiddenItems entries.
        open((byte) 6, prizeNames, true, false);
        hasHeader = true;
        checkedFlags = acquired;
        availableHeight -= maxExtra;
        centerList = false;
        // With limited prizes, entries 5 to 7 are hidden.
        if (GameState.limitedPrizes) {
            hiddenItems[5] = true;
            hiddenItems[6] = true;
            hiddenItems[7] = true;
        }
        // Entry 29 is hidden when the SMS2NUMBER property is missing or shorter than two
        // characters.
        String number = Screen.getProperty("SMS2NUMBER", null);
        if (number == null || Screen.getProperty("SMS2NUMBER", "").length() < 2) {
            hiddenItems[29] = true;
        }
        layoutPage();
    }

    /** Draw a single prize option cell. */
    private static int drawPrizeRow(Graphics g, int index, int x, int y, int maxWidth, int maxHeight) {
        // Padding depends on screen height: 8 above 240, 4 from 131 to 240, and 1 at 130 or less.
        // It is applied on every side.
        int padding = 8;
        if (Screen.height <= 240) padding = 4;
        if (Screen.height <= 130) padding = 1;
        x += padding;
        y += padding;
        int h = maxHeight - (padding + padding);
        int w = maxWidth - (padding + padding);
        // The prize icon is drawn at the left, vertically centered, and the text is wrapped in the
        // width left to its right.
        SpriteSheet sheet = prizeSprites[index / 6];
        int frame = index % 6;
        int sheetH = 0;
        if (sheet != null) {
            int sheetW = 0;
            if (g != null) sheet.draw(g, frame, x, y + (h >> 1), 2, 0);
            sheetW = sheet.getWidth(frame);
            sheetH = sheet.getHeight(frame);
            w -= sheetW;
            x += sheetW;
        }
        // The text is measured first so it can be centered in the box: y + ((h - textH) >> 1).
        int textH = drawWrappedText(null, GameState.formatPrizeText(Screen.getText("PD" + index), index), 0, 0, w, null, Screen.accentFont);
        drawWrappedText(g, GameState.formatPrizeText(Screen.getText("PD" + index), index), x, y + (h - textH >> 1), w, null, Screen.accentFont);
        // The row height is the taller of text and icon plus padding on both sides.
        // initPrizeMenu() uses it to size the panel.
        return Math.max(textH, sheetH) + padding + padding;
    }

    // -------------------------------------------------------------------------
    // handleInput() — Navigation / selection
    // Action codes:
    // 1/2 = page down/up, 3/4 = up/down, 5 = select, 6/7 = left/right soft key
    // -------------------------------------------------------------------------
    public static void handleInput() {
        // While the editor is open, accepted text becomes the alternate name of the selected
        // entry.
        if (GameState.editing) {
            GameState.updateEditor();
            if (GameState.editAccepted) {
                altNames[visibleIndices[selectedIndex]] = GameState.editText;
                GameState.lastEditText = GameState.editText;
            }
        } else {
            // Pointer actions written to Screen.touchAction in paint() are assumed to arrive here
            // as the same codes. Cases 1 and 2 move a full page.
            switch (Screen.keyAction) {
                case 1:
                    moveSelection(itemsPerPage);
                    break;
                case 2:
                    moveSelection(-itemsPerPage);
                    break;
                case 3:
                    moveSelection(-1);
                    break;
                case 4:
                    moveSelection(1);
                    break;
                // Select is ignored on an unselectable entry or while a message shows. An entry
                // with an alternate name goes to GameState.selectAltName() and the menu stays
                // open; any other entry is recorded and the menu closes.
                case 5:
                    GameState.playSound(10, 1);
                    if ((selectable == null || selectable[selectedIndex]) && pendingMessage == null) {
                        if (useAltNames && hasAltName[visibleIndices[selectedIndex]]) {
                            GameState.selectAltName(altNames[visibleIndices[selectedIndex]]);
                        } else {
                            pendingItem = visibleIndices[selectedIndex];
                            saveSelection();
                            active = false;
                        }
                    }
                    break;
                // The left soft key closes the menu only when the current entry is selectable.
                case 6:
                    GameState.playSound(10, 1);
                    Screen.clearKeys();
                    if (selectable == null || selectable[selectedIndex]) {
                        if (visibleIndices != null && selectedIndex != -1 && selectedIndex <= visibleIndices.length) {
                            pendingItem = visibleIndices[selectedIndex];
                        } else {
                            pendingItem = -1;
                        }
                        saveSelection();
                        active = false;
                        navAction = 0;
                    }
                    break;
                case 7:
                    // The right soft key closes the menu whatever the entry's state.
                    if (GameState.state == 14 && messageType == 20) {
                        // ignored in this state
                    } else {
                        GameState.playSound(10, 1);
                        Screen.clearKeys();
                        if (visibleIndices != null && selectedIndex != -1 && selectedIndex <= visibleIndices.length) {
                            pendingItem = visibleIndices[selectedIndex];
                        } else {
                            pendingItem = -1;
                        }
                        saveSelection();
                        active = false;
                        navAction = 1;
                    }
                    break;
            }
            // Clearing the action makes each key press take effect once.
            Screen.keyAction = 0;
        }
    }

    /** Scroll list by delta items. */
    private static void scrollBy(int delta) {
        if (items == null) return;
        // After clamping, the selection is pulled into view. Example: 10 entries, 4 per page,
        // offset 5 scrolled by 1 becomes 6, and a selection of 3 moves to 6.
        scrollOffset += delta;
        if (scrollOffset < 0) scrollOffset = 0;
        if (scrollOffset + itemsPerPage > visibleIndices.length)
            scrollOffset = visibleIndices.length - itemsPerPage;
        if (selectedIndex >= visibleIndices.length) {
            selectedIndex = scrollOffset;
        } else if (selectedIndex < scrollOffset) {
            selectedIndex = scrollOffset;
        } else if (selectedIndex >= scrollOffset + itemsPerPage) {
            selectedIndex = scrollOffset + itemsPerPage - 1;
        }
    }

    /** Move the selection by delta items, skipping unselectable ones. */
    private static void moveSelection(int delta) {
        if (items == null) return;
        int sel = selectedIndex;
        // A forward move is clamped to the last entry, so a page move near the end lands on it.
        if (delta > 0 && sel + delta >= visibleIndices.length) {
            delta = visibleIndices.length - 1 - sel;
        }
        if (delta > 0) {
            sel += delta;
            // Landing on an unselectable entry scans forward to the next selectable one. If none
            // exists, the selection stays where it was.
            if (selectable != null && !selectable[sel]) {
                while (sel < visibleIndices.length && !selectable[sel]) sel++;
                if (sel >= visibleIndices.length) sel = selectedIndex;
            }
            // Paginated menus jump whole pages; others scroll just enough that the selection
            // becomes the bottom row.
            if (sel >= scrollOffset + itemsPerPage) {
                if (paginated) {
                    while (sel > scrollOffset + itemsPerPage - 1) {
                        scrollOffset += itemsPerPage;
                    }
                } else {
                    scrollOffset = sel - itemsPerPage + 1;
                }
            }
            selectedIndex = sel;
        }
        if (delta < 0 && sel + delta < 0) {
            delta = -sel;
        }
        if (delta < 0) {
            int target = sel + delta;
            // Continuous menus scroll to the raw target before skipping unselectable entries, then
            // scroll again if the skip went higher.
            if (target < scrollOffset && !paginated) scrollOffset = target;
            // The scan goes backward; if nothing above is selectable, the old selection is kept.
            if (selectable != null && !selectable[target]) {
                while (target >= 0 && !selectable[target]) target--;
                if (target < 0) target = selectedIndex;
            }
            if (target < scrollOffset) {
                if (paginated) {
                    // Example: 5 per page, scrollOffset 10, target 7: one step back gives 5, which
                    // contains 7.
                    while (target < scrollOffset) {
                        scrollOffset -= itemsPerPage;
                    }
                } else {
                    scrollOffset = target;
                }
            }
            selectedIndex = target;
        }
        // The sound plays and the label is refreshed even when the selection did not change.
        GameState.playSound(9, 1);
        updatePageLabel();
    }

    /** Draw the default soft key buttons. */
    public static void drawDefaultSoftKeys(Graphics g) {
        // The default pair is frame 12 on the left and frame 13 on the right.
        drawBottomBar(g, 12, 13);
    }

    private static void drawMessageBackground(Graphics g, boolean full) {
        // Tiles the whole screen with frame 15, then draws the four edges and the four corners on
        // top.
        iconSprites.drawTiled(g, 15, 0, 0, Screen.width, Screen.height, 0, 0);
        iconSprites.drawTiled(g, 18, 0, 0, Screen.width, 0, 0, 0);
        iconSprites.drawTiled(g, 16, 0, 0, 0, Screen.height, 0, 0);
        iconSprites.drawTiled(g, 23, 0, Screen.height, Screen.width, 0, 32, 0);
        iconSprites.drawTiled(g, 17, Screen.width, 0, 0, Screen.height, 8, 0);
        iconSprites.draw(g, 19, 0, 0, 0, 0);
        iconSprites.draw(g, 22, Screen.width, 0, 8, 0);
        iconSprites.draw(g, 20, 0, Screen.height, 32, 0);
        iconSprites.draw(g, 21, Screen.width, Screen.height, 40, 0);
    }

    public static void drawBottomBar(Graphics g, int leftIcon, int rightIcon) {
        // The left button always draws frame 12 and sets touchAction 6; the right uses rightIcon
        // and sets 7.
        if (iconSprites.drawButton(g, 12, Screen.softKeyX, Screen.height, 33, tickCounter, GameState.touchSize, 36))
            Screen.touchAction = 6;
        if (iconSprites.drawButton(g, rightIcon, Screen.width - Screen.softKeyX, Screen.height, 33, tickCounter, GameState.touchSize, 40))
            Screen.touchAction = 7;
    }

    public static void drawCenteredText(Graphics g, String text, int cy, boolean topAware, Font font, SpriteSheet icons) {
        // The text width is the screen minus margins. On screens 130 pixels wide or less it is the
        // screen minus two frame-1 widths and 6.
        int span = Screen.margin;
        int textW = Screen.width - span - span;
        if (Screen.width <= 130) textW = Screen.width - (iconSprites.getWidth(1) << 1) - 6;
        int tx = Screen.centerX - (textW >> 1);
        int h = drawWrappedText(null, text, span, 0, textW, null, font);
        int startY = cy - (h >> 1);
        int safe = iconSprites.getHeight(40);
        // A message too tall to center below the top ornament scrolls instead. It is drawn at the
        // old messageTop, clipped between the top and bottom ornaments, and wraps back to the
        // bottom once fully above.
        if (startY < safe) {
            int prevY = messageTop;
            if (--messageTop < safe - h) messageTop = Screen.height - safe;
            g.setClip(0, safe, Screen.width, Screen.height - safe - iconSprites.getHeight(39));
            drawWrappedText(g, text, tx, prevY, textW, null, font);
            g.setClip(0, 0, Screen.width, Screen.height);
        } else {
            drawWrappedText(g, text, tx, startY, textW, null, font);
        }
    }

    public static void drawPageOutline(Graphics g, boolean full) {
        // With full set, frame 46 fills the background first. Edges, corners and the top and
        // bottom center ornaments (40 and 39) follow.
        if (full) iconSprites.drawTiled(g, 46, 0, 0, Screen.width, Screen.height, 0, 0);
        iconSprites.drawTiled(g, 44, 0, 0, Screen.width, 0, 0, 0);
        iconSprites.drawTiled(g, 36, 0, 0, 0, Screen.height, 0, 0);
        iconSprites.drawTiled(g, 35, 0, Screen.height, Screen.width, 0, 0, 0);
        iconSprites.drawTiled(g, 41, Screen.width, 0, 0, Screen.height, 0, 0);
        iconSprites.draw(g, 38, 0, 0, 0, 0);
        iconSprites.draw(g, 43, Screen.width, 0, 0, 0);
        iconSprites.draw(g, 37, 0, Screen.height, 0, 0);
        iconSprites.draw(g, 42, Screen.width, Screen.height, 0, 0);
        iconSprites.draw(g, 40, Screen.centerX, 0, 1, 0);
        iconSprites.draw(g, 39, Screen.centerX, Screen.height, 33, 0);
    }

    public static void drawFrame(Graphics g, int bx, int by, int totalW, int h, boolean fill) {
        // The minimum height is the two left corners stacked. Example: corners of 8 and 8 give 16,
        // so h 10 grows to 16 and by moves up (16 - 10) >> 1 = 3, keeping the frame centered.
        int totalH = iconSprites.getHeight(3) + iconSprites.getHeight(2);
        if (h < totalH) by -= totalH - h >> 1;
        else totalH = h;
        if (fill) {
            g.setColor(11256536);
            g.fillRect(bx, by, totalW, totalH);
        }
        // The side edges start half a top corner down and stop half a bottom corner up, so the
        // corners overlap them.
        int topInset = iconSprites.getHeight(3) >> 1;
        int bottomInset = iconSprites.getHeight(2) >> 1;
        iconSprites.drawTiled(g, 7, bx, by, totalW, 0, 0, 0); // top edge (tile)
        iconSprites.drawTiled(g, 1, bx, by + topInset, 0, totalH - bottomInset - topInset, 0, 0); // left edge
        iconSprites.drawTiled(g, 0, bx, by + totalH, totalW, 0, 0, 0); // bottom edge (tile)
        iconSprites.drawTiled(g, 4, bx + totalW, by + topInset, 0, totalH - bottomInset - topInset, 0, 0); // right edge
        iconSprites.draw(g, 3, bx, by, 0, 0); // top-left corner
        iconSprites.draw(g, 6, bx + totalW, by, 0, 0); // top-right corner
        iconSprites.draw(g, 2, bx, by + totalH, 0, 0); // bottom-left
        iconSprites.draw(g, 5, bx + totalW, by + totalH, 0, 0); // bottom-right
    }

    public static void drawSlider(Graphics g, int xRight, int y, int h, int ratio, int maxRatio) {
        // The track sits left of xRight by the up-arrow width. Example: h 100, knob 10, arrows 10
        // and 10 leave 70 free pixels, so ratio 1 of 2 puts the knob 35 down. maxRatio must not be
        // zero.
        int xShift = xRight - iconSprites.getWidth(9);
        iconSprites.drawTiled(g, 8, xShift, y, 0, h, 0, 0);
        iconSprites.draw(g, 9, xShift, y, 0, tickCounter);
        iconSprites.draw(g, 10, xShift, y + h, 32, tickCounter);
        int upH = iconSprites.getHeight(9);
        int downH = iconSprites.getHeight(10);
        int knobOffset = (h - iconSprites.getHeight(11) - upH - downH) * ratio / maxRatio;
        iconSprites.draw(g, 11, xShift, upH + y + knobOffset, 0, tickCounter);
    }

    public static void paintBackground(Graphics g) {
        // This also advances tickCounter, so calling it and paint() in the same frame advances it
        // twice.
        tickCounter++;
        if (GameState.editing) {
            GameState.paintEditor(g);
        } else {
            if (hasHeader) {
                if (paged) iconSprites.drawTiled(g, 46, 0, 0, Screen.width, Screen.height, 0, 0);
                else drawPageOutline(g, true);
            }
            if (pendingMessage != null) {
                if (paged) drawMessageBackground(g, true);
                drawCenteredText(g, pendingMessage, Screen.centerY, false, Screen.font, null);
            }
        }
    }

}
