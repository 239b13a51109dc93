package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.veldator.sbullet.SBulletMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Spritesheet-backed animation state.
 */
public final class FrameAnimation {

	public Image image;		// Sprite image (sheet)

	/**
	 * Each int packs four unsigned bytes, read with getUnsignedByte at byte index 0 to 3.
	 */
	public int[][] clipRects; // packed per part: source x, source y, width, height
	/**
	 * Each short packs two signed bytes: x at byte 0 and y at byte 1.
	 */
	public short[][] partOffsets; // packed per part: x, y offsets

	// Frame sequences; each frame holds its duration (in 100 ms units), x, y, then part indices
	public byte[][][][] frameData;

	public long         startTime; 	// Animation start time
	public long         lastFrameTime; // Last blink toggle time
	public long         totalDuration; // Total animation duration
	public long[][]     frameDurations; // Start and end time of each frame
	public int 				 frameIndex   = 0; // Current frame pointer
	public int 				 sequenceIndex   = 0; // Frame sequence pointer
	public int 				 animationIndex; // Current animation index
	public boolean 		 looping;
	/**
	 * The starting value 2 draws parts with no blinking.
	 */
	public int 				 state         = 2; // 0 and 1 toggle while blinking; parts are hidden in 1 and 3
	public int 	       offsetX; // Relative x offset for drawings
	public int 	       offsetY; // Relative y offset for drawings
	public int 			     drawMode = 1;   // Drawing mode: 1 draws unflipped, others flipped horizontally

	public FrameAnimation(Image image, int animationIndex,
					boolean looping, int[][] clipRects, short[][] partOffsets,
					byte[][][][] frameData) {
		this.image         = image;
		this.animationIndex   = animationIndex;
		this.looping       = looping;
		this.clipRects     = clipRects;
		this.partOffsets  = partOffsets;
		this.frameData      = frameData;
		computeDurations();
	}

	/**
	 * Pre-computes the start and end time of each frame, in order to know how much time it takes
	 * to cycle through the animation.
	 */
	private final void computeDurations() {
		// Each frame's first byte is its duration in 100 ms steps. Durations 1, 2, 1 give spans
		// [0,100], [100,300] and [300,400], with total 400.
		long   totalDur = 0;
		byte[][] frames = frameData[this.animationIndex][this.sequenceIndex];
		long[][] durations     = new long[frames.length][];
		int f;
		long from;

		for (f = 0; f < frames.length; f++) { // For each frame #i
			from    = totalDur;
			totalDur += frames[f][0] * 100; // Update running total
			durations[f] = new long[] { from, totalDur };
		}
		this.totalDuration   = totalDur;
		this.frameDurations      = durations;
	}

	public final void drawAt(final Graphics g, final long startTimeMillis) {
		drawFrame(g,this.frameIndexAt(startTimeMillis));
	}

	/**
	 * Takes byte n2 (0 is the lowest) of n, as a signed value. The cast to byte keeps only the low
	 * 8 bits.
	 */
	public final static byte getSignedByte(final int n, final int n2) {
		final int n3 = n2 << 3;
		return (byte)((n & 0xFF << n3) >> n3);
	}

	/**
	 * Unsigned form of getSignedByte. The shift fills with zeros, so byte 3 stays in 0 to 255
	 * too.
	 */
	public final static int getUnsignedByte(final int n, final int n2) {
		final int n3 = n2 << 3;
		return (n & 0xFF << n3) >>> n3;
	}

	public final void drawFrame(final Graphics g, final int frameIndex) {
		// -1 comes from frameIndexAt once a non-looping animation has ended; nothing is drawn
		// then.
		if (frameIndex != -1) { // Not done with frame sequence
			final byte[] frame = this.frameData[this.animationIndex][this.sequenceIndex][frameIndex];

			// Draw image parts, those defined after the third byte.
			for (int i = 3; i < frame.length; i++) {
				final byte part = frame[i];
				if (state <= 1) { // Blink
					// While blinking, visibility flips at most every 50 ms. The check runs for
					// each part, so parts of one frame can differ within a call.
					if (System.currentTimeMillis() - lastFrameTime > 50) {
						lastFrameTime = System.currentTimeMillis();
						state         = (state + 1) % 2; // Switch between visible and hidden
					}
				}
				if (state != 3 && state != 1) {
					drawPart(g, part, drawMode, frame[1], frame[2]);
				}
			}
		}
	}

	/**
	 * Draws one sprite part at the given position; any mode other than 1 draws it flipped horizontally.
	 */
	public final void drawPart(final Graphics g, final int part, final int drawMode, final int x, final int y) {
		final int[]   clipRect      = this.clipRects[this.animationIndex];
		final short[] clipPoint      = this.partOffsets[this.animationIndex];
		int screenX;
		if (drawMode == 1) {
			screenX = x + offsetX - getSignedByte(clipPoint[part], 0);
		} else {
			screenX = x + offsetX + getSignedByte(clipPoint[part], 0);
		}
		final int     screenY         = y + offsetY - getSignedByte(clipPoint[part], 1);
		int clipX     = screenX;
		int clipWidth = getUnsignedByte(clipRect[part], 2);
		// Mode 3 moves the clip left by the part width, so the clip ends at screenX, where the
		// flipped part is drawn.
		if (drawMode == 3) {
			clipX -= getUnsignedByte(clipRect[part], 2);
			clipX++;
		}
		// Keep the clip within the screen width
		if (clipX+clipWidth>SBulletMIDlet.screenWidth) {
			clipWidth = SBulletMIDlet.screenWidth-clipX;
		}
		g.setClip(clipX,screenY,clipWidth,getUnsignedByte(clipRect[part], 3));
		if (drawMode == 1) {
			g.drawImage(image, screenX - getUnsignedByte(clipRect[part], 0), screenY - getUnsignedByte(clipRect[part], 1), 0);
			return;
		}
		DirectUtils.getDirectGraphics(g).drawImage(image, screenX + getUnsignedByte(clipRect[part], 0), screenY - getUnsignedByte(clipRect[part], 1),
				Graphics.TOP | Graphics.RIGHT, DirectGraphics.FLIP_HORIZONTAL);
	}

	/**
	 * Changing sequence restarts its timing, so it plays from the first frame.
	 */
	public final void setSequence(final int sequenceIndex, final int drawMode) {
		this.sequenceIndex   = sequenceIndex;
		this.drawMode = drawMode;
		this.resetTimer();
		computeDurations(); // Re-compute durations
		lastFrameTime = System.currentTimeMillis();
	}

	public final void resetTimer() {
		startTime     = System.currentTimeMillis();
	}

	/**
	 * Returns the index of the frame showing ms after startTime. Time past the end wraps when
	 * looping. A frame's end time counts as inside it: at 100 ms with spans [0,100], [100,300] the
	 * result is 0.
	 */
	public final int frameIndexAt(final long ms) {
		long   elapsed = ms - startTime;
		if (elapsed > totalDuration) {
			if (!looping) { // Done
				return -1;
			}
			// A looping animation whose frames all have zero duration makes totalDuration 0, and
			// this modulo throws ArithmeticException.
			elapsed %= totalDuration;
		}

		frameIndex = 0;
		while (elapsed > frameDurations[frameIndex][1]) {
			frameIndex++;
		}

		return frameIndex;
	}

}
