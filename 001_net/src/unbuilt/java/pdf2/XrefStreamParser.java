package pdf2;

import java.nio.ByteBuffer;

/**
 * 
 * An xref stream with a buffer for its bytes.
 *
 */
public class XrefStreamParser extends PdfStream {
	static final PdfName TYPE_KEY = new PdfName("Type");
	static final PdfName XREF_KEY = new PdfName("XRef");
	public static final PdfName W_KEY = new PdfName("W");
	PdfOutputBuffer buffer = new PdfOutputBuffer();

	
	//reads a big endian value of the given number of bytes
	public static int readValue(int sz, ByteBuffer bb) {
		if(sz <= 0)
			return 0;
		switch(sz) {
		case 1:
			return  ( 0x00ff & (int)bb.get());
		case 2:
			return  ((((int)bb.get())<<8) & 0xffff) | (0x000ff & (int) bb.get());
		case 3:
			return  ((((int) bb.get())<<16) & 0xffffff) | ((((int)bb.get())<<8) & 0xffff) | (0x000ff & (int) bb.get());
		case 4:
			return  ((((int)bb.get())<<24) | ((((int) bb.get())<<16) & 0xffffff) | ((((int)bb.get())<<8) & 0xffff) | (0x000ff & (int) bb.get()));
		}
		return -1;
	}

}
