/*
 * Loads each level and stage in turn on one started MIDlet by calling the private loadLevelAssets
 * through reflection, with loadAll set, and checks the static fields it fills. Each load must give
 * a hero, frame data for every sprite type in the chain, and at least one sprite of type above 7.
 * Every clip, tile and sky rectangle must fit inside the image it is cut from.
 */
package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.veldator.sbullet.SBulletMIDlet;

/** Every stage of SBMap.dat loads, with the sheets of SBGraphics.dat cut inside their images. */
public class StageDataTest {
	/**
	 * A rectangle packs x, y, width and height as unsigned bytes 0 to 3. It must end within the
	 * image and have a width above 0, while a height of 0 still passes.
	 */
	private static void inside(int rect, Image image, String what) {
		int x = FrameAnimation.getUnsignedByte(rect, 0), y = FrameAnimation.getUnsignedByte(rect, 1);
		int w = FrameAnimation.getUnsignedByte(rect, 2), h = FrameAnimation.getUnsignedByte(rect, 3);
		assertTrue(what, x + w <= image.getWidth() && y + h <= image.getHeight() && w > 0);
	}

	@Test
	public void everyStageLoadsItsHeroObjectsAndSheets() throws Exception {
		SBulletMIDlet game = Game.start();
		Game.waitFor(() -> game.menuScreen != null, 20000);
		Method load = SBulletMIDlet.class.getDeclaredMethod("loadLevelAssets");
		load.setAccessible(true);
		// Levels 0, 1 and 2 have 3, 3 and 4 stages.
		int[] stages = { 3, 3, 4 };
		for (int level = 0; level < 3; level++) {
			for (int stage = 0; stage < stages[level]; stage++) {
				String where = "level " + level + " stage " + stage;
				game.level = level;
				game.stage = stage;
				game.loadAll = true;
				load.invoke(game);
				assertNotNull(where, SBulletMIDlet.hero);
				int objects = 0;
				for (Bullet s = SBulletMIDlet.firstSprite; s != null; s = s.next) {
					assertNotNull(where + " sheet " + s.type, SBulletMIDlet.frameData[s.type]);
					objects += s.type > 7 ? 1 : 0;
				}
				assertTrue(where, objects > 0);
				for (int sheet = 0; sheet < SBulletMIDlet.clipRects.length; sheet++) {
					if (SBulletMIDlet.clipRects[sheet] != null) {
						// Sheets below 8 are cut from spriteImages[sheet], 8 to 13 from the level
						// image, 14 from the objects image, and those above 14 from
						// spriteImages[sheet - 7], so sheet 15 uses spriteImages[8].
						Image image = sheet < 8 || sheet > 14 ? SBulletMIDlet.spriteImages[sheet > 14 ? sheet - 7 : sheet]
								: sheet < 14 ? game.levelImage : game.objectsImage;
						for (int rect : SBulletMIDlet.clipRects[sheet]) {
							inside(rect, image, where + " sheet " + sheet);
						}
					}
				}
				for (int rect : SBulletMIDlet.tileRects) {
					inside(rect, game.levelImage, where + " tile");
				}
				if (level < 2) {
					for (int rect : SBulletMIDlet.skyRects) {
						inside(rect, game.skyImage, where + " sky");
					}
				}
			}
		}
	}
}
