/*
 * Converts a positioning reference between its byte code and its string name, adding top and
 * bottom margin-area codes to the margin, page, inner and outer codes inherited from
 * ReferenceProperty.
 */
package net.evsavo.document.element.drawing;

import net.evsavo.document.model.ByteAttributesItem;
import net.evsavo.env.Diagnostics;

/**
 * The reference for positioning relative to the page, the margin or a margin area.
 */
public class MarginReference extends ReferenceProperty
{
	/** Top margin area. **/
	public static final byte TOP_MARGIN_AREA = 20;
	/** Bottom margin area. **/
	public static final byte BOTTOM_MARGIN_AREA = 21;
	/**
	 * Defaults to PAGE, unlike the no-argument ReferenceProperty default of MARGIN.
	 */
	public MarginReference()
	{
		super(PAGE);
	}

	public MarginReference(byte byteValue)
	{
		super(byteValue);
	}
	public MarginReference(MarginReference template)
	{
		super(template);
	}

	/**
	 * Matching is exact and case-sensitive, and a null name throws NullPointerException at the
	 * first equals call.
	 */
	public void setRelativeName(String relativeValue)
	{
		if (relativeValue.equals("page"))
			setValue(PAGE);
		else if (relativeValue.equals("margin"))
			setValue(MARGIN);
		else if (relativeValue.equals("top-margin-area"))
			setValue(TOP_MARGIN_AREA);
		else if (relativeValue.equals("bottom-margin-area"))
			setValue(BOTTOM_MARGIN_AREA);
		else if (relativeValue.equals("inner-margin-area"))
			setValue(INNER_MARGIN_AREA);
		else if (relativeValue.equals("outer-margin-area"))
			setValue(OUTER_MARGIN_AREA);
		else
		{
			// After the diagnostic hook, an unknown name falls back to PAGE, so the stored code is
			// always one that getRelativeName can name.
			Diagnostics.throwIfDebug();
			setValue(PAGE);
		}
	}

	public String getRelativeName()
	{
		switch (getValue())
		{
			case MARGIN:
				return "margin";
			case PAGE:
				return "page";
			case TOP_MARGIN_AREA:
				return "top-margin-area";
			case BOTTOM_MARGIN_AREA:
				return "bottom-margin-area";
			case INNER_MARGIN_AREA:
				return "inner-margin-area";
			case OUTER_MARGIN_AREA:
				return "outer-margin-area";
		}
		// Codes outside the six named ones, such as an arbitrary value given to the byte
		// constructor, reach here and are reported as page.
		Diagnostics.throwIfDebug();
		return "page";
	}

	public MarginReference(ByteAttributesItem source)
	{
		super(source);
	}
}
