/*
 * Reads little-endian words, dwords, floats, bytes and RGB colours from a wrapped stream. It
 * counts in position the bytes each call asked for, so callers can track offsets within a record.
 * Position grows by the requested size even when the stream ends early.
 */
package net.evsavo.env.image;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
* InputStream class that properly handles wmf/emf/svg's.
*/
public class MetaInputStream {

    InputStream in;
    int position;

    public MetaInputStream(InputStream iInput) {
        in = iInput;
    }

    /**
     * Reverses the four bytes before decoding, because DataInputStream reads big-endian while the
     * data is little-endian.
     */
    public float readFloat() throws IOException {
        byte[] b = new byte[4];
        position += 4;
        new DataInputStream(in).readFully(b);
        byte[] b2 = new byte[4];
        b2[0] = b[3];
        b2[1] = b[2];
        b2[2] = b[1];
        b2[3] = b[0];
        DataInputStream is = new DataInputStream(new ByteArrayInputStream(b2));
        return is.readFloat();
    }

    public int readWord() throws IOException {
        position += 2;
        int i1 = in.read();
        if (i1 < 0)
            return 0;
        i1 += (in.read() << 8);
        return i1 & 0xffff; // yep, still an int for math's sake
    }

    /**
     * Treats the word as signed 16-bit: 0xFFFE is 65534, above 32767, so 65536 is subtracted to
     * give -2.
     */
    public int readShort() throws IOException {
        int i1 = readWord();
        if (i1 > 32767)
            // Negative int
            i1 -= 0x10000;
        return i1;
    }

    public int readDword() throws IOException {
        position += 4;
        int i1 = in.read();
        if (i1 < 0)
            return 0;
        i1 += (in.read() << 8);
        i1 += (in.read() << 16);
        i1 += (in.read() << 24);
        return i1;
    }

    public int readByte() throws IOException {
        position++;
        int i1 = in.read();
        return i1 & 0xff; // yep, still a byte for math's sake
    }

    /**
     * When skip moves nothing, one byte is read instead; at end of stream the whole remaining
     * count is treated as consumed so the loop ends.
     */
    public void skip(int iSkipCount) throws IOException {
        position += iSkipCount;
        while (iSkipCount > 0) {
            int i2 = (int) in.skip(iSkipCount);
            if (i2 <= 0)
                i2 = in.read() < 0 ? iSkipCount : 1;
            iSkipCount -= i2;
        }
    }

    public int getPosition() {
        return position;
    }

    /**
     * Colours are stored as red, green, blue, then a fourth byte that is read and discarded.
     */
    public Color readColor() throws IOException {
        int r = readByte();
        int g = readByte();
        int b = readByte();
        readByte(); // reserved byte

        return new Color(r, g, b);
    }
}
