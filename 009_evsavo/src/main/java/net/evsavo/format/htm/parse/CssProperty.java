package net.evsavo.format.htm.parse;

/**
 * Represents a style and its value in CSS.
 *
 */
abstract class CssProperty
{
	private String value;

	/**
	 * Constructs a CssProperty from a name value pair.
	 *
	 * @param name  Name of the style.
	 * @param value Value portion of the style (for style "font-family: Times", this would be "Times").
	 * @return CSS property, or null if the style name is not recognized.
	 * @throws HtmlParseException Thrown by the constructor of the property.
	 */
	public static CssProperty create(String name, String value) throws HtmlParseException
	{
		// Property names match ignoring case, and the value is passed on as given.
		if (name.equalsIgnoreCase("background-color"))
		{
			return new BackgroundColorStyle(value);
		}
		if (name.equalsIgnoreCase("color"))
		{
			return new ColorStyle2(value);
		}
		if (name.equalsIgnoreCase("font-family"))
		{
			return new FontFamilyStyle(value);
		}
		if (name.equalsIgnoreCase("font-size"))
		{
			return new FontSizeStyle(value);
		}
		if (name.equalsIgnoreCase("width"))
		{
			return new WidthStyle(value);
		}

		// Unrecognised property names give null rather than an exception, so callers must check
		// for it.
		return null;
	}

	/**
	 * Constructs a CSS property.
	 *
	 * @param value Value of the CSS property.
	 */
	protected CssProperty(String value)
	{
		// Stored exactly as passed, without trimming.
		this.value = value;
	}


	/**
	 * Gets the value of the CSS property.
	 *
	 * @return CSS property value.
	 */
	public String getValue()
	{
		return value;
	}
}
