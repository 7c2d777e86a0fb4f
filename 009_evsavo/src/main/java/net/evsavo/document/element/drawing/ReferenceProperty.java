package net.evsavo.document.element.drawing;

import net.evsavo.document.ByteProperty;

/**
 * Base class for byte properties naming a reference: margin, page, inner or outer margin area.
 */
public abstract class ReferenceProperty extends ByteProperty
{
	/** The margin. **/
	public static final byte MARGIN = 1;
	/** The page. **/
	public static final byte PAGE = 2;
	/** The inner margin area. */
	public static final byte INNER_MARGIN_AREA = 3;
	/** The outer margin area. */
	public static final byte OUTER_MARGIN_AREA = 4;

	/** Create a reference property with a value of MARGIN. */
	protected ReferenceProperty()
	{
		// MARGIN is the default here, while MarginReference defaults to PAGE. MarginReference adds
		// the codes 20 and 21 beside the values 1 to 4.
		super(MARGIN);
	}

	/** Create a reference property with the specified byte property.
	 * @param byteValue the specified byte value.
	 */
	protected ReferenceProperty(byte byteValue)
	{
		super(byteValue);
	}

	/** Construct a copy of the property.
	 * @param source the property to copy
	 */
	protected ReferenceProperty(ReferenceProperty source)
		{
		super(source);
	}

	public ReferenceProperty(net.evsavo.document.model.AbstractByteAttributes source)
	{
		super(source);
	}
}
