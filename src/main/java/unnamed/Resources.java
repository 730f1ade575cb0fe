package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.Midlet;

/**
 * The one static holder of the game's resources: the loaded files, the fonts, the text table,
 * the frame clock, the random source, the purse and the sound player.
 */
public final class Resources
{
	// Public fields.

	public static AnimatedSprite[] sprites = null;
	public static TextRenderer2 font = null;
	public static TextRenderer2 systemFont = null;
	public static short[][] texts = null;
	public static long currentTime = 0;
	public static Random random = new Random();
	public static PurseScreen purseScreen = null;
	public static SoundPlayer music = null;
	public static long loadStartTime = 0;

	// Private static fields.

	// Loaded files by name: an Image for ".png", the parsed sprite for ".bin".
	private static Hashtable cache = new Hashtable();
	// Names queued since the last clearCache; cached entries not among them are released at the
	// next load.
	private static Vector wanted = new Vector();
	/**
	 * Names still to load, in the order they were queued; queued counts every name added since
	 * clearCache, for the progress.
	 */
	private static Vector pending = new Vector();
	private static int queued = 0;

	private static int[] shade = null;

	/**
	 * Starts a new wanted set.
	 */
	public static void clearCache()
	{
		wanted.removeAllElements();
		pending.removeAllElements();
		queued = 0;
	}

	public static void enqueue(String name)
	{
		// A name is wanted even when it is already cached, so dropUnwanted keeps it.
		if (!wanted.contains(name))
		{
			wanted.addElement(name);
		}
		// A name that is cached or already pending is neither added nor counted twice.
		if (!cache.containsKey(name) && !pending.contains(name))
		{
			pending.addElement(name);
			queued++;
		}
	}

	public static void enqueue(String[] names)
	{
		for (int i = 0; i < names.length; i++)
		{
			enqueue(names[i]);
		}
	}

	/**
	 * Loads the next pending entry and returns the percent done; 100 when nothing is pending.
	 */
	public static int getProgress()
	{
		// Unwanted entries go before anything new is loaded.
		dropUnwanted();
		if (!pending.isEmpty())
		{
			loadNext();
		}
		// For example, with 4 queued and 1 still pending this is 75.
		return queued == 0 ? 100 : (queued - pending.size()) * 100 / queued;
	}

	public static void loadQueued()
	{
		dropUnwanted();
		while (!pending.isEmpty())
		{
			loadNext();
		}
	}

	/**
	 * @return the cached entry, or null when it is not loaded
	 */
	public static Object getResource(String name)
	{
		return cache.get(name);
	}

	public static Image loadImage(byte[] data) throws IOException
	{
		if (Settings.useStreamToCreateImage)
		{
			return Image.createImage(new ByteArrayInputStream(data));
		}
		return Image.createImage(data, 0, data.length);
	}

	/**
	 * Fills the text table for the chosen language with glyphs of the font in use.
	 */
	public static void loadLanguage() throws IOException
	{
		String name = "lang_" + Settings.languages[Settings.languageIndex] + ".bin";
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(readFile(name)));
		// The file holds a short count, then that many UTF strings. texts changes only once all of
		// them have been read.
		short[][] table = new short[in.readShort()][];
		for (int i = 0; i < table.length; i++)
		{
			table[i] = font.toGlyphs(in.readUTF());
		}
		texts = table;
		TextRenderer2.setStyle((byte)(font instanceof FontRenderer ? 1 : 0));
	}

	public static void release()
	{
		if (music != null)
		{
			music.release();
		}
		// With the wanted set empty, dropUnwanted empties the whole cache.
		clearCache();
		dropUnwanted();
		if (font != null)
		{
			font.reset();
		}
		if (systemFont != null)
		{
			systemFont.reset();
		}
	}

	/**
	 * Dims the screen behind a popup; without alpha blending the popup stands on the screen as it
	 * is.
	 */
	public static void drawPopupBackground(Graphics g, int skin)
	{
		if (!GameCanvas.rgbSupported)
		{
			return;
		}
		if (shade == null)
		{
			// One half-transparent black strip, 32 rows high, is built once and drawn down the
			// screen.
			shade = new int[Settings.screenWidth * 32];
			for (int i = 0; i < shade.length; i++)
			{
				shade[i] = 0x80000000;
			}
		}
		for (int y = 0; y < Settings.screenHeight; y += 32)
		{
			// The last strip is cut to what is left. For example, on a 300 px screen it is 12
			// rows.
			g.drawRGB(shade, 0, Settings.screenWidth, 0, y, Settings.screenWidth, Math.min(32, Settings.screenHeight - y), true);
		}
	}

	/**
	 * Reads a whole packaged file, XOR-decoded; a missing file is an IOException naming it.
	 */
	static byte[] readFile(String name) throws IOException
	{
		InputStream in = Midlet.openResource(name);
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int length;
			while ((length = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, length);
			}
			return out.toByteArray();
		}
		catch (RuntimeException e)
		{
			// A missing file reads as a NullPointerException.
			throw new IOException(name + ": " + e);
		}
		finally
		{
			// in is null for a missing file; the exception from close is swallowed here.
			try
			{
				in.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Reads an entry by name: ".png" gives an Image, anything else a sprite.
	 */
	static Object read(String name) throws IOException
	{
		if (name.endsWith(".png"))
		{
			return loadImage(readFile(name));
		}
		return AnimatedSprite.read(name);
	}

	// INTERNAL METHODS

	private static void loadNext()
	{
		String name = (String)pending.elementAt(0);
		// The name leaves pending even when reading fails, so the progress still reaches 100.
		pending.removeElementAt(0);
		try
		{
			cache.put(name, read(name));
		}
		catch (Throwable e)
		{
			// A missing or broken file stays absent: getResource returns null for it.
		}
	}

	// Drops the cached entries that are not wanted.
	private static void dropUnwanted()
	{
		Vector unwanted = new Vector();
		for (Enumeration names = cache.keys(); names.hasMoreElements();)
		{
			Object name = names.nextElement();
			if (!wanted.contains(name))
			{
				unwanted.addElement(name);
			}
		}
		for (int i = 0; i < unwanted.size(); i++)
		{
			cache.remove(unwanted.elementAt(i));
		}
	}
}
