/*
 * A ColorProperty extended with a luminance modifier and offset, a saturation modifier and a
 * DrawingML color transformation. Each with* method copies the object through the copy constructor
 * and changes one field, leaving the receiver untouched. setShade is the exception and changes the
 * object itself. resolve either defers to the base class or looks up the theme color and applies
 * tint and shade in linear RGB. getArgb resolves the color, lets a set alpha from the
 * transformation override the alpha channel, and packs the result into an int with the alpha
 * inverted.
 */
package net.evsavo.chart;

import java.awt.Color;

import net.evsavo.document.ColorProperty;
import net.evsavo.document.HSLColor;
import net.evsavo.document.RgbColor;
import net.evsavo.document.RgbProperty;
import net.evsavo.document.Theme;
import net.evsavo.document.xml.XmlValueProperty;
import net.evsavo.format.drawingml.color.ColorTransformation;

public class ThemeColorProperty extends ColorProperty {
    /**
     * Because colorToArgb stores 255 minus alpha, a fully transparent color packs to 0xFF000000
     * here.
     */
    public final static int TRANSPARENT = colorToArgb(new Color(0,0,0,0));

    private ColorTransformation transformation;
    private Integer lumosityMod;
    private Integer lumosityOffset;
    private Integer satMod;

    public ThemeColorProperty() {
        this.transformation = new ColorTransformation();
    }

    /**
     * The transformation reference is shared with the source, not copied.
     */
    public ThemeColorProperty(ThemeColorProperty src)
    {
        super(src);
        this.lumosityMod = src.lumosityMod;
        this.lumosityOffset = src.lumosityOffset;
        this.satMod = src.satMod;
        this.transformation = src.transformation;
    }

    public ThemeColorProperty(Integer lumosityMod, Integer lumosityOffset, Integer satMod, Integer shade, String tint)
    {
        this.lumosityMod = lumosityMod;
        this.lumosityOffset = lumosityOffset;
        this.satMod = satMod;

        if (shade != null) {
            // The input is multiplied by 255, and resolve later divides by 2.55E07. For example,
            // 50000 is stored as 12,750,000 and resolves to a factor of 0.5.
            double num = shade.intValue() * 2.55E07 / 100000.0;
            this.themeShade = (int)Math.round(num);
        }
        if ((tint != null) && (tint.length() != 0)) {
            // A tint that is not a number throws NumberFormatException.
            double num = Long.parseLong(tint) * 2.55E07 / 100000.0;
            this.themeTint = (int)Math.round(num);
        }

        this.transformation = new ColorTransformation();
    }

    public ThemeColorProperty withTransformation(ColorTransformation setTransformation)
    {
        ThemeColorProperty clr = new ThemeColorProperty(this);
        clr.transformation = setTransformation;
        return clr;
    }

    public ThemeColorProperty withThemeColor(String themeColor)
    {
        ThemeColorProperty clr = new ThemeColorProperty(this);
        clr.themeColor = themeColor;
        return clr;
    }

    public ThemeColorProperty withRgb(String color)
    {
        ThemeColorProperty clr = new ThemeColorProperty(this);
        // The theme fields are cleared first, so the new RGB value decides the color instead of a
        // leftover theme color, tint or shade.
        clr.resetColor();
        clr.rgb = new RgbProperty(color);
        return clr;
    }

    public ThemeColorProperty withColor(Color color) {
        ThemeColorProperty clr = new ThemeColorProperty(this);
        clr.resetColor();
        clr.rgb = new RgbProperty(color);
        return clr;
    }

    public int getLumosityMod()
    {
        // Unboxing throws NullPointerException if the modifier was never set. The same applies to
        // getLumosityOffset and getSatMod.
        return lumosityMod;
    }

    public int getLumosityOffset()
    {
        return lumosityOffset;
    }

    @Override
    public RgbColor resolve(Theme theme, RgbColor background)
    {
        // if a luminosity modifier or offset is set, the base resolution handles it
        if (lumosityMod != null || lumosityOffset != null)
            return super.resolve(theme, background);

        // resolve theme with applied tints and shades
        if (theme != null && theme.hasFileName() && themeColor != null) {
            RgbColor clr = theme.findColor(themeColor);
            // A missing tint or shade becomes factor 0. applyTintShade only applies a factor whose
            // field is set, so a zero shade never blacks out the color.
            double tint = (themeTint != null) ? themeTint.intValue() : 0;
            tint = tint / 2.55E07;
            double shade = (themeShade != null) ? themeShade.intValue() : 0;
            shade = shade / 2.55E07;
            return applyTintShade(clr, tint, shade);
        }

        return super.resolve(theme, background);
    }

    @Override
    protected HSLColor toHsl(RgbColor clr) {
        HSLColor hslclr = new HSLColor(clr);
        if (lumosityMod != null)
            hslclr.scaleLuminance(getLumosityMod());
        if (lumosityOffset != null)
            hslclr.offsetLuminance(getLumosityOffset());
        return hslclr;
    }

    @Override
    protected boolean hasTintOrShade()
    {
        // A luminance offset on its own does not count as a tint or shade here.
        return themeTint != null || themeShade != null || lumosityMod != null;
    }

    /**
     * Resolves with no background color.
     */
    public int getArgb(Theme theme) {
        Color color = resolve(theme, null).getJavaColor();

        if (transformation.isSet()) {
            XmlValueProperty.XmlIntProperty alpha = transformation.getAlpha();
            // The transformation's alpha replaces the channel directly, so it must lie between 0
            // and 255, or the Color constructor throws IllegalArgumentException.
            if (alpha.isSet()) {
                color = new Color(color.getRed(),
                                   color.getGreen(),
                                   color.getBlue(),
                                   alpha.getValue());
            }
        }

        return colorToArgb(color);
    }

