/*
 * Immutable colour made of red, green, blue and alpha, each stored in a signed byte and read back
 * unsigned through the getters. It can be built from ints, another RgbColor, a java.awt.Color or a
 * decoded string. It converts to packed ints, hex strings or a java.awt.Color. The -1 alpha byte
 * used by the RGB constructors reads back as 255, fully opaque.
 */
package net.evsavo.document;

import java.awt.Color;
import java.io.Serializable;

/** Class to hold color values and provide translation to different types */

public final class RgbColor implements  Serializable, Comparable {
    /**
     * Opaque black: the alpha byte -1 reads as 255.
     */
    public RgbColor() {
        red = green = blue = 0;
        alpha = -1;
    }

    public RgbColor(RgbColor clr) {
        red = clr.red;
        green = clr.green;
        blue = clr.blue;
        alpha = clr.alpha;
    }

    /**
     * Keeps the source colour's RGB; the byte cast keeps only the low 8 bits of newAlpha.
     */
    public RgbColor(RgbColor clr, int newAlpha) {
        red = clr.red;
        green = clr.green;
        blue = clr.blue;
        alpha = (byte) newAlpha;
    }

    /**
     * The casts wrap out-of-range values: 256 is stored as 0 and -1 reads back as 255.
     */
    public RgbColor(int r, int g, int b) {
        red = (byte) r;
        green = (byte) g;
        blue = (byte) b;
        alpha = -1;
    }

    public RgbColor(int r, int g, int b, int a) {
        red = (byte) r;
        green = (byte) g;
        blue = (byte) b;
        alpha = (byte) a;
    }

    /**
     * Color.decode accepts Integer.decode forms such as "#FF0000", "0xFF0000" or plain decimal,
     * and throws NumberFormatException for other text. The decoded alpha is always 255.
     */
    public RgbColor(String val) {
        Color color = Color.decode(val);
        red = (byte) color.getRed();
        green = (byte) color.getGreen();
        blue = (byte) color.getBlue();
        alpha = (byte) color.getAlpha();
    }

    public RgbColor(Color color) {
        red = (byte) color.getRed();
        green = (byte) color.getGreen();
        blue = (byte) color.getBlue();
        alpha = (byte) color.getAlpha();
    }

    public static RgbColor fromHexCode(String val) {
        // Every '#' is removed and exactly one is prefixed, so "FF8000" and "#FF8000" both parse
        // as hex.
        Color color = Color.decode("#" + val.replace("#", ""));
        return new RgbColor(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha());
    }

    /**
     * Packed 0xRRGGBB without alpha: RED gives 0xFF0000.
     */
    public int getColor() {
        return getRed() << 16 | getGreen() << 8 | getBlue();
    }

    public int getColorWithAlpha() {
        // Alpha goes in the top byte, so opaque red is 0xFFFF0000, a negative int.
        return getAlpha() << 24 | (getRed() << 16) | (getGreen() << 8) | (getBlue());
    }

    public Color getJavaColor() {
        return new Color(getRed(), getGreen(), getBlue(), getAlpha());
    }

    public int getChartDirectorColor() {
        // The top byte holds inverted alpha: opaque (255) gives 0 and fully transparent (0) gives
        // 0xFF.
        return (~getAlpha() & 0xff) << 24 | getRed() << 16 | getGreen() << 8 | getBlue();
    }

    public int getRed() {
        // The mask undoes sign extension: the stored byte -1 becomes 255.
        return 0xff & red;
    }

    public int getGreen() {
        return 0xff & green;
    }

    public int getBlue() {
        return 0xff & blue;
    }

    public int getAlpha() {
        return 0xff & alpha;
    }

    private final byte red;
    private final byte green;
    private final byte blue;
    private final byte alpha;

    public String getValue() {
        // getColor never sets the top byte, so the result is padded to six digits: BLUE gives
        // "0000FF".
        return toPaddedHex(getColor());
    }

    private static String toPaddedHex(int val) {
        StringBuffer buf = new StringBuffer(Integer.toHexString(val));
        int len = ((val & 0xff000000) == 0) ? 6 : 8;
        while (buf.length() < len)
            buf.insert(0, '0');
        return buf.toString().toUpperCase();
    }

    /**
     * Standard equals method.
     *
     * @param o object to check for equality
     * @return Return true if the objects are the same.
     */
    public boolean equals(Object o) {
        if (this == o)
            return (true);
        if ((o == null) || (getClass() != o.getClass()))
            return (false);

        final RgbColor that = (RgbColor) o;

        // Compares all four raw bytes, alpha included, so two colours that differ only in alpha
        // are unequal. This matches hashCode, which packs the same four bytes.
        if (blue != that.blue)
            return (false);
        if (green != that.green)
            return (false);
        if (red != that.red)
            return (false);
        return alpha == that.alpha;
    }

    /**
     * Standard hashCode method.
     *
     * @return the hash value
     */
    public int hashCode() {
        return (getColorWithAlpha());
    }

    public String toString() {
        return("0x" + toHexString());
    }

    public String toHexString() {
        // Not padded: BLUE gives "ff", so toString returns "0xff".
        return(Integer.toHexString(getColor()));
    }

    public String prettyPrint() {
        return(String.format("%s, %s, %s, %s)", getRed(), getGreen(), getBlue(), getAlpha()));
    }
    public int compareTo(Object obj) {
        if (!(obj instanceof RgbColor))
            return 0;
        // Orders by packed RGB only, ignoring alpha. Both operands lie in 0 to 0xFFFFFF, so the
        // subtraction cannot overflow. Any object that is not an RgbColor compares as 0.
        return getColor() - ((RgbColor) obj).getColor();
    }

    //the default colors
    public static final RgbColor WHITE = new RgbColor(255, 255, 255);
    /**
     * Each _ALT name refers to the same instance as its base constant, so == is true between them.
     */
    public static final RgbColor WHITE_ALT = WHITE;
    public static final RgbColor SILVER = new RgbColor(192, 192, 192);
    public static final RgbColor SILVER_ALT = SILVER;
    public static final RgbColor GRAY = new RgbColor(128, 128, 128);
    public static final RgbColor GRAY_ALT = GRAY;
    public static final RgbColor DARK_GRAY = new RgbColor(64, 64, 64);
    public static final RgbColor DARK_GRAY_ALT = DARK_GRAY;
    public static final RgbColor BLACK = new RgbColor(0, 0, 0);
    public static final RgbColor BLACK_ALT = BLACK;
    public static final RgbColor RED = new RgbColor(255, 0, 0);
    public static final RgbColor RED_ALT = RED;
    public static final RgbColor PINK = new RgbColor(255, 175, 175);
    public static final RgbColor PINK_ALT = PINK;
    public static final RgbColor ORANGE = new RgbColor(255, 200, 0);
    public static final RgbColor ORANGE_ALT = ORANGE;
    public static final RgbColor YELLOW = new RgbColor(255, 255, 0);
    public static final RgbColor YELLOW_ALT = YELLOW;
    public static final RgbColor GREEN = new RgbColor(0, 255, 0);
    public static final RgbColor GREEN_ALT = GREEN;
    public static final RgbColor MAGENTA = new RgbColor(255, 0, 255);
    public static final RgbColor MAGENTA_ALT = MAGENTA;
    public static final RgbColor CYAN = new RgbColor(0, 255, 255);
    public static final RgbColor CYAN_ALT = CYAN;
    public static final RgbColor BLUE = new RgbColor(0, 0, 255);
    public static final RgbColor BLUE_ALT = BLUE;
}
