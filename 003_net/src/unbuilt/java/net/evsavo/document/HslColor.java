/*
 * Converts an RGB color with 0–255 channels into hue, saturation and lightness doubles in the 0–1
 * range, lets callers adjust lightness and saturation in place, and converts back to RGB as an
 * RgbColor or a ColorAttributes. Both constructors scale each channel to 0–1 and hand it to
 * setFromRgb, which fills the three fields. The adjusting methods mutate those fields, and the two
 * conversion methods read them back with the same sextant algorithm. Only setFromRgb and
 * clampScaleSaturation bound a field to 0–1.
 */
package net.evsavo.document;

import org.apache.log4j.Logger;

/**
 * <p>A color defined by hue, saturation and lightness.</p>
 */

public class HslColor
{
    /**
     * The hue.
     */
    double hue;
    /**
     * The saturation.
     */
    double saturation;
    /**
     * The lightness.
     */
    double lightness;

    private static Logger logger = Logger.getLogger(HslColor.class);

    public HslColor(ColorAttributes color)
    {
        setFromRgb(color.getRed() / 255.0, color.getGreen() / 255.0, color.getBlue() / 255.0 );
    }

    public HslColor(RgbColor color)
    {
        setFromRgb(color.getRed() / 255.0, color.getGreen() / 255.0, color.getBlue() / 255.0 );
    }

    /**
     * Expects channels in 0–1. v is the largest channel and m the smallest; lightness is their
     * mean, and saturation is the spread divided by v+m when lightness is at most 0.5, otherwise
     * by 2−v−m.
     */
    private void setFromRgb(double r, double g, double b)
    {
        double v = 0.0;
        hue = 0;
        saturation = 0;
        lightness = 0;

        try
        {
            v = Math.max(r, g);
            v = Math.max(v, b);
            double m = Math.min(r, g);
            m = Math.min(m, b);

            lightness = (m + v)/2.0;
            // Pure black returns here with all three fields left at 0.
            if (lightness <= 0.0)
            {
                lightness = 0.0;
                return;
            }
            double delta = v - m;
            saturation = delta;
            // A gray input (delta 0) takes the else branch and returns with hue and saturation 0,
            // so the divisions by delta below never see zero.
            if (saturation > 0.0)
            {
                saturation /= (lightness <= 0.5) ? (v + m) : (2.0 - v - m) ;
            }
            else
            {
                saturation = 0.0;
                return;
            }

            // Each value is that channel's distance below the maximum relative to the spread: 0
            // for the largest channel, 1 for the smallest.
            double r2 = (v - r) / delta;
            double g2 = (v - g) / delta;
            double b2 = (v - b) / delta;

            // Example with pure red (1, 0, 0): v=1, m=0, lightness 0.5, saturation 1; r equals v
            // and g equals m, so hue = 5 + b2 = 6, which the division below turns into 1.0.
            if (r == v)
            {
                hue = (g == m ? 5.0 + b2 : 1.0 - g2);
            }
            else if (g == v)
            {
                hue = (b == m ? 1.0 + r2 : 3.0 - b2);
            }
            else
            {
                hue = (r == m ? 3.0 + g2 : 5.0 - r2);
            }
            hue /= 6.0;

            if (hue < 0.0)
            {
                hue = 0.0;
            }
            if (hue > 1.0)
            {
                hue = 1.0;
            }
            if (lightness < 0.0)
            {
                lightness = 0.0;
            }
            if (lightness > 1.0)
            {
                lightness = 1.0;
            }
            if (saturation < 0.0)
            {
                saturation = 0.0;
            }
            if (saturation > 1.0)
            {
                saturation = 1.0;
            }
        }
        catch (ArithmeticException e)
        {
            // The exception is logged and then rethrown to the caller.
            logger.warn("r=" + r + ", g=" + toColorAttributes() + ", v=" + v + ", b=" + b, e);
            throw(e);
        }
    }

    /**
     * Tint the color with a percentage of white.
     * @param tinter Percentage of tint, 0 - 1, where 1 leaves the color unchanged and 0 makes it white.
     */
    public void tint(double tinter)
    {
		// Example: lightness 0.2 with tinter 0.5 becomes 0.1 + 0.5 = 0.6. A negative tinter is not
		// bounded below.
		tinter = Math.min(tinter, 1.0); // no tinter of over 1 allowed
		lightness = (lightness * tinter) + (1.0 - tinter);
    }

	/**
	 * Scale the lightness by a percentage.
	 * @param tinter Percentage to scale by, 0 - 1, where 1 leaves it unchanged and 0 makes it pure black.
	 */
	public void dimLightness(double tinter)
	{
		tinter = Math.min(tinter, 1.0); // no tinter of over 1 allowed
		// Example: lightness 0.6 with tinter 0.5 becomes 0.3.
		lightness *= tinter;
	}

