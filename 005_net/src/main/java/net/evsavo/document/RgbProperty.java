package net.evsavo.document;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import net.evsavo.env.ColorDecoder;

/**
 * A property holding an RgbColor.
 * RgbProperty.setValue() will handle either "#DDDDDD" or "red".
 */
public class RgbProperty extends Property {
    /**
     * This is the java.awt.Color "black" name... pretty much a copy of that.
     */
    public final static RgbProperty BLACK = new RgbProperty(0, 0, 0);

    /**
     * This is the java.awt.Color "white" name... pretty much a copy of that.
     */
    public final static RgbProperty WHITE = new RgbProperty(255, 255, 255);

    /**
     * The AUTO color.
     */
    public final static RgbProperty AUTO = new RgbProperty("auto");

    /**
     * the color value.
     */
    private RgbColor rgbColor;

    /**
     * If true, the value is the AUTO color. If false, it is not.
     */
    private boolean isAuto;

    /**
     * the set flag.
     */
    private boolean set;

    /**
     * Translate color names to RgbColor values.
     */
    private static Map colorNames = new HashMap();

    static {
        // Keys must be lower case with no surrounding spaces, because setValue lowercases and
        // trims its input before the lookup. Several names share one color, with and without a
        // hyphen.
        colorNames.put("black", new RgbColor(0, 0, 0));
        colorNames.put("blue", new RgbColor(0, 0, 255));
        colorNames.put("cyan", new RgbColor(0, 255, 255));
        colorNames.put("green", new RgbColor(0, 255, 0));
        colorNames.put("magenta", new RgbColor(255, 0, 255));
        colorNames.put("red", new RgbColor(255, 0, 0));
        colorNames.put("yellow", new RgbColor(255, 255, 0));
        colorNames.put("white", new RgbColor(255, 255, 255));

        colorNames.put("dark-blue", new RgbColor(0, 0, 128));
        colorNames.put("darkblue", new RgbColor(0, 0, 128));
        colorNames.put("dark-cyan", new RgbColor(0, 128, 128));
        colorNames.put("darkcyan", new RgbColor(0, 128, 128));
        colorNames.put("dark-green", new RgbColor(0, 128, 0));
        colorNames.put("darkgreen", new RgbColor(0, 128, 0));
        colorNames.put("dark-magenta", new RgbColor(128, 0, 128));
        colorNames.put("darkmagenta", new RgbColor(128, 0, 128));
        colorNames.put("dark-red", new RgbColor(128, 0, 0));
        colorNames.put("darkred", new RgbColor(128, 0, 0));
        colorNames.put("dark-yellow", new RgbColor(128, 128, 0));
        colorNames.put("darkyellow", new RgbColor(128, 128, 0));
        colorNames.put("dark-gray", new RgbColor(128, 128, 128));
        colorNames.put("darkgray", new RgbColor(128, 128, 128));
        colorNames.put("light-gray", new RgbColor(192, 192, 192));
        colorNames.put("lightgray", new RgbColor(192, 192, 192));
        colorNames.put("silver", new RgbColor(192, 192, 192));
        colorNames.put("gray", new RgbColor(128, 128, 128));
        colorNames.put("maroon", new RgbColor(128, 0, 0));
        colorNames.put("purple", new RgbColor(128, 0, 128));
        colorNames.put("fuchsia", new RgbColor(255, 0, 255));
        colorNames.put("lime", new RgbColor(0, 255, 0));
        colorNames.put("olive", new RgbColor(128, 128, 0));
        colorNames.put("navy", new RgbColor(0, 0, 128));
        colorNames.put("teal", new RgbColor(0, 128, 128));
        colorNames.put("aqua", new RgbColor(0, 255, 255));
    }


    /**
     * Create false for set, and defaults everything else to 0.
     */
    public RgbProperty() {
        rgbColor = new RgbColor();
    }


    /**
     * Create the RGB value based on the specified red, green and blue, with set false.
     */
    public RgbProperty(int red, int green, int blue) {
        rgbColor = new RgbColor(red, green, blue);
    }


    /**
     * Create the RGB value based on the specified existing property, with the same set flag.
     */
    public RgbProperty(RgbProperty propRgb) {
        // The copy gets its own RgbColor, so changing either property's color afterwards does not
        // affect the other.
        rgbColor = new RgbColor(propRgb.rgbColor);
        isAuto = propRgb.isAuto;
        set = propRgb.set;
    }


    /**
     * Create the color RGB value. Set will be false after this. Value is the hex color (ie, "#0E012F").
     */
    public RgbProperty(String color) {
        // setValue always sets the flag, so it is cleared afterwards to keep properties built from
        // a string unset.
        rgbColor = new RgbColor();
        setValue(color);
        set = false;
    }


    /**
     * Assign the RGB value.
     */
    public void assign(RgbProperty assignFrom, int assignMode) {
        // valueSame is taken before any copy, since after the copy it would always be true.
        boolean valueSame = (rgbColor.equals(assignFrom.rgbColor) && isAuto == assignFrom.isAuto);
        boolean assigned = false;
        // The 0x400 bit in assignMode blocks the copy even when calcAssignMode allows it. The set
        // flag is still recomputed below.
        if (calcAssignMode(set, assignFrom.set, assignMode) && (assignMode & 0x400) == 0) {
            rgbColor.assign(assignFrom.rgbColor);
            isAuto = assignFrom.isAuto;
            assigned = true;
        }
        set = calcSet(valueSame, set, assignFrom.set, assigned, assignMode);
    }


    /**
     * Reset the value to 0 and isSet() false. Used to reset before setting any property.
     */
    public void reset() {
        rgbColor.reset();
        set = false;
        isAuto = false;
    }


