package net.evsavo.document;

public class HslColor 
{
	double hue;
    double saturation;
    double lightness;
    
    public HslColor (ColorAttributes rgb)
    {
        this(new ThemeColor(rgb.getRed(), rgb.getGreen(), rgb.getBlue()));
    }

    public HslColor (RgbColor rgb)
    {
        this(new ThemeColor(rgb.getRed(), rgb.getGreen(), rgb.getBlue()));
    }

    public HslColor (ThemeColor rgb)
    {

        // Channels are scaled to 0..1, e.g. 255 gives 1.0.
        double r = rgb.getRed() / 255.0;
    	double g = rgb.getGreen() / 255.0;
		double b = rgb.getBlue() / 255.0;
		hue = 0.0;
		saturation = 0.0;
		lightness = 0.0;		
        
        double min, max, delMax, delR, delG, delB;

        max = Math.max(Math.max(r, g), b);
        min = Math.min(Math.min(r, g), b);

        lightness = (max + min) / 2.0;

        // Only pure black reaches here; hue and saturation stay 0.
        if (lightness <= 0.0)
        {
			lightness = 0.0;
        	return;
			// assm: black
        }

        delMax = max - min;
        saturation = delMax;
        // With delMax 0 (gray), return before the hue step divides by delMax.
        if (saturation > 0.0)
        {
            // For pure red (1,0,0): lightness 0.5 and saturation 1/(1+0) = 1.
            saturation /= ((lightness <= 0.5) ? (max + min) : (2.0 - max - min));
        }
        else
        {
			  saturation = 0.0;
        	return;
			// assm: gray / saturation = 0
        }

        delR = (max - r) / delMax;
        delG = (max - g) / delMax;
        delB = (max - b) / delMax;

        // Calculate hue:
        if (r == max)
        {
            // For pure red, g == min and delB = 1, so hue = 6; after the divide by 6 it is 1.0,
            // which toRgb treats the same as 0.
            hue = (g == min) ? 5.0 + delB : 1.0 - delG;
        }
        else if (g == max)
        {
            hue = (b == min) ? 1.0 + delR : 3.0 - delB;
        }
        else
        {
            hue = (r == min) ? 3.0 + delG : 5.0 - delR;
        }

        hue /= 6.0;

        hue = (hue < 0.0) ? 0.0 : ((hue > 1.0) ? 1.0 : hue);

        lightness = (lightness < 0.0) ? 0.0 : ((lightness > 1.0) ? 1.0 : lightness);

        saturation = (saturation < 0.0) ? 0.0 : ((saturation > 1.0) ? 1.0 : saturation);

    }
    	
    /// <summary>
    /// Tints the color by given percentage.
    /// </summary>
    /// <param name="tintPercent"></param>
    public void tint(double tintPercent)
    {
        // The percentage is capped at 1.0, where lightness is unchanged; 0.0 gives lightness 1.
        // For lightness 0.5 and tint 0.4: 0.2 + 0.6 = 0.8. Negative input is not clamped.
        tintPercent = Math.min(tintPercent, 1.0);
        lightness = (lightness * tintPercent) + (1.0 - tintPercent);
    }

    /// <summary>
    /// Tints the color by the given percentage.
    /// </summary>
    /// <param name="tintPercent"></param>
    public void tintLightness(double tintPercent)
    {
        tintPercent = Math.min(tintPercent, 1.0);
        lightness = (lightness * tintPercent) + (1.0 - tintPercent);
    }


    /// <summary>
    /// Shade the color by the given percentage.
    /// </summary>
    /// <param name="shadePercent"></param>
    public void shadeLightness(double shadePercent)
    {
        shadePercent = Math.min(shadePercent, 1.0);
        // For lightness 0.5 and shade 0.5 the result is 0.25; capped at 1.0, so a shade cannot
        // lighten.
        lightness *= shadePercent;
    }


    /// <summary>
    /// Shade the color by the given percentage (as shadeLightness).
    /// </summary>
    /// <param name="percent"></param>
    public void shade(double percent)
    {
        shadeLightness(percent);
    }

