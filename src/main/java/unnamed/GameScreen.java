package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Canvas manager and input handler.
 *
 * A screen represents a state during gameplay, comprising input and graphics management.
 */
public abstract class GameScreen {

	// Screen state

	public static GameCanvas display = new GameCanvas();
	/**
	 * Shown as the current screen before any other screen is set.
	 */
	public static ClearScreen defaultScreen = new ClearScreen();
	public boolean repaintEnabled = true;

	static {
		display.current = defaultScreen;
	}

	public final static void setCurrent(final GameScreen screen) {
		display.current = screen;
	}

	// Default event-handling delegates

	public void showNotify()             {}
	public void keyPressed(int pressed)  {}
	public void keyReleased(int pressed) {}
	public abstract void paint(Graphics  g);
	public void hideNotify()             {}

	// Default display utils

	public final void requestRepaint() {
		// With repaintEnabled off, requestRepaint does nothing, so the canvas keeps its last
		// frame.
		if (repaintEnabled) {
			display.repaint();
		}
	}

	public final static void clearClip(final Graphics g) {
		// Reset the clip, moving it relatively to it's actual translation
		g.setClip( - g.getTranslateX(),  - g.getTranslateY(), Constants.width, Constants.height);
	}

	public final static void fillBackground(final Graphics g, final int rgb) {
		// Fill the screen with the RGB value
		g.setColor(rgb);

		// Fills from the translated origin, so a non-zero translation moves the fill.
		g.fillRect(0, 0, Constants.width, Constants.height);
	}

	public GameScreen() {
		super();
	}

}
