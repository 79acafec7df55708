/*
 * Carries out AbstractGraphics drawing on an Android Canvas, built either over an Image's bitmap
 * or with no canvas at all. Colours come from the inherited paint, and text is drawn with
 * font.paint, which takes that colour on each call. tempRect, dirtyRect and clipBounds are scratch
 * objects reused by every call instead of being allocated. With the no-argument constructor,
 * canvas stays null, so clip and draw calls throw NullPointerException until canvas is assigned.
 */
package com.jalrorel.game.robo3;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

public final class CanvasGraphics extends AbstractGraphics {

	protected Canvas canvas = null;
	private Image buffer = null;

	private RectF tempRect = new RectF();
	private Rect dirtyRect = new Rect();
	private Rect clipBounds = new Rect();

	public CanvasGraphics(Image image) {
		new Path();
		buffer = image;
		canvas = new Canvas(buffer.bitmap);
	}

	public CanvasGraphics() {
		new Path();
		buffer = null;
		canvas = null;
	}

	/**
	 * Each clip getter refreshes clipBounds from the canvas, so it reports the clip that is
	 * current at that moment.
	 */
	@Override
	public final int getClipX() {
		canvas.getClipBounds(clipBounds);
		return clipBounds.left;
	}

	@Override
	public final int getClipY() {
		canvas.getClipBounds(clipBounds);
		return clipBounds.top;
	}

	@Override
	public final int getClipWidth() {
		canvas.getClipBounds(clipBounds);
		return clipBounds.width();
	}

	@Override
	public final int getClipHeight() {
		canvas.getClipBounds(clipBounds);
		return clipBounds.height();
	}

	/**
	 * Negative sizes are clamped to an empty clip. REPLACE discards the previous clip instead of
	 * intersecting with it.
	 */
	@Override
	public final void setClip(int x, int y, int width, int height) {
		if (width < 0) {
			width = 0;
		}
		if (height < 0) {
			height = 0;
		}
		canvas.clipRect(x, y, x + width, y + height, Region.Op.REPLACE);
	}

	@Override
	public final void drawImage(Image image, int x, int y, int anchor) {
		if (image == null) {
			throw new NullPointerException("Image is null");
		}
		// anchor point: 1 horizontal center, 8 right, 2 vertical center, 32 bottom
		if ((anchor & 1) == 1) {
			// Example: a 30-pixel-wide image with anchor 1 moves x left by 15.
			x -= image.getWidth() >> 1;
		} else if ((anchor & 8) == 8) {
			x -= image.getWidth();
		}

		if ((anchor & 2) == 2) {
			y -= image.getHeight() >> 1;
		} else if ((anchor & 0x20) == 0x20) {
			y -= image.getHeight();
		}

		canvas.drawBitmap(image.bitmap, x, y, paint);
	}

	@Override
	public final void drawRegion(Image image, int srcX, int srcY,
			int width, int height, int transform, int destX,
			int destY, int anchor) {
		if (image == null) {
			throw new NullPointerException("src is null");
		}
		// src bounds
		if (width < 0) {
			width = 0;
		}
		if (height < 0) {
			height = 0;
		}
		// The transform goes into rotationMatrix. The source rectangle is mapped through it to
		// find its transformed bounds, and a translation then moves the top-left of those bounds
		// onto (destX, destY).
		applyTransform(rotationMatrix, transform);
		tempRect.set(srcX, srcY, srcX + width, srcY + height);
		rotationMatrix.mapRect(tempRect);
		rotationMatrix.postTranslate(destX - tempRect.left, destY
				- tempRect.top);
		// render
		canvas.save(Canvas.CLIP_SAVE_FLAG);
		canvas.clipRect(destX, destY, destX + tempRect.width(), destY
				+ tempRect.height(), Region.Op.INTERSECT);

		canvas.drawBitmap(image.bitmap, rotationMatrix, paint);
		canvas.restore();
	}

	@Override
	public final void drawRect(int x, int y, int width, int height) {
		// A width or height of 1 draws one line. Otherwise a stroked rectangle ends at x + width -
		// 1, so (0, 0, 10, 1) draws a line from (0, 0) to (9, 0).
		if (width == 1 || height == 1) {
			canvas.drawLine(x, y, x + width - 1, y + height - 1, paint);
		} else {
			paint.setStyle(Paint.Style.STROKE);
			dirtyRect.set(x, y, x + width - 1, y + height - 1);
			canvas.drawRect(dirtyRect, paint);
		}
	}

	@Override
	public final void drawString(String text, int x, int y, int anchor) {
		// get text align
		Paint.Align align = Paint.Align.LEFT;
		if ((anchor & 1) == 1) {
			align = Paint.Align.CENTER;
		} else if ((anchor & 8) == 8) {
			align = Paint.Align.RIGHT;
		}

		// Text is drawn on its baseline. ascent() is negative, so a top anchor moves y down by the
		// ascent, and a bottom anchor moves the baseline up by the descent.
		if ((anchor & 0x10) == 0x10) {
			y -= font.paint.ascent();
		} else if ((anchor & 0x20) == 0x20) {
			y -= font.paint.descent();
		}
		font.paint.setColor(paint.getColor());
		font.paint.setTextAlign(align);
		canvas.drawText(text, x, y, font.paint);
	}

	@Override
	public final void fillRect(int x, int y, int width, int height) {
		// Unlike drawRect, the filled area spans the full width and height.
		dirtyRect.set(x, y, x + width, y + height);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(dirtyRect, paint);
	}

}
