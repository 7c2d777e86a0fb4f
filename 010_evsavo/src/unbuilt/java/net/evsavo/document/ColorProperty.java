package net.evsavo.document;

import java.io.Serializable;

/**
 * A color that represents the background or foreground or a page, text, or cell. The color is held as RGB data,
 * optionally with theme data (theme color, tint, shade) and an index.
 * <p/>
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class ColorProperty implements Serializable
{
    // Shared instances built from RgbProperty constants, with no theme data and index -1.
    public static ColorProperty BLACK = new ColorProperty(RgbProperty.BLACK);
    public static ColorProperty WHITE = new ColorProperty(RgbProperty.WHITE);
    public static ColorProperty AUTO = new ColorProperty(RgbProperty.AUTO);

    /**
     * The RGB value for this color.
     */
    protected RgbProperty rgb;

    /**
     * The theme color name. null if no theme.
     */
    protected String themeColor;

    /**
     * tint on the themed color in the range 0..25500000.
     */
    protected Integer themeTint;

    /**
     * shade on the themed color in the range 0..25500000.
     */
    protected Integer themeShade;

    /**
     * The theme index for this color.
     */
    protected Integer themeIndex;

    // 25,500,000. Tint and shade are stored in 0..SCALE, so dividing by SCALE gives a fraction
    // 0..1.
    protected static final double SCALE = 255 * 100000;

    /**
     * Constructor with no value and no index.
     */
    protected ColorProperty()
    {
        // -1 marks a color that is not indexed; isIndexed and hasValue depend on this.
        this.index = -1;
    }

    /**
     * Create a color from the <code>RgbColor</code> and a color index.
     *
     * @param   color       RgbColor
     * @param   index       index into the color list (-1 if none).
     */
    public ColorProperty(RgbColor color, int index)
    {
        this.rgb = new RgbProperty(color);
        this.index = index;
    }

    public ColorProperty(String rgbVal)
    {
        this.index = -1;
        this.rgb = new RgbProperty(rgbVal);
    }

    public ColorProperty(RgbProperty rgbProp, String themeColor, Integer themeTint, Integer themeShade)
    {
        this.index = -1;
        this.rgb = rgbProp;
        this.themeColor = themeColor;
        this.themeTint = themeTint;
        this.themeShade = themeShade;
    }

    public ColorProperty(String rgbVal, String themeColor, Integer themeTint, Integer themeShade)
    {
        this.index = -1;
        this.rgb = (rgbVal == null) ? null : new RgbProperty(rgbVal);
        this.themeColor = themeColor;
        this.themeTint = themeTint;
        this.themeShade = themeShade;
    }

    /**
     * Create a copy.
     *
     * @param   src     source to copy
     */
    public ColorProperty(ColorProperty src)
    {
        // The RgbProperty reference is shared with src, not duplicated.
        this.rgb = src.rgb;
        this.themeColor = src.themeColor;
        this.themeTint = src.themeTint;
        this.themeShade = src.themeShade;
        this.themeIndex = src.themeIndex;
        this.index = src.index;
    }

    public ColorProperty(RgbProperty rgb)
    {
        this.rgb = rgb;
        this.index = -1;
    }

    public ColorProperty(RgbColor rgb)
    {
        this.rgb = new RgbProperty(rgb);
        this.index = -1;
    }

    public ColorProperty(int red, int green, int blue)
    {
        this.rgb = new RgbProperty(red, green, blue);
        this.index = -1;
    }

    // themeIndex is not set and stays null. Only withTheme and withThemeIndex use this
    // constructor.
    private ColorProperty(RgbProperty rgbProp, String themeColor, Integer themeTint, Integer themeShade, int index)
    {
        this.rgb = rgbProp;
        this.themeColor = themeColor;
        this.themeTint = themeTint;
        this.themeShade = themeShade;
        this.index = index;
    }

    // index is kept, but themeIndex is not passed on, so it is null in the result.
    public ColorProperty withTheme(RgbProperty rgbProp, String themeColor, Integer themeTint, Integer themeShade)
    {
        return new ColorProperty((rgbProp != null) ? rgbProp : this.rgb,
                (themeColor != null) ? themeColor: this.themeColor,
                (themeTint != null) ? themeTint : this.themeTint,
                (themeShade != null) ? themeShade : this.themeShade, index);
    }

    /**
     * Return a copy with the given settings; null settings keep the current values.
     *
     * @param   themeIndex         the new index. it can be -1, which flags this is not an indexed value.
     */
    public ColorProperty withThemeIndex(RgbProperty rgbProp, String themeColor, Integer themeTint, Integer themeShade, Integer themeIndex)
    {
        // The themeIndex argument is stored in index, and the themeIndex field of the result is
        // null. Passing -1 makes the copy report isIndexed() false.
        return new ColorProperty((rgbProp != null) ? rgbProp : this.rgb,
                (themeColor != null) ? themeColor: this.themeColor,
                (themeTint != null) ? themeTint : this.themeTint,
                (themeShade != null) ? themeShade : this.themeShade,
                (themeIndex != null) ? themeIndex : this.index);
    }

    /**
     * Return if this object has a value (versus being generic). This is set in constructors.
     *
     * @return  true if this object has a value.
     */
    public boolean hasValue()
    {
        // A tint or shade on its own does not count as a value.
        return (rgb != null) || (themeColor != null) || (index >= 0);
    }

    /**
     * Returns the RGB color that this color corresponds to.
     *
     * @return  RGB color that this color corresponds to
     */
    public RgbProperty getRgb()
    {
        return rgb;
    }

    /**
     * Creates a RgbColor from this color. If a usable theme and a theme color are set, the theme color
     * is adjusted by the tint or shade and returned; otherwise the RGB data is used.
     *
     * @param   theme   the theme (if it has one)
     * @param   background the background color.
     * @return  this color
     */
    public RgbColor resolve(Theme theme, RgbColor background)
    {
        // The theme path needs all three: a non-null theme, a valid theme and a themeColor.
        // Otherwise the RGB data is used even when theme fields are set.
        if ((theme != null) && theme.isValid() && (this.themeColor != null)) {
            RgbColor clr = theme.getColor(themeColor);
            if (hasTintOrShade()) {
                // toHsl applies the tint before the shade when both are set.
                HSLColor hslclr = toHsl(clr);
                clr = hslclr.toRgb();
            }
            return clr;
        }

        // With no usable theme and no RGB data, the result is null.
        if (rgb == null)
            return null;

        return rgb.toRgbColor(background);
    }

    /**
     * Determine if the tint or shade fields are filled in.
     */
    protected boolean hasTintOrShade()
    {
        return (themeTint != null) || (themeShade != null);
    }

    /** Return the tint as a hex number in the form 78. */
    public String getTintHex()
    {
        // Example: themeTint 12,750,000 gives 127.5, which rounds to 128, returned as "80". A null
        // themeTint throws NullPointerException on unboxing.
        double num = themeTint * 255.0 / SCALE;
        return toHex((int) Math.round(num));
    }

    /**
     * Return the tint or shade as text.
     *
     * @return  the number
     */
    public String getTintOrShadeText()
    {
        if (themeTint != null) {
            // A tint becomes a fraction 0..1, and a shade becomes its fraction minus 1 (-1..0).
            // This mirrors parseTintOrShade. Example: shade 12,750,000 gives "-0.5". If both are
            // null, unboxing themeShade throws NullPointerException.
            double tint = themeTint / SCALE;
            return Double.toString(tint);
        }

        double shade = themeShade / SCALE - 1;
        return Double.toString(shade);
    }

    /** Return the shade scaled to 0..100000. */
    public int getShadePercent()
    {
        // Example: 12,750,000 gives 50,000. This gives the same result as getShadeRounded.
        double num = themeShade * 100000.0 / SCALE;
        return (int) Math.round(num);
    }

    /** Return the tint as a double value (0..1). */
    public double getTintValue()
    {
        return themeTint / SCALE;
    }

    /** Return the shade scaled to 0..100000, rounded. */
    public int getShadeRounded()
    {
        double num = themeShade * 100000.0 / SCALE;
        return (int) Math.round(num);
    }

    /** Return the shade as a hex number in the form 78. */
    public String getShadeHex()
    {
        // Same conversion as getTintHex, applied to themeShade.
        double num = themeShade * 255.0 / SCALE;
        return toHex((int) Math.round(num));
    }

    // -1 when not indexed; any value of 0 or more is an index.
    protected int index;
    
    /** Return true if this is an index color.
     * @return true if this is an index color.
     */
    public boolean isIndexed()
    {
        return index >= 0;
    }

    /**
     * Return -1 if not an indexed color, otherwise the index value.
     *
     * @return  -1 if not an indexed color, otherwise the index value.
     */
    public int getIndex()
    {
        return index;
    }

    private static String toHex(int num)
    {
        // Pads to two digits and upper-cases, so 10 gives "0A". Values above 255 give more than
        // two digits.
        StringBuilder buf = new StringBuilder(Integer.toHexString(num));
        while (buf.length() < 2)
            buf.insert(0, '0');

        return buf.toString().toUpperCase();
    }

    /**
     * Parse a tint value represented as a hex value 88 (0..255).
     *
     * @return  the value scaled to 0..25500000. NULL if the input is NULL or empty.
     */
    public static Integer parseTintHex(String tint)
    {
        if ((tint == null) || (tint.length() == 0))
            return null;

        // Example: "80" is 128, and 128 * 25,500,000 / 255 gives 12,800,000. Text that is not hex
        // throws NumberFormatException.
        double num = Integer.parseInt(tint, 16) * SCALE / 255.0;
        return (int) Math.round(num);
    }

    /**
     * Parse a shade value represented as a hex value 88 (0..255).
     *
     * @return  the value scaled to 0..25500000. NULL if the input is NULL or empty.
     */
    public static Integer parseShadeHex(String shade)
    {
        if ((shade == null) || (shade.length() == 0))
            return null;

        double num = Integer.parseInt(shade, 16) * SCALE / 255.0;
        return (int) Math.round(num);
    }

    /** Parse a tint value (0..100000) as an int between 0..25500000. NULL if the input is NULL or empty. */
    public static Integer parseTint(String tint)
    {
        if ((tint == null) || (tint.length() == 0))
            return null;

        // Example: "50000" gives 50,000 * 255 = 12,750,000. Non-numeric text throws
        // NumberFormatException.
        double num = Long.parseLong(tint) * SCALE / 100000.0;
        return (int) Math.round(num);
    }

    /**
     * Decode a tint or shade value. A positive number is a tint, a negative number is a shade minus 1.
     * The returned value is an array with two elements.
     * [0] is the tint, [1] is the shade, null means neither.
     *
     * @param   tint    the string tint/shade
     * @return  the value as an int (0..25500000) either as a tint or shade.
     */
    public static Integer[] parseTintOrShade(String tint)
    {
        // Never returns null, and at most one element is set. Example: "0.5" gives tint
        // 12,750,000, and "-0.25" gives shade 0.75 * SCALE = 19,125,000. Zero, including "-0", is
        // read as a tint.
        if ((tint == null) || (tint.length() == 0))
            return new Integer[] {null, null};

        double tintPercent = Double.parseDouble(tint);
        if (tintPercent >= 0) {
            int num = (int) Math.round(tintPercent * SCALE);
            return new Integer[] { num, null };
        }

        int num = (int) Math.round((tintPercent + 1) * SCALE);
        return new Integer[] {null, num};
    }

    /** Parse a shade value (0..100000) as an int between 0..25500000. NULL if the input is NULL or empty. */
    public static Integer parseShade(String shade)
    {
        if ((shade == null) || (shade.length() == 0))
            return null;

        // Same scaling as parseTint: "50000" gives 12,750,000.
        double num = Long.parseLong(shade) * SCALE / 100000.0;
        return (int) Math.round(num);
    }

    protected HSLColor toHsl(RgbColor clr)
    {
        HSLColor hslclr = new HSLColor(clr);

        // The tint is applied first, then the shade.
        if (themeTint != null)
            hslclr.applyTint(themeTint / SCALE);

        if (themeShade != null)
            hslclr.applyShade(themeShade / SCALE);

        return hslclr;
    }

    // index and themeIndex both take part, so an indexed and an unindexed copy of the same RGB are
    // not equal.
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if ((o == null) || (getClass() != o.getClass()))
            return false;

        ColorProperty that = (ColorProperty) o;

        if (index != that.index)
            return false;
        if (rgb != null ? !rgb.equals(that.rgb) : that.rgb != null)
            return false;
        if (themeColor != null ? !themeColor.equals(that.themeColor) : that.themeColor != null)
            return false;
        if (themeTint != null ? !themeTint.equals(that.themeTint) : that.themeTint != null)
            return false;
        if (themeShade != null ? !themeShade.equals(that.themeShade) : that.themeShade != null)
            return false;
        return themeIndex != null ? themeIndex.equals(that.themeIndex) : that.themeIndex == null;

    }

    public int hashCode()
    {
        int result = rgb != null ? rgb.hashCode() : 0;
        result = 31 * result + (themeIndex != null ? themeIndex.hashCode() : 0);
        result = 31 * result + (themeColor != null ? themeColor.hashCode() : 0);
        result = 31 * result + (themeTint != null ? themeTint.hashCode() : 0);
        result = 31 * result + (themeShade != null ? themeShade.hashCode() : 0);
        result = 31 * result + index;
        return result;
    }

    public String toString()
    {
        // Returns null when there is no RGB, even if theme data is set. Auto and named colors have
        // no "0x" prefix.
        if (rgb == null)
            return null;
        if (rgb.isAuto() || rgb.isNamed())
            return rgb.getHex();
        return "0x" + rgb.getHex();
    }

    /**
     * Return the theme color name for this color.
     */
    public String getThemeColor()
    {
        return themeColor;
    }

    public Integer getThemeTint()
    {
        return themeTint;
    }

    public Integer getThemeShade()
    {
        return themeShade;
    }
}
