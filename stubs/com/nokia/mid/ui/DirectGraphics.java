/*
 * Stand-in for the Nokia UI API, which no package registry serves. It draws through MIDP 2.0's
 * Graphics.drawRegion, mirrored for FLIP_HORIZONTAL and as it is for any other manipulation.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectGraphics
{
	public static final int FLIP_HORIZONTAL = 8192;

	private final Graphics g;

	DirectGraphics(Graphics g)
	{
		this.g = g;
	}

	public void drawImage(Image img, int x, int y, int anchor, int manipulation)
	{
		// Unlike Nokia's, rotations and vertical flips draw unchanged here.
		int transform = manipulation == FLIP_HORIZONTAL ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}
}
