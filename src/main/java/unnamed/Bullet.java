package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A sprite of the board list: an actor, a prop or a pickup. x and y are its feet on screen.
 */
public class Bullet
{
	public int x;
	public int y;
	/** Sprite sheet; -1 marks a free pool slot */
	public int type;
	public int state;
	public int health;
	/** Height above the shadow */
	public int size;
	public int width;
	public int depth;
	public int height;
	public Bullet next;
	public FrameAnimation animation;

	public Bullet(int x, int y, int type, FrameAnimation animation, int width, int depth, int height, int sequence)
	{
		// Shares reset, so pooled sprites are made once and reused.
		this.reset(x, y, type, animation, width, depth, height, sequence);
	}

	public void reset(int x, int y, int type, FrameAnimation animation, int width, int depth, int height, int sequence)
	{
		this.x = x;
		this.y = y;
		this.type = type;
		this.animation = animation;
		this.width = width;
		this.depth = depth;
		this.height = height;
		this.state = 0;
		this.health = 0;
		this.size = 0;
		this.next = null;
		// A sprite without an animation gets no sequence, and draw needs one.
		if(animation != null)
		{
			animation.setSequence(sequence, 1);
		}
	}

	/**
	 * Sets the offsets every time, because the HUD moves them to draw portraits
	 */
	public final void draw(Graphics g)
	{
		this.animation.offsetX = this.x;
		// size lifts the drawing above the feet, as in a knock back.
		this.animation.offsetY = this.y - this.size;
		this.animation.drawAt(g, System.currentTimeMillis());
	}
}
