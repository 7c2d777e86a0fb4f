package net.evsavo.pdflibrary.hyphenation;

import java.io.Serializable;

/** This class implements an char array that can grow dynamically.
 */
public class GrowableCharArray implements Cloneable, Serializable
{

	private static final long serialVersionUID = -4875768298308363544L;

	private char array[];

	private int blockSize, count;

	public GrowableCharArray()
	{
		// The default block of 2048 chars is both the starting capacity and the growth step.
		this(2048);
	}

	public GrowableCharArray(int blockSize)
	{
		// A zero or negative block size falls back to 2048, so advance always grows by a positive
		// amount.
		if (blockSize > 0)
			this.blockSize = blockSize;
		else
			this.blockSize = 2048;
		array = new char[this.blockSize];
		count = 0;
	}

	/**
	 * Constructor
	 * @param chars the char[] to construct from
	 * @param blockSize the size of the blocks used when allocating more space
	 */
	@SuppressWarnings("unused")
	public GrowableCharArray(char[] chars, int blockSize)
	{
		if (blockSize > 0)
			this.blockSize = blockSize;
		else
			this.blockSize = 2048;
		// The given array becomes the storage without being copied, and all of it counts as data.
		// Later put calls write into the caller's array until a growth replaces it.
		array = chars;
		count = chars.length;
	}

	/**
	 * Clear the data for reuse.
	 */
	public void clear()
	{
		count = 0;
	}

	@Override
	public Object clone()
	{
		// The clone gets its own copy of the storage, so the two objects can change independently.
		GrowableCharArray a = new GrowableCharArray((char[]) array.clone(), blockSize);
		a.count = count;
		return a;
	}

	/**
	 * Return the array of characters.
	 */
	public char[] getArray()
	{
		return array;
	}

	/**
	 * Current size of the data.
	 */
	public int size()
	{
		return count;
	}

	/**
	 * Put a char.
	 */
	public void put(int index, char val)
	{
		array[index] = val;
	}

	/**
	 * Get a char.
	 */
	public char get(int index)
	{
		return array[index];
	}

	/**
	 * Return the index after the current position and advance the array size.
	 */
	public int advance(int howmuch)
	{
		// Returns the old count, which is the first index of the newly reserved space. For
		// example, with count 10, advance(4) returns 10 and leaves count at 14.
		int base = count;
		if (count + howmuch >= array.length)
		{
			// copy to new storage
			char[] newarr = new char[Math.max(array.length + blockSize, count + howmuch)];
			System.arraycopy(array, 0, newarr, 0, array.length);
			array = newarr;
		}
		count += howmuch;
		return base;
	}

	/**
	 * Shrink internal array to size to save space.
	 */
	public void trimToSize()
	{
		// Afterwards the array is exactly full, so the next advance always reallocates.
		if (count < array.length)
		{
			char[] newarr = new char[count];
			System.arraycopy(array, 0, newarr, 0, count);
			array = newarr;
		}
	}

}
