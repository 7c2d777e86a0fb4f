/*
 * Extends ColorProperty with a luminosity modifier and offset, a saturation modifier, a
 * ColorTransformation, and scaled tint and shade. getRgbColor either resolves a theme color and
 * applies tint and shade in linear light, or defers to the base class, whose toHsl and
 * hasTransforms hooks are overridden here; alpha is added last. resolveArgb then lets the
 * transformation's alpha replace the color's alpha and packs the result with packArgb. The with*
 * methods return modified copies built by the copy constructor, while setShade and setAlpha change
 * this instance.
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

public class TransformedColor extends ColorProperty {

    /**
     * packArgb stores 255 minus alpha in the top byte, so a fully transparent color packs to
     * 0xFF000000.
     */
    public static final int TRANSPARENT = packArgb(new Color(0,0,0,0));

    private Integer lumosityMod;
    private Integer lumosityOffset;
    private Integer satMod;

    private ColorTransformation transform;

    public TransformedColor() {
        super();
        transform = new ColorTransformation();
    }

    /**
     * The copy shares the same ColorTransformation object as src.
     */
    public TransformedColor(TransformedColor src) {
        super(src);
        lumosityMod = src.lumosityMod;
        lumosityOffset = src.lumosityOffset;
        satMod = src.satMod;
        transform = src.transform;
    }

    public TransformedColor(Integer lumosityMod, Integer lumosityOffset, Integer satMod, Integer shade, String tint) {


        this.lumosityMod = lumosityMod;
        this.lumosityOffset = lumosityOffset;
        this.satMod = satMod;
        if (shade != null)
        {
            // The stored shade is the input times 255: 50000 becomes 12,750,000, which getRgbColor
            // divides by 2.55E07 to get 0.5.
            double num = (double)shade * 2.55E07 / 100000.0;
            this.shade = (int)Math.round(num);
        }

        if ((tint != null) && (tint.length() != 0)) {

            // A null or empty tint leaves tint unset, and a non-numeric string makes
            // Long.parseLong throw NumberFormatException. The value is scaled the same way as
            // shade.
            double num = Long.parseLong(tint) * 2.55E07 / 100000.0;
            this.tint = (int)Math.round(num);
        }
        
        transform = new ColorTransformation();
    }

    public TransformedColor withTransform(ColorTransformation setTransformation) {
        TransformedColor clr = new TransformedColor(this);
        clr.transform = setTransformation;
        return clr;
    }

    public TransformedColor withThemeColor(String themeColor) {
        TransformedColor clr = new TransformedColor(this);
        clr.themeColor = themeColor;
        return clr;
    }

    public TransformedColor withRgb(String color) {
        TransformedColor clr = new TransformedColor(this);
        // reset clears rgb, the theme color, shade, tint and chooser, but keeps the luminosity,
        // saturation, alpha and transform values.
        clr.reset();
        clr.rgb = new RgbProperty(color);
        return clr;
    }

    public TransformedColor withRgb(Color color) {
        TransformedColor clr = new TransformedColor(this);
        clr.reset();
        clr.rgb = new RgbProperty(color);
        return clr;
    }

    /**
     * Unboxes the field, so it must be set, because a null value throws NullPointerException;
     * getLumosityOffset and getSatMod behave the same way.
     */
    public int getLumosityMod() {
        return lumosityMod;
    }

    public int getLumosityOffset() {
        return lumosityOffset;
    }

    @Override
    public RgbColor getRgbColor(Theme theme, RgbColor background) {
        RgbColor rgbColor;
        // The theme path needs a theme with colors and a theme color name, and it is skipped
        // whenever a luminosity modifier or offset is present. A missing tint or shade defaults to
        // 0, and applyTintAndShade ignores it because it tests the fields themselves.
        if (lumosityMod == null && lumosityOffset == null && theme != null && theme.hasColors() && this.themeColor != null) {
            RgbColor clr = theme.getColor(themeColor);
            double tint = (this.tint != null) ? this.tint / 2.55E07 : 0;
            double shade = (this.shade != null) ? this.shade / 2.55E07 : 0;
            rgbColor = applyTintAndShade(clr, tint, shade);
        } else {
            rgbColor = super.getRgbColor(theme, background);
        }

        if (this.alpha == null) {
            return rgbColor;
        }
        // alpha is applied last so it does not affect the RGB processing above
        return new RgbColor(rgbColor, this.alpha);
    }

    @Override
    protected HSLColor toHsl(RgbColor clr) {
        // Applies only the luminosity modifier and offset to the HSL value, and each only when it
        // is set.
        HSLColor hslclr = new HSLColor(clr);
        if (this.lumosityMod != null) {
            hslclr.setLumosityMod(this.getLumosityMod());
        }

        if (this.lumosityOffset != null) {
            hslclr.setLumosityOffset(this.getLumosityOffset());
        }
        return hslclr;
    }

    @Override
    protected boolean hasTransforms()
    {
        return this.tint != null ||
                this.shade != null ||
                this.lumosityMod != null;
    }

    public int resolveArgb(Theme theme) {
        Color color = getRgbColor(theme, null).getJavaColor();
        // When the transformation's alpha is set, it replaces whatever alpha getRgbColor produced,
        // before packing.
        if (transform.isSet()) {
            XmlValueProperty.XmlIntProperty alpha = transform.getAlpha();
            if (alpha.isSet()) {
                color = new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha.getValue());
            }
        }
        return packArgb(color);
    }

    // Applies tint and shade to the color in linear RGB space.
    private RgbColor applyTintAndShade(RgbColor color, double tint, double shade) {
        // The components are scaled to 0..1 and moved into linear light, so tint and shade act on
        // linear values before the conversion back and the rounding to 0..255.
        double dRed = color.getRed()/255.0;
        double dGreen = color.getGreen()/255.0;
        double dBlue = color.getBlue()/255.0;
        dRed = srgbToLinear(dRed);
        dGreen = srgbToLinear(dGreen);
        dBlue = srgbToLinear(dBlue);

        if (this.tint != null)
        {
            dRed = applyTint(tint, dRed);
            dGreen = applyTint(tint, dGreen);
            dBlue = applyTint(tint, dBlue);
        }

        if (this.shade != null)
        {
            dRed = applyShade(shade, dRed);
            dGreen = applyShade(shade, dGreen);
            dBlue = applyShade(shade, dBlue);
        }

        dRed = linearToSrgb(dRed);
        dGreen = linearToSrgb(dGreen);
        dBlue = linearToSrgb(dBlue);

        int red = (int)Math.round(dRed * 255.0);
        int green = (int)Math.round(dGreen * 255.0);
        int blue = (int)Math.round(dBlue * 255.0);

        return new RgbColor(red, green, blue);

    }

    /**
     * Values below 0 map to 0 and values above 1 map to 1. The low segment is linear and the rest
     * follows the 2.4 power curve; for example, 0.5 gives about 0.214.
     */
    private double srgbToLinear(Double value) {
         /*
        *   f(C) =   0                                         if C < 0,
            C / 12.92                                          if 0.0 ≤ C ≤ 0.04045
            ((C + 0.055)/(1 + 0.055)) 2.4                      if 0 .04045 < C ≤ 1
           1                                                   if C > 1
       */
        if(value < 0.0) {
            return 0.0;
        } else if (value <= 0.04045) {
            return value/12.92;
        } else if(value <= 1) {
            return Math.pow((value + 0.055)/(1 + 0.055), 2.4);
        } else {
            return 1.0;
        }
    }

    /**
     * The inverse of srgbToLinear, with the same clamping, so 0.214 returns to about 0.5.
     */
    private double linearToSrgb(double value) {
         /*
        * g(C*) =   0                                         if C* < 0,
                    12.92 x C*                                if 0.0 ≤ C* ≤ 0.0031308,
                    (1 + 0.055) x C*1/2.4 — 0.055            если 0.0031308 < C* < 1,
                    1                                         если C* > 1.
        */
        if(value < 0.0) {
            return 0.0;
        } else if (value <= 0.0031308) {
            return value * 12.92;
        } else if(value < 1) {
            return (1 + 0.055) * Math.pow(value, 1/2.4) - 0.055;
        } else {
            return 1.0;
        }
    }

    /**
     * Multiplies the component by shade and clamps the result to 0..1; shade 0.5 turns 0.8 into
     * 0.4.
     */
    private double applyShade(double shade, double color) {

        if (color * shade < 0.0)
        {
            return 0.0;
        } else if (color * shade > 1.0)
        {
            return 1.0;
        } else
        {
            return color * shade;
        }
    }

    /**
     * A positive tint moves the component toward 1, so tint 0.4 turns 0.2 into 0.68. A zero or
     * negative tint scales it by 1 + tint, so -0.25 turns 0.8 into 0.6.
     */
    private double applyTint(double tint, double color)
    {
        if (tint > 0)
            return color * tint + (1.0 - tint);
        else
            return color * (1.0 + tint);
    }
    public int getSatMod() {
        return satMod;
    }

    public static int packArgb(Color c) {
        // Subtraction binds before the shift, so the top byte is 255 minus alpha. An opaque
        // Color(255,0,0) packs to 0x00FF0000, and transparent black packs to 0xFF000000, a
        // negative int.
        int cdColor = 255 - c.getAlpha() << 24;
        cdColor += c.getRed() << 16;
        cdColor += c.getGreen() << 8;
        cdColor += c.getBlue();
        return cdColor;
    }

    public static String toHexString(int argbColor) {
        // A packed color with a nonzero top byte gives eight digits, because %06X only pads to a
        // minimum width.
        String hexColor = String.format("%06X",argbColor);
        return hexColor;
    }

    public static Color decodeColor(int rgbColor) {
        // Masks off the top byte, so alpha is dropped and Color.decode returns an opaque color.
        String hex = String.format("#%06X",rgbColor & 0xFFFFFF);
        return Color.decode(hex);
    }

    private void reset() {
        this.rgb = new RgbProperty();
        this.themeColor = null;
        this.shade = null;
        this.tint = null;
        this.chooser = -1;
    }


    public TransformedColor withLumosityMod(int lumosity) {
        TransformedColor clr = new TransformedColor(this);
        clr.lumosityMod = lumosity;
        return clr;
    }

    public TransformedColor withSatMod(int satMod) {
        TransformedColor clr = new TransformedColor(this);
        clr.satMod = satMod;
        return clr;
    }

    public TransformedColor withLumosityOffset(int lumosityOffset) {
        TransformedColor clr = new TransformedColor(this);
        clr.lumosityOffset = lumosityOffset;
        return clr;
    }

    public TransformedColor withAlpha(int alpha) {
        TransformedColor clr = new TransformedColor(this);
        clr.alpha = alpha;
        return clr;
    }


    public TransformedColor withTint(String tint) {
        TransformedColor clr = new TransformedColor(this);
        // Uses the same parsing and scaling as the constructor; a null or empty tint returns an
        // unchanged copy.
        if ((tint != null) && (tint.length() != 0)) {

            double num = Long.parseLong(tint) * 2.55E07 / 100000.0;
            clr.tint = (int) Math.round(num);

        }
        return clr;
    }

    public TransformedColor withShade(int shade) {
        TransformedColor clr = new TransformedColor(this);
        double num = shade * 2.55E07 / 100000.0;
        clr.shade = (int) Math.round(num);
        return clr;
    }

    public void setShade(int shade) {

        // Changes this instance, with the same scaling as withShade.
        double n = shade * 2.55E07 / 100000.0;
        this.shade = (int)Math.round(n);
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }
}
