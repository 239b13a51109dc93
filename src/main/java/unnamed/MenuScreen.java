/*
 * Runs every non-gameplay screen (main menu, level select, pause menu, high scores, credits, paged
 * text, cutscenes, character choice and end screen), with the screen chosen by midlet.gameMode.
 * reset() rebuilds the item list, text pages and backdrop image for the current mode. runLoop()
 * then polls until running is cleared: it steps the wave effect, drains queued keys through
 * handleInput, auto-advances credit and cutscene pages, and repaints so paint() draws the mode. A
 * selection either sets a new gameMode and calls reset(), or sets midlet.state and clears running
 * to hand control back. selectedItem, selectedPage, pages and waveState are shared across these
 * paths.
 */
package unnamed;

import com.veldator.sbullet.SBulletMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen extends GameScreen {
    // Sprite data in the layout used by FrameAnimation (packed clip rects, part offsets, frame sequences)
		public static final int[][] clipRects = {
											{ 67829760, 51053824, 16843011 }
									  };

    public static final int soundIconY    = SBulletMIDlet.screenHeight - 10; //y position for sound icon
    public static final int leftArrowX    = SBulletMIDlet.screenWidth  - 13; //x position for left arrow/icon
    public static final int rightArrowX	= SBulletMIDlet.screenWidth - 13; //x position for right arrow/icon
    public static final int rightIconY	= SBulletMIDlet.screenHeight - 10; //y position for right arrow/icon
    public static final int arrowY			= SBulletMIDlet.screenHeight - 10; //y position for arrow/icons
    /**
     * Half the screen width minus 4 places the 7-pixel-wide arrow clip near the centre; for
     * example, a 128-pixel screen gives 60, so the arrow spans columns 60 to 66.
     */
    public static final int leftArrowClipX = (SBulletMIDlet.screenWidth >>1) -4; //left arrow clip x
    public static final int rightArrowClipX  = (SBulletMIDlet.screenWidth >>1) -4; //right arrow clip x
    public static final int arrowClipY		= SBulletMIDlet.screenHeight-15; //arrow clip y
    public static final int captionWidth 			= SBulletMIDlet.screenWidth - 60; //caption text width
    public static final int textWidth 		= SBulletMIDlet.screenWidth - 40; //page text width
    public static final int creditsWidth 	= SBulletMIDlet.screenWidth - 40; //auto-advancing page text width

public static final short[][] partOffsets = {
	{ 0x0000,0x0000,0x0000 }
};

public static final byte[][][][] frameData = {
	{
		{ {1,0,0,1}, {2,0,0,0}, {1,0,0,1}, {40,0,0,2} }
	},
};

    // Digit sequence that enables the hidden option on the main menu
    private static final int[] keyPattern = {
        3, 1,
        4, 1,
        6
    };

    /**
     * Owning midlet; mode, music, level, score and unlock flags are all read and written through
     * it.
     */
    private final SBulletMIDlet midlet;
    /**
     * Index into pages. paint reads pages[selectedPage] in modes 3, 4, 6 and 8, so it must stay
     * below pages.length whenever those modes are drawn.
     */
    public int selectedPage;
    public String[] pages;
    /**
     * Number of leading keyPattern digits matched so far.
     */
    public int keyIndex = 0;
    /**
     * Once true, reset() in mode 0 no longer brings back the title image.
     */
    private boolean splashDone = false;
    private int imageY;
    private int imageX;
    /**
     * Loop flag for runLoop. Selections that leave the menu clear it, and paint then draws only
     * the loading screen.
     */
    private boolean running = true;
    private int selectedItem = 0;
    private Vector items;
    /**
     * Set when a cutscene is left or the last scene ends. For 2000 ms afterwards the main menu
     * discards input and paint shows only the image.
     */
    private long lastTimeMillis;
    /**
     * Time the current page began; used by credits (3000 ms per page) and cutscenes (5000 ms per
     * page).
     */
    private long pageTimeMillis;
    /**
     * Backdrop drawn by paint. Modes 3 and 4 do not set it, so it keeps whatever the previous mode
     * left.
     */
    private Image image = null;
    /**
     * Moves by 10 on each 150 ms wave tick and wraps at 360.
     */
    public int waveAngle     = 0; // wave angle
    /**
     * Grows by 1 per tick up to 15, then shrinks back to 0.
     */
    public int waveAmplitude = 0; // wave amplitude
    public int waveState     = 0; // 0: wave idle, 1: wave increase, -1: wave decrease

    /**
     * reset() runs at once, so the midlet's mode, strings and images must already be set up.
     */
    public MenuScreen(SBulletMIDlet midlet) {
        this.midlet = midlet;
        reset();
    }

    /**
     * Also restarts music when it is enabled, using the cutscene track in mode 6 and the menu
     * track otherwise.
     */
    public final void reset() {
        if (midlet.musicEnabled) {
            if (midlet.gameMode == 6) {
                midlet.playMusic(midlet.cutSceneMusicId);
            } else {
                midlet.playMusic(midlet.menuMusicId);
            }
        }

        // Raising highestLevel to 2 must happen before buildMenu, so the level list already shows
        // the unlocked entries.
        if (midlet.gameMode == 1 && midlet.levelsUnlocked) {
            midlet.highestLevel = 2;
        }

        selectedPage = 0;
        selectedItem = 0;
        // A new Vector on each call keeps entries from one mode out of the next mode's list.
        items = new Vector();
        buildMenu(midlet.gameMode);

        switch (midlet.gameMode) {
            case 0:  //  Main menu
                {
                    // The title stays only until paint swaps in the menu background and sets
                    // splashDone.
                    if (!splashDone) {
                        imageY = 22;
                        imageX = 22;
                        image = midlet.titleImage;
                    }

                    break;
                }
            case 1:
            case 2:
            case 7:
                {
                    imageY = 0;
                    imageX = 0;
                    image = midlet.menuBkgImage;
                    break;
                }
            case 3:
                {
                    selectedPage = 0;
                    pageTimeMillis = System.currentTimeMillis();
                    // The credits text goes through Storage.replace for the \n and \t markers and
                    // is then split on tabs. Each non-empty piece becomes one page, which
                    // updateCredits holds for 3000 ms.
                    splitText(Storage.replace(Storage.replace(Storage.strings[13], "\\n", "\n"),"\\t","\t"), '\t');
                    break;
                }
            case 4:
                {
                    // Same split as the credits, but these pages are turned by hand with the up
                    // and down keys.
                    splitText(Storage.replace(Storage.replace(Storage.strings[20], "\\n", "\n"),"\\t","\t"), '\t');
                    break;
                }
            case 6:
                {
                    pageTimeMillis = System.currentTimeMillis();
                    // The cutscene text is chosen by sceneIndex (strings 14 to 19 for scenes 0
                    // to 5) and split into one page per line.
                    splitText(Storage.replace(Storage.strings[14 + midlet.sceneIndex], "\\n", "\n"), '\n');

                    // A sceneIndex outside 0 to 5 leaves image and position from the previous
                    // screen.
                    switch (midlet.sceneIndex) {
                        case 0:
                            {
                                imageX = 50;
                                imageY = 22;
                                image = midlet.introImages[0];
                                break;
                            }
                        case 1:
                            {
                                imageX = 20;
                                imageY = 0;
                                image = midlet.introImages[1];
                                break;
                            }
                        case 2:
                            {
                                imageX = 20;
                                imageY = 0;
                                image = midlet.introImages[2];
                                break;
                            }
                        case 3:
                            {
                                imageX = 20;
                                imageY = 0;
                                image = midlet.introImages[3];
                                break;
                            }
                        case 4:
                            {
                                imageX = 50;
                                imageY = 22;
                                image = midlet.introImages[0];
                                break;
                            }
                        case 5:
                            {
                                imageX = 42;
                                imageY = 0;
                                image = midlet.introImages[4];
                                break;
                            }
                    }
                    break;
                }
            case 8:
                {
                    // The end text is string 27 or 28 chosen by noLifeLost, then string 32, ": ",
                    // the score and string 33, joined with line breaks. Each non-empty line
                    // becomes one page, advanced by selectItem.
                    String s;
                    if (midlet.noLifeLost) {
                        s = Storage.replace(Storage.strings[27], "\\n", "\n")
                          + "\n"
                          + Storage.replace(Storage.strings[32], "\\n", "\n")
                          + ": "
                          + midlet.score
                          + "\n"
                          + Storage.replace(Storage.strings[33], "\\n", "\n");
                    } else {
                        s=Storage.replace(Storage.strings[28], "\\n", "\n")
                          + "\n"
                          + Storage.replace(Storage.strings[32], "\\n", "\n")
                          + ": "
                          + midlet.score
                          + "\n"
                          + Storage.replace(Storage.strings[33], "\\n", "\n");
                    }
                    splitText(s,'\n');

                    imageX = 20;
                    imageY = 0;
                    image = midlet.finishImage;
                    break;
                }
        }
    }

    /**
     * Resumes the midlet when the screen is shown.
     */
    public final void showNotify() {
        midlet.resume();
    }

    /**
     * Pauses the midlet when the screen is hidden.
     */
    public final void hideNotify() {
        midlet.pause();
    }

    /**
     * Makes two passes with identical stepping: the first counts non-empty pieces to size pages,
     * the second fills it. Leading, trailing and doubled separators produce no page. For
     * "a\n\nb\n" split on '\n', the count is 2 and pages is {"a", "b"}. An empty text gives a
     * zero-length array.
     */
    public final void splitText(final String text, final char separator) {
        int i = 0;
        int count = 0;
        int index = 0;

        // First pass: count the non-empty parts
        while (index < text.length()) {
            index = text.indexOf(separator, i);
            // Skip consecutive separators
            for (; index == i; i++, index = text.indexOf(separator, i)) {
            }

            // With no later separator, the last piece runs to the end of the text.
            if (index < 0) {
                index = text.length();
            }

            if (index > i) {
                count++;
            }
            // Steps past the separator. Once index has reached the text length, the outer loop
            // ends.
            i = index + 1;
        }

        // This pass must skip exactly what the first pass skipped, or page would run past count.
        pages = new String[count];
        int page = 0;
        i = 0;
        index = 0;

        // Second pass: store the parts
        while (index < text.length()) {
            index = text.indexOf(separator, i);
            for (; index == i; i++, index = text.indexOf(separator, i)) {
            }

            if (index < 0) {
                index = text.length();
            }

            if (index > i) {
                pages[page] = text.substring(i, index);
                page++;
            }
            i = index + 1;
        }
    }

    /**
     * Builds the label from string 1, a space, and string 2 or 3 depending on musicEnabled.
     * toggleSound calls reset, which rebuilds this label, so it always matches the current
     * setting.
     */
    private void addSoundItem() {
        final StringBuffer buf = new StringBuffer(Storage.strings[1]);
        buf.append(" ");
        if (midlet.musicEnabled) {
            buf.append(Storage.strings[2]);
        } else {
            buf.append(Storage.strings[3]);
        }

        items.addElement(buf.toString());
    }

    /**
     * Appends the selectable entries for midlet.gameMode to items. Modes 3, 4, 6 and 8 add none,
     * so their list stays empty.
     */
    public final void buildMenu(final int mode) {
        switch (midlet.gameMode) {
            //  Main menu
            case 0:
                {
                    items.addElement(Storage.strings[0]);
                    addSoundItem();
                    items.addElement(Storage.strings[4]);
                    items.addElement(Storage.strings[5]);
                    items.addElement(Storage.strings[6]);
                    items.addElement(Storage.strings[7]);
                    break;
                }
            case 1:
                {
                    int i = 0;

                    // Inclusive bound: highestLevel 2 yields three level entries, strings 8 to 10.
                    while (i <= midlet.highestLevel) {
                        items.addElement(Storage.strings[8 + i]); //  Level select items
                        ++i;
                    }
                    break;
                }
            case 2:
                {
                    items.addElement(Storage.strings[12]);
                    addSoundItem();
                    items.addElement(Storage.strings[7]);
                    return;
                }
            case 5:
                {
                    for (int j = 0; j < 5; ++j) {
                        // Each line is the rank, four dots and the score; for example, j = 0 with
                        // a score of 500 gives "1....500". highScores needs at least five entries.
                        items.addElement(new StringBuffer().append(j + 1).append("....").append(midlet.highScores[j]).toString());
                    }
                    break;
                }
            case 7:
                {
                    items.addElement(Storage.strings[22]);
                    items.addElement(Storage.strings[23]);
                    break;
                }
        }
    }

    /**
     * Only queues the key with textCodec. It takes effect when runLoop next calls handleInput.
     */
    public final void keyPressed(final int keyCode) {
        SBulletMIDlet.textCodec.keyPressed(keyCode);
    }

    /**
     * In mode 0, keys that arrive within 2000 ms of lastTimeMillis are thrown away by clear().
     * Otherwise every pending char is drained, and only chars read while textCodec.mode is 0 are
     * acted on.
     */
    public final void handleInput() {
        if (midlet.gameMode == 0 && System.currentTimeMillis() - lastTimeMillis < 2000L) {
            SBulletMIDlet.textCodec.clear();
        } else {
            while (SBulletMIDlet.textCodec.pending) {
                final char nextChar = SBulletMIDlet.textCodec.nextChar();

                switch (SBulletMIDlet.textCodec.mode) {
                    case 0:
                        {
                            switch (nextChar) {
                                // Codes 0 and 2 and the digit '5' all choose the highlighted
                                // entry.
                                case 0:
                                case 2:
                                case '5':
                                    {
                                        selectItem();
                                        break;
                                    }
                                case 1:
                                    {
                                        // Back is ignored on the main menu, the pause menu and the
                                        // character choice. Leaving a cutscene restarts the splash
                                        // timer.
                                        if (midlet.gameMode != 0 && midlet.gameMode != 2 && midlet.gameMode != 7) {
                                            if (midlet.gameMode == 6) {
                                              lastTimeMillis = System.currentTimeMillis();
                                            }

                                            midlet.gameMode = 0;
                                            reset();
                                        }
                                        break;
                                    }
                                case 4:
                                case 5:
                                case '2':
                                    {
                                        // In mode 4 this key turns back a page until page 0 is
                                        // reached, and only then moves the item. Otherwise
                                        // selection wraps: with six main-menu items, moving up
                                        // from 0 lands on 5.
                                        if (midlet.gameMode == 4 && selectedPage > 0) {
                                            --selectedPage;
                                            break;
                                        }

                                        --selectedItem;
                                        if (selectedItem < 0) {
                                            selectedItem = items.size() - 1;
                                        }
                                        break;
                                    }
                                case 6:
                                case '8':
                                    {
                                        // Mirror of the up key. The last item wraps to 0, and in
                                        // mode 4 pages are turned first.
                                        if (midlet.gameMode == 4 && selectedPage < pages.length - 1) {
                                            ++selectedPage;
                                            break;
                                        }

                                        ++selectedItem;
                                        if (selectedItem >= items.size()) {
                                            selectedItem = 0;
                                        }
                                        break;
                                    }
                                case '1':
                                case '3':
                                case '4':
                                case '6':
                                    {
                                        // Only counts while levels are still locked and the main
                                        // menu is showing. nextChar - 48 turns '3' into 3. Typing
                                        // 3, 1, 4, 1, 6 brings keyIndex to 5 and unlocks levels,
                                        // and the guard then stops any further indexing. A wrong
                                        // digit sends keyIndex back to 0 without counting itself
                                        // as a new start.
                                        if (!midlet.levelsUnlocked && midlet.gameMode == 0) {
                                            if (keyPattern[keyIndex] == nextChar - 48) {
                                                keyIndex++;
                                                if (keyIndex == keyPattern.length) {
                                                  midlet.levelsUnlocked = true;
                                                }
                                            } else {
                                                keyIndex = 0;
                                            }
                                        }
                                        break;
                                    }
                                default:
                                    break;
                            }
                            break;
                        }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * reset() at the end rebuilds the sound item, so its label shows the new state.
     */
    public final void toggleSound() {
        midlet.musicEnabled = !midlet.musicEnabled;
        if (midlet.musicEnabled) {
            midlet.playMusic(midlet.menuMusicId);
        } else {
            SoundManager.getInstance().stopAll();
        }
        reset();
    }

    /**
     * Ignored while a wave is running. Every accepted selection ends by setting selectedItem to 0,
     * so the next list starts at its top entry.
     */
    public final void selectItem() {
        if (waveState == 0) {
            switch (midlet.gameMode) {
                case 2:
                    {
                        switch (selectedItem) {
                            case 0:  // Continue
                                {
                                    // Continue clears loadAll and sets state 2. Quit sets loadAll
                                    // and state 6. Both end runLoop.
                                    midlet.loadAll = false;
                                    midlet.state = 2;
                                    running = false;
                                    break;
                                }
                            case 1:
                                {
                                    toggleSound();
                                    break;
                                }
                            case 2: // Quit to the title
                                {
                                    midlet.loadAll = true;
                                    midlet.state = 6;
                                    running = false;
                                    break;
                                }
                            default:
                                {
                                    break;
                                }
                        }
                        break;
                    }
                case 0:
                    {
                        switch (selectedItem) {
                        case 0:
                            {
                                midlet.gameMode = 1;
                                reset();
                                break;
                            }
						case 1:
							{
                                toggleSound();
                                break;
                            }
                            case 2:
                            {
                                midlet.gameMode = 5;
                                reset();
                                break;
                            }
                            case 3:
                            {
                                midlet.gameMode = 4;
                                reset();
                                break;
                            }
                            case 4:
							{
                                midlet.gameMode = 3;
                                reset();
                                break;
                            }
							case 5:
                            {
                                // The last main-menu entry sets state -1 and ends runLoop.
                                midlet.state = -1;
                                running = false;
                                break;
                            }
							default:
                                break;
                        }
                        break;
                    }
                case 1:
                    {
                        midlet.gameMode = 7;
                        // The chosen list index is the level; stage -1 is passed on before the
                        // character choice (mode 7).
                        midlet.level = selectedItem;
                        midlet.stage = -1;
                        reset();
                        break;
                    }
                case 5:
                    {
                        midlet.gameMode = 0;
                        reset();
                        break;
                    }
                case 6:
                    {
                        advancePage();
                        break;
                    }
                case 7:
                    {
                        // Entry 0 clears useAltGraphics and any other entry sets it. The stage
                        // then advances and runLoop ends.
                        if (selectedItem == 0) {
                            midlet.useAltGraphics = false;
                        } else {
                            midlet.useAltGraphics = true;
                        }
                        midlet.advanceStage();
                        running = false;
                        break;
                    }
                case 8:
                    {
                        // Each press shows the next end page. Passing the last one sets state 7
                        // and leaves the loop.
                        ++selectedPage;
                        if (selectedPage < pages.length) {
                          break;
                        }
                        midlet.state = 7;
                        running = false;
                        break;
                    }
            }
            selectedItem = 0;
        }
    }

    /**
     * On scenes 0 and 3 the last page does not turn; the wave starts instead, and runLoop calls
     * advanceFrame once the amplitude reaches 15. In every other case the page turns at once.
     */
    public final void advancePage() {
        if (waveState == 0) {
            if ((midlet.sceneIndex == 0 || midlet.sceneIndex == 3) && selectedPage == pages.length - 1) {
                waveState = 1;
                return;
            }
        }

        advanceFrame();
    }

    /**
     * Passing the last page moves to the next scene, and reset() loads its text and image. For
     * example, leaving the last page of scene 5 makes sceneIndex 6, which returns to the main menu
     * and starts the 2000 ms splash window.
     */
    private void advanceFrame() {
        selectedPage++;
        if (selectedPage >= pages.length) {
            midlet.sceneIndex++;
            if (midlet.sceneIndex > 5) {
                midlet.gameMode   = 0;
                lastTimeMillis = System.currentTimeMillis();
            }
            reset();
        }
    }

    /**
     * Entries are 10 px apart, starting at y 40 in modes 0 and 5 and at y 60 otherwise. The six
     * main-menu entries therefore sit at y 40 to 90, with the selected one in the red font.
     */
    public final void drawMenu(final Graphics g) {
        int y = 60;

        if (midlet.gameMode == 0 || midlet.gameMode == 5) {
            y = 40;
        }

        for (int i = 0; i < items.size(); ++i) {
            Font font = SBulletMIDlet.smallFont;

            if (i == selectedItem) {
                font = SBulletMIDlet.smallFontRed;
            }

            font.drawTextBlock((String)items.elementAt(i), g, 0, y, SBulletMIDlet.screenWidth, 1);
            y += 10;
        }
    }

    public final void drawEyes(final Graphics g) {
        midlet.eyeSprite.drawAt(g, System.currentTimeMillis());
    }

    /**
     * Returns true while the current page is less than 3000 ms old. After that it restarts the
     * timer, steps the page and returns false once the last page is passed, which sends runLoop
     * back to the main menu.
     */
    public final boolean updateCredits() {
        if (System.currentTimeMillis() - pageTimeMillis < 3000L) {
            return true;
        }
        pageTimeMillis = System.currentTimeMillis();
        selectedPage++;
        return selectedPage < pages.length;
    }


    /**
     * Each icon is an 11 by 9 clip over buttonsImage. The sound icon uses the sheet column at 0,
     * while the left and right icons shift the sheet by 10 and 22 pixels to show the cells
     * starting there.
     */
    public final void drawSoundIcon(final Graphics g) {
        g.setClip(2, soundIconY, 11, 9);
        g.drawImage(midlet.buttonsImage, 2, soundIconY, 0);
    }

    public final void drawLeftIcon(final Graphics g) {
        g.setClip(leftArrowX, arrowY, 11, 9);
        g.drawImage(midlet.buttonsImage, leftArrowX - 10, arrowY, 0);
    }

    public final void drawRightIcon(final Graphics g) {
        g.setClip(rightArrowX, rightIconY, 11, 9);
        g.drawImage(midlet.buttonsImage, rightArrowX -22, rightIconY, 0);
    }

    /**
     * Arrows are 7 by 4 clips over arrowsImage. The left arrow shifts the sheet by 7 pixels; the
     * right arrow shows the cell at column 0.
     */
    public final void drawLeftArrow(final Graphics g) {
        g.setClip(leftArrowClipX, 10, 7, 4);
        g.drawImage(midlet.arrowsImage, leftArrowClipX - 7, 10, 0);
    }

    public final void drawRightArrow(final Graphics g) {
        g.setClip(rightArrowClipX, arrowClipY, 7, 4);
        g.drawImage(midlet.arrowsImage, rightArrowClipX, arrowClipY, 0);
    }

    /**
     * A left arrow appears when an earlier page exists, and a right arrow when a later one does.
     */
    public final void drawArrows(final Graphics g) {
        if (selectedPage > 0) {
            drawLeftArrow(g);
        }

        if (selectedPage < pages.length - 1) {
            drawRightArrow(g);
        }
    }

    // Draws the image in horizontal slices, each shifted by a sine wave
    public static final void drawWave(final Graphics g, final Image image, final int x, final int y, final int sliceHeight, final int angle, final int amplitude, final int frequency) {
        // Saved because every slice replaces the clip; it is restored after the loop.
        final int[] clip = { g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() };

        for (int i = 0; i < image.getHeight(); i += sliceHeight) {
            // The position is worked at 1000 times scale: the sine term times amplitude is added
            // to x * 1000 and the sum divided by 1000. The argument grows with both the row and
            // angle, so the shift varies down the image and from tick to tick.
            final int sliceX = (x * 1000 + Board.sin((i + angle) * frequency) * amplitude) / 1000;

            // Each slice is a clip band of sliceHeight rows. The whole image is drawn under it, so
            // only that band shows, shifted sideways.
            g.setClip(sliceX, y + i, image.getWidth(), sliceHeight);

            // Drawn at y rather than y + i, so each band shows the image's own rows for that band.
            g.drawImage(image, sliceX, y, Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    /**
     * Draws the current gameMode on a black background.
     */
    public final void paint(final Graphics g) {
        // Once a selection ends the loop, the loading line is drawn instead of the menu.
        if (!running) { // All done, go back to main game loop
            SBulletMIDlet.drawLoading(g);
            return;
        }

        fillBackground(g, 0);

        switch (midlet.gameMode) {
            //  Main menu
            case 0:
            case 7:
            case 2:
                {
                    g.drawImage(image, imageX, imageY, 0);

                    // For 2000 ms after lastTimeMillis the main menu shows only its image. After
                    // that the menu background is swapped in once, and the menu, eyes and sound
                    // icon are drawn.
                    if (midlet.gameMode != 0 || System.currentTimeMillis() - lastTimeMillis > 2000L) {
                        if (!splashDone) {
                            imageY = 0;
                            imageX = 0;
                            image = midlet.menuBkgImage;
                            splashDone = true;
                        }

                        if (midlet.gameMode == 7) {
                            final String string = Storage.replace(Storage.strings[21], "\\n", "\n");
                            SBulletMIDlet.smallFont.drawTextBlock(string, g, 30, 40, captionWidth, 1);
                        }

                        drawMenu(g);
                        drawEyes(g);
                        drawSoundIcon(g);
                    }
                    break;
                }
            case 1:
            case 5:
                {
                    g.drawImage(image, imageX, imageY, 0);
                    drawMenu(g);
                    drawEyes(g);
                    drawLeftIcon(g);

                    if (midlet.gameMode == 1) {
                        drawSoundIcon(g);
                    }
                    break;
                }
            case 3:
                {
                    // Credits pages have no arrows because they turn themselves.
                    SBulletMIDlet.smallFont.drawTextBlock(pages[selectedPage], g, 20, 50, creditsWidth, 1);
                    drawLeftIcon(g);
                    break;
                }
            case 4:
                {
                    SBulletMIDlet.smallFont.drawTextBlock(pages[selectedPage], g, 20, 20, textWidth, 1);
                    drawArrows(g);
                    drawLeftIcon(g);
                    break;
                }
            case 6:
            case 8:
                {
                    int y = 70;

                    // End-screen text starts 20 px higher than cutscene text.
                    if (midlet.gameMode == 8) {
                        y -= 20;
                    }

                    SBulletMIDlet.smallFont.drawTextBlock(pages[selectedPage], g, 20, y, textWidth, 1);

                    // Skips the picture when no image has been set yet.
                    if (image != null) {
                        if (waveState != 0) {
                            drawWave(g, image, imageX, imageY, 3, waveAngle, waveAmplitude, 10);
                        } else {
                            g.drawImage(image, imageX, imageY, 0);
                        }
                    }

                    drawSoundIcon(g);
                    drawRightIcon(g);
                    break;
                }
        }
    }


    /**
     * Blocks until running is cleared, passing through the loop about every 10 ms. A wave tick
     * runs every 150 ms: a rising wave reaches 15 after 15 ticks, about 2.25 s. On scenes 0 and 3
     * it then falls while the page turns, so the picture settles over the next 15 ticks.
     */
    public final void runLoop() {
        long pageTime = System.currentTimeMillis();

        running = true;
        while (running) {
            // Update wave
            if (waveState != 0) {
                if (System.currentTimeMillis() - pageTime >= 150) {
                    pageTime    = System.currentTimeMillis();

                    waveAngle = (waveAngle + 10) % 360; // 360 degrees
                    if (waveState == 1) { // Increase
                        waveAmplitude++;
                        if (waveAmplitude >= 15) {
                            // advanceFrame may already have loaded the next scene, so the falling
                            // half of the wave plays on the new image.
                            if (midlet.sceneIndex == 0 || midlet.sceneIndex == 3) {
                                waveState = -1;
                                advanceFrame(); // Advance
                            } else {
                                waveState = 0; // Done
                            }
                        }
                    } else {              // Decrease
                        waveAmplitude--;
                        if (waveAmplitude <= 0) {
                            waveState = 0; // Done
                        }
                    }
                }
            }

            // Update input
            handleInput();

            // Auto-advance pages
            if (midlet.gameMode == 3) {
                if (!updateCredits()) {
                    midlet.gameMode = 0;
                    reset();
                }
            } else if (midlet.gameMode == 6) {
                // While a wave runs, the cutscene timer is held at now so no page turns. Otherwise
                // a page turns after 5000 ms.
                if (waveState != 0) {
                    pageTimeMillis = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - pageTimeMillis >= 5000) {
                    advancePage();
                    pageTimeMillis = System.currentTimeMillis();
                }
            }

            // serviceRepaints makes the queued paint finish before the thread sleeps.
            requestRepaint();
            display.serviceRepaints();

            try {
                Thread.sleep(10);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }

    }
}
