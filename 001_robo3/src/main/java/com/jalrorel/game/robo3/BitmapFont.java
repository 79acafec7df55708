/*
 * Draws and measures single-line text, either with the platform font or from up to three bitmap
 * pages. Each page is an image strip plus a data file listing its characters and pixel widths.
 * getStringWidth and drawMarquee apply the same per-character rule: pages are searched in order,
 * and a space costs page 0's first width. drawMarquee is the single drawing path: it measures,
 * then truncates with an ellipsis or scrolls inside a temporary clip, aligns by anchor bits, and
 * returns whether it scrolled.
 */
package com.jalrorel.game.robo3;

import java.io.DataInputStream;
import java.io.IOException;

public final class BitmapFont
{
  /**
   * Ellipsis ( ... ) added to handle large text;
   */
  private static String ellipsis = "...";

  /**
   * Backup clip of currently scrolling label
   */
  private int savedClipX;

  /**
   * Backup clip of currently scrolling label
   */
  private int savedClipY;

  /**
   * Backup clip of currently scrolling label
   */
  private int savedClipWidth;

  /**
   * Backup clip of currently scrolling label
   */
  private int savedClipHeight;

  /**
   * Draw text with the platform font instead of bitmaps
   */
  private boolean useSystemFont;

  /**
   * Number of font images loaded sequentually
   */
  private int loadedFontCount;

  /**
   * Buffer for character set on every font image
   */
  private String[] charSets;

  /**
   * Font images for up to three layers
   */
  private Image[] pageImages;

  /**
   * Pairs with character set to index its elements (offset in image for every
   * char).
   * For instance, if charMap.charAt(2) is 'b' then offset for letter 'b' is
   * charOffset[2]
   */
  private int[][] charOffsets;

  /**
   * Width of every letter in the character set, by index
   */
  private byte[][] charWidths;

  /*
   * Extra distance between letters in pixels
   */
  private int letterSpacing;

  /**
   * Width of ellipsis, calculated once
   */
  private int ellipsisWidth;

  public BitmapFont(final String prefix, final boolean useSystemFont)
  {
    this.useSystemFont = useSystemFont;

    if (!this.useSystemFont)
    {
      // We have bitmap
      loadedFontCount = 0;
      // Up to three pages, each with its own image, character set, offsets and widths.
      // loadedFontCount counts pages whose data read completed; loading stops at the first page
      // that fails, so the loaded pages are 0 to loadedFontCount - 1.
      charSets = new String[3];
      pageImages = new Image[3];
      charOffsets = new int[3][];
      charWidths = new byte[3][];

      for (int i = 0; i < pageImages.length && loadedFontCount == i; i++)
      {
        try
        {
          pageImages[i] = Image.load(prefix + "font_" + i + ".png");
          final StringBuffer currentCharSet = new StringBuffer();

          // The data file has the image's name without ".png". An image that fails to load throws
          // before this line, leaving that page's character set unset.
          final DataInputStream dis = new DataInputStream(Platform.openAsset(prefix + "font_" + i));

          try
          {
            // The header is a count byte and a spacing byte. letterSpacing is shared, so each page
            // read overwrites it, and the last page read sets the spacing for all.
            final byte charCount = dis.readByte();

            letterSpacing = dis.readByte();

            charOffsets[i] = new int[charCount + 1];
            charWidths[i] = new byte[charCount + 1];

            for (int j = 0; j < charCount; j++)
            {
              currentCharSet.append(dis.readUTF());

              charWidths[i][j] = dis.readByte();

              // Offsets are running sums of widths, so glyphs sit left to right in one row: widths
              // 5, 7 and 4 give offsets 0, 5, 12 and 16.
              charOffsets[i][j + 1] = charOffsets[i][j] + charWidths[i][j];
            }

            dis.close();

            loadedFontCount++;
          }
          catch (final IOException e)
          {
            // A short read closes the stream without counting the page. Its partial character set
            // is still stored below but is never consulted, since lookups stop at loadedFontCount.
            dis.close();
          }
          charSets[i] = currentCharSet.toString();
        }
        catch (final IOException ex)
        {
        }
      }
    }
    // Measured last because getStringWidth needs the loaded pages, or the platform font in system
    // mode.
    ellipsisWidth = getStringWidth(ellipsis);
  }

