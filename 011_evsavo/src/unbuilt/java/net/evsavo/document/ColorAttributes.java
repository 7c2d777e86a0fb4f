package net.evsavo.document;

import java.awt.Color;
import java.io.Serializable;

import net.evsavo.document.fields.ColorFields;
import net.evsavo.util.AssertException;

/**
 * Represents an RGB color. Also maintains theming attributes so that it can be written out as a theme-based color as
 * needed, and tracks the tint and shade that were applied.
 */
public class ColorAttributes implements Serializable, Comparable {

    /** 0-255, red saturation. */
    private int red;

    /** 0-255, green saturation. */
    private int green;

    /** 0-255, blue saturation. */
    private int blue;

    /** Percent tint that is applied. */
    private float tintPercent;

    /** Percent shade that is applied. */
    private float shadePercent;

    /** Theme index# of the color used. */
    private int themeIndex = -1;

    /** True if this color is being used. */
    private boolean inUse;

    /** True if we auto-chose color. */
    private boolean auto;

    /** Name of the theme color. */
    private String themeColor;

    /** Tint of the color, applied to the theme color. */
    private String themeTint;

    /** Shade of the color, applied to the theme color. */
    private String themeShade;

    /**
     * Copied by copyFrom and compared in sameTheme. In this class they are set only through the
     * ColorFields constructor.
     */
    private String themeModifier1;

    private String themeModifier2;

    private String themeModifier3;

    /**
     * A black color. Should be used as a template to do a copy from.
     */
    private static final ColorAttributes BLACK = new ColorAttributes(0, 0, 0, false);

    /**
     * A white color. Should be used as a template to do a copy from.
     */
    private static final ColorAttributes WHITE = new ColorAttributes(255, 255, 255, false);

    /**
     * Creates an RGB color object from the passed in color, marked as in use.
     *
     * @param rgb the color to set to
     */
    public ColorAttributes(final RgbColor rgb) {
        this.red = rgb.getRed();
        this.green = rgb.getGreen();
        this.blue = rgb.getBlue();
        this.inUse = true;
        this.auto = false;
    }

    /**
     * Creates an RGB color object from the RGB 0-0xFFFFFF number, given in hex.
     *
     * @param num the color
     */
    public ColorAttributes(final String num) {
        // num carries no 0x prefix, for example "FF8000"; the prefix is added before RgbColor
        // parses it.
        RgbColor rgb = new RgbColor("0x" + num);
        this.red = rgb.getRed();
        this.green = rgb.getGreen();
        this.blue = rgb.getBlue();
        this.inUse = true;
        this.auto = false;
    }

    /**
     * Creates a black color.
     *
     * @return the new black color
     */
    public static ColorAttributes createBlack() {
        return new ColorAttributes(0, 0, 0, false);
    }

    /**
     * Creates an RGB color object with the given saturations and in-use flag.
     */
    ColorAttributes(final int red, int green, int blue, final boolean isSet) {
        // Unlike the public three-int constructor, this one skips the 0-255 asserts and lets the
        // caller choose inUse.
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.inUse = isSet;
        this.auto = false;
    }

    /**
     * Creates an RGB color object, setting all to 0 and isSet to 0.
     */
    public ColorAttributes() {
        blue = 0;
        green = 0;
        red = 0;
        this.inUse = false;
        this.auto = false;
    }

    /**
     * Creates an RGB color object with the given saturations, marked as in use.
     *
     * @param red   red (0-255)
     * @param green green (0-255)
     * @param blue  blue (0-255)
     */
    public ColorAttributes(final int red, final int green, final int blue) {
        AssertException._assert(0 <= red && red <= 255);
        AssertException._assert(0 <= green && green <= 255);
        AssertException._assert(0 <= blue && blue <= 255);

        this.red = red;
        this.green = green;
        this.blue = blue;
        this.inUse = true;
        this.auto = false;
    }

    /**
     * Create a new color attributes that is a copy of the passed in one (black if null).
     *
     * @param src the source attributes
     */
    public ColorAttributes(final ColorAttributes src) {
        if (src == null) {
            // A null source copies the BLACK template, so the result is black with inUse false and
            // no theme index.
            copyFrom(BLACK);
        }
        else
            copyFrom(src);
    }

