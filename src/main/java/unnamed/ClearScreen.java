/*
 * Fills the whole Constants.width by Constants.height area with the single colour backColor.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ClearScreen extends GameScreen
{
  public int backColor = 0xff000000;

  public final void paint(Graphics g)
  {
    g.setColor(backColor);
    g.fillRect(0, 0, Constants.width, Constants.height);
  }
}
