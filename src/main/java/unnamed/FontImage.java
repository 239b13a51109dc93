package unnamed;

import javax.microedition.lcdui.Image;

/**
 * An image handed out by ResourceManager; fonts draw their glyphs from it.
 */
public final class FontImage
{
	/**
	 * getImage wraps a new Image in a new FontImage on every call.
	 */
	public Image image;

	public FontImage(Image image)
	{
		this.image = image;
	}
}
