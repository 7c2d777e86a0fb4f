package net.evsavo.document;

import java.io.Serializable;

import net.evsavo.document.fields.ColorFields2;

/**
 * The color for an object. Formats:
 * <dl>
 * <dt>"{green:,blue:})?{red:hex RGB|auto|hidden}"</dt>
 * <dd>Represents a color expressed in the red-green-blue color format.
 * The "auto" value has no predetermined color value, and the consuming
 * application is free to give it any color value that it chooses.
 * The "hidden" color value represents a color that matches the background
 * color of the container, and allows the foreground object to be effectively
 * invisible. The value for this color is application dependent.
 * <p/>
 * Note, in reference to OOXML, that this is used both for the a fully exposed color
 * of the object, as well as the context color of the object. In the absence of a
 * context color, the implementing application has the choice of using the exposed
 * color as the color, or a constant value for the color.
 * </dd>
 * <p/>
 * <dt>"{index:#}"</dt>
 * <dd>Represents a color expressed as an index within the color table.
 * This index represents a color value expressed by the red/green/blue token.
 * The color table is established
 * using the subclause defined in Color Table, and provides the meaning for
 * this color.
 * <p/>
 * Note, in reference to OOXML, that this is used both for the a fully exposed color
 * of the object, as well as the context color of the object. In the absence of a
 * context color, the implementing application has the choice of using the exposed
 * color as the color, or a constant value for the color.
 * </dd>
 * <p/>
 * <dt>"{themeColor:,themeTint|themeShade:hex code}"</dt>
 * <dd>Represents a color expressed as a theme color within the object.
 * There are a fixed number of theme colors within a document, and these
 * theme colors are used for the coloring of that object assuming no direct
 * formatting has been specified on that object. This is used both for the
 * fully exposed color of the object, as well as any text present within that
 * object.
 * <p/>
 * The themeColor reference attribute specifies a reference to a specific theme
 * color, one of the standard colors specified within the color scheme of the theme.
 * <p/>
 * The Open XML specifies colors for use by default in either light or dark colors.
 * This distinction allows the document to contain a default light set of standard colors with
 * a default dark set. An application can then swap out the default light colors for the
 * applicable dark ones if needed (such as for print).
 * <p/>
 * When a themeColor other than the value NULL is specified, then the exposed color of the
 * object can be modified by specifying the themeShade and themeTint attributes.The themeTint attribute,
 * which applies to colors that have a default light color scheme, lightens this color
 * by a specified value, resulting in a pastel variant of this color.
 * The themeShade attribute, which applies to colors that have a default dark color scheme,
 * darkens this color by a specified value. An application shall properly adjust the font based on
 * either themeShade or themeTint attributes if a themeColor attribute is present.
 * </dd>
 * </dl>
 */
public class ColorProperty implements Serializable {

    public static ColorProperty BLACK = new ColorProperty(RgbProperty.BLACK);
    public static ColorProperty WHITE = new ColorProperty(RgbProperty.WHITE);
    public static ColorProperty AUTO = new ColorProperty(RgbProperty.AUTO);

    protected RgbProperty rgb;

    /**
     * The theme color name. resolve() uses it only when the theme has a file name.
     */
    protected String themeColor;
    /**
     * Tint and shade are stored as a fraction times SCALE, so 0.5 is stored as 12,750,000.
     */
    protected Integer themeTint;
    protected Integer themeShade;

    /**
     * 255 * 100000 = 25,500,000. The stored integer therefore converts exactly to a hex byte
     * (divide by 100000) and to a 100000-based percent (divide by 255).
     */
    protected final static double SCALE = 25.5 * 1e6;

    /**
     * -1 means not indexed. Any value of 0 or above marks an indexed color.
     */
    protected int index;

    /**
     * Create a new empty ColorProperty.
     */
    protected ColorProperty() {
        themeColor = null;
        themeTint = null;
        themeShade = null;
        // rgb is left null, so a color made here isn't set until a field is assigned.
        index = -1;
    }

