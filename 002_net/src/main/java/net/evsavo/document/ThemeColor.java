/*
 * Holds an RGB color with flags for automatic color and for using the RGB directly, plus theme
 * name, tint and shade strings that are stored and handed on without interpretation. Tint and
 * shade setters parse their input, turn it into a fraction and recolor the RGB through the HSL
 * conversions in tintColor and shadeColor. Equality and hashing look only at the RGB channels and
 * the auto flag, and every auto color equals every other. resolveAuto replaces an auto color with
 * black or white depending on the brightness of a background color.
 */
package net.evsavo.document;

import java.awt.Color;
import java.io.Serializable;

import net.evsavo.util.AssertException;

/**
 * An RGB color that can also carry theme, tint and shade settings.
 */
public class ThemeColor implements Serializable, Comparable {
    private static final long serialVersionUID = 1L;

    private int red;
    private int green;
    private int blue;

    public static final ThemeColor BLACK = new ThemeColor(0, 0, 0, false);
    public static final ThemeColor WHITE = new ThemeColor(255, 255, 255, false);

    private boolean isUseColor; // USE the color, not attempt to lookup in theme

    private boolean isAuto;

    private String themeColor; // don't attempt to do anything with theme - just pass it along

    private String themeTint; // just pass along
    private String themeShade; // just pass along

    private String themeFill; // just pass along
    private String themeFillTint; // just pass along
    private String themeFillShade; // just pass along

    private float tint;
    private float shade;

    public ThemeColor(java.awt.Color color) {
        red = color.getRed();
        green = color.getGreen();
        blue = color.getBlue();
        isUseColor = true;
        isAuto = false;
    }

    /**
     * Creates a color from a hex RGB string.
     */
    public ThemeColor(String str) {
        // The string must be bare hex digits, because the 0x prefix makes Color.decode read it as
        // hex; "FF8000" gives 255,128,0, and non-hex input throws NumberFormatException.
        Color color = Color.decode("0x" + str);
        red = color.getRed();
        green = color.getGreen();
        blue = color.getBlue();
        isUseColor = true;
        isAuto = false;
    }

    public static ThemeColor createBlack() {
        return new ThemeColor(0, 0, 0, false);
    }

    /**
     * Unlike the public RGB constructor, this one skips the range checks and lets the caller
     * choose isUseColor; BLACK and WHITE are built with it set to false.
     */
    private ThemeColor(int r, int g, int b, boolean isUseColor) {
        red = r;
        green = g;
        blue = b;
        this.isUseColor = isUseColor;
        isAuto = false;
    }

    public ThemeColor() {
        red = green = blue = 0;
        isUseColor = false;
        isAuto = false;
    }

    public ThemeColor(int r, int g, int b) {
        AssertException._assert(0 <= r && r <= 255);
        AssertException._assert(0 <= g && g <= 255);
        AssertException._assert(0 <= b && b <= 255);
        red = r;
        green = g;
        blue = b;
        isUseColor = true;
        isAuto = false;
    }

    /**
     * A null source yields a copy of BLACK, so isUseColor ends up false.
     */
    public ThemeColor(ThemeColor color) {
        if (color == null)
            copyFrom(BLACK);
        else
            copyFrom(color);
    }

