package net.evsavo.env;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes files inside a ZIP stream.
 */
public class ZipWriter extends OutputStream {

    private ZipOutputStream zipStream;


    /**
     * Creates the ZIP stream. It is not fully setup until a file is opened.
     *
     * @param stream is the stream the ZIP data is written to.
     */
    public ZipWriter(OutputStream stream) {
        // close() is inherited from OutputStream and does nothing here. finish() is what completes
        // the archive.
        zipStream = new ZipOutputStream(stream);
    }


    /**
     * Starts a new sub-file inside the ZIP file.
     *
     * @param name     is the file name within the ZIP file.
     * @throws IOException if the stream is not open.
     */
    public void startEntry(String name) throws IOException {
        // putNextEntry closes any entry that is still open before starting this one.
        zipStream.putNextEntry(new ZipEntry(name));
    }


    /**
     * Writes data to the current sub-file inside the ZIP file.
     *
     * @param buf is the data to write.
     * @throws IOException if the stream is not open.
     */
    public void write(byte[] buf) throws IOException {
        // Writing before startEntry makes ZipOutputStream throw a ZipException.
        zipStream.write(buf);
    }


    /**
     * Write a single byte to this OuputStream.
     *
     * @param b is the byte to write.
     * @throws IOException if stream has been closed.
     */
    public void write(int b) throws IOException {
        zipStream.write(b);
    }


    /**
     * Closes the current sub-file inside the ZIP file.
     *
     * @throws IOException if the stream is not open.
     */
    public void endEntry() throws IOException {
        zipStream.closeEntry();
    }

    /**
     * Writes a sub-file inside the ZIP file.
     *
     * @param name     is the file name within the ZIP file.
     * @param contents contains the contents of the file.
     * @throws IOException if the stream is not open.
     */
    public void writeEntry(String name, byte[] contents) throws IOException {
        startEntry(name);
        write(contents);
        endEntry();
    }

    /**
     * Writes a sub-file inside the ZIP file, forcing the file to not be compressed.
     *
     * @param name     is the file name within the ZIP file.
     * @param contents contains the contents of the file.
     * @throws IOException if the stream is not open.
     */
    public void writeStoredEntry(String name, byte[] contents) throws IOException {
        ZipEntry zipEntry = new ZipEntry(name);
        // A stored entry needs its size, compressed size and CRC set before putNextEntry, or
        // ZipOutputStream throws. Both sizes equal contents.length because no compression happens.
        zipEntry.setMethod(ZipEntry.STORED);
        zipEntry.setCompressedSize(contents.length);
        zipEntry.setSize(contents.length);
        CRC32 crc = new CRC32();
        crc.reset();
        crc.update(contents);
        zipEntry.setCrc(crc.getValue());
        // The whole entry is opened, written and closed here, so no entry is left open afterwards.
        zipStream.putNextEntry(zipEntry);
        zipStream.write(contents);
        zipStream.closeEntry();
    }

    /**
     * Writes out the directory information without closing the underlying stream.
     *
     * @throws IOException if the stream is not open.
     */
    public void finish() throws IOException {
        // Writes the central directory. The underlying stream stays open, and no entries can be
        // added afterwards.
        zipStream.finish();
    }

}
