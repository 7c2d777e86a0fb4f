/*
 * Reads a whole ZIP stream into memory. Each non-directory entry becomes a ZipFileContents that
 * holds its normalized name and all its bytes, in stream order, and the input is closed at the
 * end.
 */
package net.evsavo.env;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.evsavo.util.StreamReader;

/**
 * a zip file reader than can extract multiple files.
 */
public class ZipReader {

   public static ArrayList readZipEntries(InputStream in) throws IOException {
       ZipInputStream zip = new ZipInputStream(in);
       ZipEntry entry;
       byte[] buffer = new byte[8192];
       int count;
       String name;
       ByteArrayOutputStream bytesOut;
       ArrayList list = new ArrayList();

       // getNextEntry returns null after the last entry; directory entries are skipped but still
       // closed.
       while ((entry = zip.getNextEntry()) != null) {
           if (!entry.isDirectory()) {
               name = entry.getName();
               bytesOut = new ByteArrayOutputStream();
               // read returns -1 at the end of the current entry, not of the whole stream, so this
               // loop drains exactly one entry in chunks of up to 8192 bytes.
               while ((count = zip.read(buffer, 0, 8192)) != -1)
                   bytesOut.write(buffer, 0, count);
               bytesOut.flush();
               list.add(new ZipFileContents(name, bytesOut.toByteArray()));
               bytesOut.close();
               bytesOut = null;
           }
           zip.closeEntry();
       }
       // Closing the ZipInputStream also closes the stream passed in, so callers must not reuse
       // it.
       zip.close();
       return list;
   }

    /* Class for holding each file in the ZIP file */
    public static class ZipFileContents {
        public ZipFileContents(String fileName, byte[] data) {
            this.fileName = StreamReader.normalizeFileName(fileName);
            this.data = data;
        }
        public String getFileName() {
            return fileName;
        }
        public byte[] getData() {
            return data;
        }
        private String fileName;
        private byte[] data;
    }

}
