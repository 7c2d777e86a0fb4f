/*
 * An in-memory byte stream that adds big-endian integer writers and a writer for encoded strings.
 * getBuffer returns the backing array itself, which can be longer than the data, so read only the
 * first size() bytes.
 */
package pdf2;

import encoding.Cp1252Bytes;
import java.io.ByteArrayOutputStream;

public class PdfOutputBuffer extends ByteArrayOutputStream {

	public PdfOutputBuffer() {
		super();
	}

	public PdfOutputBuffer(int initialSize) {
		super(initialSize);
	}

	public synchronized byte[] getBuffer() {
		return buf;
	}

	//************************************************
	//write integers as big endian values (16 bits)
	//into the output buffer
	//************************************************
	public void writeShort(int value) {
		// Only the low 16 bits are written: 0x1234 gives bytes 0x12 then 0x34, and any higher bits
		// are dropped.
		this.write((byte) (value >> 8));
		this.write((byte) value);
	}
	
	public void writeInt(int value) {
		this.write((byte) (value >> 24));
		this.write((byte) (value >> 16));
		this.write((byte) (value >> 8));
		this.write((byte) value);
	}

    public void writeString(String s, int encoding) {
       	byte[] buf8 = Cp1252Bytes.getBytes(s, encoding);
       	byte[] buf = new byte[buf8.length];
       	for (int i = 0; i < buf8.length; i++) 
       		buf[i] = (byte) buf8[i];
        this.write(buf, 0, buf8.length);
    }
}