    /**
     * Creates a ColorProperty object to replace the value when the value is in an indexed color table.
     *
     * @param color the color specification
     * @param index the index into the indexed color table for this color
     */
    public ColorProperty(RgbColor color, int index) {
        themeColor = null;
        themeTint = null;
        themeShade = null;
        this.rgb = new RgbProperty(color);
        this.index = index;
    }

    /**
     * Creates a new ColorProperty, from a color specification rgb.
     *
     * @param rgbVal Value to set, of format: {RGB hex | theme}
     */
    public ColorProperty(String rgbVal) {
        themeColor = null;
        themeTint = null;
        themeShade = null;
        this.index = -1;
        this.rgb = new RgbProperty(rgbVal);
    }

    /**
     * Creates a new ColorProperty, from explicit color and theme specifications.
     *
     * @param rgbProp    the rgb color specification or null
     * @param themeColor the theme color specification
     * @param themeTint  tint specification
     * @param themeShade shade specification
     */
    public ColorProperty(RgbProperty rgbProp, String themeColor, Integer themeTint, Integer themeShade) {
        this.index = -1;
        this.rgb = rgbProp;
        this.themeColor = themeColor;
        this.themeTint = themeTint;
        this.themeShade = themeShade;
    }

    /**
     * Creates a new ColorProperty, from explicit color and theme specifications.
     *
     * @param rgbVal     the rgb color specification or null
     * @param themeColor the theme color specification
     * @param themeTint  tint specification
     * @param themeShade shade specification
     */
    public ColorProperty(String rgbVal, String themeColor, Integer themeTint, Integer themeShade) {
        this.index = -1;
        this.rgb = rgbVal == null ? null : new RgbProperty(rgbVal);
        this.themeColor = themeColor;
        this.themeTint = themeTint;
        this.themeShade = themeShade;
    }

    /**
     * Creates a ColorProperty by copying another ColorProperty object.
     *
     * @param src Source ColorProperty object to copy.
     */
    public ColorProperty(ColorProperty src) {
        // Shares the same RgbProperty instance as src.
        rgb = src.rgb;
        themeColor = src.themeColor;
        themeTint = src.themeTint;
        themeShade = src.themeShade;
        index = src.index;
    }

    /**
     * Creates the appropriate ColorProperty object and calls the corresponding method to set the various fields.
     *
     * @param rgb an RgbProperty object
     */
    public ColorProperty(RgbProperty rgb) {
        this.rgb = rgb;
        this.themeColor = null;
        this.themeShade = null;
        this.themeTint = null;
        this.index = -1;
    }

    /**
     * Creates the appropriate ColorProperty object and calls the corresponding method to set the various fields.
     *
     * @param rgb an RgbColor object
     */
    public ColorProperty(RgbColor rgb) {
        this.rgb = new RgbProperty(rgb);
        this.themeColor = null;
        this.themeShade = null;
        this.themeTint = null;
        this.index = -1;
    }

    /**
     * Creates the appropriate ColorProperty object and calls the corresponding method to set the various fields.
     *
     * @param red   red component [0 - 255]
     * @param green green component [0 - 255]
     * @param blue  blue component [0 - 255]
     */
    public ColorProperty(int red, int green, int blue) {
        this.rgb = new RgbProperty(red, green, blue);
        this.themeColor = null;
        this.themeTint = null;
        this.themeShade = null;
        this.index = -1;
    }

    private ColorProperty(RgbProperty rgbProp, String themeColor, Integer themeTint, Integer themeShade, int index) {
        this.rgb = rgbProp;
        this.themeColor = themeColor;
        this.themeTint = themeTint;
        this.themeShade = themeShade;
        this.index = index;
    }

