package unnamed;

import com.veldator.sbullet.SBulletMIDlet;

/**
 * The rules of play: the hero, the enemies and their waves, pickups, scrolling and particles.
 * What must outlast a pause lives in the MIDlet, because a resumed stage gets a new Board.
 */
public final class Board
{
	/** Full health by type (0 to 7) and variant; [0][0] is the hero's */
	public static final int[][] maxHealth = {
		{ 100, 100 }, { 100, 100 }, { 160, 200 }, { 40, 60 },
		{ 50, 70 }, { 40, 60 }, { 80, 120 }, { 40, 60 }
	};
	/** Sequence each sprite starts in, by type (0 to 7, 8 for objects) and variant */
	public static final int[][] startSequences = {
		{ 0, 0 }, { 0, 0 }, { 1, 1 }, { 1, 1 }, { 1, 1 },
		{ 1, 1 }, { 1, 1 }, { 1, 1 }, { 0, 0 }
	};
	/** Health one hit takes, by the attacker's type */
	public static final int[] damage = { 10, 20, 15, 6, 6, 8, 12, 8 };
	/** Sequence by actor state -2 to 4: stand 0, walk 1, attack 2, hurt 3, down 4 */
	private static final int[] sequences = { 3, 4, 0, 1, 0, 0, 2 };

	/** Ticks of an attack, and the tick its hit lands on */
	public static final int ATTACK_TICKS = 15;
	public static final int HIT_TICK = 5;
	/** Ticks the hero and the enemies wait between attacks */
	public static final int HERO_PAUSE = 10;
	public static final int ENEMY_PAUSE = 60;
	/** Ticks of a knock back, and of a beaten enemy's blinking */
	public static final int HURT_TICKS = 16;
	public static final int DYING_TICKS = 50;
	/** Distance at which the armed enemies shoot */
	public static final int SHOT_RANGE = 60;
	/** The floor band the feet stay in */
	public static final int FLOOR_TOP = 84;
	public static final int FLOOR_BOTTOM = 124;

	private final SBulletMIDlet game;
	/** 0 play, 1 stage cleared, 2 stage card, 3 hero down, 4 life lost, -1 game over */
	public int phase;
	/** Pixel offset of each tile row */
	public byte[] rowScroll;
	/** { x * 1000, y * 1000, vx, vy, life in ms } */
	public int[][] particles;
	public int particleCount = 16;
	public int particleMode;
	/** Hint of the life-lost screen, 0 to 3 */
	public int hint;
	public long tickTime;
	public long referenceTime;
	public boolean paused = false;
	private int ticks = 0;
	/** The scroll at the stage's end */
	private final int end;

	public Board(SBulletMIDlet game)
	{
		this.game = game;
		this.rowScroll = new byte[game.tileRowCount];
		this.particles = new int[this.particleCount][5];
		// The stage width minus one screen, e.g. 20 tiles of 32 px on 128 gives 512.
		this.end = game.stageLength * game.floorWidth - SBulletMIDlet.screenWidth;
		if(game.loadAll)
		{
			// Only a full load starts from the left. Otherwise the static scroll outlasts the old
			// Board.
			SBulletMIDlet.scrollX = 0;
		}
		// Keys held on the menus have no release to clear them
		SBulletMIDlet.textCodec.clear();
	}

	/**
	 * The sine of the angle, times 1000
	 */
	public static int sin(int degrees)
	{
		// Rounds half up: sin(30) gives 500 and sin(90) gives 1000.
		return (int)Math.floor(Math.sin(Math.toRadians(degrees)) * 1000 + 0.5);
	}

	/**
	 * Two sprites share a lane when their feet differ by no more than their two depths
	 */
	public static boolean sameLane(Bullet a, Bullet b)
	{
		// Depths 4 and 6 share a lane while the feet are up to 10 apart.
		return Math.abs(a.y - b.y) <= a.depth + b.depth;
	}

