package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Splits on one character. Empty parts between or before separators are kept, and a trailing empty
 * part is dropped: "a,,b," gives "a", "", "b".
 */
public final class Tokenizer {
	public Vector      items; // Collection of Strings
	public Enumeration enum_; // Items enumerator
	public  int         count = 0; // Items count

	// String tokenizer
	public Tokenizer(final String string, final char c) {
		super();
		split(string, c); // Actual String splitting
	}
	private void split(final String string, final char c) {
		this.items = new Vector();
		int k;  // Pointer index
		int k2 = 0; // Pointer index to curchar occurrence
		k      = 0; // Start from 0
		k2     = string.indexOf(c); // First curchar occurence, if any
		while (k2 >= 0) { // There's at least one curchar occurrence
			items.addElement(string.substring(k, k2)); // Take the item before it
			k = k2 + 1; // Skipping curchar
			k2 = string.indexOf(c, k); // Next curchar occurrence (if any)
		}
		if (!string.substring(k).equals(""))  // Non-empty item after the last separator
		{
			items.addElement(string.substring(k)); // Take it
		}
		this.count = items.size();
		this.enum_ = items.elements(); // Assign enumerator
	}

	/**
	 * count goes down as tokens are read. Calling past the end throws from the enumeration, and
	 * count still drops first.
	 */
	public final String nextToken() {
		count--;
		return (String)enum_.nextElement();
	}
	public final boolean hasMoreTokens() {
		return enum_.hasMoreElements();
	}
}
