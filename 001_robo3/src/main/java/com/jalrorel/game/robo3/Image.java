package com.jalrorel.game.robo3;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * A bitmap: loaded from an asset or created blank to draw into through getGraphics.
 */
public final class Image {

	protected Bitmap bitmap;

	private Image(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * Throws IOException when the asset is missing or is no image.
	 */
	public static Image load(String name) throws IOException {
		InputStream in = Platform.openAsset(name);
		if (in == null) {
			throw new IOException(name);
		}
		Bitmap bitmap = BitmapFactory.decodeStream(in);
		in.close();
		if (bitmap == null) {
			throw new IOException(name);
		}
		return new Image(bitmap);
	}

	public static Image createImage(int width, int height) {
		return new Image(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
	}

	public AbstractGraphics getGraphics() {
		return new CanvasGraphics(this);
	}

	public int getWidth() {
		return bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap.getHeight();
	}

	/**
	 * A loaded bitmap is immutable; prepare makes it a drawable copy.
	 */
	public void prepare() {
		if (!bitmap.isMutable()) {
			bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		}
	}

	/**
	 * Uploads the bitmap ahead of the first draw.
	 */
	public void cache() {
		bitmap.prepareToDraw();
	}
}