  public final int getLineHeight()
  {
    if (useSystemFont)
    {
      return TextMetrics.getInstance().getFontSize();
    }
    // Bitmap mode needs page 0's image; lines are measured by page 0 even though each glyph is
    // drawn at its own page's height.
    return pageImages[0].getHeight();
  }

  public final int getStringWidth(final String text)
  {
    return getStringWidth(text, 0, text.length());
  }

  public final int getStringWidth(final String text, final int offset, final int length)
  {
    int width = 0;

    if (useSystemFont)
    {
      width = TextMetrics.getInstance().measureSubstring(text, offset, length);
    }
    else
    {
      // The first page containing the character wins, and a character on no loaded page adds
      // nothing. With 'a' 6 wide, page 0's first glyph 3 wide and spacing 1, "a a" measures 7 + 4
      // + 7 = 18.
      for (int j = offset; j < offset + length; j++)
      {
        if (text.charAt(j) != ' ')
        {
          for (int i = 0; i < loadedFontCount; i++)
          {
            final int indexOfChar = charSets[i].indexOf(text.charAt(j));

            if (indexOfChar >= 0)
            {
              width += charWidths[i][indexOfChar] + letterSpacing;
              break;
            }
          }
        }
        else
        {
          width += charWidths[0][0] + letterSpacing;
        }
      }
    }

    return width;
  }

  public final void drawString(final AbstractGraphics g, final String text, final int anchorX, final int anchorY,
                               final int anchor)
  {
    // Plain draws pass no width limit and marquee -1, so they never truncate or scroll.
    drawMarquee(g, text, 0, text.length(), anchorX, anchorY, 0, anchor, -1);
  }

  public final void drawSubstring(final AbstractGraphics g, final String text, final int start, final int length,
                                  final int anchorX, final int anchorY, final int anchor)
  {
    drawMarquee(g, text, start, length, anchorX, anchorY, 0, anchor, -1);
  }

