package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One glyph of a bitmap font: its position in the font sheet and how far it advances the pen.
 */
public final class CharGlyph {
	public Font font;
	public int    offsetX;
	public int    offsetY;
	public int    width;

	public CharGlyph(final Font font, final int offsetX, final int offsetY, final int width) {
		this.font         = font;
		this.offsetX      = offsetX;
		this.offsetY      = offsetY;
		this.width        = width;
	}

	/**
	 * Returns the x where the next glyph goes. With draw false nothing is painted, so text can be
	 * measured first.
	 */
	public final int drawChar(final Graphics g, final int x, final int y, final boolean draw) {
		if (!draw) {
			return x + width;
		}
		g.setClip(x, y, width, font.lineHeight);
		// The sheet is shifted so the glyph sits at x, y within the clip.
		g.drawImage(font.fontImage.image, x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);

		return x + width;
	}
}
