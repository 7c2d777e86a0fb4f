/*
 * Writes ints, shorts and colours low byte first to a stream, in the same layout
 * LittleEndianReader reads, so written fields read back unchanged.
 */
package net.evsavo.util.metafile;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;

public class LittleEndianWriter
{
	OutputStream out;
	
	public LittleEndianWriter(OutputStream out) throws IOException
	{
		this.out = out;
	}
		
	public void flush() throws IOException
	{
		out.flush();
	}
	
	public void writeBytes(byte[] b, int start, int length) throws IOException
	{
		out.write(b, start, length);
	}
	
	public void writeByte(int value) throws IOException
	{
		out.write(value & 0xff);
	}

	public void writeInt(int i) throws IOException
	{
		// Example: 0x12345678 is written as 78 56 34 12.
		writeByte(i & 0xff);
		writeByte((i >> 8) & 0xff);
		writeByte((i >> 16) & 0xff);
		writeByte((i >> 24) & 0xff);
	}

	public void writeShort(int i) throws IOException
	{
		writeByte(i & 0xff);
		writeByte((i >> 8) & 0xff);
	}

	public void writeColor(Color color) throws IOException
	{
		writeByte(color.getRed() & 0xff);
		writeByte(color.getGreen() & 0xff);
		writeByte(color.getBlue() & 0xff);
		// The fourth colour byte is always zero, filling the slot that readColor skips.
		writeByte(0);
	}
}
