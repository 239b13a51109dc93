/*
 * Stand-in for the Nokia UI API, which no package registry serves. It holds only what the game
 * calls: getDirectGraphics, whose drawImage can mirror an image.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils
{
	public static DirectGraphics getDirectGraphics(Graphics g)
	{
		return new DirectGraphics(g);
	}
}
