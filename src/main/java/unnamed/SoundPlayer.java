package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import phone.Midlet;

/**
 * Plays sounds either from prefetched players or from buffered sound data.
 */
public final class SoundPlayer implements Runnable
{
	// Public fields.

	public static boolean loaded = false;

	// Private static fields.

	private static boolean manyPlayers     = false;
	private static boolean rewind          = false;
	private static boolean stopBeforePlay  = false;
	private static boolean threadRunning   = false;

	private static Thread     thread = null;

	private static Player[]   players = null;
	private static byte[][]   sounds  = null;
	private static byte[]     formats = null;

	private static Player     current = null;

	private static int        currentIndex  = -1;
	private static int        pendingIndex  = -1;
	private static int        pendingLoops  = 1;

	// Resources.

	private static final String[] mimeTypes = { "audio/midi", "audio/amr", "audio/mmf", "audio/x-wav", "audio/mp3" };
	private static final String[] extensions = { ".mid", ".amr", ".mmf", ".wav", ".mp3" };

	// Sound volume.

	private static int volume = 60;

	public SoundPlayer()
	{
		loaded = false;
	}

	// PUBLIC METHODS

	public final void load(String[] nameList, boolean manyPlayersMode, int priority, boolean rewindMode, boolean stopMode)
	{
		boolean found = false;

		// Collecting garbage before loading frees room for the buffers or prefetched players.
		System.gc();

		manyPlayers    = manyPlayersMode;
		rewind         = rewindMode;
		stopBeforePlay = stopMode;

		if (manyPlayers)
		{
			players = new Player[nameList.length];
		}
		else
		{
			sounds  = new byte[nameList.length][];
			formats = new byte[nameList.length];
		}

		// Create players.

		for (int index = 0; index < nameList.length; index ++)
		{
			if (manyPlayers)
			{
				players[index] = null;
			}
			else
			{
				sounds[index] = null;
			}

			found = false;

			// Load sound to buffer.

			for (int attempt = 0; attempt < extensions.length && !found; attempt ++)
			{
				if (manyPlayers)
				{
					try
					{
						// Create player.
						players[index] = Manager.createPlayer(Midlet.openRawResource("sounds/" + nameList[index] + extensions[attempt]), mimeTypes[attempt]);
						// Prefetch data into internal buffer.
						players[index].realize();
						players[index].prefetch();
						// Exit cycle.
						found = true;
					}
					catch (Exception e)
					{
						// Close a player that failed to realize or prefetch and go to next format.
						if (players[index] != null)
						{
							players[index].close();
							players[index] = null;
						}
					}
				}
				else
				{
					InputStream     stream = null;
					ByteArrayOutputStream output = null;
					int data = 0;

					// Read sound data to array.

					try
					{
						stream = Midlet.openRawResource("sounds/" + nameList[index] + extensions[attempt]);

						if (stream != null)
						{
							// Create output.
							output = new ByteArrayOutputStream();

							// Write data to output.

							while ((data = stream.read()) != -1)
							{
								output.write(data);
							}

							// Save data.
							sounds[index]  = output.toByteArray();
							// The extension index is kept so the matching MIME type is chosen when
							// the player is built.
							formats[index] = (byte)attempt;

							found = true;
						}
					}
					catch (Exception e)
					{
						// Go to next format.
					}
					finally
					{
						try
						{
							// Close streams.
							if (output != null)
							{
								output.close();
							}
							if (stream != null)
							{
								stream.close();
							}
						}
						catch (Exception e)
						{
						}
					}
				}
			}
		}

		// Start thread if needed.

		if (priority != -1)
		{
			// Create and start thread.
			threadRunning = true;
			thread = new Thread(this);
			thread.setPriority(priority);
			thread.start();
		}

		// Set loaded.
		loaded = true;
	}

	public final void run()
	{
		while (threadRunning)
		{
			// Play pending sound, taking the request with its loop count so a new one is not lost.

			int index;
			int loops;

			synchronized (SoundPlayer.class)
			{
				index = pendingIndex;
				loops = pendingLoops;
				pendingIndex = -1;
			}

			if (index != -1)
			{
				startPlayer(index, loops);
			}

			Thread.yield();

			// Sleep some time.

			try
			{
				Thread.sleep(10);
			}
			catch (Exception e)
			{
			}
		}
	}

