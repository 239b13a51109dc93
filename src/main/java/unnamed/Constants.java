package unnamed;

/**
 * Screen size shared by the MIDlet and the screens. width and height are the same two values
 * under the names that GameScreen and ClearScreen use.
 */
public final class Constants
{
	public static final int SCREEN_WIDTH = 128;
	public static final int SCREEN_HEIGHT = 128;
	/**
	 * The same 128 by 128 under the other names.
	 */
	public static final int width = SCREEN_WIDTH;
	public static final int height = SCREEN_HEIGHT;
}