    /**
     * Creates a new ColorProperty with the given parameters. If the param is null, uses
     * the current corresponding value.
     *
     * @param rgbProp    the rgb color specification or null
     * @param themeColor the theme color specification
     * @param themeTint  tint specification
     * @param themeShade shade specification
     * @return new ColorProperty with the updated parameters
     */
    public ColorProperty copyWith(RgbProperty rgbProp, String themeColor, Integer themeTint, Integer themeShade) {
        // Null arguments keep the current value, so no field can be cleared this way. The index is
        // always carried over.
        return new ColorProperty(rgbProp != null ? rgbProp : this.rgb, themeColor != null ? themeColor : this.themeColor,
                themeTint != null ? themeTint : this.themeTint, themeShade != null ? themeShade : this.themeShade, this.index);
    }

    /**
     * Creates a new ColorProperty with the given parameters. If the param is null, uses
     * the current corresponding value.
     *
     * @param rgbProp    the rgb color specification or null
     * @param themeColor the theme color specification
     * @param themeTint  tint specification
     * @param themeShade shade specification
     * @param index      index of indexed color (if the color is indexed); null means use the current index
     * @return new ColorProperty with the updated parameters
     */
    public ColorProperty copyWithIndex(RgbProperty rgbProp, String themeColor, Integer themeTint, Integer themeShade, Integer index) {
        // Passing -1 as the index clears indexing; null keeps the current index.
        return new ColorProperty(rgbProp != null ? rgbProp : this.rgb, themeColor != null ? themeColor : this.themeColor,
                themeTint != null ? themeTint : this.themeTint, themeShade != null ? themeShade : this.themeShade,
                index != null ? index : this.index);
    }

    /**
     * Sees if we have something set or is null
     *
     * @return <code>true</code> if we have a value, else <code>false</code> (not set)
     */
    public boolean isSet() {
        // A tint or shade alone doesn't make the color set; it also needs rgb, a theme color or an
        // index.
        return rgb != null || themeColor != null || index >= 0;
    }

    /**
     * Gets the RGB value of this color.
     *
     * @return The value; null means use the inherited color; if no inherited color, the inherited color is black
     */
    public RgbProperty getRgb() {
        return rgb;
    }

    /**
     * Resolves a color to it's color. Resolves ThemeColor first, defaults to RGB color property.
     *
     * @param theme      the target theme this color is based off.
     * @param background the currently-in-effect background color
     * @return the computed color
     */
    public RgbColor resolve(Theme theme, RgbColor background) {
        RgbColor clr;
        // The theme color wins only when the theme has a file name. Otherwise rgb is used, even if
        // themeColor is set.
        if (theme != null && theme.hasFileName() && themeColor != null) {
            clr = theme.findColor(this.themeColor);
            // Tint and shade apply only on the theme path. An rgb color is resolved without them.
            if (hasTintOrShade()) {
                HSLColor hslclr = toHsl(clr);
                clr = hslclr.toRgbColor();
            }
            return clr;
        }  else if (rgb == null) {
            // There is neither a usable theme color nor rgb, so the caller decides the fallback.
            return null;
        }
        return rgb.resolveColor(background);
    }

    /**
     * Determines whether this color has a theme tint or shade.
     *
     * @return True, if the color has a theme tint or shade, false otherwise
     */
    protected boolean hasTintOrShade() {
        return (themeTint != null) || (themeShade != null);
    }

    /**
     * Get the hex code for themetint
     *
     * @return hex code
     */
    public String getTintHex() {
        // themeTint must be set, or unboxing throws NullPointerException. For example, 12,800,000
        // * 255 / 25,500,000 = 128, which gives "80".
        double num = themeTint * 255.0 / SCALE;
        return toHex((int) Math.round(num));
    }


    /**
     * The theme tint or shade
     *
     * @return the tint or shade
     */
    public String getTintOrShadeString() {
        if (themeTint != null) {
            // A tint prints as a fraction: 12,750,000 gives "0.5". A shade prints offset by -1,
            // the inverse of splitTint: 17,850,000 gives about "-0.3". If both are null, unboxing
            // throws NullPointerException.
            final double tint = themeTint / SCALE;
            return Double.toString(tint);
        } else {
            final double shade = themeShade / SCALE - 1;
            return Double.toString(shade);
        }
    }

