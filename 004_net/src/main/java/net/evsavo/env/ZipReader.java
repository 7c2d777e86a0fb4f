package net.evsavo.env;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.evsavo.util.FileUtil;

public class ZipReader {

    /**
     * Reads an entire ZIP file and returns all the contents in memory.
     * @param is is the stream containing the ZIP file.
     * @return the list of file contents.
     * @throws IOException If anything goes wrong.
     */
    public static ArrayList readEntries(InputStream is) throws IOException {
        // Every non-directory entry is read fully into memory, in archive order.
        ZipInputStream zipIs = new ZipInputStream(is);
        byte[] rdBuf = new byte[8192];
        ArrayList files = new ArrayList();
        ZipEntry ze;
        while ((ze = zipIs.getNextEntry()) != null) {
            if (!ze.isDirectory()) {
                String key = ze.getName();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int len;
                // -1 marks the end of the current entry, not the end of the archive.
                while ((len = zipIs.read(rdBuf, 0, 8192)) != -1) {
                    baos.write(rdBuf, 0, len);
                }
                baos.flush();
                files.add(new ZipFileContents(key, baos.toByteArray()));
                baos.close();
            }
            // Closes the entry so the next getNextEntry starts cleanly. Directory entries are
            // skipped but still closed.
            zipIs.closeEntry();
        }
        // Closing the zip stream also closes the stream passed in.
        zipIs.close();

        return files;
    }


    public static class ZipFileContents {
        private String name;
        private byte[] contents;

        public ZipFileContents(String name, byte[] contents) {
            // Names are stored with normalized separators, so lookups must use the normalized
            // form.
            this.name = FileUtil.normalizeSeparators(name);
            this.contents = contents;
        }

        public String getName() {
            return name;
        }

        public byte[] getContents() {
            return contents;
        }
    }

}
