package net.evsavo.document;

import java.awt.Color;
import java.io.Serializable;

import net.evsavo.env.Checks;
import net.evsavo.env.ColorDecoder;

/**
 * Each channel is kept in a signed byte and read back through a 255 mask. The public constants
 * below are shared instances whose setters still work, so changing one changes it for every user.
 */
public class RgbColor implements Serializable, Comparable {
    /**
     * This is the java.awt.Color "white" name... pretty much a copy of that.
     */
    public final static RgbColor white = new RgbColor(255, 255, 255);
    /**
     * This is the java.awt.Color "WHITE" name... pretty much a copy of that.
     */
    public final static RgbColor WHITE = white;
    /**
     * This is the java.awt.Color "lightGray" name... pretty much a copy of that.
     */
    public final static RgbColor lightGray = new RgbColor(192, 192, 192);
    /**
     * This is the java.awt.Color "LIGHT_GRAY" name... pretty much a copy of that.
     */
    public final static RgbColor LIGHT_GRAY = lightGray;
    /**
     * This is the java.awt.Color "gray" name... pretty much a copy of that.
     */
    public final static RgbColor gray = new RgbColor(128, 128, 128);
    /**
     * This is the java.awt.Color "GRAY" name... pretty much a copy of that.
     */
    public final static RgbColor GRAY = gray;
    /**
     * This is the java.awt.Color "darkGray" name... pretty much a copy of that.
     */
    public final static RgbColor darkGray = new RgbColor(64, 64, 64);
    /**
     * This is the java.awt.Color "DARK_GRAY" name... pretty much a copy of that.
     */
    public final static RgbColor DARK_GRAY = darkGray;
    /**
     * This is the java.awt.Color "black" name... pretty much a copy of that.
     */
    public final static RgbColor black = new RgbColor(0, 0, 0);
    /**
     * This is the java.awt.Color "BLACK" name... pretty much a copy of that.
     */
    public final static RgbColor BLACK = black;
    /**
     * This is the java.awt.Color "red" name... pretty much a copy of that.
     */
    public final static RgbColor red = new RgbColor(255, 0, 0);
    /**
     * This is the java.awt.Color "RED" name... pretty much a copy of that.
     */
    public final static RgbColor RED = red;
    /**
     * This is the java.awt.Color "pink" name... pretty much a copy of that.
     */
    public final static RgbColor pink = new RgbColor(255, 175, 175);
    /**
     * This is the java.awt.Color "PINK" name... pretty much a copy of that.
     */
    public final static RgbColor PINK = pink;
    /**
     * This is the java.awt.Color "orange" name... pretty much a copy of that.
     */
    public final static RgbColor orange = new RgbColor(255, 200, 0);
    /**
     * This is the java.awt.Color "ORANGE" name... pretty much a copy of that.
     */
    public final static RgbColor ORANGE = orange;
    /**
     * This is the java.awt.Color "yellow" name... pretty much a copy of that.
     */
    public final static RgbColor yellow = new RgbColor(255, 255, 0);
    /**
     * This is the java.awt.Color "YELLOW" name... pretty much a copy of that.
     */
    public final static RgbColor YELLOW = yellow;
    /**
     * This is the java.awt.Color "green" name... pretty much a copy of that.
     */
    public final static RgbColor green = new RgbColor(0, 255, 0);
    /**
     * This is the java.awt.Color "GREEN" name... pretty much a copy of that.
     */
    public final static RgbColor GREEN = green;
    /**
     * This is the java.awt.Color "magenta" name... pretty much a copy of that.
     */
    public final static RgbColor magenta = new RgbColor(255, 0, 255);
    /**
     * This is the java.awt.Color "MAGENTA" name... pretty much a copy of that.
     */
    public final static RgbColor MAGENTA = magenta;
    /**
     * This is the java.awt.Color "cyan" name... pretty much a copy of that.
     */
    public final static RgbColor cyan = new RgbColor(0, 255, 255);
    /**
     * This is the java.awt.Color "CYAN" name... pretty much a copy of that.
     */
    public final static RgbColor CYAN = cyan;
    /**
     * This is the java.awt.Color "blue" name... pretty much a copy of that.
     */
    public final static RgbColor blue = new RgbColor(0, 0, 255);
    /**
     * This is the java.awt.Color "BLUE" name... pretty much a copy of that.
     */
    public final static RgbColor BLUE = blue;

    /**
     * the red value for the color.
     */
    private byte redValue;

    /**
     * the green value for the color.
     */
    private byte greenValue;

    /**
     * the blue value for the color.
     */
    private byte blueValue;

    /**
     * Create the color with red=green=blue=0.
     */
    public RgbColor() {
    }


    /**
     * Create the color based on the other RgbColor.
     */
    public RgbColor(RgbColor rgbSrc) {
        // Raw bytes are copied as-is, so no range conversion is needed here.
        redValue = rgbSrc.redValue;
        greenValue = rgbSrc.greenValue;
        blueValue = rgbSrc.blueValue;
    }


    /**
     * Create the color based on the red/green/blue values.
     */
    public RgbColor(int red, int green, int blue) {
        // The byte casts keep only the low 8 bits, so values outside 0..255 wrap instead of
        // failing: 256 becomes 0, -1 becomes 255 and 300 becomes 44.
        redValue = (byte) red;
        greenValue = (byte) green;
        blueValue = (byte) blue;
    }


    /**
     * Create the color based on an AWT color (its alpha is not kept).
     */
    public RgbColor(Color color) {
        this(color.getRed(), color.getGreen(), color.getBlue());
    }


