package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Shown while the game starts: a bar fills on a black screen for about two seconds.
 */
public final class LoadingScreen extends GameScreen
{
  public int progress = 0;

  public final void paint(Graphics g)
  {
    fillBackground(g, 0);
    g.setColor(0xffffff);
    g.drawRect(13, 60, 101, 5);
    g.fillRect(14, 61, progress, 4);
  }

  public final void run()
  {
    // 21 steps of 5 px, 100 ms each, about 2.1 s. At 100 the fill just meets the 101 px frame.
    for (progress = 0; progress <= 100; progress += 5) {
      requestRepaint();
      // Paints each step before the sleep.
      display.serviceRepaints();

      try {
        Thread.sleep(100);
      } catch (InterruptedException ex) {
        ex.printStackTrace();
      }
    }
  }
}
