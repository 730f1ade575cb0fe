/*
 * An OutputStream wrapper that XORs every byte with a fixed key before passing it to the wrapped
 * stream; XOR is its own inverse, so applying the same key again restores the bytes. close and
 * flush pass straight through.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class XorOutputStream extends OutputStream {
   private byte xorKey;
   private OutputStream out;

   public XorOutputStream(OutputStream out, byte key) {
      this.out = out;
      this.xorKey = key;
   }

   public final void close() throws IOException {
      this.out.close();
   }

   public final void flush() throws IOException {
      this.out.flush();
   }

   /**
    * Encodes byte by byte through the wrapped stream's write(int); with key 0x5A, byte 0x41
    * becomes 0x1B. A null array is handed on unchanged, for the wrapped stream to reject.
    */
   public final void write(byte[] b) throws IOException {
      if (b != null) {
         for (int i = 0; i < b.length; ++i) {
            this.out.write(b[i] ^ this.xorKey);
         }
      }
      else {
         this.out.write(b);
      }
   }

   public final void write(byte[] b, int off, int len) throws IOException {
      if (b != null) {
         // Only len bytes from off are encoded; bounds are not checked before the loop.
         for (int i = 0; i < len; ++i) {
            this.out.write(b[off + i] ^ this.xorKey);
         }
      }
      else {
         this.out.write(b, off, len);
      }
   }

   public final void write(int b) throws IOException {
      // The sign-extended key still flips exactly the low 8 bits, which are the only bits
      // write(int) writes.
      this.out.write(b ^ this.xorKey);
   }
}
