package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sheet of frames with animations. Frame data comes from a packaged ".bin" file:
 * <pre>
 * short nFrames; nFrames x (short width, height, originX, originY, srcX, srcY)
 * short nAnims;  nAnims x (short n; n x (short frame, short ms))
 * int pngLength; pngLength bytes of PNG, the image the frames are cut from (0: none)
 * </pre>
 * A compound name "d.bin/i.png/p.act" takes the frames from d.bin, the image from i.png and
 * replaces the image's palette with the 768-byte RGB table p.act.
 */
public final class AnimatedSprite
{
	// Public fields.

	public int x = 0;
	public int y = 0;
	// Frame drawn when no animation runs.
	public int frame = 0;
	// Mirror: 0 none, 2 Sprite.TRANS_MIRROR about x.
	public int mode = 0;
	// Current animation, -1 for none.
	public int action = -1;
	// Steps passed since the animation started.
	public int count = 0;
	/**
	 * Also the cache key that resolve looks up.
	 */
	public String imageName = null;
	// Six shorts per frame: width, height, originX, originY, srcX, srcY; null until loaded.
	public short[] frames = null;

	// Private fields.

	private short[][] anims = null;
	private Image image = null;

	private boolean loop = false;
	private long startTime = 0;
	private int endCount = 0;
	private boolean paused = false;
	private long pauseTime = 0;

	/**
	 * A sprite by (compound) name; its data is taken from the resource cache, or read from the
	 * file, on first use.
	 */
	public AnimatedSprite(String name)
	{
		imageName = name;
	}

	/**
	 * A loaded PNG cut into cols x rows equal frames.
	 */
	public AnimatedSprite(String pngName, int cols, int rows)
	{
		this((Image)Resources.getResource(pngName), cols, rows);
		imageName = pngName;
	}

	public AnimatedSprite(Image img, int cols, int rows)
	{
		image = img;
		// Integer division: a 100x40 image cut 3x2 gives 33x20 frames, and the leftover pixels are
		// never drawn.
		int w = img.getWidth() / cols;
		int h = img.getHeight() / rows;
		frames = new short[cols * rows * 6];
		for (int i = 0; i < cols * rows; i++)
		{
			frames[i * 6] = (short)w;
			frames[i * 6 + 1] = (short)h;
			frames[i * 6 + 4] = (short)(i % cols * w);
			frames[i * 6 + 5] = (short)(i / cols * h);
		}
		// No animations, so only the plain frame field picks what is drawn.
		anims = new short[0][];
	}

	/**
	 * Switches the frame data to another (compound) name.
	 */
	public final void setResources(String name)
	{
		imageName = name;
		// Clearing frames makes the next metric call resolve the new name.
		frames = null;
	}

	public final int frameWidth(int f)
	{
		return metric(f, 0);
	}

	public final int frameHeight(int f)
	{
		return metric(f, 1);
	}

	public final void setAnimation(int a, boolean loop)
	{
		start(a, loop, Resources.currentTime);
	}

	public final void start(int a, boolean loop, long t)
	{
		action = a;
		this.loop = loop;
		startTime = t;
		count = 0;
		paused = false;
		// A non-looping animation ends after one pass of its steps (at least 1).
		endCount = loop ? Integer.MAX_VALUE : steps();
	}

	/**
	 * Sets the loop flag; a looping animation told to stop ends after its current cycle.
	 */
	public final void stop(boolean loop)
	{
		if (this.loop && !loop && action != -1)
		{
			// Rounds up to the end of the current cycle: with 3 steps and count 7, endCount
			// becomes 9.
			endCount = (count / steps() + 1) * steps();
		}
		else if (loop)
		{
			endCount = Integer.MAX_VALUE;
		}
		this.loop = loop;
	}

	/**
	 * Freezes the animation.
	 */
	public final void stop()
	{
		if (!paused)
		{
			paused = true;
			pauseTime = Resources.currentTime;
		}
	}

	/**
	 * Resumes a frozen animation where it stopped.
	 */
	public final void start()
	{
		if (paused)
		{
			paused = false;
			// Moving startTime by the paused span leaves the elapsed time unchanged.
			startTime += Resources.currentTime - pauseTime;
		}
	}

