/*
 * Drives one shared MIDlet through a run of play, with the tests run in name order so each starts
 * from the screen and stage the one before left. Test a creates the game and starts the first
 * stage; later tests press keys through Game, write fields of the game, its board and its hero
 * directly, and wait on board phases and game modes. startStage leads from the title menu into a
 * chosen level and stage, and endingShows plays to an ending, checks its text and returns to the
 * title. Lives and kills set for a check are put back so the next test sees a normal state.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.veldator.sbullet.SBulletMIDlet;

/** Stages, lives, the pause, stage clears and the endings, and the rules of play they rest on, on one running MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
	/**
	 * Set only in test a, and every later test reuses it, so running any other test alone finds it
	 * null.
	 */
	private static SBulletMIDlet game;

	/**
	 * Needs the title menu (mode 0) and presses DOWN once per level, so level 0 takes the first
	 * entry. Stage is written as one below the request just before the final confirm
	 * (startStage(0, 0) writes -1), and the call returns once the board shows phase 2.
	 */
	private static void startStage(int level, int stage) {
		Game.waitFor(() -> game.menuScreen != null && game.gameMode == 0, 10000);
		Game.sleep(2200);
		Game.press(Game.CONFIRM);
		for (int i = 0; i < level; i++) {
			Game.press(Game.DOWN);
		}
		Game.press(Game.CONFIRM);
		game.stage = stage - 1;
		Game.press(Game.CONFIRM);
		Game.waitFor(() -> game.board != null && game.board.phase == 2, 5000);
	}

	@Test
	public void a_wavesWaitForAFreeSlotTheViewForTheEnemyAndPickupsAreTaken() {
		game = Game.atMenu();
		Game.press('3', '1', '4', '1', '6');
		startStage(0, 0);
		// The card shows for three seconds without ticks: step the board here
		Board board = game.board;
		// A tile row scrolled past a whole tile keeps the rest of its scroll
		board.rowScroll[0] = (byte) (-game.tileWidths[0] - 1);
		game.gameScene.drawTiles(Image.createImage(128, 128).getGraphics());
		// With tile width w, a scroll of -w-1 comes back as -1: one whole tile is dropped and the
		// extra pixel remains.
		assertEquals(-1, board.rowScroll[0]);
		// With every pool slot taken, the tick has nowhere to spawn, so spawnCount stays 0.
		for (ActorSprite slot : game.actorPool) {
			slot.type = 3;
		}
		board.tick();
		assertEquals(0, game.spawnCount);
		// Freeing slot 2 lets the next tick spawn into it, and that sprite heads the chain at
		// state 1.
		game.actorPool[2].type = -1;
		board.tick();
		assertEquals(1, game.spawnCount);
		assertSame(game.actorPool[2], SBulletMIDlet.firstSprite);
		assertEquals(1, SBulletMIDlet.firstSprite.state);
		// Clears every slot but the spawned one, so the following ticks see only it.
		for (ActorSprite slot : game.actorPool) {
			slot.type = slot == game.actorPool[2] ? slot.type : -1;
		}
		SBulletMIDlet.hero.x = 100;
		// With no kill yet the view holds at 0 even with the hero at x 100. One kill lets a tick
		// scroll 2 and shift the hero back by the same 2, to 98.
		board.tick();
		assertEquals(0, SBulletMIDlet.scrollX);
		SBulletMIDlet.kills = 1;
		board.tick();
		assertEquals(2, SBulletMIDlet.scrollX);
		assertEquals(98, SBulletMIDlet.hero.x);
		SBulletMIDlet.kills = 0;
		// Walking over a type 15 pickup gives a life and takes the pickup away
		Bullet life = SBulletMIDlet.firstSprite;
		// Walks the chain from firstSprite, so a stage with no type 15 sprite would reach a null
		// next.
		while (life.type != 15) {
			life = life.next;
		}
		SBulletMIDlet.hero.x = life.x;
		SBulletMIDlet.hero.y = life.y;
		board.tick();
		assertEquals(4, SBulletMIDlet.hero.lives);
		assertFalse(game.spriteList.contains(life));
		// Lives go back to 3 so test d can expect 2 after one loss.
		SBulletMIDlet.hero.lives = 3;
	}

	@Test
	public void b_stagePlays() {
		// Phase 0 follows the card, and holding LEFT for 300 ms must both move the hero left and
		// set direction 3.
		Game.waitFor(() -> game.board.phase == 0, 5000);
		int x = SBulletMIDlet.hero.x;
		Game.hold(Game.LEFT, 300);
		assertTrue(SBulletMIDlet.hero.x < x);
		assertEquals(3, ((ActorSprite) SBulletMIDlet.hero).direction);
		// The wolf fights back, and the hunter's shots score
		Game.waitFor(() -> SBulletMIDlet.hero.health < Board.maxHealth[0][0], 20000);
		Game.playUntil(() -> game.score > 0, 20000);
		Game.playUntil(() -> SBulletMIDlet.kills == 1, 30000);
		assertNotEquals(0, game.goBlinkTime);
		Game.playUntil(() -> SBulletMIDlet.scrollX > 40, 10000);
		// The floor offset is the scroll modulo the floor width: a floor 32 wide and a scroll of
		// 41 give 9.
		assertEquals(SBulletMIDlet.scrollX % game.floorWidth, game.floorOffset);
	}

	@Test
	public void c_pauseContinuesWhereItStood() {
		// BACK in play opens the pause menu, mode 2, and DOWN, CONFIRM there flips musicEnabled. A
		// further CONFIRM resumes, and the same hero object, an unchanged spawn count and a scroll
		// no lower than before show the stage went on rather than restarting.
		ActorSprite hero = SBulletMIDlet.hero;
		Game.press(Game.BACK);
		Game.waitFor(() -> game.menuScreen != null && game.gameMode == 2, 5000);
		int scroll = SBulletMIDlet.scrollX, spawned = game.spawnCount;
		boolean music = game.musicEnabled;
		Game.press(Game.DOWN, Game.CONFIRM);
		assertEquals(!music, game.musicEnabled);
		Game.press(Game.CONFIRM);
		Game.waitFor(() -> game.board != null && game.board.phase == 0, 5000);
		assertSame(hero, SBulletMIDlet.hero);
		assertEquals(spawned, game.spawnCount);
		assertTrue(SBulletMIDlet.scrollX >= scroll);
	}

	@Test
	public void ca_hidingTheCanvasInPlayOpensThePauseMenu() {
		// Putting another Displayable in front pauses the board within 1.5 s. Bringing
		// GameScreen.display back shows the pause menu, and CONFIRM resumes play for the next
		// test.
		Display display = Display.getDisplay(game);
		Board board = game.board;
		display.setCurrent(new Form("elsewhere"));
		Game.sleep(1500);
		assertTrue(board.paused);
		display.setCurrent(GameScreen.display);
		Game.waitFor(() -> game.menuScreen != null && game.gameMode == 2, 5000);
		Game.press(Game.CONFIRM);
		Game.waitFor(() -> game.board != null && game.board.phase == 0, 5000);
	}

	@Test
	public void d_lostLifeShowsTheMessageThenTheCard() {
		// Zero health with lives left goes to phase 3 within 1 s and phase 4 within 3 s, costing
		// one life (3 to 2) and clearing noLifeLost. The card (phase 2) then shows the hero at
		// full health with an animation state of 0 or 1 before play resumes.
		SBulletMIDlet.hero.health = 0;
		Game.waitFor(() -> game.board.phase == 3, 1000);
		Game.waitFor(() -> game.board.phase == 4, 3000);
		assertEquals(2, SBulletMIDlet.hero.lives);
		assertFalse(game.noLifeLost);
		Game.waitFor(() -> game.board.phase == 2, 5000);
		assertEquals(Board.maxHealth[0][0], SBulletMIDlet.hero.health);
		assertTrue(SBulletMIDlet.hero.animation.state <= 1);
		Game.waitFor(() -> game.board.phase == 0, 5000);
	}

	@Test
	public void e_clearedStageLeadsToTheNext() {
		// Mode 7 follows a cleared stage, and CONFIRM starts the next one, stage 1. BACK then
		// opens the pause menu, and UP, CONFIRM must lead to the title, since test f's startStage
		// waits for mode 0.
		Game.playUntil(() -> game.gameMode == 7, 120000);
		Game.press(Game.CONFIRM);
		Game.waitFor(() -> game.board != null && game.board.phase == 2, 5000);
		assertEquals(1, game.stage);
		Game.press(Game.BACK);
		Game.waitFor(() -> game.menuScreen != null && game.gameMode == 2, 8000);
		Game.press(Game.UP, Game.CONFIRM);
	}

	/**
	 * Takes the index of the expected text in Storage.texts. The ending screen is mode 8 with a
	 * menu screen.
	 */
	private static void endingShows(int text) {
		Game.playUntil(() -> game.gameMode == 8 && game.menuScreen != null, 120000);
		// Both endings open on the same line; every line of the chosen text must show
		String[] lines = Storage.texts[text].split("\\\\n");
		// Only the first lines.length pages are compared. If there are fewer pages, copyOf pads
		// with null and the check fails.
		assertArrayEquals(lines, Arrays.copyOf(game.menuScreen.pages, lines.length));
		int score = game.score;
		// CONFIRM is pressed until mode 8 is left, and the run's score must then head the high
		// score table.
		while (game.gameMode == 8) {
			Game.press(Game.CONFIRM);
		}
		Game.waitFor(() -> game.menuScreen != null && game.gameMode == 0, 5000);
		assertEquals(score, game.highScores[0]);
	}

	@Test
	public void f_finalStageEndsOnEitherEnding() {
		// The first run plays straight to the ending and expects text 27. The second loses one
		// life on purpose, waits until play resumes with health back, and expects text 28.
		startStage(2, 3);
		endingShows(27);
		startStage(2, 3);
		Game.waitFor(() -> game.board.phase == 0, 5000);
		SBulletMIDlet.hero.health = 0;
		Game.waitFor(() -> game.board.phase == 0 && SBulletMIDlet.hero.health > 0, 10000);
		endingShows(28);
	}

	@Test
	public void g_gameOverReturnsToTheTitle() {
		startStage(1, 0);
		// A new tile on level 1 is never the second half of a two-part tile
		for (int i = 0; i < 300; i++) {
			// Each row is tried with previous tiles 0 and 4, 300 times over, and every result must
			// be non-negative and none of 4, 6 or 8.
			for (int row = 0; row < game.tileVariants.length; row++) {
				for (int prev : new int[] { 0, 4 }) {
					int tile = game.gameScene.generateTile(prev, row);
					assertTrue(prev + " gave " + tile, tile >= 0 && tile != 4 && tile != 6 && tile != 8);
				}
			}
		}
		Game.playUntil(() -> game.score > 0, 30000);
		int score = game.score;
		// With no lives left, zero health reaches phase -1 and sets isGameOver. Back at the title
		// the hero is gone, and the score must appear somewhere in the table, not necessarily
		// first.
		SBulletMIDlet.hero.lives = 0;
		SBulletMIDlet.hero.health = 0;
		Game.waitFor(() -> game.board.phase == -1, 3000);
		assertTrue(game.isGameOver);
		Game.waitFor(() -> game.menuScreen != null && game.gameMode == 0, 8000);
		assertNull(SBulletMIDlet.hero);
		boolean listed = false;
		for (int s : game.highScores) {
			listed |= s == score;
		}
		assertTrue(listed);
	}
}
