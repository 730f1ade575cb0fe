package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * A small table of entries in insertion order, by Object or by int key. Writing 0 to size
 * empties it. Its static half draws the vertical scroll bar of a skin.
 */
public final class ContactIndex
{
	// Number of entries; only entries 0..size-1 are seen.
	public int size = 0;

	private Object[] keyList = null;
	private Object[] valueList = null;

	/**
	 * The kinds of key and value (5 objects, 3 ints) need no separate storage; the capacity is a
	 * starting size.
	 */
	public ContactIndex(byte keyKind, byte valueKind, int capacity)
	{
		// A capacity of 0 works: storage grows 0→1→3→7 as needed.
		keyList = new Object[capacity];
		valueList = new Object[capacity];
	}

	public final void put(Object key, Object value)
	{
		// An existing key keeps its position and only its value changes.
		int index = indexOf(key);
		if (index == -1)
		{
			if (size == keyList.length)
			{
				Object[] keys = new Object[size * 2 + 1];
				Object[] values = new Object[size * 2 + 1];
				System.arraycopy(keyList, 0, keys, 0, size);
				System.arraycopy(valueList, 0, values, 0, size);
				keyList = keys;
				valueList = values;
			}
			index = size++;
			keyList[index] = key;
		}
		valueList[index] = value;
	}

	/**
	 * @return the value, or null when the key is absent
	 */
	public final Object get(Object key)
	{
		int index = indexOf(key);
		return index == -1 ? null : valueList[index];
	}

	public final void put(int key, int value)
	{
		// Int keys are boxed, so put(3, …) and put(new Integer(3), …) address the same entry.
		put(new Integer(key), new Integer(value));
	}

	/**
	 * @return the value, or -1 when the key is absent
	 */
	public final int get(int key)
	{
		Object value = get(new Integer(key));
		// A stored -1 cannot be told apart from an absent key.
		return value == null ? -1 : ((Integer)value).intValue();
	}

	/**
	 * @return the keys; entries 0..size-1 are valid
	 */
	public final Object[] keys()
	{
		// This is the internal array, which may be longer than size.
		return keyList;
	}

	/**
	 * @return the width of the scroll-bar column, the width of the bar's track frame (33)
	 */
	public static int getScrollbarWidth(int skin)
	{
		return Resources.sprites[skin].frameWidth(33);
	}

	/**
	 * Draws a bar of viewHeight at (x, y): the track (frame 33) and a thumb (frame 34) as long as
	 * the visible share of the content, placed at percent of the rest.
	 */
	public static void drawScrollbar(Graphics g, int x, int y, int contentHeight, int viewHeight, int percent, int skin)
	{
		// A 100 view over 400 of content gives a thumb of 25, but never shorter than frame 34.
		// contentHeight must not be 0.
		int thumb = Math.max(viewHeight * viewHeight / contentHeight, Resources.sprites[skin].frameHeight(34));
		tile(g, 33, x, y, viewHeight, skin);
		// percent 0 puts the thumb at the top. With view 100, thumb 25 and percent 50, it sits at
		// y + 37.
		tile(g, 34, x, y + (viewHeight - thumb) * percent / 100, thumb, skin);
	}

	// Repeats a frame downwards over a height, cut to it.
	private static void tile(Graphics g, int frame, int x, int y, int height, int skin)
	{
		AnimatedSprite sprite = Resources.sprites[skin];
		int step = sprite.frameHeight(frame);
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		// clipRect intersects the caller's clip, which is restored after the loop.
		g.clipRect(x, y, sprite.frameWidth(frame), height);
		// This overwrites frame, mode and position of the shared skin sprite.
		sprite.frame = frame;
		sprite.mode = Sprite.TRANS_NONE;
		sprite.x = x;
		// The step > 0 check keeps a zero-height frame from looping forever.
		for (int top = y; step > 0 && top < y + height; top += step)
		{
			sprite.y = top;
			sprite.paint(g);
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	private int indexOf(Object key)
	{
		for (int i = 0; i < size; i++)
		{
			if (keyList[i].equals(key))
			{
				return i;
			}
		}
		return -1;
	}
}
