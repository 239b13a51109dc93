/*
 * Checks the start, the menus and the save on one MIDlet that all tests share through the static
 * game field. The name prefixes fix the run order, and each test begins on the screen and cursor
 * where the one before it stopped. Key presses go in through Game, and the menu's private fields
 * are read through reflection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.veldator.sbullet.SBulletMIDlet;

/** The start, the menus and the save, in the order a player meets them, on one running MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	private static SBulletMIDlet game;

	private static int selected() {
		return (Integer) Game.field(game.menuScreen, "selectedItem");
	}

	private static Vector items() {
		return (Vector) Game.field(game.menuScreen, "items");
	}

	@Test
	public void a_startShowsLoadingThenIntroThenMenu() {
		game = Game.start();
		Game.waitFor(() -> GameScreen.display.current instanceof LoadingScreen, 10000);
		Game.waitFor(() -> game.menuScreen != null && GameScreen.display.current == game.menuScreen, 20000);
		// Mode 6 is the intro, which is on screen before any key is pressed.
		assertEquals(6, game.gameMode);
		assertEquals(0, game.sceneIndex);
		// The first page stays up
		Game.sleep(1000);
		assertEquals(0, game.menuScreen.selectedPage);
		assertEquals(0, game.menuScreen.waveState);
		// Scene 0 ends in the wave, then scene 1 comes by itself
		Game.waitFor(() -> game.menuScreen.waveAmplitude > 0, 15000);
		Game.waitFor(() -> game.sceneIndex == 1, 10000);
		Game.press(Game.BACK);
		Game.waitFor(() -> game.gameMode == 0, 2000);
		// Back skips the rest of the intro to the main menu, which has six items.
		assertEquals(6, items().size());
		Game.sleep(2200);
	}

	@Test
	public void b_cursorWraps() {
		Game.press(Game.UP);
		// From item 0, UP wraps to the last of the six items, index 5. Two DOWNs then go 5, 0, 1.
		assertEquals(5, selected());
		Game.press(Game.DOWN, Game.DOWN);
		assertEquals(1, selected());
		Game.press(Game.UP);
		assertEquals(0, selected());
	}

	@Test
	public void c_soundToggles() {
		assertTrue(game.musicEnabled);
		Game.press(Game.DOWN, Game.CONFIRM);
		assertFalse(game.musicEnabled);
		// The cursor is left on item 1, so the later tests count their moves from there.
		assertEquals(Storage.texts[1] + " " + Storage.texts[3], items().elementAt(1));
	}

	@Test
	public void d_highScoresShowFive() {
		Game.press(Game.DOWN, Game.DOWN, Game.CONFIRM);
		assertEquals(5, game.gameMode);
		assertEquals(5, items().size());
		// No game has been played yet, so each of the five rows shows a score of 0.
		assertEquals("1....0", items().elementAt(0));
		Game.press(Game.BACK);
		assertEquals(0, game.gameMode);
	}

	@Test
	public void e_helpPagesTurn() {
		Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.CONFIRM);
		assertEquals(4, game.gameMode);
		assertEquals(4, game.menuScreen.pages.length);
		Game.press(Game.DOWN, Game.DOWN);
		assertEquals(2, game.menuScreen.selectedPage);
		Game.press(Game.UP);
		assertEquals(1, game.menuScreen.selectedPage);
		Game.press(Game.BACK);
		assertEquals(0, game.gameMode);
		// Text wraps with its spaces counted, and a word wider than the width takes one line
		Graphics g = Image.createImage(128, 128).getGraphics();
		assertEquals(14, SBulletMIDlet.smallFont.drawTextBlock("aaa aaa", g, 0, 0, 30, 1));
		assertEquals(14, SBulletMIDlet.smallFont.drawTextBlock("aaaaaaa bb", g, 0, 0, 30, 1));
	}

	@Test
	public void f_creditsTurnAndReturn() {
		Game.press(Game.UP, Game.UP, Game.CONFIRM);
		assertEquals(3, game.gameMode);
		Game.waitFor(() -> game.menuScreen.selectedPage == 1, 4000);
		Game.waitFor(() -> game.gameMode == 0, 8000);
	}

	@Test
	public void g_digitSequenceOpensAllLevels() {
		Game.press('3', '1', '4', '1');
		// The levels stay locked until the sequence is complete, so the last digit alone opens
		// them.
		assertFalse(game.levelsUnlocked);
		Game.press('6');
		assertTrue(game.levelsUnlocked);
		Game.press(Game.CONFIRM);
		assertEquals(1, game.gameMode);
		assertEquals(3, items().size());
	}

	@Test
	public void h_playGoesThroughCharacterSelectToTheStage() {
		Game.press(Game.DOWN, Game.CONFIRM);
		assertEquals(7, game.gameMode);
		assertEquals(1, game.level);
		Game.press(Game.DOWN, Game.CONFIRM);
		// Phase 2 is the stage card, and the second character gives hero type 1 with the other
		// graphics.
		Game.waitFor(() -> game.board != null && game.board.phase == 2, 5000);
		assertEquals(0, game.stage);
		assertTrue(game.useAltGraphics);
		assertEquals(1, SBulletMIDlet.hero.type);
		// Back pauses, and quit returns to the title
		Game.waitFor(() -> game.board.phase == 0, 5000);
		Game.press(Game.BACK);
		Game.waitFor(() -> game.menuScreen != null && game.gameMode == 2, 5000);
		Game.press(Game.UP, Game.CONFIRM);
		Game.waitFor(() -> game.menuScreen != null && game.gameMode == 0, 5000);
		Game.sleep(2200);
	}

	@Test
	public void i_exitSavesAndEnds() {
		Game.press(Game.UP, Game.CONFIRM);
		Game.waitFor(() -> game.state == -1, 2000);
		// Storage.load returns an empty string until the exit has written the record.
		Game.waitFor(() -> !Storage.load("SBSaveDat").equals(""), 5000);
		assertEquals("2;0;0;0;0;0;0;", Storage.load("SBSaveDat"));
	}

	@Test
	public void j_saveIsReadBack() {
		Storage.save("SBSaveDat", "1;900;500;0;0;0;0;");
		// Music is switched on first, so the false that follows can only come from the save.
		game.musicEnabled = true;
		game.loadSave();
		assertEquals(1, game.highestLevel);
		assertEquals(500, game.highScores[1]);
		assertFalse(game.musicEnabled);
	}
}