	public final void play(int index, int loops)
	{
		// Check if sound player was loaded and playback is enabled.

		if (!loaded || (!Settings.soundOn && loops != -1) || (!Settings.musicOn && loops == -1))
		{
			return;
		}

		// Queue for the thread or start immediately.

		if (threadRunning)
		{
			synchronized (SoundPlayer.class)
			{
				pendingIndex = index;
				pendingLoops = loops;
			}
		}
		else
		{
			startPlayer(index, loops);
		}
	}

	private void startPlayer(int index, int loops)
	{
		// Mode-dependent initialization.

		if (stopBeforePlay)
		{
			// In stop mode a new sound cuts off the current one; otherwise a request made while
			// something plays is dropped.
			this.stop();
		}
		else if (SoundPlayer.isPlaying())
		{
			return;
		}

		// Check index and load new player if needed.

		if (manyPlayers)
		{
			current = players[index];
		}
		else if (sounds[index] != null)
		{
			try
			{
				// A player built from buffered data is reused while the same index is asked for
				// again and is closed only when a different sound is needed.
				if (currentIndex != index)
				{
					if (current != null)
					{
						current.close();
					}

					// Create new player.
					current = Manager.createPlayer(new ByteArrayInputStream(sounds[index]), mimeTypes[formats[index]]);
					// Realize player.
					current.realize();

					// Prefetch data.
					current.prefetch();
					// Save current index.
					currentIndex = index;
				}
			}
			catch (Exception e)
			{
				// A failed build clears the index so the next request tries to build a player
				// again.
				currentIndex = -1;
			}
		}
		else
		{
			current = null;
		}

		// Start new player.

		if (current != null)
		{
			try
			{
				// Set loop count.
				try
				{
					if (loops != 1)
					{
						current.setLoopCount(loops);
					}
					if (rewind)
					{
						// Rewinding lets a reused player start again from the beginning.
						current.setMediaTime(0);
					}
				}
				catch (Exception e)
				{
				}

				// Set play volume.
				if (Settings.volumeControl)
				{
					try
					{
						VolumeControl control = (VolumeControl)((Controllable)current).getControl("VolumeControl");

						// Set volume.
						if (control != null)
						{
							control.setLevel(SoundPlayer.volume);
						}
					}
					catch (Exception e)
					{
					}
				}

				// Start player.
				current.start();
			}
			catch (Exception e)
			{
			}
		}
	}

	public static void setVolume(int value)
	{
		// Save volume.
		if (value >= 0 && value <= 100)
		{
			SoundPlayer.volume = value;
		}
		else
		{
			SoundPlayer.volume = 60;
		}

		// Set volume.
		if (Settings.volumeControl && current != null)
		{
			try
			{
				VolumeControl control = (VolumeControl)((Controllable)current).getControl("VolumeControl");

				// Set volume
				if (control != null)
				{
					control.setLevel(value);
				}
			}
			catch (Exception e)
			{
			}
		}
		return;
	}

	private static boolean isPlaying()
	{
		if (SoundPlayer.current != null && SoundPlayer.current.getState() == Player.STARTED)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public final void stop()
	{
		if (SoundPlayer.isPlaying())
		{
			try
			{
				// Stop sound.
				SoundPlayer.current.stop();

				// Wait for the player to stop.

				long start = System.currentTimeMillis();

				// Busy-waits until the player leaves STARTED or stopWait milliseconds pass,
				// whichever comes first.
				while (SoundPlayer.current.getState() == Player.STARTED && System.currentTimeMillis() - start <= Settings.stopWait)
				{
				}
			}
			catch (Exception e)
			{
			}
		}
	}

	public final void release()
	{
		// Check if loaded.
		if (!SoundPlayer.loaded)
		{
			return;
		}

		// Stop thread.
		if (threadRunning)
		{
			// Clearing the flag ends the run loop, and join waits for it so no queued sound starts
			// after the release or reads the data freed below.
			threadRunning = false;

			try
			{
				thread.join();
			}
			catch (Exception e)
			{
			}

			thread = null;
		}

		// Stop current sound.
		this.stop();

		// Close player.
		if (SoundPlayer.current != null)
		{
			current.close();
			current = null;
		}

		// Close the prefetched players; closing the current one again does nothing.
		for (int index = 0; players != null && index < players.length; index ++)
		{
			if (players[index] != null)
			{
				players[index].close();
			}
		}

		players = null;
		sounds = null;
		formats = null;
		loaded = false;

		pendingIndex = -1;
		currentIndex = -1;
		pendingLoops = 1;

		// Call GC.
		System.gc();
	}
}
