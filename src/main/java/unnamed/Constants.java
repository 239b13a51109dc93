package unnamed;

/**
 * Screen size shared by the MIDlet and the screens.
 */
public final class Constants
{
	public static final int SCREEN_WIDTH = 128;
	public static final int SCREEN_HEIGHT = 128;
}
