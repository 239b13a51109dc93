package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Splits on one character. Empty parts between or before separators are kept, and a trailing empty
 * part is dropped: "a,,b," gives "a", "", "b".
 */
public final class Tokenizer {
	public Vector      items; // Collection of Strings
	public Enumeration elements; // Items enumerator
	public  int         count = 0; // Items count

	// String tokenizer
	public Tokenizer(final String string, final char c) {
		super();
		split(string, c); // Actual String splitting
	}
	private void split(final String string, final char c) {
		this.items = new Vector();
		int start = 0; // Start from 0
		int index = string.indexOf(c); // First separator occurrence, if any
		while (index >= 0) { // There's at least one separator occurrence
			items.addElement(string.substring(start, index)); // Take the item before it
			start = index + 1; // Skipping the separator
			index = string.indexOf(c, start); // Next separator occurrence (if any)
		}
		if (!string.substring(start).equals(""))  // Non-empty item after the last separator
		{
			items.addElement(string.substring(start)); // Take it
		}
		this.count = items.size();
		this.elements = items.elements(); // Assign enumerator
	}

	/**
	 * count goes down as tokens are read. Calling past the end throws from the enumeration, and
	 * count still drops first.
	 */
	public final String nextToken() {
		count--;
		return (String)elements.nextElement();
	}
	public final boolean hasMoreTokens() {
		return elements.hasMoreElements();
	}
}
