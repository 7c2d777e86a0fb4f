package net.evsavo.document;

import java.awt.Color;
import java.io.Serializable;

import net.evsavo.document.model.TripleByteHolder;

/**
 * Represents a solid 24 bit color. Immutable.
 */
public final class RgbColor implements Serializable, Comparable {
    /**
     * Each alias is the same instance as its base constant, so == holds between them.
     */
    public static final RgbColor WHITE = new RgbColor(255, 255, 255);
    public static final RgbColor WHITE_ALIAS = WHITE;
    public static final RgbColor SILVER = new RgbColor(192, 192, 192);
    public static final RgbColor SILVER_ALIAS = SILVER;
    public static final RgbColor GRAY = new RgbColor(128, 128, 128);
    public static final RgbColor GRAY_ALIAS = GRAY;
    public static final RgbColor DARK_GRAY = new RgbColor(64, 64, 64);
    public static final RgbColor DARK_GRAY_ALIAS = DARK_GRAY;
    public static final RgbColor BLACK = new RgbColor(0, 0, 0);
    public static final RgbColor BLACK_ALIAS = BLACK;
    public static final RgbColor RED = new RgbColor(255, 0, 0);
    public static final RgbColor RED_ALIAS = RED;
    public static final RgbColor PINK = new RgbColor(255, 175, 175);
    public static final RgbColor PINK_ALIAS = PINK;
    public static final RgbColor ORANGE = new RgbColor(255, 200, 0);
    public static final RgbColor ORANGE_ALIAS = ORANGE;
    public static final RgbColor YELLOW = new RgbColor(255, 255, 0);
    public static final RgbColor YELLOW_ALIAS = YELLOW;
    public static final RgbColor GREEN = new RgbColor(0, 255, 0);
    public static final RgbColor GREEN_ALIAS = GREEN;
    public static final RgbColor MAGENTA = new RgbColor(255, 0, 255);
    public static final RgbColor MAGENTA_ALIAS = MAGENTA;
    public static final RgbColor CYAN = new RgbColor(0, 255, 255);
    public static final RgbColor CYAN_ALIAS = CYAN;
    public static final RgbColor BLUE = new RgbColor(0, 0, 255);
    public static final RgbColor BLUE_ALIAS = BLUE;

    /**
     * Components are stored as signed bytes, so values above 127 read back negative here. For
     * example, 200 is stored as -56. The getters mask with 0xFF to undo this.
     */
    private final byte red;
    private final byte green;
    private final byte blue;

    /**
     * Create a 24 bit color (black).
     */
    public RgbColor() {
        blue = 0;
        green = 0;
        red = 0;
    }

    /**
     * Create a copy of a 24 bit color.
     */
    public RgbColor(RgbColor color) {
        red = color.red;
        green = color.green;
        blue = color.blue;
    }

    /**
     * Create a 24 bit color.
     *
     * @param r red (0-255)
     * @param g green (0-255)
     * @param b blue (0-255)
     */
    public RgbColor(int r, int g, int b) {
        // The casts keep only the low 8 bits, so 256 becomes 0 and -1 becomes 255.
        red = (byte) r;
        green = (byte) g;
        blue = (byte) b;
    }

    /**
     * Create a 24 bit color from a numeric string.
     *
     * @param v "#808080" or "0x808080", etc.
     */
    public RgbColor(String v) {
        Color c = Color.decode(v);
        red = (byte) c.getRed();
        green = (byte) c.getGreen();
        blue = (byte) c.getBlue();
    }

    /**
     * Create a 24 bit color from a java.awt.Color object.
     */
    public RgbColor(Color v) {
        red = (byte) v.getRed();
        green = (byte) v.getGreen();
        blue = (byte) v.getBlue();
    }


    /**
     * Get a color from the 6 digit hex code (ie "337AFC").
     */
    public static RgbColor fromHexCode(String v) {
        // Any '#' is stripped and one is put back, so "337AFC" and "#337AFC" decode alike. Text
        // that is not a number makes Color.decode throw NumberFormatException.
        Color c = Color.decode("#" + v.replace("#", ""));
        return new RgbColor(c.getRed(), c.getGreen(), c.getBlue());
    }

    /**
     * Gets the 24 bit color as 0xRRGGBB.
     */
    public int getColor() {
        // Example: red 0x33, green 0x7A, blue 0xFC gives 0x337AFC.
        return (getRed() << 16) | (getGreen() << 8) | (getBlue());
    }

    /**
     * Create a java.awt.Color from the color.
     */
    public Color getJavaColor() {
        return new Color(getRed(), getGreen(), getBlue());
    }

    /**
     * Red (0-255) of the color.
     */
    public int getRed() {
        return red & 0xFF;
    }

    /**
     * Green (0-255) of the color.
     */
    public int getGreen() {
        return green & 0xFF;
    }

    /**
     * Blue (0-255) of the color.
     */
    public int getBlue() {
        return blue & 0xFF;
    }

    /**
     * Get the 6 digit uppercase hex form of the value.
     */
    public String getValue() {
        return formatHex(getColor());
    }

    /**
     * Integer.toHexString drops leading zeros, so the result is padded back to 6 digits. Example:
     * 0x0000FF gives "0000FF".
     */
    private static String formatHex(int hex) {
        StringBuffer sb = new StringBuffer(Integer.toHexString(hex));
        while (sb.length() < 6)
            sb.insert(0, '0');
        return sb.toString().toUpperCase();
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RgbColor rgbColor = (RgbColor) o;

        if (blue != rgbColor.blue) return false;
        if (green != rgbColor.green) return false;
        if (red != rgbColor.red) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // The packed value depends only on the three components, just as equals does.
        return getColor();
    }

    @Override
    public String toString() {
        // Unlike getValue, this is neither padded nor uppercased. Pure blue prints "0xff".
        return new StringBuilder().append("0x").append(Integer.toHexString(getColor())).toString();
    }

    /**
     * Returns a String of the color as "red, green, blue".
     */
    public String prettyPrint() {
        return String.format("%s, %s, %s", getRed(), getGreen(), getBlue());
    }

    @Override
    public int compareTo(Object o) {
        // Anything that is not an RgbColor compares as equal. Both packed values lie in
        // 0..0xFFFFFF, so the subtraction cannot overflow.
        if (!(o instanceof RgbColor)) return 0;
        return getColor() - ((RgbColor) o).getColor();
    }

    /**
     * Components that are missing from the holder become 0.
     */
    public RgbColor(TripleByteHolder wrapper) {
        if (wrapper.red != null) {
            this.red = wrapper.red;
        } else {
            this.red = 0;
        }
        if (wrapper.green != null) {
            this.green = wrapper.green;
        } else {
            this.green = 0;
        }
        if (wrapper.blue != null) {
            this.blue = wrapper.blue;
        } else {
            this.blue = 0;
        }
    }

}
