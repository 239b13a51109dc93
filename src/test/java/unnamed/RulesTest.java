/*
 * Checks rules that run on plain objects and static methods with no MIDlet started: the key
 * decoder's queued characters and held-key bits, PNG palette rewriting with its chunk CRC, text
 * replacement, the integer sine, and the lane and reach tests between two sprites.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.awt.image.IndexColorModel;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

import org.junit.Test;

/** The rules of keys, texts, palettes and play that need no running MIDlet. */
public class RulesTest {
	@Test
	public void keysDecodeAsTheTableSays() {
		TextDecoder keys = new TextDecoder("^^ABC");
		// Codes -5, -7, -6, -4, -1, -3 and -2 decode to characters 0 to 6 in that order, while
		// '7', '*' and '#' come out as themselves. -10 and 'a' queue nothing, so twelve presses
		// give ten characters.
		int[] codes = { -5, -7, -6, -4, -1, -3, -2, '7', '*', '#', -10, 'a' };
		for (int code : codes) {
			keys.keyPressed(code);
		}
		StringBuilder decoded = new StringBuilder();
		while (keys.pending) {
			decoded.append(keys.nextChar());
		}
		assertEquals("\0\1\2\3\4\5\6" + "7*#", decoded.toString());
		assertFalse(keys.pending);
	}

	@Test
	public void heldKeysCountTheDigitsAsDirections() {
		TextDecoder keys = new TextDecoder("");
		// Held keys form a bit set. '2' shares bit 4 with code -1, because releasing -1 clears
		// what '2' set, and -4 and '5' hold bits 3 and 0. clear empties both the held set and the
		// queue.
		keys.keyPressed('2');
		keys.keyPressed(-4);
		keys.keyPressed('5');
		assertEquals(1 << 4 | 1 << 3 | 1, keys.held);
		keys.keyReleased(-1);
		assertEquals(1 << 3 | 1, keys.held);
		keys.clear();
		assertEquals(0, keys.held);
		assertFalse(keys.pending);
	}

	@Test
	public void recolorRewritesThePaletteAndItsCrc() throws Exception {
		byte[] png = ResourceManager.getInstance().getData("armedEnemies.png");
		// Each row is index, red, green, blue, so row {13, 0xAB, 0x36, 13} turns palette entry 13
		// into 0xAB360D.
		Storage.recolor(png, new short[][] { { 13, 0xAB, 0x36, 13 }, { 2, 1, 2, 3 } });
		IndexColorModel palette = (IndexColorModel) ImageIO.read(new ByteArrayInputStream(png)).getColorModel();
		assertEquals(0xAB360D, palette.getRGB(13) & 0xffffff);
		assertEquals(0x010203, palette.getRGB(2) & 0xffffff);
		// Find the PLTE chunk and check its CRC
		DataInputStream chunks = new DataInputStream(new ByteArrayInputStream(png, 8, png.length - 8));
		while (true) {
			int length = chunks.readInt();
			byte[] typeAndData = new byte[4 + length];
			chunks.readFully(typeAndData);
			int crc = chunks.readInt();
			if (new String(typeAndData, 0, 4, "ISO-8859-1").equals("PLTE")) {
				CRC32 expected = new CRC32();
				expected.update(typeAndData);
				assertEquals((int) expected.getValue(), crc);
				return;
			}
		}
	}

	@Test
	public void replaceTakesEveryOccurrence() {
		assertEquals("a\nb\nc", Storage.replace("a\\nb\\nc", "\\n", "\n"));
		assertEquals("plain", Storage.replace("plain", "\\n", "\n"));
	}

	@Test
	public void sinTakesAnyAngle() {
		// Angles are in degrees and results are scaled by 1000. Whole turns are dropped, so 3630
		// (ten turns plus 30) and -330 both give the sine of 30, which is 500.
		int[] angles = { 0, 30, 90, 180, 270, -90, 450, 3630, -330 };
		int[] sines = { 0, 500, 1000, 0, -1000, -1000, 1000, 500, 500 };
		for (int i = 0; i < angles.length; i++) {
			assertEquals("sin " + angles[i], sines[i], Board.sin(angles[i]));
		}
	}

	@Test
	public void lanesAndReach() {
		// Moving near's x from 64 to 65 puts it out of reach. At x 60, y 107 instead of 106 takes
		// it out of both the lane and reach.
		Bullet hero = new Bullet(50, 100, 0, null, 9, 3, 31, 0);
		Bullet near = new Bullet(64, 106, 1, null, 11, 3, 28, 0);
		assertTrue(Board.sameLane(hero, near));
		assertTrue(Board.inReach(hero, near));
		near.x = 65;
		assertFalse(Board.inReach(hero, near));
		near.x = 60;
		near.y = 107;
		assertFalse(Board.sameLane(hero, near));
		assertFalse(Board.inReach(hero, near));
	}
}
