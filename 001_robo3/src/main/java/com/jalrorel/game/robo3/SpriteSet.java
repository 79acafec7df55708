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
   * @param _frameIndex - index of frame
   * @return - frame width
   */
  public final int getFrameWidth(final int _frameIndex)
  {
    return frames[_frameIndex].width;
  }

  /**
   * Method decodeFrame<br>
   * @param _frameIndex - index of frame<br>
   * @param x0 - unused
   * @param y0 - unused
   * @param a - array passed to the frame
   */
  public final void decodeFrame(final int _frameIndex, final int x0, final int y0, final short[] a)
  {
    // x0 and y0 are not passed on, so decoding always starts at 0,0.
    frames[_frameIndex].decode(0, 0, a);
  }

  /**
   * Method drawSprite draws the image region<br>
   * of the frame at coordinates x,y
   */
  public final void drawSprite(final AbstractGraphics g, final int frameCode, final int x, final int y,
                               final int unused)
  {
    // With anchor fixed at 0, tx = x and ty = y, and the region is drawn from its top-left corner.
    // The bit tests are 1 centre, 8 right, 2 middle, 0x20 bottom.
    final int anchor = 0;
    final int tx = ((anchor & 1) != 0) ? x - (widths[frameCode] >> 1) : (((anchor & 8) != 0) ? x
                                                                                                 - widths[frameCode]
                                                                                              : x);
    final int ty = ((anchor & 2) != 0) ? y - (heights[frameCode] >> 1) : (((anchor & 0x20) != 0) ? y
                                                                                                     - heights[frameCode]
                                                                                                  : y);
    g.drawRegion(this.image,
                 srcXs[frameCode],
                 srcYs[frameCode],
                 widths[frameCode],
                 heights[frameCode],
                 0,
                 tx,
                 ty,
                 0);
  }

  /**
   * Method drawFrame draws <code>frame</code>
   * at coordinates x,y
   */
  public final void drawFrame(final AbstractGraphics g, final int frameCode, final int x, final int y,
                              final int flip, final int anchor)
  {
    frames[frameCode].draw(g, x, y, flip, anchor);
  }

  /**
   * Method intersects<br>
   * Checks whether a point lies beside frame 47 placed at x,y:
   * left of it if <code>isLeft</code>, otherwise right of it,
   * within its vertical range.
   * @return true - if the point lies there
   */
  public final boolean intersects(final int unused2, final int x, final int y, final int unused6, final int frameCode,
                                  final int anchorFrame2, final int anchor1, final int clipSteps, boolean isLeft)
  {
    // Always tests frame 47 with anchor 6, so the set needs at least 48 frames. frameCode carries
    // the point's x and anchorFrame2 its y.
    final Frame frame = frames[47];
    final int originX2 = frame.alignX(x, 6);
    final int originY2 = frame.alignY(y, 6);
    final int endX = originX2 + frame.width;
    final int endY = originY2 + frame.height;

    // The point must lie strictly left of the left edge, or strictly right of endX. The vertical
    // range is half-open: originY2 is inside, endY is not.
    if (isLeft)
    {
      return (frameCode < originX2) && (anchorFrame2 >= originY2 && anchorFrame2 < endY);
    }
    else
    {
      return (anchorFrame2 >= originY2) && (frameCode > endX) && (anchorFrame2 < endY);
    }
  }

  /**
   * Method consumeTouch consumes touch
   * @param idx - index of frame
   * @return true - if the stored pointer position hit the frame
   */
  public final boolean consumeTouch(final AbstractGraphics g, final int idx, final int x, final int y, final int frac,
                                    final int anchor, final int anchorRef, final int align)
  {
    if (containsPoint(g,
                      idx,
                      x,
                      y,
                      frac,
                      anchor,
                      GameThread.pointerX,
                      GameThread.pointerY,
                      anchorRef,
                      align))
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
   * Method checks if the point x,y lies inside the frame placed at x0,y0.
   * @param frameCode - index of frame<br>
   * @param x0 - x position of frame<br>
   * @param y0 - y position of frame<br>
   * @param _anchor - Anchor for x0,y0<br>
   * @param x - x position of point for check<br>
   * @param y - y position of point for check<br>
   * @param width - minimal size of the touch zone,<br>
   * used if larger than the frame size<br>
   * @param anchor - alignment of the enlarged touch zone
   * @param g - if not null, the frame is drawn<br>
   * @return true - if the point lies inside
   */

  public final boolean containsPoint(final AbstractGraphics g, final int frameCode, final int x0, final int y0,
                                     final int _anchor, final int frac, final int x, final int y, final int width,
                                     final int anchor)
  {
    final Frame frame = frames[frameCode];
    final int originX2 = frame.alignX(x0, _anchor);
    final int originY2 = frame.alignY(y0, _anchor);
    if (g != null)
    {
      frames[frameCode].draw(g, originX2, originY2, 0, frac);
    }
    final int endX = originX2 + frame.width;
    final int endY = originY2 + frame.height;

    int cellX = originX2;
    int cellY = originY2;
    int cellRight = endX;
    int cellBottom = endY;

    // The zone grows only along an axis where the frame is smaller than width. For example, a
    // frame 20 high with width 48 and anchor 2 moves cellY up by 14, and the zone becomes 48 high.
    if (width > 0)
    {
      // check touch zone
      if (frame.height < width)
      {
        // Vertical bits: 0x20 grows up from the bottom, 0x10 grows down from the top, 2 grows both
        // ways. The first match wins, and with none the zone stays frame-sized.
        if ((anchor & 0x20) != 0)
        {
          cellY = endY - width;
        }
        else if ((anchor & 0x10) != 0)
        {
          cellBottom = cellY + width;
        }
        else if ((anchor & 2) != 0)
        {
          cellY -= (width - frame.height) >> 1;
          cellBottom = cellY + width;
        }
      }
      if (frame.width < width)
      {
        // Horizontal bits: 4 grows right, 8 grows left, 1 grows both ways.
        if ((anchor & 4) != 0)
        {
          cellRight = cellX + width;
        }
        else if ((anchor & 8) != 0)
        {
          cellX = endX - width;
        }
        else if ((anchor & 1) != 0)
        {
          cellX -= (width - frame.width) >> 1;
          cellRight = cellX + width;
        }
      }
    }

    // Half-open bounds: the right and bottom edges are outside.
    return ((x >= cellX) && (y >= cellY) && (x < cellRight) && (y < cellBottom));
  }

  /**
   * Method checks if touch occured in current frame<br>
   * @param g - drawing target, may be null<br>
   * @param frameCode - index of frame<br>
   * @param x - x position of frame<br>
   * @param y - y position of frame<br>
   * @param _anchor - Anchor for x,y<br>
   * @param touchWidth - minimal size of "touch zone"<br>
   * @param touchHeight - unused<br>
   * @return true - touch occured
   */
  public final boolean wasTapped(final AbstractGraphics g, final int frameCode, final int x, final int y, final int frac,
                                 final int _anchor, final int touchWidth, final int touchHeight)
  {
    // containsPoint runs first, so the frame is drawn even without a touch. Anchor 3 centres the
    // zone on both axes. touchWidth sizes both axes and touchHeight is ignored.
    return (containsPoint(g,
                          frameCode,
                          x,
                          y,
                          frac,
                          _anchor,
                          GameMidlet.pointerX,
                          GameMidlet.pointerY,
                          touchWidth,
                          3) && GameMidlet.pointerDown);
  }

  /**
   * Method getFrameHeight returns <code>frame</code> height
   * @see Frame
   * @param _frameIndex - index of frame<br>
   * @return - frame height
   */
  public final int getFrameHeight(final int _frameIndex)
  {
    return frames[_frameIndex].height;
  }

  /**
   * Method drawTiled - fills a rectangle of <code>rangeX,rangeY</code> size<br>
   * with copies of the frame with given index.<br>
   * @param frameCode - index of frame<br>
   * @param x - x position of rectangle<br>
   * @param y - y position of rectangle<br>
   * @param rangeX - if 0 - frame width is used<br>
   * @param rangeY - if 0 - frame height is used<br>
   * @param anchor - Anchor for coordinates x,y<br>
   * @param _anchor - anchor passed to each drawn frame
   */
  public final void drawTiled(final AbstractGraphics g, final int frameCode, int x, int y, int rangeX, int rangeY,
                              final int anchor, final int _anchor)
  {

    final int fw = frames[frameCode].width;
    final int fh = frames[frameCode].height;

    // A zero range means a single tile along that axis.
    if (rangeX == 0)
    {
      rangeX = fw;
    }
    if (rangeY == 0)
    {
      rangeY = fh;
    }

    x = frames[frameCode].alignX(x, anchor);
    y = frames[frameCode].alignY(y, anchor);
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
        drawFrame(g, frameCode, tx, ty, 4 | 0x10, _anchor);
      }
    }

    // Resets the clip to the full screen, not to the clip in force before the call.
    g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
  }

  /**
   * Method getFrameX gets current x offset of frame
   * @param frameNum - frame number
   * @return - x offset of frame
   */
  public final int getFrameX(final int frameNum)
  {
    return frames[frameNum].offsetX;
  }
}
