package net.evsavo.chart.chartdirector;

import org.apache.log4j.Logger;

/**
 * Basic functions common to several different chart builders.
 */
public class ChartUtil {

    public static Logger logger = Logger.getLogger(ChartUtil.class);


    // constants
    public static final String FONT_NAME = "Calibri";
    public static final double BASE_FONT_SIZE = 10;
    /**
     * 14 / 96 ≈ 0.146 inches.
     */
    public static final double DEFAULT_SCALE = 14.0 / 96;            // 14 pixels at 96 dpi, in inches.

    /**
     * Multiplies a value by dpi and divides it by 1440.
     *
     * @param minutes
     * @param dpi
     * @return
     */
    public static double minutesToDayFraction(int minutes, int dpi) {
        // 1440 is the number of minutes in a day. For example, 720 at 96 dpi gives 720 * 96 / 1440
        // = 48.
        return ((double) minutes) * dpi / (60 * 24);
    }

    /**
     * Multiplies a value by a scale factor.
     *
     * @param exactPixelsAt96Dpi Value to scale.
     * @param dpi
     * @return Scaled value.
     */
    public static double scaleValue(double exactPixelsAt96Dpi, int dpi) {
        // There is no division by 96 here, so the input is expected in inches. For example,
        // DEFAULT_SCALE at 96 dpi gives 14.
        return exactPixelsAt96Dpi * dpi;
    }

    /**
     * Convert a ratio value to time in minutes. The ratio value has a range from 0 to maxVal
     *
     * @param ratio  Ratio to convert.
     * @param maxVal Max range value.
     * @return New value converted to minutes (1440 minutes in a day).
     */
    public static int ratioToMinutes(int ratio, int maxVal) {
        double maxMinute = (double) 60 * 24;
        // The result is truncated toward zero. For example, ratio 1 of 4 gives 360. A maxVal of 0
        // gives Integer.MAX_VALUE for a positive ratio and 0 for a ratio of 0.
        return (int) (((double) ratio) / maxVal * maxMinute);
    }

    /**
     * Fills any missing values with a 0.0 using fillMissing.
     *
     * @param vals Values to fill.
     */
    public static boolean fillMissingWithZero(Double[] vals) {
        // The int 0 widens to 0.0.
        return fillMissing(0, vals);
    }

