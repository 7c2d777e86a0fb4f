package net.evsavo.format.excel;

/**
 * Color of text in Excel.
 */
public class ExcelColor {
	/**
	 * White color.
	 */
	public static ExcelColor WHITE = new ExcelColor(255, 255, 255);

	/**
	 * Black color.
	 */
	public static ExcelColor BLACK = new ExcelColor(0, 0, 0);

	/**
	 * Red value 0-255.
	 */
	private int red;

	/**
	 * Green value 0-255.
	 */
	private int green;

	/**
	 * Blue value 0-255.
	 */
	private int blue;

	/**
	 * Construct an ExcelColor from red, green and blue values.
	 *
	 * @param red   Red value 0-255.
	 * @param green Green value 0-255.
	 * @param blue  Blue value 0-255.
	 */
	public ExcelColor(int red, int green, int blue) {
		this.red = red;
		this.green = green;
		this.blue = blue;
	}

	/**
	 * Two ExcelColor objects are equal if their red, green and blue values are equal.
	 */
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ExcelColor)) {
			return false;
		}
		ExcelColor other = (ExcelColor) obj;
		return (blue == other.blue &&
				green == other.green &&
				red == other.red);
	}

	/**
	 * Generates a hash code for the object in such a way that two ExcelColor objects that are considered à la equals
	 * have the same hash code.
	 */
	public int hashCode() {
		// Red goes in the low byte, green in the next and blue above it, e.g. (1,2,3) gives
		// 0x030201. Equal colors always give equal hashes.
		return (red) | (green << 8) | (blue << 16);
	}

	/**
	 * Return the color as a string with html style numbers. e.g. <cf>#98ab72</cf>
	 *
	 * @return color as #RRGGBB.
	 */
	public String toString() {
		// For example, (152,171,114) gives "#98ab72" in lowercase hex.
		StringBuffer sb = new StringBuffer("#");
		sb.append(toHex(red));
		sb.append(toHex(green));
		sb.append(toHex(blue));
		return sb.toString();
	}

	/**
	 * Convert a value to a 2-character hex string (the last two hex digits).
	 */
	private static String toHex(int num) {
		// Values 0-15 get a leading zero, e.g. 10 gives "0a". Longer strings keep only the last
		// two digits, so 256 gives "00" and -1 gives "ff".
		String s = Integer.toHexString(num);
		if (s.length() == 1)
			return "0" + s;

		if (s.length() == 2)
			return (s);

		return (s.substring(s.length() - 2));
	}
}
