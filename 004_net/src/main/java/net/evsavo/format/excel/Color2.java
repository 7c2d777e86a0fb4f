package net.evsavo.format.excel;

/**
 *  Stripped down color class. Tracks the colors of styles and writes them
  * out in hex.
 */
public class Color2 {
	/**
	*  White.
	*/
    public static Color2 WHITE     = new Color2(255, 255, 255);
 
    /**
     * Black.
     */
    public static Color2 BLACK     = new Color2(0, 0, 0);
	
	/**
	 * Values are not range checked. toString keeps only the low byte of each.
	 */
	private int red;
	private int green;
	private int blue;
    
	/**
    * Creates a color with the specified red, green, and blue values in the range (0 - 255).
    */
	public Color2(int r, int g, int b) {
		this.red = r;
		this.green = g;
		this.blue = b;
	}
	
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Color2))
			return false;
		Color2 color = (Color2)obj;
		if (this.blue != color.blue)
			return false;
		if (this.green != color.green)
			return false;
			
		return this.red == color.red;
	}
	
	public int hashCode() {
		// The value packs as 0xBBGGRR, so (1, 2, 3) gives 0x030201.
		return red | (green << 8) | (blue << 16);
	}
	
    /**
     * Returns this color as a hex string in the form #rrggbb.
     */
    public String toString() {
        // For example, (255, 128, 0) gives "#ff8000".
        StringBuffer sb = new StringBuffer("#");
        sb.append(toHexPair(red));
        sb.append(toHexPair(green));
        sb.append(toHexPair(blue));
        return sb.toString();
    }

	private static String toHexPair(int color) {
		String s = Integer.toHexString(color);
		if (s.length() == 1)
			return "0" + s;
		if (s.length() == 2)
			return s;
		// Longer hex strings keep their last two digits, so 300 ("12c") becomes "2c" and -1
		// becomes "ff".
		return s.substring(s.length() - 2);
	}
}
