package unnamed;

/**
 * A small table of entries in insertion order, by Object or by int key. Writing 0 to size
 * empties it.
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
		keyList = new Object[capacity];
		valueList = new Object[capacity];
	}

	public final void put(Object key, Object value)
	{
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
		put(new Integer(key), new Integer(value));
	}

	/**
	 * @return the value, or -1 when the key is absent
	 */
	public final int get(int key)
	{
		Object value = get(new Integer(key));
		return value == null ? -1 : ((Integer)value).intValue();
	}

	/**
	 * @return the keys; entries 0..size-1 are valid
	 */
	public final Object[] keys()
	{
		return keyList;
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
