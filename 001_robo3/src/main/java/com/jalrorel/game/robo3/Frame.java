package com.jalrorel.game.robo3;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One sprite frame: parts cut from the set's rectangles, each placed at an offset from the frame's
 * origin. The frame's own anchor applies when a caller passes anchor 0.
 */
final class Frame {

	/** Value the frame carries: an animation length, a timer or a flag */
	int value;
	int width;
	int height;
	/** The longer side */
	int size;

	private int anchor;
	private int left;
	private int top;
	private short[] rects;
	private short[] dxs;
	private short[] dys;
	private SpriteSet set;

	/**
	 * Layout: i16 value, i8 anchor, i8 part count, then per part i16 rectangle, i16 dx, i16 dy.
	 */
	void read(DataInputStream is, SpriteSet owner) throws IOException {
		set = owner;
		value = is.readShort();
		anchor = is.readByte();
		int n = is.readByte();
		rects = new short[n];
		dxs = new short[n];
		dys = new short[n];
		int right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
		left = top = Integer.MAX_VALUE;
		for (int i = 0; i < n; ++i) {
			rects[i] = is.readShort();
			dxs[i] = is.readShort();
			dys[i] = is.readShort();
			left = Math.min(left, dxs[i]);
			top = Math.min(top, dys[i]);
			right = Math.max(right, dxs[i] + owner.widths[rects[i]]);
			bottom = Math.max(bottom, dys[i] + owner.heights[rects[i]]);
		}
		if (n == 0) {
			left = top = right = bottom = 0;
		}
		width = right - left;
		height = bottom - top;
		size = Math.max(width, height);
	}

	/**
	 * Left edge of the frame's box for an anchor: 1 centres, 8 right-aligns, 4 left-aligns, and 0
	 * places the parts at their offsets from x.
	 */
	int alignX(int x, int anchor) {
		anchor = anchor == 0 ? this.anchor : anchor;
		return (anchor & 1) != 0 ? x - (width >> 1) : (anchor & 8) != 0 ? x - width : (anchor & 4) != 0 ? x : x + left;
	}

	/**
	 * Top edge of the frame's box: 2 centres, 0x20 bottom-aligns, 0x10 top-aligns.
	 */
	int alignY(int y, int anchor) {
		anchor = anchor == 0 ? this.anchor : anchor;
		return (anchor & 2) != 0 ? y - (height >> 1) : (anchor & 0x20) != 0 ? y - height : (anchor & 0x10) != 0 ? y : y + top;
	}

	void draw(AbstractGraphics g, int x, int y, int anchor, int tick) {
		draw(g, x, y, anchor, tick, null);
	}

	/**
	 * Draws the listed parts, or all of them when parts is null.
	 */
	void draw(AbstractGraphics g, int x, int y, int anchor, int tick, int[] parts) {
		int ox = alignX(x, anchor) - left;
		int oy = alignY(y, anchor) - top;
		for (int p = 0; p < (parts == null ? rects.length : parts.length); ++p) {
			int i = parts == null ? p : parts[p];
			if (i < rects.length) {
				set.drawSprite(g, rects[i], ox + dxs[i], oy + dys[i], 0);
			}
		}
	}

	/**
	 * Fills box with the frame's box {x, y, width, height} for a frame placed at x, y.
	 */
	void getBounds(int x, int y, short[] box) {
		box[0] = (short) alignX(x, 0);
		box[1] = (short) alignY(y, 0);
		box[2] = (short) width;
		box[3] = (short) height;
	}
}
