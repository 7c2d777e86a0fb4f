package net.evsavo.document;

import java.io.Serializable;

import net.evsavo.env.Color2;
import net.evsavo.env.DebugTrace;

/**
 * encapsulates a color.
 */

public class RgbColor implements Serializable, Comparable {
    /** The Constant white. */
    public static final RgbColor white = new RgbColor(255, 255, 255);

    /** The Constant WHITE. */
    public static final RgbColor WHITE = white;

    /** The Constant lightGray. */
    public static final RgbColor lightGray = new RgbColor(192, 192, 192);

    /** The Constant LIGHT_GRAY. */
    public static final RgbColor LIGHT_GRAY = lightGray;

    /** The Constant gray. */
    public static final RgbColor gray = new RgbColor(128, 128, 128);

    /** The Constant GRAY. */
    public static final RgbColor GRAY = gray;

    /** The Constant darkGray. */
    public static final RgbColor darkGray = new RgbColor(64, 64, 64);

    /** The Constant DARK_GRAY. */
    public static final RgbColor DARK_GRAY = darkGray;

    /** The Constant black. */
    public static final RgbColor black = new RgbColor(0, 0, 0);

    /** The Constant BLACK. */
    public static final RgbColor BLACK = black;

    /** The Constant red. */
    public static final RgbColor red = new RgbColor(255, 0, 0);

    /** The Constant RED. */
    public static final RgbColor RED = red;

    /** The Constant pink. */
    public static final RgbColor pink = new RgbColor(255, 175, 175);

    /** The Constant PINK. */
    public static final RgbColor PINK = pink;

    /** The Constant orange. */
    public static final RgbColor orange = new RgbColor(255, 200, 0);

    /** The Constant ORANGE. */
    public static final RgbColor ORANGE = orange;

    /** The Constant yellow. */
    public static final RgbColor yellow = new RgbColor(255, 255, 0);

    /** The Constant YELLOW. */
    public static final RgbColor YELLOW = yellow;

    /** The Constant green. */
    public static final RgbColor green = new RgbColor(0, 255, 0);

    /** The Constant GREEN. */
    public static final RgbColor GREEN = green;

    /** The Constant magenta. */
    public static final RgbColor magenta = new RgbColor(255, 0, 255);

    /** The Constant MAGENTA. */
    public static final RgbColor MAGENTA = magenta;

    /** The Constant cyan. */
    public static final RgbColor cyan = new RgbColor(0, 255, 255);

    /** The Constant CYAN. */
    public static final RgbColor CYAN = cyan;

    /** The Constant blue. */
    public static final RgbColor blue = new RgbColor(0, 0, 255);

    /** The Constant BLUE. */
    public static final RgbColor BLUE = blue;

    /**
     * Channels are stored as signed bytes, so 128-255 are held as negative values. The getters
     * mask with 0xFF to get 0-255 back, and equals compares the raw bytes.
     */
    private byte r, g, b;

    /**
     * base constructor.
     */
    public RgbColor() {
        // All three bytes start at zero, so a new instance is black.
        super();
    }

    /**
     * Instantiates a new rgb color.
     *
     * @param color RgbColor
     */
    public RgbColor(RgbColor color) {
        // Copies the three bytes. The source must not be null.
        r = color.r;
        g = color.g;
        b = color.b;
    }

    /**
     * Instantiates a new rgb color.
     *
     * @param red   int (0-255)
     * @param green int (0-255)
     * @param blue  int (0-255)
     */
    public RgbColor(int red, int green, int blue) {
        // Only the low 8 bits of each argument are kept, so out-of-range input wraps: 256 becomes
        // 0 and -1 becomes 255.
        r = (byte) red;
        g = (byte) green;
        b = (byte) blue;
    }

    /**
     * Instantiates a new rgb color.
     *
     * @param value color in hex.
     */
    public RgbColor(String value) {
        // Each channel from the parsed Color2 is narrowed to its low 8 bits, the same as the int
        // constructor does.
        Color2 color = Color2.parse(value);
        r = (byte) color.getRed();
        g = (byte) color.getGreen();
        b = (byte) color.getBlue();
    }

