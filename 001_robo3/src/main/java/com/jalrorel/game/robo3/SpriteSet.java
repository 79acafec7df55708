package com.jalrorel.game.robo3;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Class SpriteSet<br>
 * Handles access to images by means of sprite frames
 */
public final class SpriteSet
{

  /**
   * Horisontal left top corner of corresponding frame in
   * image. Each frame is defined by four 
   * numbers: <code>srcX</code>, <code>srcY</code>,
   * <code>widths</code> and <code>heights</code>
   */
  private int[] srcXs;

  /**
   * Vertical left top corner of corresponding frame in
   * image. Each frame is defined by four 
   * numbers: <code>srcX</code>, <code>srcY</code>,
   * <code>widths</code> and <code>heights</code>
   */
  private int[] srcYs;

  /**
   * Frame width. Each frame is defined by four 
   * numbers: <code>srcX</code>, <code>srcY</code>,
   * <code>widths</code> and <code>heights</code>
   */
  int[] widths;

  /**
   * Frame height. Each frame is defined by four 
   * numbers: <code>srcX</code>, <code>srcY</code>,
   * <code>widths</code> and <code>heights</code>
   */
  int[] heights;

  /**
   * Collection of all frames in image
   */
  Frame[] frames;

  /**
   * Image with all frames
   */
  private Image image;

  /**
   * Constructor SpriteSet<br>
   * Reads the frame data and loads the image
   * @param name - base name. The <code>.bin</code> file holds the frame data,<br>
   * the image is <code>.png</code> or <code>.jpg</code><br>
   */
  public SpriteSet(final String name)
  {
    // .bin layout: a short rectangle count, then four shorts per rectangle (x, y, width, height),
    // then a short frame count, then each frame as read by Frame.read.
    try
    {
      DataInputStream is = new DataInputStream(Platform.openAsset(name + ".bin"));
      // Counts are signed shorts, so at most 32767 entries.
      final short s = is.readShort();
      srcXs = new int[s];
      srcYs = new int[s];
      widths = new int[s];
      heights = new int[s];
      for (int f = 0; f < s; ++f)
      {
        srcXs[f] = is.readShort();
        srcYs[f] = is.readShort();
        widths[f] = is.readShort();
        heights[f] = is.readShort();
      }
      final short f = is.readShort();
      frames = new Frame[f];
      for (int i = 0; i < f; ++i)
      {
        frames[i] = new Frame();
        frames[i].read(is, this);
      }
      is.close();
    }
    catch (final IOException e)
    {
      // perhaps truncated or non-existent file
    }
    // Loaded even when the .bin read failed, so a set can have an image but partly filled or null
    // frame data.
    image = loadImage(name);
  }

  public static Image loadImage(final String name)
  {
    // First try .png
    final String pngName = name + ".png";
    Image image = null;
    try
    {
      // PNG is preferred. JPG is tried only when the PNG load throws IOException, and null is
      // returned if both fail.
      image = Image.load(pngName);
    }
    catch (final IOException e)
    {
      // try .jpg
      final String jpgName = name + ".jpg";
      try
      {
        image = Image.load(jpgName);
      }
      catch (final IOException e1)
      {
        System.out.println(name + " - image not found");
      }
    }

    return image;
  }

  /**
   * Method getFrameWidth returns <code>frame</code> width.
   * @param frameIndex - index of frame
   * @return - frame width
   */
  public final int getFrameWidth(final int frameIndex)
  {
    return frames[frameIndex].width;
  }

  /**
   * Method getFrameBounds fills box with the frame's box {x, y, width, height}<br>
   * @param frameIndex - index of frame<br>
   * @param unusedX - unused
   * @param unusedY - unused
   * @param box - array passed to the frame
   */
  public final void getFrameBounds(final int frameIndex, final int unusedX, final int unusedY, final short[] box)
  {
    // unusedX and unusedY are not passed on, so the box is always for a frame placed at 0,0.
    frames[frameIndex].getBounds(0, 0, box);
  }

  /**
   * Method drawSprite draws the image region<br>
   * of the frame at coordinates x,y
   */
  public final void drawSprite(final AbstractGraphics g, final int rect, final int x, final int y,
                               final int unused)
  {
    // With anchor fixed at 0, tx = x and ty = y, and the region is drawn from its top-left corner.
    // The bit tests are 1 centre, 8 right, 2 middle, 0x20 bottom.
    final int anchor = 0;
    final int tx = ((anchor & 1) != 0) ? x - (widths[rect] >> 1) : (((anchor & 8) != 0) ? x
                                                                                                 - widths[rect]
                                                                                              : x);
    final int ty = ((anchor & 2) != 0) ? y - (heights[rect] >> 1) : (((anchor & 0x20) != 0) ? y
                                                                                                     - heights[rect]
                                                                                                  : y);
    g.drawRegion(this.image,
                 srcXs[rect],
                 srcYs[rect],
                 widths[rect],
                 heights[rect],
                 0,
                 tx,
                 ty,
                 0);
  }