	/**
	 * @return true when no animation runs or a non-looping one has passed its last frame
	 */
	public final boolean isReady()
	{
		return action == -1 || count >= endCount;
	}

	public final boolean isVisible()
	{
		return action != -1;
	}

	/**
	 * Advances the animation state to time t.
	 */
	public final void update(long t)
	{
		if (action == -1 || paused)
		{
			return;
		}
		short[] anim = animation();
		int cycle = 0;
		// Odd indices hold the step durations in ms.
		for (int i = 1; i < anim.length; i += 2)
		{
			cycle += anim[i];
		}
		long elapsed = t - startTime;
		// A startTime in the future, for example after load, shows step 0.
		if (elapsed < 0)
		{
			count = 0;
			return;
		}
		if (cycle <= 0)
		{
			// An animation with no steps ends at once.
			count = endCount;
			return;
		}
		// With steps of 100 and 50 ms and 420 ms elapsed, two cycles give 4 steps. The remaining
		// 120 ms passes one more step, so count is 5.
		long steps = elapsed / cycle * (anim.length >> 1);
		long rest = elapsed % cycle;
		for (int i = 1; i < anim.length && rest >= anim[i]; i += 2)
		{
			rest -= anim[i];
			steps++;
		}
		// The cap lets isReady fire and current hold the last step.
		count = (int)Math.min(steps, endCount);
	}

	public final void paint(Graphics g)
	{
		update(Resources.currentTime);
		int f = current();
		int w = frameWidth(f);
		int h = frameHeight(f);
		if (w > 0 && h > 0 && image != null)
		{
			GameCanvas.drawImageRegion(g, image, frames[f * 6 + 4], frames[f * 6 + 5], w, h, mode, left(f, x), y - frames[f * 6 + 3], 0);
		}
	}

	/**
	 * @return whether the current frame drawn at (sx, sy) contains (px, py)
	 */
	public final boolean contains(int sx, int sy, int px, int py)
	{
		int f = current();
		int w = frameWidth(f);
		if (w == 0)
		{
			return false;
		}
		int left = left(f, sx);
		int top = sy - frames[f * 6 + 3];
		return px >= left && px < left + w && py >= top && py < top + frameHeight(f);
	}

	public final void save(DataOutputStream out) throws IOException
	{
		// count and paused are not saved. load resets them, and update recomputes count from
		// startTime. The write order must match load.
		out.writeShort(action);
		out.writeBoolean(loop);
		out.writeLong(startTime);
		out.writeInt(endCount);
		out.writeShort(frame);
		out.writeByte(mode);
	}

	public final void load(DataInputStream in) throws IOException
	{
		action = in.readShort();
		loop = in.readBoolean();
		startTime = in.readLong();
		endCount = in.readInt();
		frame = in.readShort();
		mode = in.readByte();
		count = 0;
		paused = false;
	}

