/*
 * Base drawing surface whose methods draw nothing: each logs a debug message, and the clip getters
 * return 0, until a subclass overrides them. The static applyTransform turns a transform code into
 * a matrix. setColor writes to the Paint shared with drawing code. drawSubstring routes through
 * drawString, so overriding drawString covers both.
 */
package com.jalrorel.game.robo3;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

public class AbstractGraphics
{
  /*
   * Shared matrix for transformed drawing.
   */
  protected static Matrix rotationMatrix = new Matrix();

  /**
   * Holds the current color set by setColor, so a color stays in effect for later draws until
   * changed.
   */
  protected Paint paint = new Paint();

  protected int clipX = 0;
  protected int clipY = 0;

  protected TextMetrics font = TextMetrics.getInstance();

  protected AbstractGraphics()
  {
  }

  /**
   * Resets the matrix first. Codes 1, 2, 4 and 7 mirror horizontally with preScale, so the mirror
   * applies before any rotation. Codes 5 and 7 rotate 90 degrees, 1 and 3 rotate 180, and 4 and 6
   * rotate 270. Code 0 or any unlisted code leaves the identity; code 7, for example, mirrors and
   * then turns 90 degrees.
   */
  protected static void applyTransform(final Matrix matrix, final int flip)
  {
    matrix.reset();
    if (flip != 0)
    {
      if (flip == 2 || flip == 7
          || flip == 1 || flip == 4)
      {
        matrix.preScale(-1, 1);
      }
      if (flip == 5 || flip == 7)
      {
        matrix.postRotate(90);
      }
      else if (flip == 3 || flip == 1)
      {
        matrix.postRotate(180);
      }
      else if (flip == 6 || flip == 4)
      {
        matrix.postRotate(270);
      }
    }
  }

  /**
   * BitmapFont saves all four clip values before clipping a scrolling label and restores them
   * afterwards, so a drawing subclass has to override every clip getter along with setClip.
   */
  public int getClipX()
  {
    Log.d("ABSTR_GRAPHX", "empty getClipX()");
    return 0;
  }

  public final void setColor(final int color)
  {
    // The top byte is forced to 0xFF, so every color is opaque: 0x00FF00 becomes 0xFF00FF00, and
    // any alpha passed in is overwritten.
    paint.setColor(0xFF000000 | color);
  }

  public void setClip(final int x, final int y, final int width, final int height)
  {
    Log.d("ABSTR_GRAPHX", "empty setClip");
  }

  public void drawImage(final Image image, final int x, final int y, final int anchor)
  {
    Log.d("ABSTR_GRAPHX", "empty drawImage");
  }

  public void drawRegion(final Image image, final int srcX, final int srcY, final int width, final int height,
                         final int transform, final int destX, final int destY, final int anchor)
  {
    Log.d("ABSTR_GRAPHX", "empty drawRegion");
  }

  public void drawString(final String text, final int x, final int y, final int anchor)
  {
    Log.d("ABSTR_GRAPHX", "empty drawString(" + text + ", " + x + ", " + y + ", " + anchor + ")");
  }

  public final void drawSubstring(final String text, final int offset, final int length, final int x, final int y,
                                  final int anchor)
  {
    // offset + length must not exceed the string length.
    drawString(text.substring(offset, offset + length), x, y, anchor);
  }

  public int getClipY()
  {
    Log.d("ABSTR_GRAPHX", "empty getClipY()");
    return 0;
  }

  public void fillRect(final int x, final int y, final int width, final int height)
  {
    Log.d("ABSTR_GRAPHX", "empty fillRect");
  }

  public int getClipWidth()
  {
    Log.d("ABSTR_GRAPHX", "empty getClipWidth()");
    return 0;
  }

  public void drawRect(final int x, final int y, final int width, final int height)
  {
    Log.d("ABSTR_GRAPHX", "empty drawRect");
  }

  public int getClipHeight()
  {
    Log.d("ABSTR_GRAPHX", "empty getClipHeight()");
    return 0;
  }
}
