package net.evsavo.document;

import java.awt.Color;
import java.io.Serializable;

import net.evsavo.document.fields.ColorFields;

/**
 * RGB color.
 */

public final class RgbColor implements Serializable, Comparable {
    /**
     * Each alias refers to the same instance, so == comparisons hold between a color and its
     * alias.
     */
    public static final RgbColor WHITE = new RgbColor(255, 255, 255);
    /// an alias for the WHITE color
    public static final RgbColor WHITE_ALIAS = RgbColor.WHITE;

    public static final RgbColor SILVER = new RgbColor(192, 192, 192);
    /// an alias for the SILVER color
    public static final RgbColor SILVER_ALIAS = RgbColor.SILVER;

    public static final RgbColor GRAY = new RgbColor(128, 128, 128);
    /// an alias for the GRAY color
    public static final RgbColor GRAY_ALIAS = RgbColor.GRAY;

    public static final RgbColor DARK_GRAY = new RgbColor(64, 64, 64);
    /// an alias for the DARK_GRAY color
    public static final RgbColor DARK_GRAY_ALIAS = RgbColor.DARK_GRAY;

    public static final RgbColor BLACK = new RgbColor(0, 0, 0);
    /// an alias for the BLACK color
    public static final RgbColor BLACK_ALIAS = RgbColor.BLACK;

    public static final RgbColor RED = new RgbColor(255, 0, 0);
    /// an alias for the RED color
    public static final RgbColor RED_ALIAS = RgbColor.RED;

    public static final RgbColor PINK = new RgbColor(255, 175, 175);
    /// an alias for the PINK color
    public static final RgbColor PINK_ALIAS = RgbColor.PINK;

    public static final RgbColor ORANGE = new RgbColor(255, 200, 0);
    /// an alias for the ORANGE color
    public static final RgbColor ORANGE_ALIAS = RgbColor.ORANGE;

    public static final RgbColor YELLOW = new RgbColor(255, 255, 0);
    /// an alias for the YELLOW color
    public static final RgbColor YELLOW_ALIAS = RgbColor.YELLOW;

    public static final RgbColor GREEN = new RgbColor(0, 255, 0);
    /// an alias for the GREEN color
    public static final RgbColor GREEN_ALIAS = RgbColor.GREEN;

    public static final RgbColor MAGENTA = new RgbColor(255, 0, 255);
    /// an alias for the MAGENTA color
    public static final RgbColor MAGENTA_ALIAS = RgbColor.MAGENTA;

    public static final RgbColor CYAN = new RgbColor(0, 255, 255);
    /// an alias for the CYAN color
    public static final RgbColor CYAN_ALIAS = RgbColor.CYAN;

    public static final RgbColor BLUE = new RgbColor(0, 0, 255);
    /// an alias for the BLUE color
    public static final RgbColor BLUE_ALIAS = RgbColor.BLUE;

    /**
     * Components are stored as signed bytes, so values above 127 are negative. Every getter masks
     * with 0xff to return 0-255.
     */
    private final byte red;

    private final byte green;

    private final byte blue;

    /**
     * Creates an empty color (black).
     */
    public RgbColor() {
        this.blue = 0;
        this.green = 0;
        this.red = 0;
    }

    /**
     * Creates a color from another color.
     *
     * @param src the source color.
     */
    public RgbColor(RgbColor src) {
        this.red = src.red;
        this.green = src.green;
        this.blue = src.blue;
    }

    /**
     * Creates a color from the RGB values.
     *
     * @param red   the red component.
     * @param green the green component.
     * @param blue  the blue component.
     */
    public RgbColor(int red, int green, int blue) {
        // Values outside 0-255 wrap instead of being rejected. For example, 256 becomes 0, 300
        // becomes 44 and -1 becomes 255.
        this.red = (byte) red;
        this.green = (byte) green;
        this.blue = (byte) blue;
    }