  /**
   * Method drawFrame draws <code>frame</code>
   * at coordinates x,y
   */
  public final void drawFrame(final AbstractGraphics g, final int frameIndex, final int x, final int y,
                              final int anchor, final int tick)
  {
    frames[frameIndex].draw(g, x, y, anchor, tick);
  }

  /**
   * Method isBeside<br>
   * Checks whether a point lies beside the frame placed at x,y:
   * left of it if <code>isLeft</code>, otherwise right of it,
   * within its vertical range.
   * @return true - if the point lies there
   */
  public final boolean isBeside(final int frameIndex, final int x, final int y, final int anchor, final int pointX,
                                final int pointY, final int minSize, final int zoneAnchor, boolean isLeft)
  {
    // minSize and zoneAnchor are unused: the zone is the frame's own box.
    final Frame frame = frames[frameIndex];
    final int left = frame.alignX(x, anchor);
    final int top = frame.alignY(y, anchor);
    final int endX = left + frame.width;
    final int endY = top + frame.height;

    // The point must lie strictly left of the left edge, or strictly right of endX. The vertical
    // range is half-open: top is inside, endY is not.
    if (isLeft)
    {
      return (pointX < left) && (pointY >= top && pointY < endY);
    }
    else
    {
      return (pointY >= top) && (pointX > endX) && (pointY < endY);
    }
  }

  /**
   * Method consumeTouch consumes touch
   * @param frameIndex - index of frame
   * @return true - if the stored pointer position hit the frame
   */
  public final boolean consumeTouch(final AbstractGraphics g, final int frameIndex, final int x, final int y, final int anchor,
                                    final int tick, final int minSize, final int zoneAnchor)
  {
    if (containsPoint(g,
                      frameIndex,
                      x,
                      y,
                      anchor,
                      tick,
                      GameThread.pointerX,
                      GameThread.pointerY,
                      minSize,
                      zoneAnchor))
    {
      // A hit moves the stored pointer to Integer.MIN_VALUE, so one touch is consumed by one frame
      // only.
      GameThread.pointerY = Integer.MIN_VALUE;
      GameThread.pointerX = Integer.MIN_VALUE;
      return true;
    }
    return false;
  }

  /**
   * Method checks if the point x,y lies inside the frame placed at frameX,frameY.
   * @param frameIndex - index of frame<br>
   * @param frameX - x position of frame<br>
   * @param frameY - y position of frame<br>
   * @param frameAnchor - Anchor for frameX,frameY<br>
   * @param x - x position of point for check<br>
   * @param y - y position of point for check<br>
   * @param minSize - minimal size of the touch zone,<br>
   * used if larger than the frame size<br>
   * @param zoneAnchor - alignment of the enlarged touch zone
   * @param g - if not null, the frame is drawn<br>
   * @return true - if the point lies inside
   */

  public final boolean containsPoint(final AbstractGraphics g, final int frameIndex, final int frameX, final int frameY,
                                     final int frameAnchor, final int tick, final int x, final int y, final int minSize,
                                     final int zoneAnchor)
  {
    final Frame frame = frames[frameIndex];
    final int left = frame.alignX(frameX, frameAnchor);
    final int top = frame.alignY(frameY, frameAnchor);
    if (g != null)
    {
      frames[frameIndex].draw(g, left, top, 0, tick);
    }
    final int endX = left + frame.width;
    final int endY = top + frame.height;

    int cellX = left;
    int cellY = top;
    int cellRight = endX;
    int cellBottom = endY;

    // The zone grows only along an axis where the frame is smaller than minSize. For example, a
    // frame 20 high with minSize 48 and zoneAnchor 2 moves cellY up by 14, and the zone becomes 48 high.
    if (minSize > 0)
    {
      // check touch zone
      if (frame.height < minSize)
      {
        // Vertical bits: 0x20 grows up from the bottom, 0x10 grows down from the top, 2 grows both
        // ways. The first match wins, and with none the zone stays frame-sized.
        if ((zoneAnchor & 0x20) != 0)
        {
          cellY = endY - minSize;
        }
        else if ((zoneAnchor & 0x10) != 0)
        {
          cellBottom = cellY + minSize;
        }
        else if ((zoneAnchor & 2) != 0)
        {
          cellY -= (minSize - frame.height) >> 1;
          cellBottom = cellY + minSize;
        }
      }
      if (frame.width < minSize)
      {
        // Horizontal bits: 4 grows right, 8 grows left, 1 grows both ways.
        if ((zoneAnchor & 4) != 0)
        {
          cellRight = cellX + minSize;
        }
        else if ((zoneAnchor & 8) != 0)
        {
          cellX = endX - minSize;
        }
        else if ((zoneAnchor & 1) != 0)
        {
          cellX -= (minSize - frame.width) >> 1;
          cellRight = cellX + minSize;
        }
      }
    }

    // Half-open bounds: the right and bottom edges are outside.
    return ((x >= cellX) && (y >= cellY) && (x < cellRight) && (y < cellBottom));
  }

