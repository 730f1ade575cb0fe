/*
 * Writes a screen-sized image as an uncompressed PNG. writePngStart emits the signature and the
 * IHDR chunk (8-bit RGB), then opens an IDAT chunk whose length is computed in advance, followed
 * by the zlib header. Each writeRows call adds one scanline as a stored deflate block. On the last
 * row it appends the Adler-32 checksum, the IDAT CRC and an empty IEND chunk. The running CRC and
 * the row counters are static, so only one image can be encoded at a time, writePngStart must come
 * first, and getProgress can be polled between writeRows calls.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class PngWriter {

   static private byte phase = 0;
   /**
    * phaseStart is 0 and phaseEnd is 1; currentPhase starts at phaseEnd, so writeRows does nothing
    * until writePngStart has run.
    */
   static private byte phaseStart = phase++;
   static private byte phaseEnd = phase++;
   static private byte currentPhase = phaseEnd;
   static private short rowCount;
   static private short rowsWritten;
   static private int crc;
   static private int[] rowBuffer;

   static public void writePngStart(DataOutputStream dout)
          throws IOException {
      // The fixed eight-byte PNG file signature.
      dout.write(new byte[]{(byte) -119, (byte) 80, (byte) 78, (byte) 71,
                            (byte) 13, (byte) 10, (byte) 26, (byte) 10});
      ByteArrayOutputStream bout = new ByteArrayOutputStream(13);
      DataOutputStream bdout = new DataOutputStream(bout);
      bdout.writeInt(Settings.screenWidth);
      bdout.writeInt(Settings.screenHeight);
      // IHDR fields: bit depth 8, colour type 2 (RGB truecolour), then compression, filter and
      // interlace methods all 0.
      bdout.writeByte(8);
      bdout.writeByte(2);
      bdout.writeByte(0);
      bdout.writeByte(0);
      bdout.writeByte(0);
      dout.write(PngWriter.writeChunk("IHDR", bout.toByteArray()));
      currentPhase = phaseStart;
      rowCount = (short) Settings.screenHeight;
      rowsWritten = 0;
      crc = -1;
      // The IDAT length counts, for each row, a 5-byte stored-block header, 1 filter byte and 3
      // bytes per pixel, plus 2 zlib header bytes and 4 Adler bytes; width 176 and height 208 give
      // 208*534 + 6 = 111078.
      dout.writeInt(Settings.screenHeight * ((3 * Settings.screenWidth + 1) + 5) + 6);
      String chunkType = "IDAT";
      dout.write(chunkType.getBytes());
      // The chunk CRC covers the type bytes and the data but not the length, so the type is fed
      // into crc here and the data bytes are added as they are written.
      crc = PngWriter.updateCrcByte(crc, chunkType.getBytes()[0]);
      crc = PngWriter.updateCrcByte(crc, chunkType.getBytes()[1]);
      crc = PngWriter.updateCrcByte(crc, chunkType.getBytes()[2]);
      crc = PngWriter.updateCrcByte(crc, chunkType.getBytes()[3]);
      // zlib header: deflate without compression
      dout.writeByte((byte) 120);
      crc = PngWriter.updateCrcByte(crc, (byte) 120);
      dout.writeByte((byte) 1);
      crc = PngWriter.updateCrcByte(crc, (byte) 1);
   }

   /**
    * Percentage of rows written, for example 104 of 208 gives 50; it returns 0 before any start to
    * avoid dividing by zero.
    */
   static public short getProgress() {
      if (rowCount == 0) {
         return 0;
      }
      return (short) (rowsWritten * 100 / rowCount);
   }

   static public void writeRows(Image image, DataOutputStream dout) {
      try {
         if (currentPhase == phaseEnd) {
            return;
         }
         if (rowsWritten < rowCount) {
            if (PngWriter.rowBuffer == null) {
               PngWriter.rowBuffer = new int[Settings.screenWidth];
            }
            // each row is written as one stored deflate block
            if (rowsWritten == rowCount - 1) {
               // First byte of a stored deflate block: 1 marks the final block (the last row), 0
               // any other, and the type bits are 00 (stored).
               dout.writeByte((byte) 1);
               crc = PngWriter.updateCrcByte(crc, (byte) 1);
            }
            else {
               dout.writeByte((byte) 0);
               crc = PngWriter.updateCrcByte(crc, (byte) 0);
            }
            // LEN is written little-endian, followed by NLEN, its one's complement; width 176
            // gives 529, written as 0x11 0x02 0xEE 0xFD. char keeps 16 bits, so 3*width+1 must not
            // exceed 65535.
            char len = (char) (3 * Settings.screenWidth + 1);
            dout.writeByte((byte) len);
            crc = PngWriter.updateCrcByte(crc, (byte) len);
            dout.writeByte((byte) (len >> 8 & 255));
            crc = PngWriter.updateCrcByte(crc, (byte) (len >> 8 & 255));
            dout.writeByte((byte) ~len);
            crc = PngWriter.updateCrcByte(crc, (byte) ~len);
            dout.writeByte((byte) (~len >> 8 & 255));
            crc = PngWriter.updateCrcByte(crc, (byte) (~len >> 8 & 255));
            // getRGB returns ARGB ints; only the red, green and blue bytes are written, and the
            // alpha byte is dropped.
            image.getRGB(rowBuffer, 0, Settings.screenWidth, 0, rowsWritten,
                         Settings.screenWidth, 1);
            // Filter type 0 (None) starts every scanline.
            dout.writeByte((byte) 0);
            crc = PngWriter.updateCrcByte(crc, (byte) 0);
            for (int i = 0; i < Settings.screenWidth; ++i) {
               int color = rowBuffer[i];
               byte r = (byte) (color >>> 16 & 255);
               dout.writeByte(r);
               crc = PngWriter.updateCrcByte(crc, r);
               byte g = (byte) (color >>> 8 & 255);
               dout.writeByte(g);
               crc = PngWriter.updateCrcByte(crc, g);
               byte b = (byte) (color & 255);
               dout.writeByte(b);
               crc = PngWriter.updateCrcByte(crc, b);
            }
            ++rowsWritten;
            if (rowsWritten == rowCount) {
               // Adler-32 checksum of the uncompressed scanlines
               int a = 1;
               int b = 0;
               currentPhase = phaseEnd;
               if (PngWriter.rowBuffer == null) {
                  PngWriter.rowBuffer = new int[Settings.screenWidth];
               }
               for (int y = 0; y < Settings.screenHeight; ++y) {
                  image.getRGB(rowBuffer, 0, Settings.screenWidth, 0, y,
                     Settings.screenWidth, 1);
                  b %= 65521;
                  // Adding the row's zero filter byte leaves a unchanged and adds a to b, which is
                  // the b step done here.
                  b = (b + (a %= 65521)) % 65521;
                  for (int x = 0; x < Settings.screenWidth; ++x) {
                     int color = rowBuffer[x];
                     byte r = (byte) (color >>> 16 & 255);
                     byte g = (byte) (color >>> 8 & 255);
                     byte bl = (byte) (color & 255);
                     a = (a + (r >= 0 ? r : r + 256)) % 65521;
                     b = (b + a) % 65521;
                     a = (a + (g >= 0 ? g : g + 256)) % 65521;
                     b = (b + a) % 65521;
                     a = (a + (bl >= 0 ? bl : bl + 256)) %
                         65521;
                     b = (b + a) % 65521;
                  }
               }
               // zlib stores Adler-32 big-endian as (b << 16) + a, which writeInt provides, and
               // the same four bytes go into the CRC.
               int adler = (b << 16) + a;
               dout.writeInt(adler);
               crc = PngWriter.updateCrcByte(crc, (byte) (adler >> 24));
               crc = PngWriter.updateCrcByte(crc,
                                             (byte) (adler >> 16 & 255));
               crc = PngWriter.updateCrcByte(crc,
                                            (byte) (adler >> 8 & 255));
               crc = PngWriter.updateCrcByte(crc, (byte) (adler & 255));
               // Inverting the register completes the CRC-32 over the IDAT type and data.
               dout.writeInt(~crc);
               dout.write(PngWriter.writeChunk("IEND", new byte[0]));
            }
         } 
      }
      catch (Throwable t) {
         // Lets IOException and any other throwable leave unchecked, because this method declares
         // no exceptions.
         throw rethrow(t);
      }
   }

   /**
    * Builds a complete chunk in memory: the length, the four type bytes (the low 8 bits of the
    * first four chars), the data, and the CRC of the type plus the data, starting from -1 and
    * inverted at the end.
    */
   static byte[] writeChunk(String type, byte[] data)
          throws IOException {
      ByteArrayOutputStream bout =
         new ByteArrayOutputStream(data.length + 12);
      DataOutputStream dout =
         new DataOutputStream(bout);
      int crc = -1;
      dout.writeInt(data.length);
      byte[] typeInBytes = new byte[4];
      int i;
      for (i = 0; i < 4; ++i) {
         typeInBytes[i] = (byte) type.charAt(i);
      }
      dout.write(typeInBytes);
      crc =
         PngWriter.updateCrc(crc, typeInBytes);
      dout.write(data);
      crc =
         PngWriter.updateCrc(crc, data);
      dout.writeInt(~crc);
      return bout.toByteArray();
   }
   static private int[] crcTable = null;

   /**
    * Builds the table for the standard reflected CRC-32 polynomial, written as a signed int, one
    * entry per byte value.
    */
   static private void initCrcTable() {
      crcTable =
         new int[256];
      for (int n = 0; n < 256; ++n) {
         int c = n;
         for (int k = 0; k < 8; ++k) {
            c = (c & 1) > 0 ? -306674912 ^
                           c >>> 1 : c >>> 1;
         }
         crcTable[n] = c;
      }
   }

   static private int updateCrc(int crc, byte[] buff) {
      if (PngWriter.crcTable == null) {
         PngWriter.initCrcTable();
      }
      for (int n = 0; n < buff.length; ++n) {
         // Masking with & 255 keeps negative bytes as a valid table index; the table is created
         // lazily on first use.
         crc =
            PngWriter.crcTable[(crc ^ buff[n]) & 255] ^
            crc >>> 8;
      }
      return crc;
   }

   static private int updateCrcByte(int crc, byte b) {
      if (PngWriter.crcTable == null) {
         PngWriter.initCrcTable();
      }
      return PngWriter.crcTable[(crc ^ b) & 255] ^
         crc >>> 8;
   }

   // rethrows any throwable without declaring it
   @SuppressWarnings("unchecked")
   static private <T extends Throwable> RuntimeException rethrow(Throwable thrown)
          throws T {
      throw (T) thrown;
   }
}
