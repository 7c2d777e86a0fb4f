/*
 * Reads little-endian ints, shorts, floats and RGB colours from a stream, keeping in position a
 * running count of the bytes each call asked for. Each call consumes bytes in order, so fields
 * must be read in file order. A mark or reset on the underlying stream does not change position.
 */
package net.evsavo.util.metafile;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class LittleEndianReader
{
	InputStream input;
	int position;
	
	
	public LittleEndianReader(InputStream input)
	{
		this.input = input;
	}
	
	public int getPosition()
	{
		return position;
	}
	
	public int readUnsignedByte() throws IOException
	{
		// position grows even when the end of the stream has been reached.
		position++;
		return input.read() & 0xff;
	}

	public int readInt() throws IOException
	{
		position += 4;
		int a = input.read();
		if (a < 0)
			return 0;
		
		// The first byte is the lowest, so bytes 78 56 34 12 give 0x12345678.
		return a
				+ (input.read() << 8) 
                + (input.read() << 16) 
                + (input.read() << 24);
	}
	
	public int readUnsignedShort() throws IOException
	{
		position += 2;
		int value = input.read();
		if (value < 0)
			return 0;
		
		return (value + 
				(input.read() << 8)
				) & 0xffff;
	}
	
	public int readShort() throws IOException
	{
		int value = readUnsignedShort();
		// Reinterprets the value as two's complement, e.g. 0xFFFE (65534) becomes -2.
		if (value > 32767)
			return value - 65536;
		else
			return value;
	}
	
	public float readFloat() throws IOException
	{
		byte[] bytes = new byte[4];
		position += 4;
		new DataInputStream(input).readFully(bytes);
		
		// The bytes are reversed so that DataInputStream's big-endian readFloat sees the IEEE bits
		// in order.
		byte[] bytes2 = new byte[4];
		bytes2[0] = bytes[3];
		bytes2[1] = bytes[2];
		bytes2[2] = bytes[1];
		bytes2[3] = bytes[0];
		DataInputStream stream = new DataInputStream(new ByteArrayInputStream(bytes2));
		return stream.readFloat();
	}
	
	public Color readColor() throws IOException
	{
		int red = readUnsignedByte();
		int green = readUnsignedByte();
		int blue = readUnsignedByte();
		readUnsignedByte(); // reserved byte
		return new Color(red, green, blue);
	}
	
	public void skip(int bytes) throws IOException
	{
		position += bytes;
		// InputStream.skip may return 0 before the end, so reading one byte tells a stall apart
		// from a real end of stream, which throws EOFException.
		while (bytes > 0) {
			long skipped = input.skip(bytes);
			if (skipped <= 0) {
				if (input.read() < 0)
					throw new EOFException();
				skipped = 1;
			}
			bytes -= skipped;
		}
	}
	
}