	/**
	 * How far apart two sprites can strike each other
	 */
	private static int reach(Bullet a, Bullet b)
	{
		// Widths 16 and 20 give 18 + 4 = 22.
		return ((a.width + b.width) >> 1) + 4;
	}

	public static boolean inReach(Bullet a, Bullet b)
	{
		return sameLane(a, b) && Math.abs(a.x - b.x) <= reach(a, b);
	}

	public final void start(long ms)
	{
		this.referenceTime = ms;
		// A full load opens with the stage card (phase 2); otherwise play goes on at once.
		this.phase = this.game.loadAll ? 2 : 0;
	}

	public final void pause(long ms)
	{
		// Only the flag is set, and tick returns at once while it is.
		this.paused = true;
	}

	/**
	 * One 20 ms step
	 */
	public final void tick()
	{
		if(this.paused)
		{
			return;
		}
		this.ticks++;
		ActorSprite hero = SBulletMIDlet.hero;
		TextDecoder keys = SBulletMIDlet.textCodec;
		// Bit 0 is FIRE held. A queued FIRE or '5' press counts too, so a tap shorter than a tick
		// still attacks.
		boolean attack = (keys.held & 1) != 0;
		while(keys.pending)
		{
			char c = keys.nextChar();
			// The right soft key pauses. Chars still queued stay for later ticks.
			if(c == 1)
			{
				this.pause(System.currentTimeMillis());
				return;
			}
			attack |= c == 0 || c == '5';
		}

		// The hero moves only in play and while standing or walking.
		if(this.phase == 0 && hero.state >= 0 && hero.state <= 1)
		{
			// Held bits 3 to 6 are RIGHT, UP, LEFT and DOWN, so dx is right minus left and dy is
			// down minus up.
			int dx = ((keys.held >> 3) & 1) - ((keys.held >> 5) & 1);
			int dy = ((keys.held >> 6) & 1) - ((keys.held >> 4) & 1);
			// Feet stay 8 px inside the screen edges and inside the floor band.
			hero.x = Math.max(8, Math.min(SBulletMIDlet.screenWidth - 8, hero.x + dx));
			hero.y = Math.max(FLOOR_TOP, Math.min(FLOOR_BOTTOM, hero.y + dy));
			hero.state = dx != 0 || dy != 0 ? 1 : 0;
			if(dx != 0)
			{
				hero.direction = dx > 0 ? 1 : 3;
			}
			// stepIndex is 0 when an attack or a knock back ends, so HERO_PAUSE ticks must pass
			// before the next attack.
			if(attack && hero.stepIndex >= HERO_PAUSE)
			{
				hero.state = 4;
				hero.stepIndex = 0;
			}
		}

		for(Bullet s = SBulletMIDlet.firstSprite; s != null; )
		{
			// Read before removeSprite can unlink s.
			Bullet next = s.next;
			if(s.type >= 0 && s.type <= 7)
			{
				this.act((ActorSprite)s, hero);
			}
			else if(s.type >= 15 && hero.state >= 0 && inReach(hero, s))
			{
				// Types from 15 up are pickups. 15 adds a life; the others add 50 health, capped
				// at twice full (200).
				if(s.type == 15)
				{
					hero.lives++;
				}
				else
				{
					hero.health = Math.min(hero.health + 50, maxHealth[0][0] << 1);
				}
				this.burst(s.x, s.y - 4, 2, 0);
				this.game.removeSprite(s);
			}
			s = next;
		}

		// Blinking after a lost life, and not hit meanwhile
		if(hero.animation.state <= 1 && (this.game.blinkTimer += 20) >= 2000)
		{
			hero.animation.state = 2;
			this.game.blinkTimer = 0;
		}

		int due = this.spawnWaves();
		// Follows the hero toward mid-screen by at most 2 px a tick, e.g. a hero at 70 on 128
		// gives min(2, 6) = 2.
		int d = Math.max(-2, Math.min(2, hero.x - (SBulletMIDlet.screenWidth >> 1)));
		// No forward scroll while spawned enemies remain unkilled, or once the scroll has reached
		// a wave still due.
		if(d > 0 && (SBulletMIDlet.kills < this.game.spawnCount || (due >= 0 && SBulletMIDlet.scrollX >= due)))
		{
			d = 0;
		}
		// Keeps scrollX within 0 to end.
		d = Math.max(-SBulletMIDlet.scrollX, Math.min(this.end - SBulletMIDlet.scrollX, d));
		if(d != 0)
		{
			this.scroll(d);
		}

		if(this.phase == 0 && hero.health <= 0)
		{
			this.phase = 3;
		}
		// 1500 ms (75 ticks) after the hero goes down, a life is lost, or the game ends when none
		// is left.
		if(this.phase == 3 && (this.game.deathTimer += 20) >= 1500)
		{
			this.game.deathTimer = 0;
			this.game.noLifeLost = false;
			if(hero.lives > 0)
			{
				hero.lives--;
				// abs turns the remainder's -3 to 3 into 0 to 3.
				this.hint = Math.abs(SBulletMIDlet.random.nextInt() % 4);
				this.phase = 4;
			}
			else
			{
				this.game.isGameOver = true;
				this.phase = -1;
			}
		}
		else if(this.phase == 0 && due == -1 && SBulletMIDlet.kills == this.game.spawnCount && SBulletMIDlet.scrollX >= this.end)
		{
			this.phase = 1;
		}

		// Life is in ms and loses 20 a tick. Positions are times 1000, so vx 8000 moves 8 px a
		// tick.
		for(int i = 0; i < this.particleCount; i++)
		{
			int[] p = this.particles[i];
			if(p[4] > 0)
			{
				p[0] += p[2];
				p[1] += p[3];
				p[4] -= 20;
			}
		}

		// Last, so sequences and the draw order follow this tick's states and positions.
		this.animate(true);
	}