    /**
     * Fills any missing values with a "fill" value.
     *
     * @param fill Fill to use.
     * @param vals Values to fill. Note that the array must be presized, but will be modified.
     * @return True if nulls were replaced (and changed), false if left as it was.
     */
    public static boolean fillMissing(double fill, Double[] vals) {
        // The array is changed in place. Non-null entries are never touched.
        boolean changed = false;
        for (int i = 0; i < vals.length; i++) {
            if (vals[i] == null) {
                vals[i] = fill;
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Converts a Double[] to a double[] array.
     */
    public static double[] toPrimitiveArray(Double[] vals) {
        // A null element throws NullPointerException on unboxing. Call fillMissing first when
        // nulls are possible.
        double[] ret = new double[vals.length];
        for (int i = 0; i < vals.length; i++)
            ret[i] = vals[i];
        return ret;
    }

    /**
     * Parse rawOffset (milliseconds) from string to a time in minutes with the sign reversed.
     * If allowDaylight is set, a further 90 minutes are subtracted.
     */
    public static int parseTimeZoneOffset(String rawOffset, boolean allowDaylight) {
        // Integer division drops the sub-minute part. For example, "3600000" gives -60, or -150
        // with allowDaylight.
        int mil = -1 * (parseRawOffset(rawOffset) / 60000);        // to minutes and reversed.
        if (allowDaylight) {
            mil -= 90;
        }
        return mil;
    }

    /**
     * Parse rawOffset from string to a time in milliseconds.
     */
    private static int parseRawOffset(String rawOffset) {
        // Non-numeric or null text throws NumberFormatException. The limit is ±5,400,000 ms.
        int ret = Integer.valueOf(rawOffset);
        // offsets beyond 90 minutes are treated as zero.
        if ((ret < -90 * 60 * 1000) || (ret > 90 * 60 * 1000))
            ret = 0;
        return ret;
    }

    /**
     * Parses an integer string into hundredths decimal. E.g. 170 becomes 1.7.
     */
    public static double parseHundredths(String text) {
        // Only integer text is accepted, so "1.7" throws. "-5" gives -0.05.
        int val = Integer.parseInt(text);
        return (val / 100.0);
    }


    /**
     * Base color palettes, combined into the series palettes below.
     */
    static final int[] PALETTE_A = {5210557, 12603469, 10206041, 8414370, 4959430, 16225862};
    static final int[] PALETTE_B = {4551335, 11159107, 9020750, 7428239, 4298927, 14386237};
    static final int[] PALETTE_C = {9677263, 13734802, 12176790, 11115453, 9552853, 16364944};
    static final int[] PALETTE_D = {4221340, 10371390, 8362568, 6902149, 3968419, 13400888};
    static final int[] PALETTE_E = {11188951, 14265001, 13031084, 12234953, 11128540};
    static final int[] PALETTE_F = {3957908, 9846075, 7967300, 6507902, 3770011, 12743989};
    static final int[] PALETTE_G = {4815025, 11749959, 9547603, 7822743, 4628921, 15174721};
    static final int[] PALETTE_H = {8297416, 13270653, 11454083, 10193331, 8174543, 16296569};
    static final int[] PALETTE_I = {11977692, 14530229, 13491128, 12827344, 11916512};
    static final int[] PALETTE_J = {3760270, 9452088, 7638081, 6244729, 3572117, 12218418};
    static final int[] PALETTE_K = {12372191, 14728380, 13754046, 13156564, 12310499};
    static final int[] PALETTE_L = {3693962, 9189430, 7440703, 6047606, 3505553, 11955505};
    static final int[] PALETTE_M = {4353441, 10765120, 8691531, 7099530, 4166313, 13860666};
    static final int[] PALETTE_N = {4946868, 12012617, 9744981, 8019866, 4695229, 15503170};
    static final int[] PALETTE_O = {7574725, 13136754, 11125625, 9732270, 7387085, 16295278};
    static final int[] PALETTE_P = {10597588, 14066080, 12636836, 11774148, 10537689, 16367262};

    /**
     * The series color arrays. Indexed by number of series -1.
     */
    static int[] SERIES_PALETTE_5 = new int[5];
    static int[] SERIES_PALETTE_6 = new int[6];
    static int[] SERIES_PALETTE_11 = new int[11];
    static int[] SERIES_PALETTE_12 = new int[12];
    static int[] SERIES_PALETTE_17 = new int[17];
    static int[] SERIES_PALETTE_18 = new int[18];
    static int[] SERIES_PALETTE_23 = new int[23];
    static int[] SERIES_PALETTE_24 = new int[24];
    static int[] SERIES_PALETTE_29 = new int[29];
    static int[] SERIES_PALETTE_30 = new int[30];

    /**
     * The index is the number of series minus 1, and each palette is at least that long. An index
     * above 29 throws. Callers must cast the entries to int[].
     */
    public static Object[] SERIES_PALETTES = new Object[]{
            SERIES_PALETTE_5,        // 0
            SERIES_PALETTE_5,        // 1
            SERIES_PALETTE_5,        // 2
            SERIES_PALETTE_5,        // 3
            SERIES_PALETTE_5,        // 4
            SERIES_PALETTE_6,        // 5
            SERIES_PALETTE_11,        // 6
            SERIES_PALETTE_11,        // 7
            SERIES_PALETTE_11,        // 8
            SERIES_PALETTE_11,        // 9
            SERIES_PALETTE_11,        // 10
            SERIES_PALETTE_12,        // 11
            SERIES_PALETTE_17,        // 12
            SERIES_PALETTE_17,        // 13
            SERIES_PALETTE_17,        // 14
            SERIES_PALETTE_17,        // 15
            SERIES_PALETTE_17,        // 16
            SERIES_PALETTE_18,        // 17
            SERIES_PALETTE_23,        // 18
            SERIES_PALETTE_23,        // 19
            SERIES_PALETTE_23,        // 20
            SERIES_PALETTE_23,        // 21
            SERIES_PALETTE_23,        // 22
            SERIES_PALETTE_24,        // 23
            SERIES_PALETTE_29,        // 24
            SERIES_PALETTE_29,        // 25
            SERIES_PALETTE_29,        // 26
            SERIES_PALETTE_29,        // 27
            SERIES_PALETTE_29,        // 28
            SERIES_PALETTE_30,        // 29
    };

    // initializes color palette arrays.
    static {

        // This block runs after the field initializers. SERIES_PALETTES already holds these same
        // arrays, so the values filled here show through it.
        for (int i = 0; i < 5; i++)
            SERIES_PALETTE_5[i] = PALETTE_A[i];

        for (int i = 0; i < 6; i++)
            SERIES_PALETTE_6[i] = PALETTE_B[i];

        for (int i = 0; i < 6; i++)
            SERIES_PALETTE_11[i] = PALETTE_B[i];
        // The offset starts each base palette at slot 0 of its source. Here slot 6 gets
        // PALETTE_C[0].
        for (int i = 6; i < 11; i++)
            SERIES_PALETTE_11[i] = PALETTE_C[i - 6];

        for (int i = 0; i < 6; i++)
            SERIES_PALETTE_12[i] = PALETTE_D[i];
        for (int i = 6; i < 12; i++)
            SERIES_PALETTE_12[i] = PALETTE_A[i - 6];

        for (int i = 0; i < 6; i++)
            SERIES_PALETTE_17[i] = PALETTE_D[i];
        for (int i = 6; i < 12; i++)
            SERIES_PALETTE_17[i] = PALETTE_A[i - 6];
        for (int i = 12; i < 17; i++)
            SERIES_PALETTE_17[i] = PALETTE_E[i - 12];

        for (int i = 0; i < 6; i++)
            SERIES_PALETTE_18[i] = PALETTE_F[i];
        for (int i = 6; i < 12; i++)
            SERIES_PALETTE_18[i] = PALETTE_G[i - 6];
        for (int i = 12; i < 18; i++)
            SERIES_PALETTE_18[i] = PALETTE_H[i - 12];

        for (int i = 0; i < 6; i++)
            SERIES_PALETTE_23[i] = PALETTE_F[i];
        for (int i = 6; i < 12; i++)
            SERIES_PALETTE_23[i] = PALETTE_G[i - 6];
        for (int i = 12; i < 18; i++)
            SERIES_PALETTE_23[i] = PALETTE_H[i - 12];
        for (int i = 18; i < 23; i++)
            SERIES_PALETTE_23[i] = PALETTE_I[i - 18];

        for (int i = 0; i < 6; i++)
            SERIES_PALETTE_24[i] = PALETTE_J[i];
        for (int i = 6; i < 12; i++)
            SERIES_PALETTE_24[i] = PALETTE_B[i - 6];
        for (int i = 12; i < 18; i++)
            SERIES_PALETTE_24[i] = PALETTE_A[i - 12];
        for (int i = 18; i < 24; i++)
            SERIES_PALETTE_24[i] = PALETTE_C[i - 18];

        for (int i = 0; i < 6; i++)
            SERIES_PALETTE_29[i] = PALETTE_J[i];
        for (int i = 6; i < 12; i++)
            SERIES_PALETTE_29[i] = PALETTE_B[i - 6];
        for (int i = 12; i < 18; i++)
            SERIES_PALETTE_29[i] = PALETTE_A[i - 12];
        for (int i = 18; i < 24; i++)
            SERIES_PALETTE_29[i] = PALETTE_C[i - 18];
        for (int i = 24; i < 29; i++)
            SERIES_PALETTE_29[i] = PALETTE_K[i - 24];

        for (int i = 0; i < 6; i++)
            SERIES_PALETTE_30[i] = PALETTE_L[i];
        for (int i = 6; i < 12; i++)
            SERIES_PALETTE_30[i] = PALETTE_M[i - 6];
        for (int i = 12; i < 18; i++)
            SERIES_PALETTE_30[i] = PALETTE_N[i - 12];
        for (int i = 18; i < 24; i++)
            SERIES_PALETTE_30[i] = PALETTE_O[i - 18];
        for (int i = 24; i < 30; i++)
            SERIES_PALETTE_30[i] = PALETTE_P[i - 24];

    }


}