    /**
     * Gets the theme shade scaled to the range [0, 100000]
     *
     * @return the scaled shade as integer
     */
    public int getShadePercentInt() {
        // themeShade must be set. For example, 12,750,000 * 100000 / 25,500,000 = 50,000, which is
        // half.
        double num = themeShade * 100000.0 / SCALE;
        return (int) Math.round(num);
    }

    /**
     * Gets this tint as a number within the range [0, 1]
     *
     * @return the tint
     */
    public double getTintRatio() {
        // themeTint must be set. For example, 12,750,000 gives 0.5.
        return themeTint / SCALE;
    }

    /**
     * Get the scaled value of the theme shade
     *
     * @return the scaled shade
     */
    public int getShadeScaled() {
        // Same arithmetic as getShadePercentInt: 12,750,000 gives 50,000.
        double num = themeShade * 100000.0 / SCALE;
        return (int) Math.round(num);
    }

    /**
     * Get the hex code for the theme shade
     *
     * @return the hex code
     */
    public String getShadeHex() {
        // themeShade must be set. For example, 12,800,000 gives 128, which becomes "80".
        double num = themeShade * 255.0 / SCALE;
        return toHex((int) Math.round(num));
    }

    /**
     * Whether this color property is indexed. Indexed colors reference an indexed color table.
     * This is only available if the color is an indexed one.
     *
     * @return True, if this is indexed
     */
    public boolean isIndexed() {
        return index >= 0;
    }

    /**
     * Gets the index of this indexed color. Indexed colors reference an indexed color table.
     * This is only available if the color is an indexed one.
     *
     * @return The index
     */
    public int getIndex() {
        return index;
    }

    /**
     * Converts an int into a hex string. Result will always be of length 2.
     *
     * @param num Number to convert
     * @return The hex string
     */
    private static String toHex(int num) {
        // Pads to at least two digits and upper-cases them: 5 gives "05" and 171 gives "AB". A
        // value above 255 keeps all its digits.
        StringBuilder buf = new StringBuilder(Integer.toHexString(num));
        while (buf.length() < 2)
            buf.insert(0, '0');
        return buf.toString().toUpperCase();
    }

    public static Integer parseTintHex(String tint) {
        if (tint == null || tint.length() == 0)
            return null;
        // This is the inverse of getTintHex: "80" is 128, and 128 * 25,500,000 / 255 = 12,800,000.
        // Input that isn't hex throws NumberFormatException.
        final double num = Integer.parseInt(tint, 16) * SCALE / 255;
        return (int) Math.round(num);
    }

    public static Integer parseShadeHex(String shade) {
        if (shade == null || shade.length() == 0)
            return null;
        // Same conversion as parseTintHex: "80" gives 12,800,000.
        final double num = Integer.parseInt(shade, 16) * SCALE / 255;
        return (int) Math.round(num);
    }

    public static Integer parseTintPercent(String tint) {
        if (tint == null || tint.length() == 0)
            return null;
        // 100000 is full scale: "50000" gives 12,750,000, a ratio of 0.5. Input that isn't an
        // integer throws NumberFormatException.
        final double num = Long.parseLong(tint) * SCALE / 100000;
        return (int) Math.round(num);
    }

    /**
     * Parses a tint or shade from a percent (i.e. +/- 100). Tint is positive values, shade is negative
     * (offset by 1). So this returns a 2 element array [tint, shade]; only one may be set.
     *
     * @param tint tint or shade as percent, e.g. +70% or -30%
     * @return returns [tint, shade]; only one will be filed in; if blank or null, both will be null
     */
    public static Integer[] splitTint(String tint) {
        if (tint == null || tint.length() == 0)
            return new Integer[]{null, null};
        // The string is a plain fraction multiplied straight by SCALE. "0.7" gives a tint of
        // 17,850,000, and "-0.3" gives a shade of (1 - 0.3) * SCALE = 17,850,000. Zero counts as a
        // tint.
        final double tintPercent = Double.parseDouble(tint);
        if (tintPercent >= 0) {
            int num = (int) Math.round(tintPercent * SCALE);
            return new Integer[]{num, null};
        }
        int num = (int) Math.round((tintPercent + 1) * SCALE);
        return new Integer[]{null, num};
    }