	/**
	 * One step of an actor's current action
	 */
	private final void act(ActorSprite a, ActorSprite hero)
	{
		// Counts the ticks of the current state; every change of state sets it back to 0.
		a.stepIndex++;
		switch(a.state)
		{
			case 1:
				if(a != hero)
				{
					this.chase(a, hero);
				}
				break;
			case 4:
				// The hit lands once, on tick 5 of the 15.
				if(a.stepIndex == HIT_TICK)
				{
					this.strike(a, hero);
				}
				if(a.stepIndex >= ATTACK_TICKS)
				{
					// The hero goes back to standing, an enemy to chasing.
					a.state = a == hero ? 0 : 1;
					a.stepIndex = 0;
				}
				break;
			case -2:
				// Knocked back and up, away from the attacker it faces
				if(a.stepIndex <= HURT_TICKS >> 1)
				{
					a.x += a.direction == 1 ? -1 : 1;
				}
				// Rises from 0 to 8 at tick 8, then falls back to 0 at tick 16.
				a.size = (HURT_TICKS >> 1) - Math.abs(a.stepIndex - (HURT_TICKS >> 1));
				if(a.stepIndex >= HURT_TICKS)
				{
					a.stepIndex = 0;
					if(a.health > 0)
					{
						a.state = a == hero ? 0 : 1;
					}
					else
					{
						a.state = -1;
						// A downed hero gets 2 and is not blinking. An enemy gets 0 and blinks
						// until it is removed.
						a.animation.state = a == hero ? 2 : 0;
					}
				}
				break;
			case -1:
				// The hero stays down; an enemy is removed after 50 ticks.
				if(a != hero && a.stepIndex >= DYING_TICKS)
				{
					this.game.removeSprite(a);
					SBulletMIDlet.kills++;
					this.game.score += 50;
					// Variant 1 drops a type 16 pickup, which gives health.
					if(a.variant == 1)
					{
						short[] pickup = { 16, 0, (short)a.x, (short)a.y };
						this.game.respawnSprite(pickup, null);
					}
					// Set when the last enemy falls before the stage end.
					if(SBulletMIDlet.kills == this.game.spawnCount && SBulletMIDlet.scrollX < this.end)
					{
						this.game.goBlinkTime = System.currentTimeMillis();
					}
				}
				break;
		}
	}