    /**
     * Creates a color from a number.
     *
     * @param number the number, in a form accepted by Color.decode.
     */
    public RgbColor(String number) {
        // Color.decode follows Integer.decode rules: "#" and "0x" mean hex, and a leading "0"
        // means octal, so "010" is 8. Unparseable input throws NumberFormatException.
        Color color = java.awt.Color.decode(number);

        this.red = (byte) color.getRed();
        this.green = (byte) color.getGreen();
        this.blue = (byte) color.getBlue();
    }

    public RgbColor(java.awt.Color clr) {
        this.red = (byte) clr.getRed();
        this.green = (byte) clr.getGreen();
        this.blue = (byte) clr.getBlue();
    }

    public static RgbColor fromHexCode(String number) {
        // Any '#' is stripped and a single '#' is prefixed, so "FF0000" and "#FF0000" both parse
        // as hex. A "0x" prefix would become "#0x..." and fail to parse.
        Color col = Color.decode("#" + number.replace("#", ""));
        return new RgbColor(col.getRed(), col.getGreen(), col.getBlue());
    }

    /**
     * Returns the color as a number. RR=red, GG=green, BB=blue, as 0xRRGGBB
     *
     * @return the color as a number.
     */
    public int getColor() {
        // For example, ORANGE (255, 200, 0) gives 0xFFC800, which is 16762880.
        return ((getRed() << 16) | (getGreen() << 8) | getBlue());
    }

    public Color getJavaColor() {
        return new Color(getRed(), getGreen(), getBlue());
    }

    /**
     * Returns the red value of the color, in the range of 0 to 255.
     *
     * @return the red value of the color.
     */
    public int getRed() {
        return 0xff & red;
    }

    /**
     * Returns the green value of the color, in the range of 0 to 255.
     *
     * @return the green value of the color.
     */
    public int getGreen() {
        return 0xff & green;
    }

    /**
     * Returns the blue value of the color, in the range of 0 to 255.
     *
     * @return the blue value of the color.
     */
    public int getBlue() {
        return 0xff & blue;
    }

    /**
     * Returns the name to display for the color in the property UI. This is the hex number without a '#' before it.
     */
    public String getValue() {
        // Uppercase and zero-padded to six digits, so BLUE gives "0000FF". toString is neither
        // padded nor uppercased, so BLUE gives "0xff".
        return toHex6(getColor());
    }

    /**
     * Converts the number to the correctly lpadded hex value.
     */
    private static String toHex6(int i) {
        StringBuffer buf = new StringBuffer(Integer.toHexString(i));
        while (buf.length() < 6)
            buf.insert(0, '0');
        return buf.toString().toUpperCase();
    }

    /**
     * Returns true if the specified object equals this color.
     *
     * @param o the object to test for equality.
     * @return true if the objects have the same colors; false otherwise.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        RgbColor rgbColor = (RgbColor) o;

        if (blue != rgbColor.blue)
            return false;
        if (green != rgbColor.green)
            return false;
        if (red != rgbColor.red)
            return false;

        return true;
    }

    /**
     * Returns the hash code for this color.
     *
     * @return the hash code for this color.
     */
    @Override
    public int hashCode() {
        // The packed value is unique for each red, green and blue triple, so it agrees with
        // equals.
        return getColor();
    }

    /**
     * Returns the string value of this color.
     *
     * @return the string value of this color.
     */
    @Override
    public String toString() {
        return "0x" + Integer.toHexString(getColor());
    }

    /**
     * Returns the comma separated rgb values.
     */
    public String prettyPrint() {
        return String.format("%s, %s, %s", getRed(), getGreen(), getBlue());
    }

    @Override
    public int compareTo(Object obj) {
        // A non-RgbColor compares as equal instead of throwing.
        if (!(obj instanceof RgbColor))
            return 0;
        RgbColor o = (RgbColor) obj;

        // Both values lie within 0 to 0xFFFFFF, so the subtraction cannot overflow.
        return getColor() - o.getColor();
    }

    /**
     * Any null component defaults to 0.
     */
    public RgbColor(ColorFields c) {
        if (c.red != null)
            this.red = c.red;
        else
            this.red = 0;
        if (c.green != null)
            this.green = c.green;
        else
            this.green = 0;
        if (c.blue != null)
            this.blue = c.blue;
        else
            this.blue = 0;
    }

}
