package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.veldator.sbullet.SBulletMIDlet;

/** Starts the MIDlet once per JVM in MicroEmulator's headless mode and feeds it key codes. */
public final class Game {
	/**
	 * Raw key codes as TextDecoder reads them: -5 FIRE, -7 back, -6 confirm, -1 to -4 the
	 * directions.
	 */
	public static final int FIRE = -5, BACK = -7, CONFIRM = -6, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	private static SBulletMIDlet midlet;

	public static synchronized SBulletMIDlet start() {
		// One MIDlet per JVM. All tests share it, so the state one leaves is where the next
		// starts.
		if (midlet == null) {
			// The system class loader gives the tests and the MIDlet one copy of each static.
			Headless.main(new String[] { "--appclassloader", "system", "com.veldator.sbullet.SBulletMIDlet" });
			waitFor(() -> MIDletBridge.getCurrentMIDlet() != null, 20000);
			midlet = (SBulletMIDlet) MIDletBridge.getCurrentMIDlet();
		}
		return midlet;
	}

	/** Starts the MIDlet and skips the intro to the main menu, past its splash. */
	public static SBulletMIDlet atMenu() {
		SBulletMIDlet game = start();
		waitFor(() -> game.menuScreen != null, 20000);
		// Mode 6 is the intro, and BACK leaves it.
		if (game.gameMode == 6) {
			press(BACK);
		}
		waitFor(() -> game.gameMode == 0, 5000);
		sleep(2200);
		return game;
	}

	public static void press(int... keys) {
		for (int key : keys) {
			GameScreen.display.keyPressed(key);
			// Held for 60 ms, three 20 ms ticks, so the board sees the held bit.
			sleep(60);
			GameScreen.display.keyReleased(key);
			sleep(60);
		}
	}

	public static void hold(int key, long ms) {
		GameScreen.display.keyPressed(key);
		sleep(ms);
		GameScreen.display.keyReleased(key);
	}

	public static void waitFor(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			// Fails on timeout instead of hanging; polled every 20 ms.
			assertTrue("timed out", System.currentTimeMillis() < end);
			sleep(20);
		}
	}

	/** The nearest enemy on screen that can still be hit, or null. */
	public static ActorSprite nearestEnemy() {
		ActorSprite hero = SBulletMIDlet.hero, best = null;
		for (Bullet s = SBulletMIDlet.firstSprite; s != null; s = s.next) {
			// On screen means x between 0 and the 128 px screen width, both excluded.
			if (s != hero && s.type >= 0 && s.type <= 7 && s.state >= 0 && s.x > 0 && s.x < 128
					&& (best == null || Math.abs(s.x - hero.x) < Math.abs(best.x - hero.x))) {
				best = (ActorSprite) s;
			}
		}
		return best;
	}

	/**
	 * Plays as a person would until the condition holds: faces the nearest enemy and fires, or
	 * walks right when none is on screen. The hero's health is kept up.
	 */
	public static void playUntil(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ActorSprite enemy = nearestEnemy(), hero = SBulletMIDlet.hero;
			if (hero != null && hero.health > 0) {
				// Full health every turn keeps the hero up. A hero already at 0 is left down.
				hero.health = Board.maxHealth[hero.type][0];
			}
			if (enemy == null) {
				// With no enemy on screen, walking right scrolls the stage on.
				hold(RIGHT, 100);
			} else {
				// A 30 ms tap turns the hero toward the enemy, moving it a pixel or so.
				hold(enemy.x < hero.x ? LEFT : RIGHT, 30);
				press(FIRE);
			}
		}
	}

	/** Reads a private field of the screen or the MIDlet. */
	public static Object field(Object owner, String name) {
		try {
			// Finds only fields declared by the object's own class, not inherited ones.
			java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Wrapped unchecked, so lambdas and tests need not declare it.
			throw new RuntimeException(e);
		}
	}
}
