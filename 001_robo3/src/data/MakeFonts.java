import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * Writes the bitmap fonts /fonts/NAME/font_0 and font_0.png (BitmapFont's layout) from the
 * machine's DejaVu Sans: the 95 characters from ' ' to '~', side by side in one strip as tall as
 * a line, one strip a colour. Run from this folder: java MakeFonts.java
 */
public class MakeFonts {

	static final String TTF = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";
	static final float SIZE = 15f;

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		Map<String, Integer> colours = new TreeMap<>(Map.of("black", 0x101010, "blue", 0x1A3A9A,
				"white", 0xFFFFFF, "title", 0x9A1A1A, "clock", 0xFFE040));
		Font font = Font.createFont(Font.TRUETYPE_FONT, new File(TTF)).deriveFont(SIZE);
		Graphics2D probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
		probe.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
		FontMetrics fm = probe.getFontMetrics(font);
		int[] widths = new int[95];
		int width = 0;
		for (int c = 0; c < 95; ++c) {
			widths[c] = fm.charWidth((char) (' ' + c));
			width += widths[c];
		}
		int height = fm.getAscent() + fm.getDescent();
		// i8 count, i8 letter spacing, then each glyph as a UTF string and an i8 width
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeByte(95);
		data.writeByte(0);
		for (int c = 0; c < 95; ++c) {
			data.writeUTF(String.valueOf((char) (' ' + c)));
			data.writeByte(widths[c]);
		}
		File out = new File("../main/assets/fonts");
		for (Map.Entry<String, Integer> e : colours.entrySet()) {
			BufferedImage strip = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = strip.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
			g.setFont(font);
			g.setColor(new Color(e.getValue()));
			for (int c = 0, x = 0; c < 95; x += widths[c++]) {
				// each glyph is clipped to its own cell
				g.setClip(x, 0, widths[c], height);
				g.drawString(String.valueOf((char) (' ' + c)), x, fm.getAscent());
			}
			g.dispose();
			File dir = new File(out, e.getKey());
			dir.mkdirs();
			Files.write(new File(dir, "font_0").toPath(), bytes.toByteArray());
			ImageIO.write(strip, "png", new File(dir, "font_0.png"));
		}
	}
}
