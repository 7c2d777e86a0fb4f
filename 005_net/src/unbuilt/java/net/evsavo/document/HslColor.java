/*
 * Colour held as hue, saturation and lightness, each a double normally in 0..1, built from 0..255
 * RGB channels. Both constructors convert through fromRgb; tint, shade and the scale and add
 * methods change lightness or saturation in place; toRgb and toColorAttributes convert back with
 * the same algorithm and differ only in the type they return.
 */
package net.evsavo.document;

import org.apache.log4j.Logger;

public class HslColor
{
    /**
     * Hue is a fraction of the full circle, so 0 and 1 both mean red.
     */
    double hue;
    double saturation;
    double lightness;

    private static Logger logger = Logger.getLogger(HslColor.class);

    public HslColor(ColorAttributes rgb)
    {
        fromRgb((double) rgb.getRed() / 255, (double) rgb.getGreen() / 255, (double) rgb.getBlue() / 255);
    }

    public HslColor(RgbColor rgb)
    {
        fromRgb((double) rgb.getRed() / 255, (double) rgb.getGreen() / 255, (double) rgb.getBlue() / 255);
    }

    /**
     * Channels arrive as fractions of 255; black returns early with all three components 0, and
     * any grey returns with saturation and hue 0.
     */
    private void fromRgb(double r, double g, double b)
    {
        double biggest = 0;
        try
        {
            hue = 0;
            saturation = 0;
            lightness = 0;

            double smallest;
            biggest = Math.max(r, g);
            biggest = Math.max(biggest, b);
            smallest = Math.min(Math.min(r, g), b);

            lightness = (smallest + biggest) / 2;
            if (lightness <= 0)
            {
                lightness = 0;
                return;
            }
            saturation = (biggest - smallest);
            if (saturation <= 0)
            {
                saturation = 0;
                return;
            }
            // The channel spread is divided by 2L when L is at most 0.5, otherwise by 2-2L; for
            // pure red (1,0,0) L=0.5, spread 1 and divisor 1, so S=1.
            saturation /= (lightness <= .5) ? (biggest + smallest) : (2 - biggest - smallest);

            double r1 = (biggest - r) / (biggest - smallest);
            double g1 = (biggest - g) / (biggest - smallest);
            double b1 = (biggest - b) / (biggest - smallest);
            // The branch depends on which channel is largest and which smallest, offset by the
            // normalised distances; pure red takes 5+b1 with b1=1, so hue is 6 before the division
            // and 1 after.
            if (r == biggest)
                hue = (g == smallest) ? 5 + b1 : 1 - g1;
            else if (g == biggest)
                hue = (b == smallest) ? 1 + r1 : 3 - b1;
            else
                hue = (r == smallest) ? 3 + g1 : 5 - r1;

            hue /= 6;
            // Clamps every component into 0..1.
            if (hue < 0)
                hue = 0;
            if (hue > 1)
                hue = 1;
            if (lightness < 0)
                lightness = 0;
            if (lightness > 1)
                lightness = 1;
            if (saturation < 0)
                saturation = 0;
            if (saturation > 1)
                saturation = 1;
        }
        catch (ArithmeticException ae)
        {
            logger.warn("r=" + r + ", g=" + toColorAttributes() + ", v=" + biggest + ", b=" + b, ae);
            throw ae;
        }
    }

    /**
     * Moves lightness toward 1 as L*p + (1-p), with p capped at 1; L=0.4 and p=0.75 give
     * 0.3+0.25=0.55, and p=1 leaves L unchanged.
     */
    public void tint(double percent)
    {
        percent = Math.min(percent, 1);
        lightness = (lightness * percent + (1 - percent));
    }

    /**
     * Scales lightness toward 0 by p capped at 1; L=0.4 and p=0.75 give 0.3.
     */
    public void shade(double percent)
    {
        percent = Math.min(percent, 1);
        lightness = (lightness * percent);
    }

    public RgbColor toRgb()
    {
        double hue = this.hue;
        double r = lightness;
        double g = lightness;
        double b = lightness;

        // v is the largest channel rebuilt from L and S and min=2L-v the smallest; when v is not
        // above 0 all channels stay at L.
        double v = (lightness <= 0.5) ? (lightness * (1.0 + saturation)) : (lightness + saturation - lightness * saturation);
        if (v > 0)
        {
            double min = lightness + lightness - v;
            double sv = (v - min) / v;
            // hue*6 modulo 6 gives sextant 0..5 and fract the position inside it; hue 1 wraps to
            // sextant 0, so pure red (H=1, S=1, L=0.5) gives v=1, min=0, fract=0 and back
            // (255,0,0).
            hue = (hue * 6.0) % 6.0;
            int sextant = (int) hue;
            double fract = hue - sextant;
            double vsf = v * sv * fract;
            double mid1 = min + vsf;
            double mid2 = v - vsf;

            switch (sextant)
            {
                case 0:
                    r = v;
                    g = mid1;
                    b = min;
                    break;
                case 1:
                    r = mid2;
                    g = v;
                    b = min;
                    break;
                case 2:
                    r = min;
                    g = v;
                    b = mid1;
                    break;
                case 3:
                    r = min;
                    g = mid2;
                    b = v;
                    break;
                case 4:
                    r = mid1;
                    g = min;
                    b = v;
                    break;
                case 5:
                    r = v;
                    g = min;
                    b = mid2;
                    break;
            }
        }

        // Channels are truncated toward zero, not rounded, and are not clamped to 0..255 here.
        return new RgbColor((int) (r * 255.0), (int) (g * 255.0), (int) (b * 255.0));
    }

    /**
     * Same conversion as toRgb, returning ColorAttributes instead.
     */
    public ColorAttributes toColorAttributes()
    {
        double hue = this.hue;
        double r = lightness;
        double g = lightness;
        double b = lightness;

        double v = (lightness <= 0.5) ? (lightness * (1.0 + saturation)) : (lightness + saturation - lightness * saturation);
        if (v > 0)
        {
            double min = lightness + lightness - v;
            double sv = (v - min) / v;
            hue = (hue * 6.0) % 6.0;
            int sextant = (int) hue;
            double fract = hue - sextant;
            double vsf = v * sv * fract;
            double mid1 = min + vsf;
            double mid2 = v - vsf;

            switch (sextant)
            {
                case 0:
                    r = v;
                    g = mid1;
                    b = min;
                    break;
                case 1:
                    r = mid2;
                    g = v;
                    b = min;
                    break;
                case 2:
                    r = min;
                    g = v;
                    b = mid1;
                    break;
                case 3:
                    r = min;
                    g = mid2;
                    b = v;
                    break;
                case 4:
                    r = mid1;
                    g = min;
                    b = v;
                    break;
                case 5:
                    r = v;
                    g = min;
                    b = mid2;
                    break;

            }
        }

        return new ColorAttributes((int) (r * 255.0), (int) (g * 255.0), (int) (b * 255.0));
    }

    public void scaleLightness(int percent)
    {
        // percent is in thousandths of a percent: 100000 keeps lightness, 50000 halves it.
        lightness = lightness * (double) percent / (double) 100000;
    }

    public void addLightness(int percent)
    {
        // Adds percent/100000 without clamping; 10000 adds 0.1.
        lightness += (double) percent / (double) 100000;
    }

    public void scaleSaturation(int percent)
    {
        // Same 100000 scale as scaleLightness, applied to saturation.
        saturation = saturation * (double) percent / (double) 100000;
    }

    public void addSaturation(int percent)
    {
        saturation += (double) percent / (double) 100000;
    }

}