    /**
     * Create a new color attributes that is a theme color.
     *
     * @param index the index into the color scheme
     * @param color the color to use
     */
    public ColorAttributes(final int index, final RgbColor color) {
        // A theme index of 0 or more makes hasThemeIndex true, which setRgb requires.
        this.themeIndex = index;

        this.red = color.getRed();
        this.green = color.getGreen();
        this.blue = color.getBlue();
        this.auto = false;
        this.inUse = true;
    }

    /**
     * Set all the values to the same as another one.
     *
     * @param src the color attributes we are copying from
     */
    public void copyFrom(final ColorAttributes src) {
        // Every field is copied, theme fields and percents included.
        this.red = src.red;
        this.green = src.green;
        this.blue = src.blue;
        this.inUse = src.inUse;
        this.auto = src.auto;
        this.themeColor = src.themeColor;
        this.themeTint = src.themeTint;
        this.themeShade = src.themeShade;
        this.themeModifier1 = src.themeModifier1;
        this.themeModifier2 = src.themeModifier2;
        this.themeModifier3 = src.themeModifier3;
        this.tintPercent = src.tintPercent;
        this.shadePercent = src.shadePercent;
        this.themeIndex = src.themeIndex;
    }

    /**
     * Is equal if all the RGB values are the same, or if both are auto.
     *
     * @param obj the object to compare to
     * @return true if they are equal
     */
    @Override
    public boolean equals(final Object obj) {
        // Two auto colors are equal whatever their RGB. An auto color never equals a non-auto one.
        // inUse, tint, shade and theme fields are not compared.
        if (!(obj instanceof ColorAttributes) || (obj == null))
            return false;

        ColorAttributes src = (ColorAttributes) obj;
        if (auto)
            return src.auto;
        if (src.auto)
            return false;

        return ((red == src.red) && (green == src.green) && (blue == src.blue));
    }

    /**
     * Is equal if all the RGB values are the same, even if auto.
     *
     * @param obj the object to compare to
     * @return true if they are RGB equal
     */
    public boolean sameRgb(final Object obj) {
        // auto, inUse and the theme fields are ignored; only the three channels are compared.
        if (!(obj instanceof ColorAttributes))
            return false;

        ColorAttributes src = (ColorAttributes) obj;
        return ((red == src.red) && (green == src.green) && (blue == src.blue));
    }

    /**
     * Check to see if all the theme attributes set on this color are the same in the other.
     *
     * @param src the color to compare we are comparing to
     * @return true if all the theme values are the same (index does NOT matter)
     */
    public boolean sameTheme(final ColorAttributes src) {
        // Only theme fields set on this color are checked, so a null field here matches anything
        // in src. So a.sameTheme(b) can be true while b.sameTheme(a) is false. themeIndex is never
        // compared.
        boolean toReturn = true;
        if (themeColor != null)
            toReturn = toReturn && themeColor.equals(src.themeColor);
        if (themeTint != null)
            toReturn = toReturn && themeTint.equals(src.themeTint);
        if (themeShade != null)
            toReturn = toReturn && themeShade.equals(src.themeShade);
        if (themeModifier1 != null)
            toReturn = toReturn && themeModifier1.equals(src.themeModifier1);
        if (themeModifier2 != null)
            toReturn = toReturn && themeModifier2.equals(src.themeModifier2);
        if (themeModifier3 != null)
            toReturn = toReturn && themeModifier3.equals(src.themeModifier3);
        return toReturn;
    }

    /**
     * Returns the hash code for the object. Is the value of the packedRGB.
     *
     * @return the hash code for the object
     */
    @Override
    public int hashCode() {
        if (auto)
            return -1;
        return packedRgb();
    }

    /**
     * @return true if the color is auto.
     */
    public boolean isAuto() {
        return auto;
    }

    /**
     * Set the auto state of the color, and set the RGB value to the one passed in.
     *
     * @param auto      true if auto
     * @param autoColor the color to take the RGB value from
     */
    public void setAuto(final boolean auto, final ColorAttributes autoColor) {
        // The color is marked in use even when auto is false.
        this.auto = auto;
        this.inUse = true;
        this.red = autoColor.red;
        this.green = autoColor.green;
        this.blue = autoColor.blue;
    }

    /**
     * Get the theme index.
     *
     * @return the theme index (if there is one)
     */
    public int getThemeIndex() {
        return themeIndex;
    }

