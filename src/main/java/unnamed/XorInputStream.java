/*
 * Decodes a stream by XORing each byte read with one fixed key. Each byte is decoded on its own,
 * so skip, mark and reset can pass straight to the source.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class XorInputStream extends InputStream
{

    private byte key;
    private InputStream source = null;



    public XorInputStream(InputStream source, byte key)
    {
        this.source = source;
        this.key = key;
    }

    public final int read() throws IOException
    {
        int result = 0;

        if((result = source.read()) != -1)
        {
            // The mask keeps the result in 0..255, so a decoded byte is never confused with the -1
            // end marker.
            return (result ^ key) & 0xFF;
        }
        else
        {
        	return -1;
        }
    }

    public final int read(byte[] buffer) throws IOException
    {
        // At end of stream the length is -1, and the loop does nothing.
        int length = source.read(buffer);

        for(int i = 0; i < length; i++)
        {
            buffer[i] ^= key;
        }

        return length;
    }

    public final int read(byte[] buffer, int offset, int length) throws IOException
    {
        int count = 0;

        // Only the bytes actually read, starting at offset, are decoded.
        if((count = source.read(buffer, offset, length)) > 0)
        {
            for(int i = offset; i < offset + count; i++)
            {
                buffer[i] ^= key;
            }
        }

        return count;
    }

    public final long skip(long length) throws IOException
    {
        return source.skip(length);
    }

    public final int available() throws IOException
    {
        return source.available();
    }

    public final void close() throws IOException
    {
        source.close();
    }

    public final void mark(int readLimit)
    {
        source.mark(readLimit);
    }

    public final void reset() throws IOException
    {
        source.reset();
    }

    public final boolean markSupported()
    {
        return source.markSupported();
    }
}
