package net.evsavo.document;

import net.evsavo.document.model.HslColorData;

import org.apache.log4j.Logger;

/**
 * A HSL color.
 */
public class HSLColor {

    /**
     * Values are meant to lie in 0.0 to 1.0, but only setRgb clamps them. The float constructor
     * and the scale and offset methods can leave values outside that range.
     */
    double hue;    // Hue in the range(0.0 - 1.0)
    double saturation;        // Saturation in the range(0.0 - 1.0)
    double lightness;          // Lightness  in the range(0.0 - 1.0)

    private static Logger logger = Logger.getLogger(HSLColor.class);


    /**
     * Construct an HSLColor based on a ColorAttribute object.
     * @param attr Color attributes to be converted.
     */
    public HSLColor(ColorAttributes attr) {
        // Each 0 to 255 channel is divided by 255 to map it into 0.0 to 1.0, for example 128
        // becomes about 0.502.
        setRgb(attr.getRed() / 255.0, attr.getGreen() / 255.0, attr.getBlue() / 255.0);
    }

    /**
     * Construct a HSLColor based on a RgbColor object.
     * @param rgb RgbColor to be converted
     */
    public HSLColor(RgbColor rgb) {
        setRgb(rgb.getRed() / 255.0, rgb.getGreen() / 255.0, rgb.getBlue() / 255.0);
    }