  public final boolean drawMarquee(final AbstractGraphics g, final String text, final int offset, int length,
                                   final int anchorX, final int anchorY, int maxAllowedWidth, final int anchor,
                                   int marquee)
  {
    final int height = getLineHeight();

    int width = 0;
    final int end = offset + length;
    // The ellipsis width is reserved up front so the cut text plus the ellipsis fits within the
    // limit.
    int maxWidth = (maxAllowedWidth != 0) ? maxAllowedWidth - ellipsisWidth : Integer.MAX_VALUE;
    boolean leadingSubstrFound = false;
    boolean tooLarge = false;
    int lastFittingIndex = offset;
    for (int j = offset; j < end; j++)
    {
      if (useSystemFont)
      {
        width += getStringWidth(text, j, 1);
      }
      else if (text.charAt(j) != ' ')
      {
        for (int i = 0; i < loadedFontCount; i++)
        {
          final int indexOfChar = charSets[i].indexOf(text.charAt(j));

          if (indexOfChar >= 0)
          {
            width += charWidths[i][indexOfChar] + letterSpacing;

            break;
          }
        }
      }
      else
      {
        width += charWidths[0][0] + letterSpacing;
      }

      // Records the first character that pushes the width past maxWidth, and truncation leaves
      // that character out. Limit 60 with ellipsis 9 gives maxWidth 51; if the running width goes
      // from 48 to 55 at j = 7, lastFittingIndex is 7.
      if (!leadingSubstrFound)
      {
        if (width > maxWidth)
        {
          leadingSubstrFound = true;
          maxWidth = width;
          lastFittingIndex = j;
        }
      }
    }

    // Truncation happens only when the whole string exceeds the limit and marquee is negative.
    // Text that fits, or a zero limit, shrinks the box to the text's own width.
    if (maxAllowedWidth != 0)
    {
      if (width > maxAllowedWidth)
      {
        if (marquee < 0)
        {
          tooLarge = true;
          length = lastFittingIndex - offset;
        }
      }
      else
      {
        maxAllowedWidth = width;
      }
    }
    else
    {
      maxAllowedWidth = width;
    }

    // Now maxAllowedWidth stores the width of the visible box

    int x = anchorX;
    int y = anchorY;

    // Anchor bit 1 centres horizontally and 8 right-aligns against the box width; 2 centres
    // vertically and 0x20 bottom-aligns against the line height. With none set, x,y is the
    // top-left corner.
    if ((anchor & 1) != 0)
    {
      x -= maxAllowedWidth >> 1;
    }

    if ((anchor & 8) != 0)
    {
      x -= maxAllowedWidth;
    }

    if ((anchor & 2) != 0)
    {
      y -= height >> 1;
    }

    if ((anchor & 0x20) != 0)
    {
      y -= height;
    }

    // Scrolls only when marquee is non-negative and the text is wider than the box; the old clip
    // is kept in fields and restored before returning.
    final boolean scrolling = (marquee >= 0 && width > maxAllowedWidth);

    if (scrolling)
    {
      savedClipX = g.getClipX();
      savedClipY = g.getClipY();
      savedClipWidth = g.getClipWidth();
      savedClipHeight = g.getClipHeight();
      g.setClip(x, y, maxAllowedWidth, height);

      // Scroll forward, hold, scroll back, hold
      final int total = width - maxAllowedWidth;
      final int gap = 40;
      // One cycle is total + 40 + 40 + total ticks: hold 40, slide left by total, hold 40, slide
      // back. Width 150 in a 100 box gives total 50 and period 180. Marquee 60 shifts x by 20, 100
      // holds at 50, and 150 gives ofs 60 and a shift of 30.
      marquee = marquee % (total + gap + gap + total);
      if (marquee >= gap)
      {
        marquee -= gap;
        if (marquee < total)
        {
          x -= marquee;  // forward
        }
        else
        {
          final int ofs = marquee - total;
          if (ofs < gap)
          {
            x -= total; // hold at the end
          }
          else
          {
            x -= total - (ofs - gap); // back
          }
        }
      }
    }

    if (useSystemFont)
    {
      g.drawSubstring(text, offset, length, x, y, 0);
      x = 0;
    }
    else
    {
      final int drawEnd = offset + length;

      // Each glyph is cut from its page at its stored offset, at full image height, then x
      // advances by width plus spacing, so x ends just past the last glyph.
      for (int j = offset; j < drawEnd; j++)
      {
        if (text.charAt(j) != ' ')
        {
          for (int i = 0; i < loadedFontCount; i++)
          {
            final int indexOfChar = charSets[i].indexOf(text.charAt(j));

            if (indexOfChar >= 0)
            {
              g.drawRegion(pageImages[i],
                           charOffsets[i][indexOfChar],
                           0,
                           charWidths[i][indexOfChar],
                           pageImages[i].getHeight(),
                           0,
                           x,
                           y,
                           0);

              x += charWidths[i][indexOfChar] + letterSpacing;
              break;
            }
          }
        }
        else
        {

          x += charWidths[0][0] + letterSpacing;
        }
      }
    }

    if (tooLarge)
    {
      // Drawn at the current x and the already aligned y with anchor 0, and with no limit, so the
      // call cannot truncate again.
      drawMarquee(g, ellipsis, 0, ellipsis.length(), x, y, 0, 0, -1);
    }

    if (scrolling)
    {
      g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }
    // true tells the caller that the text is scrolling, so its marquee counter is in use.
    return scrolling;
  }

  /**
   * The check runs page by page, so a character missing from any loaded page has all its
   * occurrences replaced with '?'. Spaces and system-font text stay as they are.
   */
  public final String replaceUnsupportedChars(String text)
  {
    if (!useSystemFont)
    {
      for (int i = 0; i < text.length(); i++)
      {
        if (text.charAt(i) != ' ')
        {
          for (int j = 0; j < loadedFontCount; j++)
          {
            if (charSets[j].indexOf(text.charAt(i)) < 0)
            {
              text = text.replace(text.charAt(i), '?');
            }
          }
        }
      }
    }
    return text;
  }
}