	/**
	 * An enemy walks toward the hero: to striking reach, or for the armed ones into the hero's
	 * lane at a distance; then it attacks
	 */
	private final void chase(ActorSprite e, ActorSprite hero)
	{
		boolean armed = e.type == 3 || e.type == 4;
		int dx = hero.x - e.x;
		e.direction = dx < 0 ? 3 : 1;
		// The same 8 px margin as the hero's, so enemies walk onto the screen before attacking.
		boolean onScreen = e.x >= 8 && e.x <= SBulletMIDlet.screenWidth - 8;
		boolean ready = onScreen && (armed ? sameLane(e, hero) && Math.abs(dx) <= SHOT_RANGE : inReach(e, hero));
		// Moves on every other tick, at half the hero's speed.
		if(!ready && (this.ticks & 1) == 0)
		{
			if(!onScreen || Math.abs(dx) > (armed ? SHOT_RANGE : reach(e, hero)))
			{
				e.x += dx < 0 ? -1 : 1;
			}
			// Armed enemies line up on the hero's exact y; the others need only the same lane.
			if(armed ? e.y != hero.y : !sameLane(e, hero))
			{
				e.y += e.y < hero.y ? 1 : -1;
			}
		}
		// ENEMY_PAUSE ticks between attacks, and none while the hero is down, blinking or out of
		// play.
		if(ready && e.stepIndex >= ENEMY_PAUSE && this.phase == 0 && hittable(hero))
		{
			e.state = 4;
			e.stepIndex = 0;
		}
	}

	private static boolean hittable(ActorSprite a)
	{
		return a.state >= 0 && a.animation.state > 1;
	}

	/**
	 * The hit of an attack lands: shooters (the hunter and the armed enemies) on the nearest
	 * target ahead in their lane, the others on one within reach
	 */
	private final void strike(ActorSprite a, ActorSprite hero)
	{
		boolean shoots = a.type == 0 || a.type == 3 || a.type == 4;
		ActorSprite target = null;
		int nearest = Integer.MAX_VALUE;
		for(Bullet s = SBulletMIDlet.firstSprite; s != null; s = s.next)
		{
			// Skips non-actors and the attacker's own side: the hero hits enemies, and enemies hit
			// only the hero.
			if(s.type < 0 || s.type > 7 || (s == hero) == (a == hero))
			{
				continue;
			}
			ActorSprite t = (ActorSprite)s;
			// Distance in the facing direction. Targets behind are negative and skipped.
			int ahead = a.direction == 1 ? t.x - a.x : a.x - t.x;
			if(ahead >= 0 && ahead < nearest && t.x >= 0 && t.x <= SBulletMIDlet.screenWidth && hittable(t)
				&& (shoots ? sameLane(a, t) : inReach(a, t)))
			{
				target = t;
				nearest = ahead;
			}
		}
		if(shoots)
		{
			// The tracer starts 6 px ahead at half height and lives 160 ms, 8 ticks or 64 px, hit
			// or not.
			this.burst(a.x + (a.direction == 1 ? 6 : -6), a.y - (a.height >> 1), 1, a.direction == 1 ? 8000 : -8000);
		}
		if(target != null)
		{
			target.health -= damage[a.type];
			target.state = -2;
			target.stepIndex = 0;
			// The target faces the attacker, so its knock back carries it away.
			target.direction = a.x < target.x ? 3 : 1;
			this.burst(target.x, target.y - (target.height >> 1), 0, 0);
			if(a == hero)
			{
				this.game.score += 10;
			}
		}
	}

