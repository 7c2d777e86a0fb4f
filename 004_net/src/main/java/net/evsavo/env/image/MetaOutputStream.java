/*
 * Writes little-endian words, dwords, bytes and RGB colours to a wrapped stream, in the same byte
 * layout the matching reader expects.
 */
package net.evsavo.env.image;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;

/**
 * OutputStream class that properly handles wmf/emf/svg's.
 */
public class MetaOutputStream {

    OutputStream out;

    public MetaOutputStream(OutputStream iOutput) throws IOException {
        out = iOutput;
    }

    /**
     * Low byte first: 0x1234 is written as 0x34 then 0x12; bits above 16 are dropped.
     */
    public void writeWord(int i) throws IOException {
        writeByte(i & 0x00ff);
        writeByte((i >> 8) & 0x00ff);
    }

    /**
     * Four bytes, lowest first, so a negative int goes out in two's complement, e.g. -1 as four
     * 0xFF bytes.
     */
    public void writeDword(int i) throws IOException {
        writeByte(i & 0x00ff);
        writeByte((i >> 8) & 0x00ff);
        writeByte((i >> 16) & 0x00ff);
        writeByte((i >> 24) & 0x00ff);
    }

    public void writeByte(int b) throws IOException {
        // Note: only write out the lsb part.
        out.write(b & 0x00ff);
    }

    /**
     * Matches readColor: red, green, blue, then a zero fourth byte.
     */
    public void writeColor(Color color) throws IOException {
        writeByte(color.getRed() & 0xff);
        writeByte(color.getGreen() & 0xff);
        writeByte(color.getBlue() & 0xff);
        writeByte((byte) 0);
    }

    public void write(byte[] b, int offset, int len) throws IOException {
        out.write(b, offset, len);
    }

    public void flush() throws IOException {
        out.flush();
    }
}