	/**
	 * Reads a sprite file (or a compound name) into a new sprite.
	 */
	static AnimatedSprite read(String name) throws IOException
	{
		String[] parts = split(name);
		AnimatedSprite sprite = new AnimatedSprite(name);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(Resources.readFile(parts[0])));
		sprite.frames = new short[in.readShort() * 6];
		for (int i = 0; i < sprite.frames.length; i++)
		{
			sprite.frames[i] = in.readShort();
		}
		sprite.anims = new short[in.readShort()][];
		for (int i = 0; i < sprite.anims.length; i++)
		{
			sprite.anims[i] = new short[in.readShort() * 2];
			for (int k = 0; k < sprite.anims[i].length; k++)
			{
				sprite.anims[i][k] = in.readShort();
			}
		}
		byte[] png = new byte[in.readInt()];
		in.readFully(png);
		// Compound parts replace the embedded image. The palette table applies to whichever image
		// is used.
		if (parts.length > 1)
		{
			png = Resources.readFile(parts[1]);
		}
		if (parts.length > 2)
		{
			png = withPalette(png, Resources.readFile(parts[2]));
		}
		if (png.length > 0)
		{
			sprite.image = Resources.loadImage(png);
		}
		return sprite;
	}

	// INTERNAL METHODS

	// Takes the data from the cache or the file the first time it is needed.
	private void resolve()
	{
		if (frames != null)
		{
			return;
		}
		Object cached = Resources.getResource(imageName);
		AnimatedSprite sheet;
		try
		{
			// A cache hit shares the sheet's arrays and image with every sprite using that name.
			sheet = cached instanceof AnimatedSprite ? (AnimatedSprite)cached : read(imageName);
		}
		catch (IOException e)
		{
			// Unchecked so that metric and paint need not declare IOException.
			throw new RuntimeException("AnimatedSprite: can't load " + e.getMessage());
		}
		anims = sheet.anims;
		image = sheet.image;
		frames = sheet.frames;
	}

	// The left edge of frame f drawn at x: a mirrored frame is flipped about x.
	private int left(int f, int x)
	{
		int originX = frames[f * 6 + 2];
		// Mirrored frames measure the origin from the right edge. With width 10, originX 2 and x =
		// 50, the left edge is 43 (48 unmirrored).
		return mode == Sprite.TRANS_MIRROR ? x - (frameWidth(f) - 1 - originX) : x - originX;
	}

	private int metric(int f, int index)
	{
		resolve();
		// Out-of-range frames measure 0, so paint skips them and contains returns false.
		if (f < 0 || f * 6 >= frames.length)
		{
			return 0;
		}
		return frames[f * 6 + index];
	}

	private short[] animation()
	{
		resolve();
		return action >= 0 && action < anims.length ? anims[action] : new short[0];
	}

	private int steps()
	{
		// At least 1, so stop(false) never divides by zero.
		return Math.max(1, animation().length >> 1);
	}

	// The frame shown now: the animation's frame for its step, or the plain frame.
	private int current()
	{
		short[] anim = animation();
		if (action == -1 || anim.length == 0)
		{
			return frame;
		}
		// Past endCount the last step is held; before that, steps wrap.
		int step = count >= endCount ? (anim.length >> 1) - 1 : count % (anim.length >> 1);
		return anim[step * 2];
	}

	private static String[] split(String name)
	{
		// Counts the '/' characters plus one, so "d.bin/i.png/p.act" gives 3 parts.
		int count = 1;
		for (int i = name.indexOf('/'); i != -1; i = name.indexOf('/', i + 1))
		{
			count++;
		}
		String[] parts = new String[count];
		for (int i = 0; i < count - 1; i++)
		{
			parts[i] = name.substring(0, name.indexOf('/'));
			name = name.substring(name.indexOf('/') + 1);
		}
		parts[count - 1] = name;
		return parts;
	}

	// Replaces the PLTE chunk's colours with the first entries of an RGB table.
	private static byte[] withPalette(byte[] png, byte[] table) throws IOException
	{
		// Skips the 8-byte PNG signature. Each chunk takes length(4), type(4), data and CRC(4),
		// hence 12 + length.
		int at = 8;
		while (at + 8 <= png.length)
		{
			int length = ((png[at] & 0xFF) << 24) | ((png[at + 1] & 0xFF) << 16) | ((png[at + 2] & 0xFF) << 8) | (png[at + 3] & 0xFF);
			if (png[at + 4] == 'P' && png[at + 5] == 'L' && png[at + 6] == 'T' && png[at + 7] == 'E')
			{
				byte[] colours = new byte[length];
				// A shorter table leaves the remaining colours 0; a longer one is cut to the chunk
				// length.
				System.arraycopy(table, 0, colours, 0, Math.min(length, table.length));
				ByteArrayOutputStream out = new ByteArrayOutputStream(png.length);
				out.write(png, 0, at);
				out.write(PngWriter.writeChunk("PLTE", colours));
				out.write(png, at + 12 + length, png.length - at - 12 - length);
				return out.toByteArray();
			}
			at += 12 + length;
		}
		// A PNG without PLTE is returned unchanged.
		return png;
	}
}
