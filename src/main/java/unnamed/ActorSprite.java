package unnamed;

/**
 * A hero or an enemy: a sprite with health, lives and a facing.
 */
public class ActorSprite extends Bullet
{
	/** Variant, 0 or 1 */
	public int variant;
	/**
	 * Lives start at 3, and the hero's only go down in Board.tick.
	 */
	public int lives = 3;
	/** Ticks spent in the current action */
	public int stepIndex;
	/** 1 faces right, 3 faces left: the FrameAnimation drawing modes */
	public int direction;

	public ActorSprite(int x, int y, int type, int variant, FrameAnimation animation, int width, int depth, int height, int sequence)
	{
		super(x, y, type, animation, width, depth, height, sequence);
		this.setVariant(variant);
	}

	public void reset(int x, int y, int type, int variant, FrameAnimation animation, int width, int depth, int height, int sequence)
	{
		super.reset(x, y, type, animation, width, depth, height, sequence);
		this.setVariant(variant);
	}

	/**
	 * Shared by the constructor and the pool's reset, so a reused slot starts over as a new actor
	 * would.
	 */
	private final void setVariant(int variant)
	{
		this.variant = variant;
		this.stepIndex = 0;
		this.direction = 1;
		// Type -1 marks a free pool slot and has no row in maxHealth, so its health stays 0.
		if(this.type != -1)
		{
			this.health = Board.maxHealth[this.type][variant];
		}
	}

	/**
	 * Brings the hero back after a lost life: full health, on its feet, and blinking while it
	 * can't be hit
	 */
	public final void reset()
	{
		this.health = Board.maxHealth[this.type][this.variant];
		// State 0 stands it up, and size 0 puts it back on its shadow.
		this.state = 0;
		this.size = 0;
		// Animation state 0 is blinking. Board.tick ends it after 2000 ms, and only then can the
		// hero be hit.
		this.animation.state = 0;
	}
}
