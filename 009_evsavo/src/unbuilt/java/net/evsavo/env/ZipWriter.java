/*
 * Wraps a ZipOutputStream as an OutputStream. Callers can open an entry with putEntry, write
 * through the write overloads and end it with closeEntry, or write a whole entry in one call with
 * writeEntry, writeEntryStream or writeStoredEntry. Entry names have backslashes turned into
 * forward slashes, and close finishes the archive and closes the wrapped stream.
 */
package net.evsavo.env;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipWriter extends OutputStream {

    public ZipWriter(OutputStream outputStream) {
        zip = new ZipOutputStream(outputStream);
    }

    public void putEntry(String entryName) throws IOException {
        String windowsQualifiedName = normalizeName(entryName);
        // A name already used in this archive makes putNextEntry throw a ZipException.
        zip.putNextEntry(new ZipEntry(windowsQualifiedName));
    }

    /**
     * For example, "docs\a.txt" becomes "docs/a.txt"; a name with no backslashes is returned
     * unchanged.
     */
    private String normalizeName(String entryName) {
        // Zip entry names use forward slashes.
        return entryName.replace('\\', '/');
    }
    
    @Override
    public void write(byte[] b) throws IOException {
        // Writing while no entry is open makes ZipOutputStream throw a ZipException.
        zip.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        zip.write(b, off, len);
    }
    
    @Override
    public void flush() throws IOException {
        zip.flush();
    }

    @Override
    public void close() throws IOException {
        // finish writes the archive's central directory before close releases the wrapped stream.
        zip.finish();
        zip.close();       
    }

    public void writeStream(ByteArrayOutputStream outputStream) throws IOException {
        // Copies the buffer's current contents into the open entry and leaves the buffer itself
        // unchanged.
        outputStream.writeTo(zip);
    }

    @Override
    public void write(int b) throws IOException {
        zip.write(b);
    }

    public void closeEntry() throws IOException {
        zip.closeEntry();
    }
    
    public void writeEntry(String entryName, byte[] data) throws IOException {
        String windowsQualifiedName = normalizeName(entryName);
        putEntry(windowsQualifiedName);
        write(data);
        closeEntry();
    }

    public void writeEntryStream(String entryName, ByteArrayOutputStream outputStream) throws IOException {
        String windowsQualifiedName = normalizeName(entryName);
        putEntry(windowsQualifiedName);
        writeStream(outputStream);
        closeEntry();
    }

    public void writeStoredEntry(String entryName, byte[] data) throws IOException {
        String windowsQualifiedName = normalizeName(entryName);
        ZipEntry ze = new ZipEntry(windowsQualifiedName);
        // A STORED entry needs its size, compressed size and CRC-32 set before putNextEntry, or
        // ZipOutputStream rejects it; all three are computed from the full data here.
        ze.setMethod(ZipEntry.STORED);
        ze.setCompressedSize(data.length);
        ze.setSize(data.length);
        CRC32 crc = new CRC32();
        crc.reset();
        crc.update(data);
        ze.setCrc(crc.getValue());

        zip.putNextEntry(ze);
        zip.write(data);
        zip.closeEntry();
    }
    
    public void finish() throws IOException {
        zip.finish();
    }

    private ZipOutputStream zip;
}