	/**
	 * Spawns the groups of the waves that are due, as far as the pool has free slots. Returns
	 * the scroll at which the wave of the next group to spawn is due, or -1 when all have
	 * spawned.
	 */
	private final int spawnWaves()
	{
		int group = 0;
		for(int i = 0; i < this.game.waveCount; i++)
		{
			byte[] wave = this.game.waves[i];
			// A wave is its due scroll in floor tiles, then 4 bytes a sprite; 9 bytes give 2
			// sprites.
			int count = (wave.length - 1) >> 2;
			int due = wave[0] * this.game.floorWidth;
			// spawnCount counts sprites spawned over all waves, so starting at spawnCount - group
			// skips those already out.
			for(int j = this.game.spawnCount - group; j < count; j++)
			{
				if(SBulletMIDlet.scrollX < due)
				{
					return due;
				}
				int k = 1 + (j << 2);
				// The third byte is read unsigned, 0 to 255.
				short[] spriteData = { wave[k], wave[k + 1], (short)(wave[k + 2] & 0xff), wave[k + 3] };
				Bullet sprite = this.game.spawnSprite(spriteData);
				// A full pool gives null, and the same sprite is tried again next tick.
				if(sprite == null)
				{
					return due;
				}
				sprite.state = 1;
			}
			group += count;
		}
		return -1;
	}

	/**
	 * Moves the view by d pixels
	 */
	private final void scroll(int d)
	{
		for(Bullet s = SBulletMIDlet.firstSprite; s != null; s = s.next)
		{
			// Screen positions move against the scroll, so sprites keep their place on the floor.
			s.x -= d;
		}
		SBulletMIDlet.scrollX += d;
		// E.g. scrollX 70 with floorWidth 32 gives tile 2, offset 6.
		this.game.floorOffset = SBulletMIDlet.scrollX % this.game.floorWidth;
		this.game.floorTile = SBulletMIDlet.scrollX / this.game.floorWidth;
		for(int i = 0; i < this.rowScroll.length; i++)
		{
			// Every row moves 1 px a step whatever the size of d, wrapping within a byte.
			this.rowScroll[i] -= d > 0 ? 1 : -1;
		}
	}

	/**
	 * Throws particles: red (mode 0), a yellow tracer moving by vx (mode 1) or green (mode 2)
	 */
	private final void burst(int x, int y, int mode, int vx)
	{
		// One mode serves all particles: the latest burst's.
		this.particleMode = mode;
		// Only free slots are filled; when fewer are free, the rest are dropped.
		int count = mode == 1 ? 1 : 6;
		for(int i = 0; i < this.particleCount && count > 0; i++)
		{
			int[] p = this.particles[i];
			if(p[4] <= 0)
			{
				p[0] = x * 1000;
				p[1] = y * 1000;
				// Spray moves under 1.5 px a tick sideways and only upward, for 400 ms (20 ticks).
				p[2] = mode == 1 ? vx : SBulletMIDlet.random.nextInt() % 1500;
				p[3] = mode == 1 ? 0 : -Math.abs(SBulletMIDlet.random.nextInt() % 1500);
				p[4] = mode == 1 ? 160 : 400;
				count--;
			}
		}
	}

	/**
	 * Sets each actor's sequence and facing from its state, the hero's alone when all is false.
	 * With all the board sprite list is refilled in order of y, the farthest first.
	 */
	public final void animate(boolean all)
	{
		if(all)
		{
			this.game.spriteList.removeAllElements();
		}
		for(Bullet s = all ? SBulletMIDlet.firstSprite : SBulletMIDlet.hero; s != null; s = all ? s.next : null)
		{
			if(s.type >= 0 && s.type <= 7)
			{
				ActorSprite a = (ActorSprite)s;
				// States -2 to 4 index 0 to 6.
				int sequence = sequences[a.state + 2];
				// Set only on a change, so a running sequence isn't restarted every tick.
				if(a.animation.sequenceIndex != sequence || a.animation.drawMode != a.direction)
				{
					a.animation.setSequence(sequence, a.direction);
				}
			}
			if(all)
			{
				int i = 0;
				// Goes after sprites of equal y, so ties keep list order and nearer sprites are
				// drawn later.
				while(i < this.game.spriteList.size() && ((Bullet)this.game.spriteList.elementAt(i)).y <= s.y)
				{
					i++;
				}
				this.game.spriteList.insertElementAt(s, i);
			}
		}
	}
}
