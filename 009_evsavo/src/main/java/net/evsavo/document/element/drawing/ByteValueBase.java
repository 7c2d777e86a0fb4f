/*
 * Immutable holder for a single byte code used for position references; subclasses such as
 * RelativeTo add their own codes beside NONE, MARGIN and PAGE.
 */
package net.evsavo.document.element.drawing;

import java.io.Serializable;

import net.evsavo.document.model.ByteBase;

public abstract class ByteValueBase  implements Serializable
{
	public static final byte NONE = 0;

	public static final byte MARGIN = 1;

	public static final byte PAGE = 2;

	private final byte value;

	protected ByteValueBase()
	{
		value = NONE;
	}

	protected ByteValueBase(byte byteValue)
	{
		value = byteValue;
	}

	protected ByteValueBase(ByteValueBase s)
	{
		value = s.value;
	}

	/** @return the byte value of the property */
	public byte getValue()
	{
		return value;
	}

	/**
	 * Copies the byte from a model record, falling back to NONE when its byteValue is null.
	 */
	public ByteValueBase(ByteBase s)
	{
		if (s.byteValue != null)
			value = s.byteValue;
		else
			value = NONE;
	}
}