    /**
     * Returns the color this object represents, in 0x00RRGGBB format.
     *
     * @return the color, in 0x00RRGGBB format
     */
    public int getColor() {
        return rgbColor.getColor();
    }


    /**
     * Return this color as a RgbColor.
     *
     * @return the color, as a RgbColor object.
     */
    public RgbColor getRgbColor() {
        // This returns the held instance, not a new one, so changes made through it skip the set
        // flag.
        return rgbColor;
    }


    /**
     * Return this color as a java.awt.Color.
     *
     * @return the color, as a java.awt.Color object
     */
    public Color getJavaColor() {
        // java.awt.Color rejects channels outside 0..255, and the getters always return values in
        // that range.
        return new Color(getRed(), getGreen(), getBlue());
    }


    /**
     * Set the red value for the color. Sets set true.
     *
     * @param red 0..255 value for red.
     */
    public void setRed(int red) {
        rgbColor.setRed(red);
        set = true;
    }


    /**
     * Return the red value for the color.
     *
     * @return 0..255 value for red.
     */
    public int getRed() {
        return rgbColor.getRed();
    }


    /**
     * Set the green value for the color. Sets set true.
     *
     * @param green 0..255 value for green.
     */
    public void setGreen(int green) {
        rgbColor.setGreen(green);
        set = true;
    }


    /**
     * Return the green value for the color.
     *
     * @return 0..255 value for green.
     */
    public int getGreen() {
        return rgbColor.getGreen();
    }


    /**
     * Set the blue value for the color. Sets set true.
     *
     * @param blue 0..255 value for blue.
     */
    public void setBlue(int blue) {
        rgbColor.setBlue(blue);
        set = true;
    }


    /**
     * Return the blue value for the color.
     *
     * @return 0..255 value for blue.
     */
    public int getBlue() {
        return rgbColor.getBlue();
    }


    /**
     * If true, the value is the AUTO color. If false, it is not.
     *
     * @return true if the AUTO setting is used.
     */
    public boolean isAuto() {
        return isAuto;
    }


    /**
     * Return the set flag. If set is true it has been assigned a value, if false it has not. A false
     * value indicates to use the default value.
     */
    public boolean isSet() {
        return set;
    }


    /**
     * Return this color as a hex string (ie, "FF055E"), or "auto".
     */
    public String getValue() {
        if (isAuto)
            return "auto";
        return rgbColor.getValue();
    }


    /**
     * Set the color to the specified value (ie, "#FF055E" or "red").
     */
    public void setValue(String value) {
        // The "auto" match is exact and case-sensitive, and it runs before lowercasing. "AUTO"
        // falls through to the hex parse and throws NumberFormatException. Auto stores black as
        // the underlying color.
        if (value.equals("auto"))
            setAuto(true, RgbColor.BLACK);
        else {
            isAuto = false;
            boolean pound = value.startsWith("#");
            if (pound)
                value = value.substring(1);
            // Everything from the first '[' on is dropped, so "FF0000[x]" parses as "FF0000".
            int sb = value.indexOf('[');
            if (sb != -1)
                value = value.substring(0, sb);

            // get the rrggbb values.
            String lower = value.toLowerCase().trim();
            // A leading '#' forces hex parsing, so "#red" throws NumberFormatException instead of
            // matching the name.
            if (!pound && colorNames.containsKey(lower))
                rgbColor.setValue((RgbColor) colorNames.get(lower));
            else {
                // Text that is not hex, or that exceeds the int range such as "FFFFFFFF", throws
                // NumberFormatException. In that case isAuto has already been cleared, while the
                // color and the set flag keep their old values.
                int numColor = Integer.parseInt(lower, 16);
                // Only the low 24 bits are used: "FF055E" gives red 255, green 5 and blue 94, and
                // a seventh leading digit is ignored.
                rgbColor.setRed((numColor >> 16) & 0xFF);
                rgbColor.setGreen((numColor >> 8) & 0xFF);
                rgbColor.setBlue(numColor & 0xFF);
            }
        }
        set = true;
    }


    /**
     * Set the color to the specified value. Sets isSet true.
     *
     * @param color the specified color.
     */
    public void setValue(RgbColor color) {
        isAuto = false;
        rgbColor.assign(color);
        set = true;
    }


    /**
     * Set the color to the specified value, leaving the set flag untouched.
     *
     * @param color the specified color.
     */
    public void setValueNoDirty(RgbColor color) {
        isAuto = false;
        rgbColor.assign(color);
    }


    /**
     * Set the color to the specified value. Sets isSet true.
     *
     * @param color the specified color.
     */
    public void setValue(ColorDecoder color) {
        isAuto = false;
        rgbColor.setValue(color);
        set = true;
    }


    /**
     * Sets the auto setting.
     *
     * @param isAuto if true, set the auto value.
     * @param colorIfFalse the color to assign.
     */
    public void setAuto(boolean isAuto, RgbColor colorIfFalse) {
        // The color is stored even when isAuto is true, and it is what getColor returns in that
        // case.
        this.isAuto = isAuto;
        set = true;
        rgbColor.assign(colorIfFalse);
    }


    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final RgbProperty rgbProperty = (RgbProperty) o;

        if (!rgbColor.equals(rgbProperty.rgbColor)) return false;
        if (isAuto != rgbProperty.isAuto) return false;
        if (set != rgbProperty.set) return false;

        return true;
    }


    public int hashCode() {
        int result = rgbColor.hashCode();
        // The color fills bits 0 to 23, so the auto flag in bit 24 and the set flag in bit 25
        // never collide. This matches equals, which compares all three fields.
        result |= (isAuto ? 0x1000000 : 0);
        result |= (set ? 0x2000000 : 0);
        return result;
    }


    public String toString() {
        return "0x" + Integer.toHexString(getColor());
    }
}
