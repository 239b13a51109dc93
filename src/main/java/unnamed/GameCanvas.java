package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The one full-screen canvas. Paint, key and show/hide events go to the current GameScreen.
 */
public final class GameCanvas extends Canvas {
	/**
	 * Must be set before the canvas is shown, since every event goes to it without a check.
	 */
	public GameScreen current;

	public GameCanvas() {
		// The whole display is painted, with no title or command bar.
		setFullScreenMode(true);
	}

	protected final void paint(Graphics g) {
		current.paint(g);
	}

	protected final void keyPressed(int keyCode) {
		current.keyPressed(keyCode);
	}

	protected final void keyReleased(int keyCode) {
		current.keyReleased(keyCode);
	}

	protected final void showNotify() {
		current.showNotify();
	}

	protected final void hideNotify() {
		current.hideNotify();
	}
}
