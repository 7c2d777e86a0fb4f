/*
 * Maps the sixteen basic HTML color names to hex strings and turns a name into a Color through
 * TextUtils.parseHexColor. parseColor and isColorName lowercase their input before the lookup,
 * while isKnownColor and getColorValue need the exact lowercase key.
 */
package net.evsavo.format.htm;

import java.awt.Color;
import java.util.Hashtable;

import net.evsavo.util.TextUtils;

abstract class HtmlColors
{
	private final static Hashtable colorValues = new Hashtable();

	static
	{
		colorValues.put("black", "#000000");
		colorValues.put("silver", "#C0C0C0");
		colorValues.put("gray", "#808080");
		colorValues.put("white", "#FFFFFF");
		colorValues.put("maroon", "#800000");
		colorValues.put("red", "#FF0000");
		colorValues.put("purple", "#800080");
		colorValues.put("fuchsia", "#FF00FF");
		colorValues.put("green", "#008000");
		colorValues.put("lime", "#00FF00");
		colorValues.put("olive", "#808000");
		colorValues.put("yellow", "#FFFF00");
		colorValues.put("navy", "#000080");
		colorValues.put("blue", "#0000FF");
		colorValues.put("teal", "#008080");
		colorValues.put("aqua", "#00FFFF");
	}

	public static boolean isKnownColor(final String key)
	{
		if (colorValues.containsKey(key))
			return true;

		return false;
	}

	public static String getColorValue(final String key)
	{
		return (String)colorValues.get(key);
	}

	/**
	 * Null or blank names throw. The name is lowercased but not trimmed, so "Navy" resolves
	 * through "#000080" while " navy" throws as undefined.
	 */
	public static Color parseColor(final String colorName) throws HtmlParseException
	{
		if (colorName == null || colorName.trim().length() < 1)
			throw new HtmlParseException("A null or empty color name was encountered.");

		String name = colorName.toLowerCase();

		if (isKnownColor(name))
		{
			return TextUtils.parseHexColor(getColorValue(name));
		}
		else
		{
			throw new HtmlParseException("An undefined color was requested. " + colorName + ".");
		}
	}

	/**
	 * Returns false instead of throwing for null, blank or unknown names, so it can guard a later
	 * parseColor call.
	 */
	public static boolean isColorName(String text)
	{
		if (text == null || text.trim().length() < 1)
			return false;
		if (isKnownColor(text.toLowerCase()))
			return true;
		return false;
	}
}
