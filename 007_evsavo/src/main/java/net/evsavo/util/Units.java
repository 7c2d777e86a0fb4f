package net.evsavo.util;

/**
 * Class to do conversions between units.
 */
public class Units {
    /** Convert from twips to EMUs (English Metric Units), used in drawings. */
    public static int twipsToEmu(int twips) {
        // 914400 EMU and 1440 twips per inch give 635 EMU per twip, so 2 twips is 1270. float is
        // exact only up to 2^24.
        float emus = (float) ((double) twips * 914400.0 / 1440.0);
        emus = roundHalfAway(emus);
        return (int) emus;
    }

    /** Convert from EMUs (English Metric Units), used in drawings, to twips */
    public static int emuStringToTwips(String value) {
        return emuToTwips(Float.parseFloat(value));
    }
    /** Convert from EMUs (English Metric Units), used in drawings, to twips */
    public static int emuToTwips(float emu) {
        // For example, 952.5 EMU is 1.5 twips, which rounds to 2.
        float twips = emu * 1440.0f / 914400.0f;
        twips = roundHalfAway(twips);
        return (int) twips;
    }

    /** Convert from points (used in fonts and Excel) to twips. */
    public static int pointsToTwips(float pts) {
        // The result is truncated toward zero, not rounded. For example, 10.99pt is 219.8 twips,
        // which becomes 219.
        float twips = pts * 20f;
        return (int) twips;
    }

    /** Convert from twips to points (used in fonts and Excel). */
    public static float twipsToPoints(float twips) {
        return twips / 20f;
    }

    /**
     * The (int) cast in the caller completes half-away-from-zero rounding: 2.5 becomes 3 and -2.5
     * becomes -3.
     */
    public static float roundHalfAway(float num) {
        return (num >= 0) ? num + 0.5f : num - 0.5f;
    }


}
