package unnamed;

/**
 * Turns key codes into chars for the menus and the board. In mode 0 FIRE gives 0, the right soft
 * key 1 (back), the left soft key 2 (confirm), RIGHT, UP, LEFT and DOWN 3 to 6, and the digits,
 * '*' and '#' themselves. It also keeps which directions and FIRE are held, the digits 2, 4, 6, 8
 * and 5 counting as those.
 */
public final class TextDecoder
{
	/** Decoded chars of the key codes -1 to -7, at index -keyCode */
	private static final char[] softKeys = { 0xffff, 4, 6, 5, 3, 0, 2, 1 };

	/** Decoded chars of the digits 0 to 9 while they move and attack in play */
	private static final char[] digitKeys = { 0xffff, 0xffff, 4, 0xffff, 5, 0, 3, 0xffff, 6, 0xffff };

	/** Keypad letter groups, '^'-separated, for the digits 0 to 9 */
	public String letters;
	public int mode = 0;
	/**
	 * Set with the queue, and cleared when nextChar empties it.
	 */
	public boolean pending = false;
	/** Bit c is set while the key that decodes to c (0 and 3 to 6) is held */
	public int held = 0;
	private final StringBuffer queue = new StringBuffer();

	public TextDecoder(String letters)
	{
		this.letters = letters;
	}

	/**
	 * Returns the decoded char of the key code, or 0xffff for a key that has none
	 */
	public static char decode(int keyCode)
	{
		// E.g. -5 gives softKeys[5] = 0, FIRE, and -1 gives 4, UP.
		if(keyCode < 0 && keyCode >= -7)
		{
			return softKeys[-keyCode];
		}
		// These key codes are their own chars.
		if((keyCode >= '0' && keyCode <= '9') || keyCode == '*' || keyCode == '#')
		{
			return (char)keyCode;
		}
		return 0xffff;
	}

	/**
	 * Returns the held bit of the key code, or 0
	 */
	private static int heldBit(int keyCode)
	{
		char c = decode(keyCode);
		// Digits go through digitKeys: '2' counts as UP and '5' as FIRE; other digits hold
		// nothing.
		if(c >= '0' && c <= '9')
		{
			c = digitKeys[c - '0'];
		}
		// Only FIRE and the four directions get a bit; soft keys 1 and 2 are not tracked.
		if(c == 0 || (c >= 3 && c <= 6))
		{
			return 1 << c;
		}
		return 0;
	}

	public final synchronized void keyPressed(int keyCode)
	{
		char c = decode(keyCode);
		if(c != 0xffff)
		{
			this.queue.append(c);
			this.pending = true;
		}
		// Keys without a char can still set a held bit.
		this.held |= heldBit(keyCode);
	}

	public final synchronized void keyReleased(int keyCode)
	{
		this.held &= ~heldBit(keyCode);
	}

	/**
	 * Takes the oldest decoded char
	 */
	public final synchronized char nextChar()
	{
		// Callers check pending first; charAt(0) on an empty queue throws.
		char c = this.queue.charAt(0);
		this.queue.deleteCharAt(0);
		this.pending = this.queue.length() > 0;
		return c;
	}

	/**
	 * Drops the queued chars and the held keys
	 */
	public final synchronized void clear()
	{
		this.queue.setLength(0);
		this.pending = false;
		this.held = 0;
	}
}
