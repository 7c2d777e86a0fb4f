package net.evsavo.document;

import net.evsavo.document.fields.HSLColorFields;

import org.apache.log4j.Logger;

/**
 * <p>Description: Color opbject in HSL format.</p>
 */
public class HSLColor {

    /**
     * Hue (0.0 to 1.0).
     */
    double hue;

    /**
     * Saturation (0.0 to 1.0).
     */
    double saturation;

    /**
     * Luminance (0.0 to 1.0).
     */
    double luminance;

    private static Logger logger = Logger.getLogger(HSLColor.class);

    /**
     * Components not given in fields stay 0.0.
     */
    public HSLColor(HSLColorFields fields) {
        // copy the values that are set
        if(fields.hue != null)
            hue = fields.hue.doubleValue();
        if(fields.saturation != null)
            saturation = fields.saturation.doubleValue();
        if(fields.luminance != null)
            luminance = fields.luminance.doubleValue();
    }

    /**
     * Build a color from a ColorAttributes object.
     * @param  clr  the ColorAttributes object to build from.
     */
    public HSLColor(ColorAttributes clr) {
        // Channels are scaled from 0..255 to 0..1 before conversion.
        setFromRgb(clr.getRedValue() / 255.0, clr.getGreenValue() / 255.0, clr.getBlueValue() / 255.0);
    }

    /**
     * Build a color from a RgbColor object.
     * @param  clr  the RgbColor object to build from.
     */
    public HSLColor(RgbColor clr) {
        setFromRgb(clr.getRed() / 255.0, clr.getGreen() / 255.0, clr.getBlue() / 255.0);
    }

    /**
     * Inputs are in 0..1. Example: (1.0, 0.5, 0.0) gives luminance 0.5, saturation 1.0 and hue 0.5
     * / 6 = 0.0833.
     */
    private void setFromRgb(double r, double g, double b) {
        double max = 0.0;
        hue = 0.0;
        saturation = 0.0;
        luminance = 0.0;
        try {
            max = Math.max(r, g);
            max = Math.max(max, b);
            double min = Math.min(r, g);
            min = Math.min(min, b);

            // luminance is the max plus the min over two
            luminance = (min + max) / 2.0;

            // Black returns with all three components at 0.0.
            if (luminance <= 0.0) {
                luminance = 0.0;
                return;
            }

            // when max equal min, saturation is zilch, return it as a grey color
            double delta = max - min;
            saturation = delta;

            // Max equal to min means grey, so saturation and hue stay 0.0. The negated test also
            // catches NaN.
            if (!(saturation > 0.0)) {
                saturation = 0.0;
                return;
            }

            // The divisor is max + min up to half luminance and 2 - max - min above it; in the
            // example 1.0 / 1.0 = 1.0. Delta is nonzero past the grey test, so the divisions below
            // are defined.
            saturation /= luminance <= 0.5 ? max + min : 2.0 - max - min;

            // hue calculations
            double r2 = (max - r) / delta;
            double g2 = (max - g) / delta;
            double b2 = (max - b) / delta;

            // The branch for the largest channel gives a value in 0..6. In the example r is
            // largest and b is smallest, so hue is 1.0 - g2 = 1.0 - 0.5 = 0.5.
            if (r == max)
                hue = g == min ? 5.0 + b2 : 1.0 - g2;
            else if (g == max)
                hue = b == min ? 1.0 + r2 : 3.0 - b2;
            else
                hue = r == min ? 3.0 + g2 : 5.0 - r2;

            hue /= 6.0;

            // clamping (because it could go over or under because of precision errors)
            if (hue < 0.0)
                hue = 0.0;
            if (hue > 1.0)
                hue = 1.0;
            if (luminance < 0.0)
                luminance = 0.0;
            if (luminance > 1.0)
                luminance = 1.0;
            if (saturation < 0.0)
                saturation = 0.0;
            if (saturation > 1.0)
                saturation = 1.0;
        } catch (ArithmeticException e) {
            logger.warn("r=" + r + ", g=" + toColorAttributes() + ", v=" + max + ", b=" + b, e);
            throw e;
        }
    }

    /**
     * Values are stored as given, without clamping.
     */
    public HSLColor(float h, float s, float l) {
        hue = h;
        luminance = l;
        saturation = s;
    }

    public void tintLuminance(double tintPercent) {
        tintPercent = Math.min(tintPercent, 1.0);
        // Blends toward white: luminance 0.2 at 0.6 gives 0.2 * 0.6 + 0.4 = 0.52. A value of 1.0
        // or more leaves it unchanged.
        luminance = luminance * tintPercent + (1.0 - tintPercent);
    }

    public void tintLuminanceFraction(double tintPercent) {
        tintPercent = Math.min(tintPercent, 1.0);
        luminance = luminance * tintPercent + (1.0 - tintPercent);
    }

    public void shadeLuminance(double shadePercent) {
        shadePercent = Math.min(shadePercent, 1.0);
        // Blends toward black: luminance 0.8 at 0.5 gives 0.4. Only the upper bound is capped.
        luminance *= shadePercent;
    }