    /**
     * Set the HSL values based on a sRGB color.
     * @param r Red component.
     * @param g Green component.
     * @param b Blue component.
     */
    private void setRgb(double r, double g, double b) {
        // Reset first, so the early returns for black and grey leave hue and saturation at 0.
        hue = 0;
        saturation = 0;
        lightness = 0;

        double var_R = r;
        double var_G = g;
        double var_B = b;

        double var_Min;    //Min. value of RGB
        double var_Max = 0;    //Max. value of RGB
        double del_Max;    //Delta RGB value
        try {
            var_Max = Math.max(var_R, var_G);
            var_Max = Math.max(var_Max, var_B);
            var_Min = Math.min(var_R, var_G);
            var_Min = Math.min(var_Min, var_B);

            lightness = (var_Min + var_Max) / 2;    //This is the lightness

            // Lightness can only be 0 when both the maximum and minimum are 0, which is pure
            // black. Returning here also skips dividing by the chroma.
            if (lightness <= 0) {
                lightness = 0;
                return;        //black
            }

            del_Max = var_Max - var_Min;    //Chroma

            saturation = del_Max;
            // Example: with r=1, g=0.5 and b=0, max is 1, min is 0, lightness is 0.5 and chroma is
            // 1. Saturation is then 1/(1+0)=1.
            if (saturation > 0)
                saturation = saturation / ((lightness <= 0.5) ? (var_Max + var_Min) : (2 - var_Max - var_Min));
            else {
                saturation = 0;
                // A chroma of 0 means a grey. Returning here keeps the del_ divisions below from
                // running with a zero divisor.
                return;        //grey
            }

            double del_R = (var_Max - var_R) / del_Max;
            double del_G = (var_Max - var_G) / del_Max;
            double del_B = (var_Max - var_B) / del_Max;

            // Each branch picks a sextant of the hue circle from which channel is the maximum and
            // which is the minimum. The result is in sixths. Continuing the example, R is max and
            // G is not min, so hue is 1-0.5=0.5.
            if (var_R == var_Max)
                hue = var_G == var_Min ? (5 + del_B) : (1 - del_G);
            else if (var_G == var_Max)
                hue = var_B == var_Min ? (1 + del_R) : (3 - del_B);
            else
                hue = var_R == var_Min ? (3 + del_G) : (5 - del_R);

            // Dividing by 6 maps sixths to 0.0 to 1.0, so 0.5 becomes about 0.083. The clamps
            // below bound all three results.
            hue = hue / 6.0;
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
        catch (ArithmeticException e) {
            logger.warn ("r="+r+", g="+toColorAttributes ()+", v="+var_Max+", b="+b, e);
            throw e;
        }
    }

    /**
     * Constructs a HSL Color value directly.  No range checking is applied to values.
     * @param h the hue value (0.0 - 1.0)
     * @param s the saturation value (0.0 - 1.0)
     * @param l the lightness value (0.0 - 1.0)
     */
    public HSLColor(float h, float s, float l) {
        // The values are stored unchecked.
        hue = h;
        lightness = l;
        saturation = s;
    }

    /**
     * Lightens a Color, either by its saturation and lightness or RGB values.  A percentage of 1 will return
     * the original color and 0 will return pure white.
     * @param percent amount to lighten the color to the original color.
     */
    public void lighten(double percent) {
        // Only the upper bound is capped at 1. Example: lightness 0.4 with percent 0.5 gives
        // 0.4*0.5+0.5=0.7. A negative percent pushes lightness above 1.
        double p = Math.min(percent, 1);

        lightness = lightness * p + (1 - p);
    }

    /**
     * Fades a Color by its lightness.  A percentage of 1 will return
     * the original color and 0 will return pure white.
     * @param percent amount to fade the color to the original color.
     */
    public void fade(double percent) {
        double p = Math.min(percent, 1);

        lightness = lightness * p + (1 - p);
    }

    /**
     * Darkens a Color, either by its saturation and lightness or RGB values.  A percentage of 1 will return
     * the original color and 0 will return pure black.
     * @param percent amount to fade the color to the original color.
     */
    public void darken(double percent) {
        double p = Math.min(percent, 1);
        // Example: lightness 0.6 with percent 0.5 gives 0.3. A negative percent makes lightness
        // negative.
        lightness = lightness * p;
    }

    /**
     * Convert a Color based on HSL values into RGB values.
     * @return an RGB color
     */
    public RgbColor toRgb() {
        double r, g, b;        //RGB components
        double var_1, var_2, var_3;

        double h = hue;
        r = g = b = lightness;

        // Example: lightness 0.5 with saturation 1 gives var_2=1 and var_1=0.
        var_2 = (lightness <= 0.5) ? lightness * (1 + saturation) : (lightness + saturation) - (lightness * saturation);

        // var_2 is 0 only for zero lightness, and then every channel stays 0. For zero saturation,
        // var_3 is 0, so every channel ends up equal to lightness.
        if (var_2 > 0) {
            var_1 = lightness * 2 - var_2;
            double s = (var_2 - var_1) / var_2;
            h = (h * 6.0) % 6.0;
            // n is the sextant, 0 to 5; a hue of 1.0 wraps to 0. With the example hue of about
            // 0.083, h is 0.5, n is 0 and var_3 is 0.5, which gives r=1, g=0.5 and b=0.
            int n = (int) h;
            var_3 = var_2 * s * (h - n);

            switch (n) {
                case 0:
                    r = var_2;
                    g = var_1 + var_3;
                    b = var_1;
                    break;
                case 1:
                    r = var_2 - var_3;
                    g = var_2;
                    b = var_1;
                    break;
                case 2:
                    r = var_1;
                    g = var_2;
                    b = var_1 + var_3;
                    break;
                case 3:
                    r = var_1;
                    g = var_2 - var_3;
                    b = var_2;
                    break;
                case 4:
                    r = var_1 + var_3;
                    g = var_1;
                    b = var_2;
                    break;
                case 5:
                    r = var_2;
                    g = var_1;
                    b = var_2 - var_3;
                    break;
            }
        }

        // The cast truncates rather than rounds, so 0.5*255=127.5 becomes 127.
        return new RgbColor((int) (r * 255.0), (int) (g * 255.0), (int) (b * 255.0));
    }

    /**
     * Convert a Color based on HSL values into RGB values.
     *
     * @return a ColorAttribute color
     */
    public ColorAttributes toColorAttributes() {
        // This is the same conversion as toRgb(), and the two must be kept in step.
        double r, g, b;        //RGB components
        double var_1, var_2, var_3;

        double h = hue;
        r = g = b = lightness;

        var_2 = (lightness <= 0.5) ? lightness * (1 + saturation) : (lightness + saturation) - (lightness * saturation);

        if (var_2 > 0) {
            var_1 = lightness * 2 - var_2;
            double s = (var_2 - var_1) / var_2;
            h = (h * 6.0) % 6.0;
            int n = (int) h;
            var_3 = var_2 * s * (h - n);

            switch (n) {
                case 0:
                    r = var_2;
                    g = var_1 + var_3;
                    b = var_1;
                    break;
                case 1:
                    r = var_2 - var_3;
                    g = var_2;
                    b = var_1;
                    break;
                case 2:
                    r = var_1;
                    g = var_2;
                    b = var_1 + var_3;
                    break;
                case 3:
                    r = var_1;
                    g = var_2 - var_3;
                    b = var_2;
                    break;
                case 4:
                    r = var_1 + var_3;
                    g = var_1;
                    b = var_2;
                    break;
                case 5:
                    r = var_2;
                    g = var_1;
                    b = var_2 - var_3;
                    break;
            }
        }

        return new ColorAttributes((int) (r * 255.0), (int) (g * 255.0), (int) (b * 255.0));
    }

    /**
     * Increase or decrease luminance based on a percentage.
     *
     * @param lumMod multiplier to use to change the luminance.  100000 = 100% is no change.
     */
    public void scaleLightness(int lumMod) {
        // lumMod is in units of 1/100000. Example: 75000 makes lightness 0.75 of its value. The
        // result is not clamped.
        lightness = lightness * lumMod / 100000.0;
    }

    /**
     * Increase or decrease luminance by a percentage.
     *
     * @param lumOff percent to add to luminance (negative to decrease).  10000 = increase 10% (10000/100000).
     */
    public void offsetLightness(int lumOff) {
        // Example: 10000 adds 0.1 and -20000 subtracts 0.2. The result is not clamped.
        lightness += lumOff / 100000.0;
    }

    /**
     * Get the lightness of the color.
     *
     * @return the lightness level
     */
    public double getLightness() {
        return lightness;
    }

    /**
     * Scale the saturation level.
     *
     * @param satMod scale to apply to the color.
     */
    public void scaleSaturation(int satMod) {
        // Same 1/100000 units as scaleLightness, and the result is unclamped. Use clampSaturation
        // to keep it within 0 to 1.
        saturation = saturation * satMod / 100000.0;
    }

    /**
     * Change the saturation and clamp it between 0 and 1.
     *
     * @param satMod scale to apply to the color.
     */
    public void clampSaturation(int satMod) {
        // Example: saturation 0.8 with satMod 150000 gives 1.2, which is stored as 1.0.
        double athis = saturation * satMod;
        athis = athis / 100000.0;
        if (athis < 0)
            saturation = 0;
        else if (athis > 1.0)
            saturation = 1.0;
        else
            saturation = athis;
    }

    /**
     * Add to the saturation level.
     *
     * @param satOff offset to apply to the color.
     */
    public void offsetSaturation(int satOff) {
        saturation += satOff / 100000.0;
    }

    /**
     * A field missing from data stays at 0.0.
     */
    public HSLColor( HslColorData data)
	{
		if( data.hue != null) hue= data.hue;
		if( data.saturation != null) saturation= data.saturation;
		if( data.luminance != null) lightness= data.luminance;
	}


}