    /**
     * Sets the RGB to the new value. Can only be used if the old value was a themed color. Does NOT touch any theme
     * attributes.
     *
     * @param rgb the color to set to (that is from a theme)
     */
    public void setRgb(final RgbColor rgb) {
        // Allowed only on a themed color. Theme names, tint and shade are left untouched.
        AssertException._assert(themeIndex >= 0);

        this.red = rgb.getRed();
        this.green = rgb.getGreen();
        this.blue = rgb.getBlue();
    }

    /**
     * Check to see if the color is from a theme (true) or for direct color use (false).
     *
     * @return true if themed
     */
    public boolean hasThemeIndex() {
        return themeIndex >= 0;
    }

    /**
     * Returns the red/green/blue saturations packed into an int rgb.
     *
     * @return the rgb
     */
    public int packedRgb() {
        // Each channel must be in 0-255 so it stays within its own byte. Example: (255, 128, 0)
        // packs to 0xFF8000, which is 16744448.
        return (red << 16) | (green << 8) | blue;
    }

    /**
     * Creates a color object representing the object.
     *
     * @return the java color
     */
    public Color toAwtColor() {
        // java.awt.Color throws IllegalArgumentException if any channel is outside 0-255.
        return new Color(red, green, blue);
    }

    /**
     * Creates a color object representing the object.
     *
     * @return the rgb color
     */
    public RgbColor toRgbColor() {
        return new RgbColor(red, green, blue);
    }

    /**
     * Set the red saturation.
     *
     * @param color red saturation
     */
    public void setRed(final int color) {
        AssertException._assert(0 <= color && color <= 255);
        this.red = color;
    }

    /**
     * @return the red saturation (0-255)
     */
    public int getRed() {
        return red;
    }

    /**
     * Set the green saturation.
     *
     * @param color green saturation
     */
    public void setGreen(final int color) {
        AssertException._assert(0 <= color && color <= 255);
        this.green = color;
    }

    /**
     * @return the green saturation (0-255)
     */
    public int getGreen() {
        return green;
    }

    /**
     * Set the blue saturation.
     *
     * @param color blue saturation
     */
    public void setBlue(final int color) {
        AssertException._assert(0 <= color && color <= 255);
        this.blue = color;
    }

    /**
     * @return the blue saturation (0-255)
     */
    public int getBlue() {
        return blue;
    }

    /**
     * @return true if this color setting is being used
     */
    public boolean isInUse() {
        return inUse;
    }

    /**
     * Outputs a printable representation of the color.
     *
     * @return the description
     */
    @Override
    public String toString() {
        return "RGB(" + (auto ? "auto" : ("" + red + ',' + green + ',' + blue)) + ')' + (inUse ? ":USE" : "");
    }

    /**
     * Sorts by packed RGB value.
     *
     * @param clr the object to compare to (if not a color, causes a cast exception).
     */
    @Override
    public int compareTo(Object clr) {
        // Packed values lie between 0 and 0xFFFFFF, so the subtraction cannot overflow. An
        // argument that is not a ColorAttributes throws ClassCastException.
        return packedRgb() - ((ColorAttributes) clr).packedRgb();
    }

    /**
     * Converts it to an HTML color (note: does NOT put any pre or post codes on it).
     *
     * @return this color as an HTML string, in RRGGBB format (two hex chars for each red, green and blue saturation).
     */
    public String toHex() {
        // Each channel is padded to two lowercase digits by inserting zeros at the start of that
        // channel. Example: (10, 0, 255) builds "0a", then "0a00", then "0a00ff".
        StringBuffer buf = new StringBuffer();

        buf.append(Integer.toHexString(red));
        while (buf.length() < 2) {
            buf.insert(0, "0");
        }

        buf.append(Integer.toHexString(green));
        while (buf.length() < 4) {
            buf.insert(2, "0");
        }

        buf.append(Integer.toHexString(blue));
        while (buf.length() < 6) {
            buf.insert(4, "0");
        }

        return buf.toString();
    }