    private RgbColor applyTintShade(RgbColor color, double tint, double shade)
    {
        // Convert each component to linear RGB, apply the tint and shade there, then convert back to sRGB.
        double dRed = (double)color.getRed() / 255.0;
        double dGreen = (double)color.getGreen() / 255.0;
        double dBlue = (double)color.getBlue() / 255.0;

        // Tint and shade are applied to linear values, so a 0.5 shade halves the light intensity
        // rather than the stored sRGB number.
        dRed = toLinear(dRed);
        dGreen = toLinear(dGreen);
        dBlue = toLinear(dBlue);

        if (themeTint != null) {
            dRed = applyTint(tint, dRed);
            dGreen = applyTint(tint, dGreen);
            dBlue = applyTint(tint, dBlue);
        }

        if (themeShade != null) {
            dRed = applyShade(shade, dRed);
            dGreen = applyShade(shade, dGreen);
            dBlue = applyShade(shade, dBlue);
        }

        dRed = toSrgb(dRed);
        dGreen = toSrgb(dGreen);
        dBlue = toSrgb(dBlue);

        int red = (int)Math.round(dRed * 255.0);
        int green = (int)Math.round(dGreen * 255.0);
        int blue = (int)Math.round(dBlue * 255.0);

        RgbColor newColor = new RgbColor(red, green, blue);
        return newColor;
    }

    /**
     * This is the standard sRGB-to-linear curve, with inputs clamped to the range 0 to 1.
     */
    private double toLinear(Double value) {
        if (value < 0.0)
            return 0.0;
        else if (value <= 0.04045)
            return (value / 12.92);
        else if (value <= 1.0)
            return Math.pow(((value + 0.055) / 1.055), 2.4);
        else return 1.0;
    }

    /**
     * This is the inverse of toLinear, also clamped to the range 0 to 1.
     */
    private double toSrgb(double value) {
        if (value < 0.0)
            return 0.0;
        else if (value <= 0.0031308)
            return 12.92 * value;
        else if (value < 1.0)
            return 1.055 * Math.pow(value, (1.0 / 2.4)) - 0.055;
        else return 1.0;
    }

    /**
     * Scales the component and clamps it to [0, 1]. For example, a shade of 0.5 turns 0.8 into
     * 0.4.
     */
    private double applyShade(double shade, double color) {
        if ((color * shade) < 0.0)
            return 0.0;
        else if ((color * shade) > 1.0)
            return 1.0;
        else return color * shade;
    }

    /**
     * A positive tint moves the component toward 1, so t=0.4 and c=0.2 give 0.08+0.6 = 0.68. A
     * tint of zero or less scales the component by (1+t).
     */
    private double applyTint(double tint, double color) {
        if (tint > 0.0)
            return (color * tint) + (1.0 - tint);
        else return color * (1.0 + tint);
    }

    public int getSatMod()
    {
        return satMod;
    }

    public static int colorToArgb(Color color)
    {
        // Alpha is inverted, so an opaque color has a top byte of 0. For example, opaque red packs
        // to 0x00FF0000.
        int cdColor = (255 - color.getAlpha()) << 24;
        cdColor += color.getRed() << 16;
        cdColor += color.getGreen() << 8;
        cdColor += color.getBlue();
        return cdColor;
    }

    public static String toHex(int argbColor) {
        // %06X pads to at least six digits but does not truncate, so a value with a nonzero top
        // byte, such as TRANSPARENT, prints as eight digits, "FF000000".
        String hexColor = String.format("%06X", argbColor);
        return hexColor;
    }

    public static Color intToColor(int rgbColor) {
        // Only the low 24 bits are kept, so any alpha is dropped and the result is always opaque.
        String hex = String.format("#%06X", (0xFFFFFF & rgbColor));
        return Color.decode(hex);
    }

    private void resetColor()
    {
        rgb = new RgbProperty();
        themeColor = null;
        themeShade = null;
        themeTint = null;
        index = -1;
    }

    public ThemeColorProperty withLumosity(int lumosity)
    {
        ThemeColorProperty clr = new ThemeColorProperty(this);
        clr.lumosityMod = lumosity;
        return clr;
    }

    public ThemeColorProperty withSatMod(int satMod)
    {
        ThemeColorProperty clr = new ThemeColorProperty(this);
        clr.satMod = satMod;
        return clr;
    }

    public ThemeColorProperty withLumosityOffset(int lumosityOffset)
    {
        ThemeColorProperty clr = new ThemeColorProperty(this);
        clr.lumosityOffset = lumosityOffset;
        return clr;
    }

    public ThemeColorProperty withTint(String tint)
    {
        ThemeColorProperty clr = new ThemeColorProperty(this);
        if (tint != null && tint.length() != 0) {
            double num = Long.parseLong(tint) * 2.55E07 / 100000.0;
            clr.themeTint = (int)Math.round(num);
        }

        return clr;
    }

    public ThemeColorProperty withShade(int shade)
    {
        ThemeColorProperty clr = new ThemeColorProperty(this);
        // Unlike withTint, there is no empty or null case: every call stores the input multiplied
        // by 255.
        double num = shade * 2.55E07 / 100000.0;
        clr.themeShade = (int)Math.round(num);
        return clr;
    }

    /**
     * Changes this object in place, unlike the with* methods, which return modified copies.
     */
    public void setShade(int shade) {
        double scaled = shade * 2.55E07 / 100000.0;
        this.themeShade = (int)Math.round(scaled);
    }
}
