/*
 * Decodes run-length data. A length byte L from 0 to 127 copies the next L + 1 bytes, an L from
 * 129 to 255 repeats the next byte 257 - L times, and a final byte 128 ends the data. Content is
 * read from index 0 up to capacity, and a truncated run or a 128 before the end throws
 * StreamException.
 */
package filter;

import error.StreamException;
import pdf2.PdfName;
import pdf2.PdfOutputBuffer;

import java.nio.ByteBuffer;

public final class RunLengthFilter {
   private static final PdfName FILTER_NAME = new PdfName("Filter");
   private static final PdfName RUN_LENGTH_DECODE = new PdfName("RunLengthDecode");

   private RunLengthFilter() {};

   public static ByteBuffer decode(ByteBuffer buffer) throws StreamException {
      if(buffer == null) {
         return null;

      } else if(buffer.capacity() == 0 || buffer.get(buffer.capacity() - 1) != (byte)128) {
         throw new StreamException("Invalid End of Data marker. Can't use Run Length filter.");
      }

      long end_pos = buffer.capacity();
      byte[] b = new byte[1];
      PdfOutputBuffer pob = new PdfOutputBuffer();

      buffer.position(0);

      // Ends exactly on the trailing 128, which is never consumed as a length.
      while(buffer.position() != end_pos - 1) {
         byte[] length = new byte[1];

         buffer.get(length, 0, 1);

         // the length byte is unsigned
         if((length[0] & 0xFF) > 128) {
            // repeats
            if(buffer.position() >= end_pos - 1) {
               throw new StreamException("Unexpected end of data. Can't use Run Length filter.");
            }
            buffer.get(b, 0, 1);

            // For example, L = 254 writes the byte three times and L = 129 writes it 128 times.
            for(int i = 0; i < 257 - (length[0] & 0xFF); i++) {
               pob.write(b[0]);
            }

         } else if((length[0] & 0xFF) < 128) {
            // consecutive
            if(end_pos - 1 - buffer.position() < (int)length[0] + 1) {
               throw new StreamException("Unexpected end of data. Can't use Run Length filter.");
            }
            byte[] d = new byte[(int)length[0] + 1];
            buffer.get(d, 0, (int)length[0] + 1);

            for(int i = 0; i < (int)length[0] + 1; i++) {
               pob.write(d[i]);
            }
         } else {
            throw new StreamException("Unexpected End of Data marker. Can't use Run Length filter.");
         }
      }

      return ((ByteBuffer)ByteBuffer.wrap(pob.getBuffer()).limit(pob.size())).slice();
   }
}