    public void copyFrom(ThemeColor color) {
        red = color.red;
        green = color.green;
        blue = color.blue;
        isUseColor = color.isUseColor;
        isAuto = color.isAuto;
        this.themeColor = color.themeColor;
        this.themeTint = color.themeTint;
        this.themeShade = color.themeShade;

        this.themeFill = color.themeFill;
        this.themeFillTint = color.themeFillTint;
        this.themeFillShade = color.themeFillShade;

        this.tint = color.tint;
        this.shade = color.shade;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof ThemeColor) || obj == null)
            return false;
        ThemeColor oc = (ThemeColor) obj;
        // Auto colors compare equal to each other whatever their RGB, and never to a non-auto
        // color; hashCode returns -1 for all of them to stay consistent with this.
        if (isAuto)
            return oc.isAuto;
        if (oc.isAuto)
            return false;

        return red == oc.red && green == oc.green && blue == oc.blue;
    }

    /**
     * Unlike equals, this ignores the auto flag and compares only the three channels.
     */
    public boolean equalsRgb(Object obj) {
        if (!(obj instanceof ThemeColor))
            return false;

        ThemeColor oc = (ThemeColor) obj;
        return red == oc.red && green == oc.green && blue == oc.blue;
    }

    public int hashCode() {
        if (isAuto)
            return -1;
        return toRgb();
    }

    public boolean isAuto() {
        return isAuto;
    }

    /**
     * Takes the channels from defaultColor, which must be non-null, and marks the color as used
     * even when autoColor is false.
     */
    public void setAutoColor(boolean autoColor, ThemeColor defaultColor) {
        isAuto = autoColor;
        isUseColor = true;
        red = defaultColor.red;
        green = defaultColor.green;
        blue = defaultColor.blue;
    }

    public int toRgb() {
        // Packs the channels as 0xRRGGBB; for example, 255,128,0 gives 0xFF8000, which is
        // 16744448.
        return (red << 16) | (green << 8) |
                (blue);
    }

    public void setRed(int red) {
        AssertException._assert(0 <= red && red <= 255);
        this.red = red;
    }

    public int getRed() {
        return red;
    }

    public void setGreen(int green) {
        AssertException._assert(0 <= green && green <= 255);
        this.green = green;
    }

    public int getGreen() {
        return green;
    }

    public void setBlue(int blue) {
        AssertException._assert(0 <= blue && blue <= 255);
        this.blue = blue;
    }

    public int getBlue() {
        return blue;
    }

    public boolean isUseColor() {
        return isUseColor;
    }

    public String toString() {
        return "RGB(" + (isAuto ? "auto" : ("" + red + "," + green + "," + blue)) + ")" + (isUseColor ? ":USE" : "");
    }

    public int compareTo(Object other) {
        // Orders colors by packed RGB value; both values lie in 0 to 0xFFFFFF, so the difference
        // cannot overflow. The argument must be a ThemeColor, or the cast throws
        // ClassCastException.
        return toRgb() - ((ThemeColor) other).toRgb();
    }

    public String toHexString() {
        StringBuffer str = new StringBuffer();
        str.append(Integer.toHexString(red));
        // Each channel is padded at its own offset so that it fills exactly two digits; for
        // example, red 10 gives "a", which is padded to "0a".
        while (str.length() < 2)
            str.insert(0, "0");
        str.append(Integer.toHexString(green));
        while (str.length() < 4)
            str.insert(2, "0");
        str.append(Integer.toHexString(blue));
        while (str.length() < 6)
            str.insert(4, "0");
        return str.toString();
    }

    public void resolveAuto(ThemeColor defaultColor) {
        if (!isAuto || defaultColor == null)
            return;

        // Weighted brightness of the background: white (255,255,255) gives 255, and only values
        // below 63.75 switch the text to white.
        float luma = 0.30F * defaultColor.red + 0.59F * defaultColor.green + 0.11F * defaultColor.blue;// Calculate luma
        if (luma < 0.25F * 255F) // Is it dark enough to be black?
        {
            red = green = blue = 255; // pick white text
        } else {
            red = green = blue = 0; // pick black text
        }
    }

    public void setThemeColor(String themeColor) {
        this.themeColor = themeColor;
    }

    public String getThemeColor() {
        return themeColor;
    }

    public void setThemeTint(String themeTint) {
        this.themeTint = themeTint;

        // A negative tint is turned into a shade string equal to the tint plus one, so "-0.25"
        // sets themeShade to "0.75"; a non-numeric tint is kept as given and sets no shade.
        float tint = 0;
        try {
            tint = (float) ((Double.valueOf(themeTint)).doubleValue());
        } catch (NumberFormatException nfe) {
            return; // ignore
        }
        if (tint < 0) {
            themeShade = Float.toString(tint + 1.0F);
        }
    }

    public String getThemeTint() {
        return themeTint;
    }

    public void setThemeShade(String themeShade) {
        this.themeShade = themeShade;
    }

    public String getThemeShade() {
        return themeShade;
    }

    public void setTintRaw(String tintStr) {
        // The raw value is in hundred-thousandths, so "50000" gives 0.5 for the recoloring and 50
        // for the stored percentage.
        float tint = Integer.parseInt(tintStr) / 100000F;
        this.tint = tint * 100F;
        ThemeColor color = ThemeColor.tintColor(this, tint);
        red = color.red;
        green = color.green;
        blue = color.blue;
    }

    /**
     * Applies a tint given as a hex value from 00 to FF.
     */
    public void setTintHex(String tint) {
        // hex numbers, not decimal
        this.tint = Integer.parseInt(tint, 16) / 255F * 100F;
        // The stored percentage is divided back into a fraction; for example, "80" is 128/255,
        // about 50.2 percent, so 0.502 is passed.
        ThemeColor color = ThemeColor.tintColor(this, this.tint / 100F);
        red = color.red;
        green = color.green;
        blue = color.blue;
    }

    public void setTintDouble(String tint) {
        float tintF = (float) ((Double.valueOf(tint)).doubleValue());
        this.tint = tintF * 100F;
        ThemeColor color;
        // Non-negative values tint, and negative values shade by one plus the value; for example,
        // -0.25 shades by 0.75.
        if (tintF >= 0)
            color = ThemeColor.tintColor(this, tintF);
        else
            color = ThemeColor.shadeColor(this, 1F + tintF);
        red = color.red;
        green = color.green;
        blue = color.blue;
    }

    /**
     * Applies a shade given as a hex value from 00 to FF.
     */
    public void setShadeHex(String shade) {
        // hex numbers, not decimal
        this.shade = Integer.parseInt(shade, 16) / 255F * 100F;
        ThemeColor color = ThemeColor.shadeColor(this, this.shade / 100F);
        red = color.red;
        green = color.green;
        blue = color.blue;
    }

    public static float hexToFraction(String str) {
        return Integer.parseInt(str, 16) / 255F;
    }

    /**
     * This order fixes the indexes that themeIndex returns; for example, "accent1" is 4.
     */
    private static String[] themeNames = new String[]{"background1", "text1", "background2", "text2", "accent1", "accent2", "accent3", "accent4", "accent5", "accent6", "hlink", "folHlink"};

    /**
     * Returns the index of this theme for the theme array.
     *
     * @param str
     */
    public static int themeIndex(String str) {
        for (int i = 0; i < themeNames.length; i++)
            if (str.equals(themeNames[i]))
                return i;
        // Unknown names map to index 0 instead of failing.
        return 0; // default to first color
    }

    public static ThemeColor tintColor(ThemeColor rgb, float tint) {
        // A zero amount returns the same object rather than a copy, so the setters above simply
        // reassign their own channels.
        if (tint == 0)
            return rgb;
        HslColor hslc = new HslColor(rgb);
        hslc.tint(tint);
        return hslc.toRgb();
    }

    public static ThemeColor shadeColor(ThemeColor rgb, float shade) {
        // As with tintColor, a zero amount returns the input object unchanged.
        if (shade == 0)
            return rgb;
        HslColor hslc = new HslColor(rgb);
        hslc.shadeLightness(shade);
        return hslc.toRgb();
    }

}