    public RgbColor toRgbColor() {
        double _h = hue;
        double r = luminance;
        double g = luminance;
        double b = luminance;

        // v and m become the largest and smallest channels, and the hue's sextant picks which
        // channel is v, which is m, and which lies between. Example: hue 0.0833, saturation 1.0
        // and luminance 0.5 give v 1.0, m 0.0, sextant 0, fraction 0.5 and (255, 127, 0).
        double v = (luminance <= 0.5) ? (luminance * (1.0 + saturation))
                : (luminance + saturation - luminance * saturation);

        // When v is not above 0, all channels stay at the luminance.
        if (v > 0) {
            double m = luminance + luminance - v;
            double sv = (v - m) / v;
            _h = (_h * 6.0) % 6.0;
            int sextant = (int) _h;
            double fract = _h - sextant;
            double vsf = v * sv * fract;
            double mid1 = m + vsf;
            double mid2 = v - vsf;
            switch (sextant) {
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
            }
        }
        // Channels are truncated, not rounded, so 0.5 becomes 127.
        return new RgbColor((int) (r * 255.0), (int) (g * 255.0), (int) (b * 255.0));
    }

    public ColorAttributes toColorAttributes() {
        double _h = hue;
        double r = luminance;
        double g = luminance;
        double b = luminance;

        // Same conversion as toRgbColor, returning a ColorAttributes instead.
        double v = (luminance <= 0.5) ? (luminance * (1.0 + saturation))
                : (luminance + saturation - luminance * saturation);

        if (v > 0) {
            double m = luminance + luminance - v;
            double sv = (v - m) / v;
            _h = (_h * 6.0) % 6.0;
            int sextant = (int) _h;
            double fract = _h - sextant;
            double vsf = v * sv * fract;
            double mid1 = m + vsf;
            double mid2 = v - vsf;
            switch (sextant) {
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
            }
        }
        ColorAttributes rgb = new ColorAttributes((int) (r * 255.0), (int) (g * 255.0), (int) (b * 255.0));
        return rgb;
    }

    /**
     * Scale the current luminance by the given percentage. On input, the value should be in terms of the
     * standard value: ie; 25% will be input as 25000. 1:1 will be input as 100000.
     * @param mod   the modifiying percentage.  On input, the value should be in terms of the
     *              standard value: ie; 25% will be input as 25000. 1:1 will be input as 100000.
     */
    public void scaleLuminance(int mod) {
        // 25000 gives a quarter and 100000 leaves it unchanged. There is no clamping, so values
        // above 100000 can push luminance past 1.0.
        luminance = luminance * mod / 100000.0;
    }

    /**
     * Offset the current luminance by the given percentage. On input, the value should be in terms of the
     * standard value: ie; 25% will be input as 25000. 1:1 will be input as 100000.
     * @param off  the offset percentage.  On input, the value should be in terms of the
     *              standard value: ie; 25% will be input as 25000. 1:1 will be input as 100000.
     */
    public void offsetLuminance(int off) {
        // Example: 0.9 offset by 20000 gives 1.1; the result is not clamped.
        luminance += off / 100000.0;
    }

    /**
     * Returns the luminance [0.0 to 1.0]
     * @return The luminance [0.0 -> 1.0]; black = 0.0, white = 1.0
     */
    public double getLuminance() {
        return luminance;
    }

    /**
     * Scale the current saturation by the given percentage. On input, the value should be in terms of the
     * standard value: ie; 25% will be input as 25000. 1:1 will be input as 100000.
     * @param mod   the modifiying percentage.  On input, the value should be in terms of the
     *              standard value: ie; 25% will be input as 25000. 1:1 will be input as 100000.
     */
    public void scaleSaturation(int mod) {
        saturation = saturation * mod / 100000.0;
    }

    /**
     * Scale the current saturation by the given percentage. On input, the value should be in terms of the
     * standard value: ie; 25% will be input as 25000. 1:1 will be input as 100000. The saturation will be clamped to [0.0 to 1.0].
     * @param mod   the modifiying percentage.  On input, the value should be in terms of the
     *              standard value: ie; 25% will be input as 25000. 1:1 will be input as 100000.
     */
    public void scaleSaturationClamped(int mod) {
        double satMod = saturation * mod / 100000.0;
        if (satMod < 0)
            saturation = 0.0;
        else if (satMod > 1.0)
            saturation = 1.0;
        else
            saturation = satMod;
    }

    /**
     * Offset the current saturation by the given percentage. On input, the value should be in terms of the
     * standard value: ie; 25% will be input as 25000. 1:1 will be input as 100000.
     * @param off  the offset percentage.  On input, the value should be in terms of the
     *              standard value: ie; 25% will be input as 25000. 1:1 will be input as 100000.
     */
    public void offsetSaturation(int off) {
        // Not clamped; only scaleSaturationClamped keeps saturation in 0..1.
        saturation += off / 100000.0;
    }

}