    /**
     * Set this color (if auto) to white or black, contrasting with the background color.
     *
     * @param backClr the background color
     */
    public void setContrastingColor(final ColorAttributes backClr) {
        // Only auto colors change. inUse and the theme fields are left as they are.
        if (!auto || (backClr == null))
            return;

        // Weighted luminance of the background, from 0 to 255, compared with a threshold of 63.75.
        // Example: a background of (50, 50, 50) has luminance 50 and gets white; (100, 100, 100)
        // gets black.
        float lum = (.3f * backClr.red) + (.59f * backClr.green) + (.11f * backClr.blue);
        if (lum < 127.5f * .5f) {
            blue = 255;
            green = 255;
            red = 255;
        }
        else {
            blue = 0;
            green = 0;
            red = 0;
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
    }

    /**
     * The string is stored first, so a non-numeric tint is kept but leaves the RGB and percents
     * unchanged.
     */
    public void applyThemeTint(String themeTint) {
        this.themeTint = themeTint;
        float tintDecimal = 0f;
        try {
            Double tintDouble = Double.valueOf(themeTint);
            tintDecimal = tintDouble.floatValue();
        } catch (NumberFormatException e) {
            return;
        }

        // Example: "-0.25" stores themeShade "0.75" and shades by 0.75.
        if (tintDecimal < 0) {
            // this is actually a shade
            themeShade = Float.toString(tintDecimal + 1.0f);
        }

        // tintPercent is not updated here, unlike in applyDecimalTint.
        applyTint(tintDecimal);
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

    /**
     * Set tint of color using passed int value, in thousandths of a percent (100000 = 100%).
     */
    public void applyTintValue(final String _tint) {
        // Example: "50000" gives 0.5, stored as 50 percent. A non-numeric string throws
        // NumberFormatException.
        int tintVal = Integer.parseInt(_tint);
        float tintPercent = tintVal / 100000f;
        this.tintPercent = tintPercent * 100;
        ColorAttributes clr = tintColor(this, tintPercent);
        this.red = clr.red;
        this.green = clr.green;
        this.blue = clr.blue;
    }

    /**
     * Set tint of color using passed string of hex value (0-0xFF).
     */
    public void applyHexTint(final String _themeTint) {
        // Example: "80" is 128, about 50.2 percent, so the tint is applied with 0.502.
        float tintDecimal = Integer.parseInt(_themeTint, 16);
        this.tintPercent = (tintDecimal / 255f) * 100;
        ColorAttributes clr = tintColor(this, this.tintPercent / 100);
        this.red = clr.red;
        this.green = clr.green;
        this.blue = clr.blue;
    }

    /**
     * Set tint of color using passed string of decimal value (-1.0 - +1.0).
     */
    public void applyDecimalTint(final String _decimal) {
        Double tintDecimal = Double.valueOf(_decimal);
        float tintPercent = tintDecimal.floatValue();
        // Negative values are stored as a negative tintPercent, so "-0.25" is stored as -25 and
        // applied as a shade of 0.75.
        this.tintPercent = tintPercent * 100;
        applyTint(tintPercent);
    }

    /**
     * Set tint of color using passed in value (-1.0 - 1.0) - either tint or shade - it uses negative values for shade.
     */
    private void applyTint(float tintPercent) {
        ColorAttributes clr;
        // Zero and positive values tint. A negative value v shades by v + 1, so -1 shades by 0 and
        // leaves the color as it was.
        if (tintPercent >= 0) {
            clr = tintColor(this, tintPercent);
        }
        else {
            // apply shade
            clr = shadeColor(this, tintPercent + 1);
        }

        this.red = clr.red;
        this.green = clr.green;
        this.blue = clr.blue;
    }

    /**
     * Set shade of color using passed int value, in thousandths of a percent (100000 = 100%).
     */
    public void applyShadeValue(final String _shade) {
        // Example: "25000" gives 0.25, stored as 25 percent.
        int shadeVal = Integer.parseInt(_shade);
        float shadePercent = shadeVal / 100000f;
        this.shadePercent = shadePercent * 100;
        ColorAttributes clr = shadeColor(this, shadePercent);
        this.red = clr.red;
        this.green = clr.green;
        this.blue = clr.blue;
    }

    /**
     * Set shade of color using passed string of hex value (0-0xFF).
     */
    public void applyHexShade(final String _themeShade) {
        float shadeDecimal = Integer.parseInt(_themeShade, 16);
        // Example: "40" is 64, about 25.1 percent, so the shade is applied with 0.251.
        float shadePercent = (shadeDecimal / 255f) * 100;
        this.shadePercent = shadePercent;
        ColorAttributes clr = shadeColor(this, this.shadePercent / 100);
        this.red = clr.red;
        this.green = clr.green;
        this.blue = clr.blue;
    }

    /**
     * Convert percent (0.0-1.0) to hex string.
     */
    public static String decimalToHex(final String decimal) {
        float floatVal = Float.parseFloat(decimal);
        // Any negative value maps to "00".
        if (floatVal < 0.0f) {
            return "00";
        }
        // The cast truncates toward zero: "0.5" gives 127, "7f", and "0.02" gives 5, padded to
        // "05".
        String hex = Integer.toHexString((int) (floatVal * 255));
        if (hex.length() == 1) {
            return "0" + hex;
        }
        return hex;
    }

    /**
     * Convert the string (in hex format) to a percent (0.0-1.0).
     */
    public static float hexToPercent(final String hex) {
        // Example: "FF" gives 1.0 and "80" about 0.502. parseInt accepts either letter case.
        float number = Integer.parseInt(hex, 16);
        float percent = number / 255.0f;
        return percent;
    }

    /**
     * Array representing the names of the theme color attributes.
     */
    private static String[] THEME_COLOR_NAMES = {"background1", "text1", "background2", "text2"
            , "accent1", "accent2", "accent3", "accent4", "accent5", "accent6", "hlink", "folHlink"};

    /**
     * Gets the theme color name for an index.
     *
     * @param index index into the color theme
     * @return name of theme color
     */
    public static String themeColorName(final String index) {
        // index must be "0" to "11", where "4" gives "accent1". Anything else throws
        // NumberFormatException or ArrayIndexOutOfBoundsException.
        return THEME_COLOR_NAMES[Integer.parseInt(index)];
    }

    /**
     * Gets the index from the theme color name.
     *
     * @param name name of theme color
     * @return index into the color theme (0 if not found)
     */
    public static int themeColorIndex(final String name) {
        // An unknown name returns 0, the same as "background1". A null name throws
        // NullPointerException.
        for(int i=0; i < THEME_COLOR_NAMES.length;i++) {
            if (name.equals(THEME_COLOR_NAMES[i]))
                return i;
        }

        return 0;
    }

    /**
     * Tints the color. Returns the passed in color if the amount is 0.
     *
     * @param color      color to tint
     * @param tintAmount percentage to tint
     * @return the new color
     */
    public static ColorAttributes tintColor(final ColorAttributes color, float tintAmount) {
        // An exact zero returns the input itself, not a copy, so a caller that changes the result
        // changes the input.
        if (tintAmount == 0.0f)
            return color;

        HSLColor hslclr = new HSLColor(color);
        hslclr.tint(tintAmount);
        return hslclr.toColorAttributes();
    }

    /**
     * Shades the color. Returns the passed in color if the amount is 0.
     *
     * @param color       color to shade
     * @param shadeAmount percentage to shade
     * @return the new color
     */
    public static ColorAttributes shadeColor(final ColorAttributes color, float shadeAmount) {
        // An exact zero returns the input itself, not a copy, so a caller that changes the result
        // changes the input.
        if (shadeAmount == 0.0f)
            return color;

        HSLColor hslclr = new HSLColor(color);
        hslclr.shade(shadeAmount);
        return hslclr.toColorAttributes();
    }

    /**
     * @return the tint percent.
     */
    public float getTintPercent() {
        return tintPercent;
    }

    /**
     * @return the shade percent.
     */
    public float getShadePercent() {
        return shadePercent;
    }

    /**
     * Internal constructor to set the lists of settings.
     *
     * @param fields the color fields (from the property setting list).
     */
    public ColorAttributes(final ColorFields fields) {
        // Absent fields keep their initial values. themeIndex stays -1, so the color counts as not
        // themed.
        if (fields.red != null)
            red = fields.red;
        if (fields.green != null)
            green = fields.green;
        if (fields.blue != null)
            blue = fields.blue;
        if (fields.tintPercent != null)
            tintPercent = fields.tintPercent;
        if (fields.shadePercent != null)
            shadePercent = fields.shadePercent;
        if (fields.themeIndex != null)
            themeIndex = fields.themeIndex;
        if (fields.inUse != null)
            inUse = fields.inUse;
        if (fields.auto != null)
            auto = fields.auto;
        if (fields.themeColor != null)
            themeColor = fields.themeColor;
        if (fields.themeTint != null)
            themeTint = fields.themeTint;
        if (fields.themeShade != null)
            themeShade = fields.themeShade;
        if (fields.themeModifier1 != null)
            themeModifier1 = fields.themeModifier1;
        if (fields.themeModifier2 != null)
            themeModifier2 = fields.themeModifier2;
        if (fields.themeModifier3 != null)
            themeModifier3 = fields.themeModifier3;
    }
}