    public static Integer parseShadePercent(String shade) {
        if (shade == null || shade.length() == 0)
            return null;
        // Same conversion as parseTintPercent: "50000" gives 12,750,000.
        final double num = Long.parseLong(shade) * SCALE / 100000;
        return (int) Math.round(num);
    }

    /**
     * Convert this color into an HSL color and apply the themeTint or themeShade. This is done before
     * converting it back to RGB, so it is more accurate.
     *
     * @param clr base color
     */
    protected HSLColor toHsl(RgbColor clr) {
        HSLColor hslclr = new HSLColor(clr);
        // When both are set, the tint is applied before the shade.
        if (themeTint != null)
            hslclr.tintLuminance(themeTint / SCALE);
        if (themeShade != null)
            hslclr.shadeLuminance(themeShade / SCALE);
        return hslclr;
    }

    /**
     * Is this object the same as another object.
     *
     * @param o object to compare to
     * @return true if the same
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;

        ColorProperty that = (ColorProperty) o;

        // equals and hashCode cover the same five fields.
        if (index != that.index) return false;
        if (rgb != null ? !rgb.equals(that.rgb) : that.rgb != null)
            return false;
        if (themeColor != null ? !themeColor.equals(that.themeColor) : that.themeColor != null)
            return false;
        if (themeTint != null ? !themeTint.equals(that.themeTint) : that.themeTint != null)
            return false;
        return themeShade != null ? themeShade.equals(that.themeShade) : that.themeShade == null;

    }

    /**
     * Return the hashCode for this object.
     *
     * @return the hashCode for this object
     */
    @Override
    public int hashCode() {
        int result;
        result = (rgb != null ? rgb.hashCode() : 0);
        result = 31 * result + (themeColor != null ? themeColor.hashCode() : 0);
        result = 31 * result + (themeTint != null ? themeTint.hashCode() : 0);
        result = 31 * result + (themeShade != null ? themeShade.hashCode() : 0);
        result = 31 * result + index;
        return result;
    }

    /**
     * Return us as a RGB string, e.g. "0x64FF0000".
     *
     * @return rgb string
     */
    @Override
    public String toString() {
        // A color without rgb (theme-only or index-only) prints as null.
        if (rgb == null)
            return null;
        // Auto and hidden print their spec without the "0x" prefix.
        if (rgb.isAuto() || rgb.isHidden())
            return rgb.toSpec();
        return "0x" + rgb.toSpec();
    }

    /**
     * Gets the Theme color, e.g. "accent1".
     *
     * @return null if none defined
     */
    public String getThemeColor() {
        return themeColor;
    }

    /**
     * Gets the theme tint.
     *
     * @return most tint null (in general if one is set, the other isn't)
     */
    public Integer getThemeTint() {
        return themeTint;
    }

    /**
     * Gets the theme shade.
     *
     * @return most shade null (in general if one is set, the other isn't)
     */
    public Integer getThemeShade() {
        return themeShade;
    }

    /**
     * Create a new ColorProperty based on the decoded information.
     *
     * @param fields what we get back from decoding the file for this entry (set entries we have a value)
     */
    public ColorProperty(ColorFields2 fields) {
        // A missing index becomes -1 (not indexed). Other missing fields stay null.
        if (fields.index != null)
            index = fields.index;
        else index = -1;
        if (fields.rgb != null)
            this.rgb = fields.rgb;
        if (fields.themeColor != null)
            themeColor = fields.themeColor;
        if (fields.themeTint != null)
            themeTint = fields.themeTint;
        if (fields.themeShade != null)
            themeShade = fields.themeShade;
    }

}
