/*
 * Draws bitmap text from a 256-slot glyph table. setGlyphs fills the slots from rows of character,
 * x, y and width, placing each character by toGlyphIndex, and takes the width of a space as the
 * word gap. drawAligned lays out one line left, centred or right. drawParagraph splits text on
 * newlines, word-wraps each piece to a pixel width and stacks the lines lineHeight apart.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Font
{
  public int lineHeight;

  private CharGlyph[] glyphs;

  public FontImage fontImage;
  
  private int charSpacing;

  public Font(FontImage fi, int lh)
  {
    fontImage = fi;
    lineHeight = lh;
    
    initialize();
  }
  
  public final void initialize()
  {
    // Slots 0 to 255 cover every index toGlyphIndex can return; a slot left null makes its
    // character draw and measure as nothing.
    glyphs = new CharGlyph[0x100];
  }

  public final void setGlyph(int index, int x, int y, int width)
  {
    glyphs[index] = new CharGlyph(this, x, y, width);
  }

  public final void setGlyphs(int[][] data)
  {
    for (int i=0; i < data.length; i++) {
      setGlyph(toGlyphIndex((char)data[i][0]), data[i][1], data[i][2], data[i][3]);
    }
    // Measured only after every glyph is set, so the data must include a space or wrapping counts
    // no gap between words.
    charSpacing = getStringWidth(" ");
  }
  
  public static final int toGlyphIndex(char c)
  {
    // Two characters get fixed slots; for the rest the byte cast plus 0x80 swaps the two halves of
    // the table, e.g. 'A' (0x41) goes to 0xC1 and 0xE9 goes to 0x69.
    if (c == 0x20ac) return 0x60;
    if (c == 0xac) return 0x68;
    return (byte)c + 0x80;
  }

  public final int drawString(String s, Graphics g, int x, int y)
  {
    return drawAligned(s, g, x, y, 0, 0);
  }
  
  public final int getStringWidth(String m)
  {
    int width = 0;
    int ix;

    for (int i=0; i < m.length(); i++) {
      try {
        ix = toGlyphIndex(m.charAt(i));
        // A null slot throws here and the catch skips it, so unknown characters add no width.
        width += glyphs[ix].width;
      } catch (Exception ex) {
      }
    }

    return width;
  }

  public final int drawAligned(String m, Graphics g, int x, int y, int width, int align)
  {
    int ix;
    int len = m.length();

    // align 1 centres and 2 right-aligns inside width, e.g. width 100 and a 40-pixel string with
    // align 1 start 30 pixels in; any other value draws from x.
    if (align == 1) x = x + ((width - getStringWidth(m)) / 2);
    else if (align == 2) x = x + (width - getStringWidth(m));

    for (int i=0; i < len; i++) {
      try {
        ix = toGlyphIndex(m.charAt(i));
        // The value drawChar returns becomes the pen position for the next glyph.
        x = glyphs[ix].drawChar(g, x, y, true);
      } catch (Exception ex) {
      }
    }

    GameScreen.clearClip(g);

    return x;
  }

  public final int drawParagraph(String text, Graphics g, int x, int y, int width, int newlineWidth, int align)
  {
    Vector paragraph = new Vector(16);
    Tokenizer lines = new Tokenizer(text, '\n');

    while (lines.hasMoreTokens()) {
      wrapWords(paragraph, lines.nextToken(), width);
    }

    int yr = y;
    final Enumeration elements = paragraph.elements();

    while (elements.hasMoreElements()) {
      final String textLine = (String)elements.nextElement();
      drawAligned(textLine, g, x, yr, width, align);
      yr += lineHeight;
    }

    return yr;
  }
  
  /**
   * Greedy wrap: len charges each word its width plus charSpacing, and once it passes width a new
   * line starts, except for a line's first word, so an over-wide word stands alone. E.g. width 50,
   * spacing 4, three 20-pixel words: 24, 48, then 72 breaks, giving two lines. The last buffer is
   * always added, even when empty.
   */
  private void wrapWords(Vector paragraph, final String line, int width)
  {
    boolean first = true;
    int len = 0;
    StringBuffer rw = new StringBuffer();
    Tokenizer words = new Tokenizer(line, ' ');
  
    while (words.hasMoreTokens()) {
      final String word = words.nextToken();
      final int wl = getStringWidth(word);
      len += charSpacing + wl;
      if (len > width && !first) {
        paragraph.addElement(rw.toString());
        rw = new StringBuffer(word);
        len = wl;
      } else {
        if (!first)
          rw.append(" ");
  
        rw.append(word);
        first = false;
      }
    }
  
    paragraph.addElement(rw.toString());
  }

  final public int drawTextBlock(String text, Graphics g, int x, int y, int w, int a)
  {
    return drawParagraph(text, g, x, y, w, 0, a);
  }
}
