package unnamed;

import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the MIDI tunes, one at a time. A player that can't be made or started is printed and
 * skipped.
 */
public final class SoundManager
{
	private static SoundManager instance;
	/** Players by id; null where the tune could not be loaded */
	private final Vector players = new Vector();

	public static SoundManager getInstance()
	{
		if(instance == null)
		{
			instance = new SoundManager();
		}
		return instance;
	}

	/**
	 * Makes a player for the MIDI resource name.mid and returns its id
	 */
	public final int load(String name)
	{
		Player player = null;
		try
		{
			// Name "title" reads /title.mid.
			player = Manager.createPlayer(this.getClass().getResourceAsStream("/" + name + ".mid"), "audio/midi");
			// Realized here, so that work is done at load, not at the first play.
			player.realize();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// A failed player is stored as null too, so ids follow the order of load calls.
		this.players.addElement(player);
		return this.players.size() - 1;
	}

	/**
	 * Plays the tune and stops the others. A tune already playing restarts only when restart is
	 * set.
	 */
	public final void play(int id, boolean loop, boolean restart)
	{
		Player player = (Player)this.players.elementAt(id);
		// A null player stays silent. A tune already playing without restart goes on, and the
		// others are left alone.
		if(player == null || (player.getState() == Player.STARTED && !restart))
		{
			return;
		}
		// One tune at a time.
		this.stopAll();
		try
		{
			// Rewinds so a restart begins at the top.
			player.setMediaTime(0);
			// -1 loops forever; 1 plays once.
			player.setLoopCount(loop ? -1 : 1);
			player.start();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public final void stopAll()
	{
		for(int i = 0; i < this.players.size(); i++)
		{
			Player player = (Player)this.players.elementAt(i);
			try
			{
				if(player != null && player.getState() == Player.STARTED)
				{
					player.stop();
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
