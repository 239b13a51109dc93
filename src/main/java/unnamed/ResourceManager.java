/*
 * Reads classpath resources into byte arrays and keeps the ones passed to preload in a cache until
 * release drops them. getData looks in the cache first and otherwise reads the resource again,
 * without storing it. getImage builds an Image from those bytes. The single instance is created on
 * the first getInstance call.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Reads resources from the classpath root and keeps the preloaded ones until they are released.
 */
public final class ResourceManager
{
	private static ResourceManager instance;
	private final Hashtable cache = new Hashtable();

	public static ResourceManager getInstance()
	{
		if(instance == null)
		{
			instance = new ResourceManager();
		}
		return instance;
	}

	public final void preload(String[] names)
	{
		for(int i = 0; i < names.length; i++)
		{
			this.cache.put(names[i], this.read(names[i]));
		}
	}

	/**
	 * Returns the bytes of the resource, from the cache or read now.
	 */
	public final byte[] getData(String name)
	{
		byte[] data = (byte[])this.cache.get(name);
		// A name that was never preloaded, or was released, is read from the stream again on every
		// call.
		if(data == null)
		{
			data = this.read(name);
		}
		return data;
	}

	public final FontImage getImage(String name)
	{
		byte[] data = this.getData(name);
		return new FontImage(Image.createImage(data, 0, data.length));
	}

	public final void release(String name)
	{
		this.cache.remove(name);
	}

	private final byte[] read(String name)
	{
		try
		{
			InputStream in = this.getClass().getResourceAsStream("/" + name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			// read returns -1 at the end of the stream, which ends the loop.
			while((count = in.read(buffer)) > 0)
			{
				out.write(buffer, 0, count);
			}
			in.close();
			return out.toByteArray();
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return null;
		}
	}
}
