package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

/** Every packaged resource and the saved game pass through these two streams. */
public class XorStreamTest {
    /**
     * The bytes include 0, the key 97 itself (97 ^ 97 = 0), the sign edges 127, -1 and -128, and
     * line-end bytes.
     */
    private static final byte[] DATA = {0, 1, 97, 127, -1, -128, 42, 13, 10};

    private static byte[] encode(byte[] data, byte key) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XorOutputStream xor = new XorOutputStream(out, key);
        // Each of the three write forms is used: one byte, an offset range (1, 97, 127) and a
        // whole array.
        xor.write(data[0]);
        xor.write(data, 1, 3);
        xor.write(Arrays.copyOfRange(data, 4, data.length));
        xor.close();
        return out.toByteArray();
    }

    @Test
    public void readsBackWithTheSameKeyAndNotWithAnother() throws IOException {
        byte[] encoded = encode(DATA, (byte) 97);
        // A non-zero key changes every byte.
        assertFalse(Arrays.equals(DATA, encoded));

        byte[] back = new byte[DATA.length];
        new XorInputStream(new ByteArrayInputStream(encoded), (byte) 97).read(back);
        assertArrayEquals(DATA, back);

        byte[] wrong = new byte[DATA.length];
        // Key 5 against 97 changes every byte, so the result differs from DATA.
        new XorInputStream(new ByteArrayInputStream(encoded), (byte) 5).read(wrong);
        assertFalse(Arrays.equals(DATA, wrong));
    }

    @Test
    public void singleByteOffsetReadsAndTheEndOfTheStream() throws IOException {
        XorInputStream in = new XorInputStream(new ByteArrayInputStream(encode(DATA, (byte) 97)), (byte) 97);
        // single bytes come back as the unsigned value of the plain byte
        assertEquals(0, in.read());
        assertEquals(1, in.read());
        // an offset read decodes only the bytes it fills
        byte[] buffer = {9, 9, 9, 9, 9};
        assertEquals(3, in.read(buffer, 1, 3));
        // Places 0 and 4 keep their 9: only the three filled places are decoded.
        assertArrayEquals(new byte[] {9, 97, 127, -1, 9}, buffer);
        byte[] rest = new byte[10];
        // Of the nine bytes, 2 + 3 are already read, so four are left.
        assertEquals(4, in.read(rest));
        assertArrayEquals(new byte[] {-128, 42, 13, 10}, Arrays.copyOf(rest, 4));
        // the end of the stream is -1 on every form, not a decoded byte
        assertEquals(-1, in.read());
        assertEquals(-1, in.read(rest));
        assertEquals(-1, in.read(rest, 0, 2));
    }

    @Test
    public void singleBytesWithAKeyOfItsHighBitSetReadWhole() throws IOException {
        // config.ini may give res_key a value of 128 or more; plain 0xFF under key 0xC5 once read as -1
        byte key = (byte) 0xC5;
        XorInputStream in = new XorInputStream(new ByteArrayInputStream(encode(DATA, key)), key);
        for (byte plain : DATA) {
            // Expected as unsigned values: -1 as 255 and -128 as 128, never the end-of-stream -1.
            assertEquals(plain & 0xFF, in.read());
        }
        assertEquals(-1, in.read());
    }
}