	/**
	 * v is rebuilt as the largest channel and m = 2L − v as the smallest; the hue picks a sextant,
	 * and fract places the middle channel rising (mid1) or falling (mid2) between them. When v is
	 * not positive, all channels stay at the lightness.
	 */
	public RgbColor toRgbColor()
    {
        double r, g, b;
        double v, m, sv;
        double h;

        h = hue;
        r = g = b = lightness;

        if (lightness <= 0.5)
        {
            v = lightness * (1.0 + saturation);
        }
        else
        {
            v = lightness + saturation - lightness * saturation;
        }

        if (v > 0)
        {
            m = lightness + lightness - v;
            sv = (v - m) / v;

            // The modulo folds a hue of 1.0 back to sextant 0, so red's hue of 1.0 gives (255, 0,
            // 0). A negative hue yields a negative sextant, hits the default case and leaves all
            // channels at the lightness.
            h = (h * 6.0) % 6.0;
            int sextant = (int)h;
            double fract = h - sextant;
            double vsf = v * sv * fract;
            double mid1 = m + vsf;
            double mid2 = v - vsf;

            switch (sextant)
            {
            case 0:
                r = v;
                g = mid1;
                b = m;
                break;
            case 1:
                r = mid2;
                g = v;
                b = m;
                break;
            case 2:
                r = m;
                g = v;
                b = mid1;
                break;
            case 3:
                r = m;
                g = mid2;
                b = v;
                break;
            case 4:
                r = mid1;
                g = m;
                b = v;
                break;
            case 5:
                r = v;
                g = m;
                b = mid2;
                break;
            default:
                break;
            }
        }

        // The cast truncates, so a channel of 0.5 becomes 127, not 128.
        return new RgbColor((int)(r*255.0), (int)(g*255.0), (int)(b*255.0));
    }

    /**
     * Same conversion as toRgbColor, returning a ColorAttributes instead.
     */
    public ColorAttributes toColorAttributes()
    {
        double r, g, b;
        double v, m, sv;
        double h;

        h = hue;
        r = g = b = lightness;

        if (lightness <= 0.5)
        {
            v = lightness * (1.0 + saturation);
        }
        else
        {
            v = lightness + saturation - lightness * saturation;
        }

        if (v > 0)
        {
            m = lightness + lightness - v;
            sv = (v - m) / v;

            h = (h * 6.0) % 6.0;
            int sextant = (int)h;
            double fract = h - sextant;
            double vsf = v * sv * fract;
            double mid1 = m + vsf;
            double mid2 = v - vsf;

            switch (sextant)
            {
            case 0:
                r = v;
                g = mid1;
                b = m;
                break;
            case 1:
                r = mid2;
                g = v;
                b = m;
                break;
            case 2:
                r = m;
                g = v;
                b = mid1;
                break;
            case 3:
                r = m;
                g = mid2;
                b = v;
                break;
            case 4:
                r = mid1;
                g = m;
                b = v;
                break;
            case 5:
                r = v;
                g = m;
                b = mid2;
                break;
            default:
                break;
            }
        }

        return new ColorAttributes((int)(r*255.0), (int)(g*255.0), (int)(b*255.0));
    }

    /**
     * Scale the lightness by a percentage.
     * @param pct Scaling percentage.
     */
    public void scaleLightness(int pct)
    {
        // pct is in thousandths of a percent: 100000 leaves the lightness unchanged, and 50000
        // turns 0.6 into 0.3. The result is not bounded.
        lightness = (lightness * pct ) / 100000.0;
    }

    /**
     * Increase the lightness by a percentage.
     * @param pct Increase percentage.
     */
    public void addLightness(int pct)
    {
        // Uses the same scale, so 10000 adds 0.1; the sum may leave the 0–1 range.
        lightness += pct / 100000.0;
    }

    public double getLightness()
    {
        return lightness;
    }

    /**
     * Scale the saturation by a percentage.
     * @param pct Scaling percentage.
     */
    public void scaleSaturation(int pct)
    {
        // Uses the same 100000 scale as scaleLightness, with no bounding.
        saturation = (saturation * pct ) / 100000.0;
    }

    /**
     * Scale the saturation by a percentage, clamping it to 0 - 1.
     * @param pct Scaling percentage.
     */
    public void clampScaleSaturation(int pct)
    {
        // Example: saturation 0.8 with pct 150000 gives 1.2, which is stored as 1.0.
        double v = (saturation * pct ) / 100000.0;
        if (v < 0.0)
		{
			saturation = 0.0;
		}
		else if (v > 1.0)
		{
			saturation = 1.0;
		}
		else
		{
			saturation = v;
		}
    }

    /**
     * Increase the saturation by a percentage.
     * @param pct Increase percentage.
     */
    public void addSaturation(int pct)
    {
        // 10000 adds 0.1; the sum may leave the 0–1 range.
        saturation += pct / 100000.0;
    }

}
