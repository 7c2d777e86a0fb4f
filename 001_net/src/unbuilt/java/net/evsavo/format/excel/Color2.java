package net.evsavo.format.excel;

//**********************************************************************
/**
 *  An Excel color - only RGB is supported.
 */
public class Color2
//**********************************************************************
{
	/** White. */
	public static Color2 WHITE = new Color2(255, 255, 255);

	/** Black. */
	public static Color2 BLACK = new Color2(0, 0, 0);

	/**
	 * Components are stored without range checks. Only toString narrows them, keeping the low two
	 * hex digits.
	 */
	private int red;
	private int green;
	private int blue;


	//------------------------------------------------------------------
	/**
	 * Creates a color frm RGB values.
	 * @param red the red value (should be 0 - 255).
	 * @param green the green value (should be 0 - 255).
	 * @param blue the blue value (should be 0 - 255).
	 */
	public Color2(int red, int green, int blue)
	//------------------------------------------------------------------
	{
		this.red = red;
		this.green = green;
		this.blue = blue;
	}


	//------------------------------------------------------------------
	/**
	 * Returns whether this is the same as another Color.
	 * @param obj the other color.
	 * @return whether they are equal.
	 */
	public boolean equals(Object obj)
	//------------------------------------------------------------------
	{
		if (this == obj)
			return true;
		if (!(obj instanceof Color2))
			return false;

		Color2 c = (Color2) obj;
		// Equality is by RGB value only.
		if (blue != c.blue)
			return false;
		if (green != c.green)
			return false;
		return (red == c.red);
	}


	//------------------------------------------------------------------
	/**
	 * Returns the hash code for this.
	 * @return the hash code.
	 */
	public int hashCode()
	//------------------------------------------------------------------
	{
		// For 0-255 components this packs the color as 0xBBGGRR, e.g. (0,0,255) gives 0xFF0000 =
		// 16711680. Equal colors always hash equal.
		return red | (green << 8) | (blue << 16);
	}


	//------------------------------------------------------------------
	/**
	 * Returns the RGB of this color, as a string of a "#RRGGBB" (six hex digits).
	 * @return the RGB of this color, as a string of a "#RRGGBB" (six hex digits).
	 */
	public String toString()
	//------------------------------------------------------------------
	{
		// For example, (255,128,0) gives "#ff8000". The hex digits are lowercase, as
		// Integer.toHexString produces.
		StringBuffer str = new StringBuffer("#");
		str.append(toHexPair(red));
		str.append(toHexPair(green));
		str.append(toHexPair(blue));
		return str.toString();
	}


	//------------------------------------------------------------------
	/**
	 * Output an integer as a 2 digit hex value.
	 * @param x the number to convert.
	 * @return the hex pair (toHexPair(0x123) = "23");
	 */
	private static String toHexPair(int x)
	//------------------------------------------------------------------
	{
		// A value over 255 keeps only its low byte, e.g. 0x123 gives "23". A negative value such
		// as -1 becomes "ffffffff" and then "ff".
		String s = Integer.toHexString(x);
		if (s.length() == 1)
			return "0" + s;
		if (s.length() == 2)
			return s;
		else
			return s.substring(s.length() - 2);
	}

}
