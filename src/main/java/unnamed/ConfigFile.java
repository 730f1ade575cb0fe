/*
 * Loads a resource of CR-terminated lines into a key-value store and answers lookups by key. Each
 * loader builds a fresh instance, opens the resource through Midlet.openResource and reads lines
 * until a read throws, splitting each non-empty line at its first separator. loadTrimmed reads
 * two-byte chars, splits on ':' and trims values; load reads single bytes, splits on '=' and keeps
 * values as read. A failure keeps whatever was stored so far.
 */
package unnamed;

import java.io.DataInputStream;

import phone.Midlet;

public final class ConfigFile {

	private ContactIndex store = null;

	private String path = null;

	private ConfigFile(String path) {
		this.path = path;
		store = new ContactIndex((byte) 5, (byte)5, 25);
	}

	public final String getParam(String name) {
		return (String)store.get(name);
	}

	/**
	 * Unlike getParam, which gives null for a missing key, this throws a RuntimeException naming
	 * the key and the resource path.
	 */
	public final String getRequiredParam(String name) {
		String value = (String)store.get(name);
		if(value == null) {
			throw new RuntimeException(("ConfigFile.getParamUnsafe: parametr " + name + "not exist in " + path));
		}
		return value;
	}

	/**
	 * Returns defaultValue both for a missing key and for a value that does not parse: "12" gives
	 * 12, "12a" gives defaultValue.
	 */
	public final int getIntParam(String name, int defaultValue) {

		final String value = (String)this.store.get(name);
		if(value == null) {
			return defaultValue;
		}
		int result;
		try {
			result = Integer.parseInt(value);
		} catch (Exception ignored) {
			result = defaultValue;
		}
		return result;
	}

	public static ConfigFile loadTrimmed(String path, char separator) {

		ConfigFile loader = new ConfigFile(path);

		final char keySeparator = ':';

        try {

            loader.store.size = 0;

            DataInputStream stream = new DataInputStream(Midlet.openResource(loader.path));

            boolean isFailed = false;

			// skip the leading char
			stream.readChar();

            while(!isFailed)
            {
                StringBuffer buffer = new StringBuffer();

                char ch = 0;
                int index = 0;

                int keySeparatorIndex = -1;

                try
                {
                    // Collects one line up to CR, remembering only the first ':'; end of stream
                    // throws here, sets isFailed, and the partial line is still stored below.
                    while (((ch = stream.readChar()) != 0x0D)) {
                        if ((ch == keySeparator) && (keySeparatorIndex == -1)) {
                            keySeparatorIndex = index;
                        }
                        buffer.append(ch);
                        index++;
                    }

                    // Consumes one more char after CR so the next line starts past the line break.
                    stream.readChar();
                }
                catch(Exception ignored) {
                    isFailed = true;
                }

                // A line with no separator gets index 0, so its key is empty and its value drops
                // the first char: "abc" gives key "" and value "bc".
                if(keySeparatorIndex == -1) {
                    keySeparatorIndex = 0;
                }

				if(buffer.length() > 0)
				{
					final String entry = buffer.toString();

					// "speed: 12 " gives index 5, key "speed" and, after trim, value "12"; the key
					// itself is never trimmed.
					String key = entry.substring(0, keySeparatorIndex);
					String value = entry.substring(keySeparatorIndex+1);
					loader.store.put(key, value.trim());
				}
            }

            try {
                stream.close();
                System.gc();
            } catch (Exception ignored) { }

        } catch (Exception ignored) { }

		return loader;
	}

	public static ConfigFile load(String path, char separator) {

		ConfigFile loader = new ConfigFile(path);

		final char keySeparator = '=';

        try
		{
			loader.store.size = 0;
            DataInputStream stream = new DataInputStream(Midlet.openResource(loader.path));

			boolean isFailed = false;

			while(!isFailed)
			{
				StringBuffer buffer = new StringBuffer();

				int index = 0;
				int keySeparatorIndex = -1;

                try
                {
                    int ch;
                    while (((ch = stream.readUnsignedByte()) != 0x0D)) {
                        if ((ch == keySeparator) && (keySeparatorIndex == -1)) {
                            keySeparatorIndex = index;
                        }
                        buffer.append((char)ch);
                        index++;
                    }

					stream.readByte();
                }
				catch(Exception ignored) {
					isFailed = true;
				}

				if(keySeparatorIndex == -1) {
					keySeparatorIndex = 0;
				}

				if(buffer.length() > 0)
				{
					final String entry = buffer.toString();

					String key = entry.substring(0, keySeparatorIndex);
					String value = entry.substring(keySeparatorIndex+1);
					// The value is stored untrimmed: "name=Bob " gives key "name" and value "Bob "
					// with its trailing space.
					loader.store.put(key, value);
				}
			}

            try {
                stream.close();
                System.gc();
            } catch (Exception ignored) { }
        } catch (Exception ignored) { }

		return loader;
	}
}
