/*
 * Reads a whole zip stream into memory and returns each file entry, in stream order, as a name and
 * a byte array. Directory entries are skipped, and the stream is closed at the end.
 */
package net.evsavo.env;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipReader {

    public static class ZipEntryData {
        private String name;
        private byte[] data;
        
        public ZipEntryData(String name, byte[] data) {
            // The stored name is whatever IoUtils.toBackslashes returns for the entry name.
            this.name = net.evsavo.util.IoUtils.toBackslashes(name);
            this.data = data;
        }

        public String getName() {
            return name;
        }

        public byte[] getData() {
            return data;
        }
    }
    
    public static ArrayList<ZipEntryData> readZip(InputStream stream) throws IOException {
        ZipInputStream zis = new ZipInputStream(stream);
        
        byte[] bytes = new byte[ZipReader.BUFFER_SIZE];
        
        ArrayList<ZipEntryData> entries = new ArrayList<ZipEntryData>();
        
        ZipEntry zipEntry = null;
        while ((zipEntry = zis.getNextEntry()) != null) {
            if (!zipEntry.isDirectory()) {
                String name = zipEntry.getName();
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                int len = 0;
                // read returns -1 at the end of the current entry rather than the end of the
                // archive, so this loop collects exactly one entry through the shared 8 KB buffer.
                while ((len = zis.read(bytes, 0, ZipReader.BUFFER_SIZE)) != -1) {
                    os.write(bytes, 0, len);
                }
                os.flush();
                
                entries.add(new ZipEntryData(name, os.toByteArray()));
                
                os.close();
            }
            zis.closeEntry();
        }
        // Closing the ZipInputStream also closes the stream passed in.
        zis.close();
        
        return entries;
    }
    
    private static final int BUFFER_SIZE = 8192;
}
