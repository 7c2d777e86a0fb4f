/*
 * Writes ZIP archives as an OutputStream over a ZipOutputStream. An entry is added either by
 * calling startEntry, the write methods and endEntry in that order, or by writeEntry in a single
 * call, or by writeStoredEntry for an uncompressed entry; finish completes the archive.
 * Backslashes in entry names become forward slashes.
 */
package net.evsavo.env;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * a zip file writer that can add multiple files.
 */
public class ZipWriter extends OutputStream {
    
    private ZipOutputStream zip;
    
    public ZipWriter(OutputStream os) {
        zip = new ZipOutputStream(os);
    }

    public void startEntry(String name) throws IOException {
        name = normalizeName(name);
        zip.putNextEntry(new ZipEntry(name));
    }
    
    private String normalizeName(String name) {
        // zip entry names use forward slashes for directories.
        return name.replace('\\', '/');
    }
    
    public void write(byte[] b) throws IOException {
        zip.write(b);
    }

    public void write(int b) throws IOException {
    	zip.write(b);
    }

    public void endEntry() throws IOException {
        zip.closeEntry();
    }
      
    /**
     * startEntry normalizes the name again, which changes nothing the second time, so "a\b.txt"
     * becomes "a/b.txt".
     */
    public void writeEntry(String name, byte[] bytes) throws IOException {
        name = normalizeName(name);
        startEntry(name);
        write(bytes);
        endEntry();
    }
    
    // writes the entry uncompressed.
    public void writeStoredEntry(String name, byte[] bytes) throws IOException {
        name = normalizeName(name);
        ZipEntry entry = new ZipEntry(name);
        // A STORED entry needs its sizes and CRC-32 set before putNextEntry, since no compression
        // pass computes them; both sizes equal the byte count.
        entry.setMethod(ZipEntry.STORED);
        entry.setCompressedSize(bytes.length);
        entry.setSize(bytes.length);
        CRC32 crc = new CRC32();
        crc.reset();
        crc.update(bytes);
        entry.setCrc(crc.getValue());
        zip.putNextEntry(entry);
        zip.write(bytes);
        zip.closeEntry();
        
    }
    
    /**
     * finish writes the central directory but leaves the underlying stream open.
     */
    public void finish() throws IOException {
        zip.finish();
    }
}
