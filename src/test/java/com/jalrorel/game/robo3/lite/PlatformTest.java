/*
 * Draws into a fresh 120 by 120 image through a CanvasGraphics bound to it, reads single ARGB
 * pixels back through Peek.pixel, and checks which arguments the MenuCommand and InputField
 * constructors reject.
 */
package com.jalrorel.game.robo3.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import com.jalrorel.game.robo3.CanvasGraphics;
import com.jalrorel.game.robo3.Image;
import com.jalrorel.game.robo3.InputField;
import com.jalrorel.game.robo3.MenuCommand;
import com.jalrorel.game.robo3.SpriteSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {

	private Image image;
	private CanvasGraphics g;

	@Before
	public void setUp() {
		Peek.platform();
		image = Image.createImage(120, 120);
		g = new CanvasGraphics(image);
	}

	private int pixelOf(int x, int y) {
		return Peek.pixel(image, x, y);
	}

	@Test
	public void spriteFrameFromTheAssetsIsDrawnIntoAnImage() {
		SpriteSet keys = new SpriteSet("/menu2");
		keys.drawFrame(g, 12, 0, 0, 0, 0);
		int w = keys.getFrameWidth(12), h = keys.getFrameHeight(12);
		// Only the alpha byte is compared, so any opaque colour at the frame's centre passes; just
		// past the frame's bottom-right corner the pixel must still be 0.
		assertEquals(0xFF000000, pixelOf(w / 2, h / 2) & 0xFF000000);
		assertEquals(0, pixelOf(w + 1, h + 1));
	}

	@Test
	public void anchorsPlaceAnImageAndTheClipLimitsDrawing() {
		Image dot = Image.createImage(4, 4);
		CanvasGraphics dg = new CanvasGraphics(dot);
		dg.setColor(0xFF0000);
		dg.fillRect(0, 0, 4, 4);
		// Centre (1|2) and bottom-right (8|0x20) anchors.
		g.drawImage(dot, 20, 20, 3);
		g.drawImage(dot, 40, 40, 8 | 0x20);
		// With anchor 3 the 4 by 4 dot at (20,20) spans 18 to 21, so (18,18) is red and (22,22) is
		// untouched; anchored bottom-right at (40,40) it spans 36 to 39. Colours set without alpha
		// read back opaque.
		assertEquals(0xFFFF0000, pixelOf(18, 18));
		assertEquals(0, pixelOf(22, 22));
		assertEquals(0xFFFF0000, pixelOf(39, 39));
		g.setClip(0, 0, 10, 10);
		g.setColor(0x00FF00);
		g.fillRect(0, 0, 40, 40);
		// The 10 by 10 clip keeps the green fill to 0..9, so the red at (18,18) is left as it was.
		assertEquals(0xFF00FF00, pixelOf(9, 9));
		assertEquals(0xFFFF0000, pixelOf(18, 18));
		// A negative size clips everything away.
		g.setClip(0, 0, -5, 10);
		g.setColor(0x0000FF);
		g.fillRect(0, 0, 40, 40);
		assertEquals(0xFF00FF00, pixelOf(1, 1));
	}

	@Test
	public void menuCommandChecksItsLabelAndType() {
		assertThrows(NullPointerException.class, () -> new MenuCommand(null, 1, 0));
		assertThrows(IllegalArgumentException.class, () -> new MenuCommand("OK", 0, 0));
		assertThrows(IllegalArgumentException.class, () -> new MenuCommand("OK", 9, 0));
		assertNotNull(new MenuCommand("OK", "OK", 4, 1).extra);
		assertEquals(null, new MenuCommand("OK", "Okay", 4, 1).extra);
	}

	@Test
	public void inputFieldKeepsToItsLength() {
		assertThrows(IllegalArgumentException.class, () -> new InputField("", "", 0, 0));
		// Initial text longer than the maximum length is refused, while "12" fits within a maximum
		// of 4.
		assertThrows(IllegalArgumentException.class, () -> new InputField("", "12345", 4, 0));
		InputField field = new InputField("", "12", 4, 3);
		assertEquals(4, field.getMaxLength());
		assertEquals("12", field.getText());
	}
}