  /**
   * Method checks if touch occured in current frame<br>
   * @param g - drawing target, may be null<br>
   * @param frameIndex - index of frame<br>
   * @param x - x position of frame<br>
   * @param y - y position of frame<br>
   * @param anchor - Anchor for x,y<br>
   * @param tick - passed to the frame when it is drawn<br>
   * @param touchWidth - minimal size of "touch zone"<br>
   * @param touchHeight - unused<br>
   * @return true - touch occured
   */
  public final boolean wasTapped(final AbstractGraphics g, final int frameIndex, final int x, final int y, final int anchor,
                                 final int tick, final int touchWidth, final int touchHeight)
  {
    // containsPoint runs first, so the frame is drawn even without a touch. Anchor 3 centres the
    // zone on both axes. touchWidth sizes both axes and touchHeight is ignored.
    return (containsPoint(g,
                          frameIndex,
                          x,
                          y,
                          anchor,
                          tick,
                          GameMidlet.pointerX,
                          GameMidlet.pointerY,
                          touchWidth,
                          3) && GameMidlet.pointerDown);
  }

  /**
   * Method getFrameHeight returns <code>frame</code> height
   * @see Frame
   * @param frameIndex - index of frame<br>
   * @return - frame height
   */
  public final int getFrameHeight(final int frameIndex)
  {
    return frames[frameIndex].height;
  }

  /**
   * Method drawTiled - fills a rectangle of <code>rangeX,rangeY</code> size<br>
   * with copies of the frame with given index.<br>
   * @param frameIndex - index of frame<br>
   * @param x - x position of rectangle<br>
   * @param y - y position of rectangle<br>
   * @param rangeX - if 0 - frame width is used<br>
   * @param rangeY - if 0 - frame height is used<br>
   * @param anchor - Anchor for coordinates x,y<br>
   * @param tick - passed to each drawn frame
   */
  public final void drawTiled(final AbstractGraphics g, final int frameIndex, int x, int y, int rangeX, int rangeY,
                              final int anchor, final int tick)
  {

    final int fw = frames[frameIndex].width;
    final int fh = frames[frameIndex].height;

    // A zero range means a single tile along that axis.
    if (rangeX == 0)
    {
      rangeX = fw;
    }
    if (rangeY == 0)
    {
      rangeY = fh;
    }

    x = frames[frameIndex].alignX(x, anchor);
    y = frames[frameIndex].alignY(y, anchor);
    // The clip runs from the screen origin to the rectangle's far corner, so tiles overrunning the
    // range are cut there.
    g.setClip(0, 0, x + rangeX, y + rangeY);

    final int maxX = x + rangeX;
    final int maxY = y + rangeY;

    // Frame width and height must be positive or the loops never end. For example, rangeX 100 with
    // fw 30 draws columns at x, x+30, x+60 and x+90, the last cut at x+100.
    for (int tx = x; tx < maxX; tx += fw)
    {
      for (int ty = y; ty < maxY; ty += fh)
      {
        // tx and ty are the tile's top-left corner, already aligned: anchor 0 would align again.
        drawFrame(g, frameIndex, tx, ty, 4 | 0x10, tick);
      }
    }

    // Resets the clip to the full screen, not to the clip in force before the call.
    g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
  }

  /**
   * Method getFrameValue gets the value the frame carries
   * @param frameNum - frame number
   * @return - the frame's value
   */
  public final int getFrameValue(final int frameNum)
  {
    return frames[frameNum].value;
  }
}