    /// <summary>
    /// Converts the color into a RGB color, as toRgb, returned as ColorAttributes.
    /// </summary>
    /// <returns>As RGB.</returns>
    public ColorAttributes toColorAttributes()
    {
        ThemeColor rgb = toRgb();
        return new ColorAttributes(rgb.getRed(), rgb.getGreen(), rgb.getBlue());
    }

    /**
     * Same conversion as toRgb, returned as a RgbColor.
     */
    public RgbColor toRgbColor()
    {
        ThemeColor rgb = toRgb();
        return new RgbColor(rgb.getRed(), rgb.getGreen(), rgb.getBlue());
    }

	/**
	 * Scale the lightness by a percentage.
	 * @param tinter Percentage to scale by, 0 - 1, where 1 leaves it unchanged and 0 makes it pure black.
	 */
	public void dimLightness(double tinter)
	{
		tinter = Math.min(tinter, 1.0); // no tinter of over 1 allowed
		lightness *= tinter;
	}

    /// <summary>
    /// Converts the color into a RGB color.
    /// </summary>
    /// <returns>As RGB.</returns>
    public ThemeColor toRgb()
    {
        double r = lightness;
        double g = lightness;
        double b = lightness;

        // For lightness 0.5 and saturation 1, max = 1 and min = 0, so m = 1.
        double max = (lightness <= 0.5) ? (lightness * (1.0 + saturation)) : (lightness + saturation - (lightness * saturation));

        // When max is 0, all three channels keep the lightness value (gray or black).
        if (max > 0.0)
        {
            double min = (lightness + lightness) - max;
            double m = (max - min) / max;

            // a hue of 1.0 is the same as 0.0
            double hueSector = (hue * 6.0) % 6.0;
            // The constructor leaves hue in 0..1, so the modulo keeps sec in 0..5.
            int sec = (int)hueSector;
            double frac = hueSector - sec;

            double mid1 = min + (max * m * frac);
            double mid2 = max - (max * m * frac);

            switch (sec)
            {
                case 0:
                    r = max;
                    g = mid1;
                    b = min;
                    break;
                case 1:
                    r = mid2;
                    g = max;
                    b = min;
                    break;
                case 2:
                    r = min;
                    g = max;
                    b = mid1;
                    break;
                case 3:
                    r = min;
                    g = mid2;
                    b = max;
                    break;
                case 4:
                    r = mid1;
                    g = min;
                    b = max;
                    break;
                case 5:
                    r = max;
                    g = min;
                    b = mid2;
                    break;
            }
        }

        // Truncates rather than rounds, e.g. 0.999 * 255 gives 254. Scale and offset do not clamp,
        // so channels can fall outside 0..255.
        return new ThemeColor((int)(r * 255),(int)(g * 255), (int)(b * 255));
    }

    /* HSL with percentage is stored in 1000ths of a percent; that is
     * 100% is stored as 100000.
     */
    public void scaleLightness(int lumMod)
    {
      // For example, lumMod 75000 multiplies lightness by 0.75. The result is not clamped.
      lightness = lightness * lumMod / 100000.0;
    }

    public void offsetLightness(int lumOff)
    {
      // For example, lumOff 20000 adds 0.2. The result is not clamped.
      lightness = lightness + lumOff / 100000.0;
    }

    public void scaleSaturation(int satMod)
    {
      saturation = saturation * satMod / 100000.0;
    }

    public void offsetSaturation(int satOff)
    {
      saturation = saturation + satOff / 100000.0;
    }
    /**
     * Increase the lightness by a percentage.
     * @param pct Increase percentage.
     */
    public void addLightness(int pct)
    {
        // 10000 adds 0.1; the result is not clamped.
        lightness += pct / 100000.0;
    }

    public double getLightness()
    {
        return lightness;
    }

    /**
     * Scale the saturation by a percentage, clamping it to 0 - 1.
     * @param pct Scaling percentage.
     */
    public void clampScaleSaturation(int pct)
    {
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
        saturation += pct / 100000.0;
    }
}
