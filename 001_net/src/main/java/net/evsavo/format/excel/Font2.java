package net.evsavo.format.excel;

//**********************************************************************
/**
 *  An Excel font.
 */
public class Font2
//**********************************************************************
{
	/** name of font - i.e., Arial */
	protected String   name;

	/** family of font - i.e., Swiss */
	protected String   family;

	/** size, in points */
	protected int      size;

	/** color of font */
	protected Color2    color;

	/** color of background */
	protected Color2    background;

	/** whether bold */
	protected boolean  bold;

	/** whether italic */
	protected boolean  italic;

	/** underline style (0 = none, 1 = single, 2 = double) */
	protected int      underline;

	/** if text is superscript */
	protected boolean  superscript;

	/** if the text is subscript */
	protected boolean  subscript;


	//------------------------------------------------------------------
	/**
	 * Creates an Excel font.
	 * @param name the font name (i.e. Arial - what ever fonts on your system).
	 * @param family the family of font - i.e., Swiss.
	 * @param size the size of the font, in points.
	 * @param color the color of the font.
	 * @param background the color of the background.
	 * @param bold whether the font should be bold.
	 * @param italic whether the font should be italic.
	 * @param underline whether the font should be underlined.
	 */
	public Font2(String name, String family, int size, Color2 color, Color2 background, boolean bold, boolean italic, int underline, boolean superscript, boolean subscript)
	//------------------------------------------------------------------
	{
		// Values are stored as given. No check stops superscript and subscript from both being
		// true.
		this.name = name;
		this.family = family;
		this.size = size;
		this.color = color;
		this.background = background;
		this.bold = bold;
		this.italic = italic;
		this.underline = underline;
		this.superscript = superscript;
		this.subscript = subscript;
	}

	//------------------------------------------------------------------
	/**
	 * Creates a font with all null or default attributes.
	 */
	public Font2()
	//------------------------------------------------------------------
	{
		// Size 10 is the default that RichText.toString and Style.writeTo treat as needing no size
		// attribute.
		name = null;
		family = null;
		size = 10;
		color = null;
		background = null;
		bold = false;
		italic = false;
		underline = 0;
		superscript = false;
		subscript = false;
	}


	//------------------------------------------------------------------
	/**
	 * Copy constructor!
	 * @param copy Font to clone.
	 */
	public Font2(Font2 copy)
	//------------------------------------------------------------------
	{
		// A field-by-field copy. The Color2 references are shared, not cloned.
		name = copy.name;
		family = copy.family;
		size = copy.size;
		color = copy.color;
		background = copy.background;
		bold = copy.bold;
		italic = copy.italic;
		underline = copy.underline;
		superscript = copy.superscript;
		subscript = copy.subscript;
	}

	//------------------------------------------------------------------
	/**
	 * Returns the name of the font.
	 * @return the name of the font.
	 */
	public String getName()
	//------------------------------------------------------------------
	{
		return name;
	}


	//------------------------------------------------------------------
	/**
	 * Returns the family of the font.
	 * @return the family of the font.
	 */
	public String getFamily()
	//------------------------------------------------------------------
	{
		return family;
	}


	//------------------------------------------------------------------
	/**
	 * Returns the size of the font (in points).
	 * @return the size of the font (in points).
	 */
	public int getSize()
	//------------------------------------------------------------------
	{
		return size;
	}


	//------------------------------------------------------------------
	/**
	 * Returns the color of the font.
	 * @return the color of the font.
	 */
	public Color2 getColor()
	//------------------------------------------------------------------
	{
		return color;
	}


	//------------------------------------------------------------------
	/**
	 * Returns whether the font is bold.
	 * @return whether the font is bold.
	 */
	public boolean isBold()
	//------------------------------------------------------------------
	{
		return bold;
	}


	//------------------------------------------------------------------
	/**
	 * Returns whether the font is italic.
	 * @return whether the font is italic.
	 */
	public boolean isItalic()
	//------------------------------------------------------------------
	{
		return italic;
	}


	//------------------------------------------------------------------
	/**
	 * Returns the underline style of the font.
	 * @return the underline style of the font (0 = none, 1 = single, 2 = double).
	 */
	public int getUnderline()
	//------------------------------------------------------------------
	{
		return underline;
	}


	//------------------------------------------------------------------
	/**
	 * Returns whether the font is superscript.
	 * @return whether the font is superscript.
	 */
	public boolean isSuperscript()
	//------------------------------------------------------------------
	{
		return superscript;
	}


	//------------------------------------------------------------------
	/**
	 * Returns whether the font is subscript.
	 * @return whether the font is subscript.
	 */
	public boolean isSubscript()
	//------------------------------------------------------------------
	{
		return subscript;
	}


	//------------------------------------------------------------------
	/**
	 * Returns true iff the other font has all the same formatting (all except bold/italic/underline/superscript/subscript).
	 * @param other the other font (other than null).
	 * @return if it has the same formatting.
	 */
	public boolean sameFormatting(Font2 other)
	//------------------------------------------------------------------
	{
		// other must not be null, since its fields are read directly. Only size, name, family,
		// color and background are compared; the style flags are left to equals.
		if (size != other.size)
			return false;

		// Each reference field is compared the same way: null matches only null, and non-null
		// values must be equal.
		if (name != null)
		{
			if (other.name == null)
				return false;
			if (!name.equals(other.name))
				return false;
		}
		else if (other.name != null)
			return false;

		if (family != null)
		{
			if (other.family == null)
				return false;
			if (!family.equals(other.family))
				return false;
		}
		else if (other.family != null)
			return false;

		// Colors are compared with Color2.equals, so two separate instances with the same RGB
		// match.
		if (color != null)
		{
			if (other.color == null)
				return false;
			if (!color.equals(other.color))
				return false;
		}
		else if (other.color != null)
			return false;

		// Background takes part in the comparison even though RichText never writes it. Two fonts
		// differing only in background therefore get separate Font elements.
		if (background != null)
		{
			if (other.background == null)
				return false;
			if (!background.equals(other.background))
				return false;
		}
		else if (other.background != null)
			return false;

		return true;
	}


	//------------------------------------------------------------------
	/**
	 * Returns true iff the other font matches this in every attribute (the style flags and the formatting).
	 * @param obj the other font.
	 * @return if they are the same.
	 */
	public boolean equals(Object obj)
	//------------------------------------------------------------------
	{
		// Compares every attribute. The flags are checked first, then everything sameFormatting
		// checks.
		if (this == obj)
			return true;
		if (!(obj instanceof Font2))
			return false;

		Font2 other = (Font2) obj;
		if (bold != other.bold)
			return false;
		if (underline != other.underline)
			return false;
		if (italic != other.italic)
			return false;
		if (superscript != other.superscript)
			return false;
		if (subscript != other.subscript)
			return false;

		return sameFormatting(other);
	}


}