    /**
     * Change to match this color.
     *
     * @param color the color
     */
    public void assign(RgbColor color) {
        r = color.r;
        g = color.g;
        b = color.b;
    }

    /**
     * Assigns in the color value (black).
     */
    public void reset() {
        r = g = b = 0;
    }

    /**
     * Gets the int value of this RGB color.
     *
     * @return red (bits 23-16), green (bits 15-8), blue (bits 7-0).
     */
    public int getColor() {
        DebugTrace.traceIf(r > 128 && r < 255);
        // Packs the three channels into one int. For example, (255, 128, 0) gives 0xFF8000. The
        // result is always in 0..0xFFFFFF, so it is never negative.
        return (getRed() << 16) | (getGreen() << 8) | getBlue();
    }

    /**
     * Converts this to a Java Color.
     *
     * @return the Color2
     */
    public Color2 getJavaColor() {
        return new Color2(getRed(),getGreen(),getBlue());
    }

    /**
     * Sets the red intensity (0-255).
     *
     * @param red int (0-255).
     */
    public void setRed(int red) {
        r = (byte) red;
    }

    /**
     * Gets the red intensity.
     *
     * @return int (0-255).
     */
    public int getRed() {
        return (r & 0x00FF);
    }

    /**
     * Sets the green intensity (0-255).
     *
     * @param green int (0-255).
     */
    public void setGreen(int green) {
        g = (byte) green;
    }

    /**
     * Gets the green intensity.
     *
     * @return int (0-255).
     */
    public int getGreen() {
        return (g & 0x00FF);
    }

    /**
     * Sets the blue intensity (0-255).
     *
     * @param blue int (0-255).
     */
    public void setBlue(int blue) {
        b = (byte) blue;
    }

    /**
     * Gets the blue intensity.
     *
     * @return int (0-255).
     */
    public int getBlue() {
        return (b & 0x00FF);
    }

    /**
     * Gets the this color in RR/GG/BB format.
     *
     * @return String RR/GG/BB (hex format).
     */
    public String getValue() {
        return toHex(getColor());
    }

    /**
     * Pads to six uppercase hex digits. For example, green 0x00FF00 gives "FF00", which becomes
     * "00FF00".
     */
    private static String toHex(int number) {
        StringBuffer color = new StringBuffer(Integer.toHexString(number));
        while (color.length() < 6)
            color.insert(0, '0');
        return color.toString().toUpperCase();
    }

    /**
     * Sets this color to the same as another.
     *
     * @param color RgbColor
     */
    public void setValue(RgbColor color) {
        r = color.r;
        g = color.g;
        b = color.b;
    }

    /**
     * Sets this color to the same as another.
     *
     * @param color Color2
     */
    public void setValue(Color2 color) {
        setRed(color.getRed());
        setGreen(color.getGreen());
        setBlue(color.getBlue());
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // The exact-class check means an instance of a subclass never equals an RgbColor.
        if (o == null || getClass() != o.getClass())
            return false;

        final RgbColor rgbColor = (RgbColor) o;

        if (b != rgbColor.b)
            return false;
        if (g != rgbColor.g)
            return false;
        return r == rgbColor.r;

    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // The packed value comes from the same three bytes that equals compares, so equal colors
        // always hash alike.
        return getColor();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // This is not padded and is lowercase, unlike getValue. Green prints as "0xff00".
        return "0x" + Integer.toHexString(getColor());
    }

    /* (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(Object o) {
        // Any object that is not an RgbColor compares as equal (0).
        if (!(o instanceof RgbColor))
            return 0;
        RgbColor other = (RgbColor) o;
        // Both packed values lie in 0..0xFFFFFF, so the subtraction cannot overflow.
        return getColor() - other.getColor();
    }
}
