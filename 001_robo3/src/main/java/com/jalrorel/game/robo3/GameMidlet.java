package com.jalrorel.game.robo3;

import android.content.Intent;
import android.net.Uri;

/**
 * The game's canvas: it keeps the key, soft-key and pointer state that GameController and
 * MenuList read each frame, and paints through GameController.paint.
 */
public final class GameMidlet extends Screen {

	/** Screen size the game lays out for */
	public static int screenWidth, screenHeight;
	/** Smallest touch zone in pixels */
	public static int fingerSize = 40;
	/** Device key codes of the soft keys and the clear key */
	public static int leftSoftKey, centerSoftKey, rightSoftKey, clearKey;
	/**
	 * Game action of the last key pressed (1 right, 2 left, 3 up, 4 down, 5 fire, 6 and 7 the left
	 * and right soft keys) until the game takes it; heldKey is the one held down.
	 */
	public static int queuedKey, heldKey;
	public static boolean keyHeld, keyNoRepeat;
	/** Pointer position, its y at the last frame, and where it went down */
	public static int pointerX, pointerY, lastY, pressX, pressY;
	/** Last pointer event: 1 down, 2 moved, 0 up; releaseFlag is 1 after an up */
	public static int pointerAction, releaseFlag;
	public static boolean pointerDown;
	/** A press happened; the game clears it */
	public static boolean pointerPressed;
	/** The pointer moved since it went down; dragX and dragY add up moves until the game takes them */
	public static boolean dragging;
	public static int dragX, dragY;
	/** The robot steers towards the held pointer */
	public static boolean touchEnabled;
	/** A press and release without a drag; the game clears it */
	public static boolean tapped;
	/** The last move in y, in pixels a frame and negated as MenuList scrolls by it; it decays after an up */
	public static int velocity;
	private static boolean clipping;

	public void keyPressed(int keyCode) {
		queuedKey = heldKey = keyCode == leftSoftKey ? 6 : keyCode == rightSoftKey ? 7 : keyCode;
		keyHeld = !keyNoRepeat;
	}

	public void keyReleased() {
		keyHeld = false;
		heldKey = 0;
	}

	public void pointerPressed(int x, int y) {
		pointerX = pressX = x;
		pointerY = pressY = lastY = y;
		pointerAction = 1;
		releaseFlag = dragX = dragY = velocity = 0;
		pointerDown = pointerPressed = touchEnabled = true;
		dragging = false;
	}

	public void pointerDragged(int x, int y) {
		dragging |= Math.abs(x - pressX) > 4 || Math.abs(y - pressY) > 4;
		dragX += x - pointerX;
		dragY += y - pointerY;
		velocity = lastY - y;
		pointerX = x;
		pointerY = y;
		pointerAction = 2;
	}

	public void pointerReleased(int x, int y) {
		pointerDown = touchEnabled = false;
		tapped = !dragging;
		pointerAction = 0;
		releaseFlag = 1;
	}

	/** A fling: the pointer went up while moving */
	public static boolean isFlinging() {
		return pointerAction == 0 && velocity != 0;
	}

	public static boolean isInside(int x, int y, int width, int height) {
		return pointerX >= x && pointerY >= y && pointerX < x + width && pointerY < y + height;
	}

	/**
	 * Hands the address to Android. False: the game need not end for it.
	 */
	public static boolean openUrl(String url) {
		try {
			AppCtrl.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/** Clips every frame to the screen */
	public void enableClipping() {
		clipping = true;
	}

	/** The game lays out again for the new size at its next frame */
	protected void setSize(int width, int height) {
		super.setSize(width, height);
		GameController.pendingWidth = width;
		GameController.pendingHeight = height;
	}

	public void paint(AbstractGraphics g) {
		if (clipping) {
			g.setClip(0, 0, screenWidth, screenHeight);
		}
		GameController.paint(g);
		lastY = pointerY;
		if (pointerAction == 0) {
			velocity = velocity * 3 / 4;
		}
	}
}
