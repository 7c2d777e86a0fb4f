/*
 * Resolves its value to a Color once, at construction. It first tries hex forms accepted by
 * TextUtils, then a named HTML color matched case-insensitively, and otherwise throws
 * HtmlParseException.
 */
package net.evsavo.format.htm;

import java.awt.Color;

import net.evsavo.util.TextUtils;

class HtmlColorAttribute extends Attribute2
{
	private java.awt.Color color;

	public HtmlColorAttribute(final String value, final HtmlTag source) throws HtmlParseException
	{
		super("color", value, source);
		if (TextUtils.isHexColor(value))
		{
			color = TextUtils.parseHexColor(value);
		}
		else if (HtmlColors.isColorName(value))
		{
			color = HtmlColors.parseColor(value);
		}
		else
		{
			throw new HtmlParseException("An invalid html color value was encountered.");
		}
	}

	public Color getColor()
	{
		return color;
	}
}
