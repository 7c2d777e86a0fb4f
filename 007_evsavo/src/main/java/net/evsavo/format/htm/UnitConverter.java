package net.evsavo.format.htm;

/**
 * Provides functions for converting different units of measure.
 */
public class UnitConverter {
    /**
     * Converts pixels to half-points.
     */
    public static int pixelsToHalfPoints(int pixels) {
        //72 points per inch, 96 pixels per inch, 3/4*2=1.5
        return Math.round(pixels * 3.0f / 4.0f * 2.0f);
    }

    /**
     * Converts twips to pixels using the given screen resolution.
     */
    public static int twipsToPixels(int twips, int screenDPI) {
        // Zero stays zero; any other result under 1, including a negative one, is raised to 1.
        if (twips == 0)
            return 0;

        // Rounds half up. Example: 1440 twips at 96 dpi gives 96; 7 twips gives (672 + 720) / 1440
        // = 0, then 1.
        final int rtn = (twips * screenDPI + (1440 / 2)) / 1440;
        if (rtn < 1)
            return 1;

        return rtn;
    }

    /**
     * Formats twips as a point value such as "12.5pt".
     */
    public static String twipsToPointString(int twips) {
        // convert is used only to turn magnitudes under 1pt into "1pt" or "-1pt". Example: 255
        // twips gives "12.75pt", 10 twips gives "1pt".
        final double convert = (twips / 20) + 0.1 * (((twips % 20) / 2)) + 0.1 * (((twips & 1) != 0) ? 5 : 0);
        if ((convert < 1) && (convert > 0))
            return "1pt";
        if ((convert > -1) && (convert < 0))
            return "-1pt";

        int sign = 1;
        if (convert < 0)
            sign = -1;

        return Integer.toString(twips / 20) + '.' + Integer.toString((sign * twips % 20) / 2) + (((twips & 1) != 0) ? "5" : "") + "pt";
    }

}
