/*
 * Decodes ASCII-85 data. Every byte from index 0 to capacity, regardless of position or limit,
 * becomes a char, and the text must end in '~>'. Each group of five base-85 digits before that
 * marker yields four bytes, while a short final group yields one byte fewer than its digit count.
 */
package filter;

import error.StreamException;
import pdf2.PdfName;
import pdf2.PdfOutputBuffer;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;

public final class Ascii85Filter {
   private static final PdfName FILTER_NAME = new PdfName("Filter");
   private static final PdfName ASCII85_NAME = new PdfName("ASCII85Decode");

   private Ascii85Filter() {};

   public static ByteBuffer decode(ByteBuffer buffer) throws StreamException {
      if(buffer == null) {
         return null;
      }

      CharBuffer cb = CharBuffer.allocate(buffer.capacity());

      try {
         for(int i = 0; i < buffer.capacity(); i++) {
            cb.put((char)buffer.get(i));
         }
      } catch(Exception ex) {
         throw new StreamException("Invalid character in stream buffer. Cannot use ASCII-85 filter.");
      }

      cb.position(0);

      if(cb.capacity() < 2) {
         throw new StreamException("Invalid End of Data marker in stream buffer. Must be '~>' for ASCII-85 filter.");
      }

      if(cb.charAt(cb.capacity() - 2) != '~' &&
         cb.charAt(cb.capacity() - 1) != '>') {
         throw new StreamException("Invalid End of Data marker in stream buffer. Must be '~>' for ASCII-85 filter.");
      }

      long sum = 0;
      int end = cb.capacity() - 2;
      int i = 0;
      char c  = 0;

      PdfOutputBuffer pob = new PdfOutputBuffer();
      byte[] b = new byte[4];
      long[] pow = new long[5]; // powers of 85

      pow[0] = (long)Math.pow(85, 4); pow[1] = (long)Math.pow(85, 3);
      pow[2] = (long)Math.pow(85, 2); pow[3] = 85L;
      pow[4] = 1L;

      // Stops before the two marker chars; whitespace is skipped and does not count toward a
      // group.
      while(cb.position() + 1 <= end) {
         c = cb.get();
         if(c == '\n' || c == '\r' || c == '\t' || c == ' ' || c == '\f') {
            continue;
         }

         // 'z' stands for four zero bytes and is accepted only at the start of a group.
         if(c == 'z') {
            if(i != 0) {
               throw new StreamException("'z' found at inappopriate position. Can't use ASCII-Hex filter.");
            }
            for(int j = 0; j < b.length; j++) {
               pob.write((byte)0);
            }
         } else {
            if(c < 33 || c > 117) {
               throw new StreamException("Invalid character found. Can't use ASCII-Hex filter.");
            }
            // Digits are weighted most significant first, with i choosing the power: digits
            // 0,0,0,0,1 sum to 1 and emit 0,0,0,1. A sum above 32 bits is rejected.
            sum += ((byte)(c - 33)) * pow[i++];
            if(sum > 0xFFFFFFFFL) {
               throw new StreamException("Invalid group value found. Can't use ASCII-85 filter.");
            }
            if(i == 5) {
               long t = sum;
               b[3] = 0; b[2] = 0; b[1] = 0; b[0] = 0;
               int j = 3;

               // Splits the sum into base-256 bytes starting from the lowest, b[3]; a zero sum
               // leaves all four bytes zero.
               while(t != 0) {
                  b[j] += (byte)((long)(t % 256));
                  t /= 256;
                  j--;
               }

               for(j = 0; j < b.length; j++) {
                  pob.write(b[j]);
               }

               i = 0;
               sum = 0;
            }
         }
      }

      // A leftover group of i digits is treated as padded with zero digits and gives i - 1 bytes;
      // one lone digit cannot form a byte.
      if(i == 1) {
         throw new StreamException("Single final character. Can't use ASCII-Hex filter.");
      } else if(i > 1) {
         long t = sum;
         int j = 3;
         b[3] = 0; b[2] = 0; b[1] = 0; b[0] = 0;

         while(t != 0) {
            b[j] += (byte)((long)(t % 256));
            t /= 256;
            j--;
         }

         // If any dropped low byte is nonzero, the kept bytes are raised by one, carrying leftward
         // from b[i-2] while a byte wraps to zero, so the truncated value rounds up.
         for(j = i - 1; j <= 3; j++) {
            if(b[j] != 0) {
               int k = i - 2;
               while(++b[k] == 0 && k > 0) {
                  k--;
               }
               break;
            }
         }

         for(j = 0; j < i - 1; j++) {
            pob.write(b[j]);
         }
      }

      return ((ByteBuffer)ByteBuffer.wrap(pob.getBuffer()).limit(pob.size())).slice();
   }
}