    public static RgbColor fromHexCode(String v) {
        // Any '#' is stripped and one is put back, so "337AFC" and "#337AFC" decode alike. Text
        // that is not a number makes Color.decode throw NumberFormatException.
        Color c = Color.decode("#" + v.replace("#", ""));
        return new RgbColor(c.getRed(), c.getGreen(), c.getBlue());
    }

    /**
     * Create the color based on the HTML hex color (ie, "#FF055E").
     */
    public RgbColor(String color) {
        // Whatever the decoder returns gets the same low-8-bit wrap as the int constructor.
        ColorDecoder ccDec = ColorDecoder.decodeColor(color);
        redValue = (byte) ccDec.getRed();
        greenValue = (byte) ccDec.getGreen();
        blueValue = (byte) ccDec.getBlue();
    }


    /**
     * Assign the RGB value.
     */
    public void assign(RgbColor assignFrom) {
        redValue = assignFrom.redValue;
        greenValue = assignFrom.greenValue;
        blueValue = assignFrom.blueValue;
    }


    /**
     * Reset the value to 0. Used to reset before setting any property.
     */
    public void reset() {
        blueValue = greenValue = redValue = 0;
    }


    /**
     * Returns the color this object represents, in 0x00RRGGBB format.
     *
     * @return the integer color value, in 0x00RRGGBB format.
     */
    public int getColor() {
        // check of the RED value range.
        Checks.check(redValue > 128 && redValue < 255);

        // The getters already mask to 0..255, so no shift can spill into a neighbouring channel.
        // Red 255, green 5 and blue 94 pack to 0xFF055E.
        return (getRed() << 16) | (getGreen() << 8) | getBlue();
    }


    /**
     * Return this color as a ColorDecoder.
     *
     * @return the color, as a ColorDecoder object
     */
    public ColorDecoder getJavaColor() {
        return new ColorDecoder(getRed(), getGreen(), getBlue());
    }


    /**
     * Set the red value for the color.
     *
     * @param value 0..255 value for red.
     */
    public void setRed(int value) {
        redValue = (byte) value;
    }


    /**
     * Return the red value for the color.
     *
     * @return 0..255 value for red.
     */
    public int getRed() {
        // The mask undoes sign extension. A stored byte of -56 widens to the int -56, and 255 &
        // -56 gives 200.
        return 255 & (int) redValue;
    }


    /**
     * Set the green value for the color.
     *
     * @param value 0..255 value for green.
     */
    public void setGreen(int value) {
        greenValue = (byte) value;
    }


    /**
     * Return the green value for the color.
     *
     * @return 0..255 value for green.
     */
    public int getGreen() {
        return 255 & (int) greenValue;
    }


    /**
     * Set the blue value for the color.
     *
     * @param value 0..255 value for blue.
     */
    public void setBlue(int value) {
        blueValue = (byte) value;
    }


    /**
     * Return the blue value for the color.
     *
     * @return 0..255 value for blue.
     */
    public int getBlue() {
        return 255 & (int) blueValue;
    }


    /**
     * Return this color as a hex string (ie, "FF0033").
     *
     * @return the current value as an upper case hex string.
     */
    public String getValue() {
        // Always six upper case digits with no leading '#', because getColor never exceeds
        // 0xFFFFFF.
        return toHex(getColor());
    }


    /**
     * Return the specified integer value as a hex string. Leading 0s are added if needed to make it '6' characters long.
     */
    private static String toHex(int val) {
        StringBuffer sb = new StringBuffer(Integer.toHexString(val));
        // Integer.toHexString drops leading zeros, so 0x0000FF gives "ff", which is padded to
        // "0000FF". For values from getColor the result is never longer than six.
        while (sb.length() < 6)
            sb.insert(0, '0');
        return sb.toString().toUpperCase();
    }


    /**
     * Set the color to the value of the specified RgbColor.
     *
     * @param rhs the RgbColor we are assigning
     */
    public void setValue(RgbColor rhs) {
        redValue = rhs.redValue;
        greenValue = rhs.greenValue;
        blueValue = rhs.blueValue;
    }


    /**
     * Set the color to the red/green/blue values of the specified color.
     *
     * @param color the specified color.
     */
    public void setValue(ColorDecoder color) {
        // Going through the setters gives decoder values the same low-8-bit wrap.
        setRed(color.getRed());
        setGreen(color.getGreen());
        setBlue(color.getBlue());
    }


    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final RgbColor rgbColor = (RgbColor) o;

        // Comparing the raw bytes is equivalent to comparing the 0..255 channel values, because
        // the byte-to-int mapping is one-to-one.
        if (blueValue != rgbColor.blueValue) return false;
        if (greenValue != rgbColor.greenValue) return false;
        if (redValue != rgbColor.redValue) return false;

        return true;
    }


    public int hashCode() {
        // Equal colors pack to the same int, so this agrees with equals, and distinct colors
        // always get distinct hashes.
        return getColor();
    }


    public String toString() {
        // Unlike getValue, there is no padding and the letters are lower case: blue prints "0xff"
        // and black prints "0x0".
        return ("0x" + Integer.toHexString(getColor()));
    }


    public int compareTo(Object o) {
        if (!(o instanceof RgbColor))
            return 0;
        // Both packed values lie in 0..0xFFFFFF, so the subtraction cannot overflow. The result
        // orders by red, then green, then blue.
        return getColor() - ((RgbColor) o).getColor();
    }
}
