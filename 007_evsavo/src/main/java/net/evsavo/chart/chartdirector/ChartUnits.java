/*
 * Provides static helpers for ChartDirector drawing: conversions between twips, inches and pixels
 * at a given dpi, parsing of office-style angles and font sizes, in-place null filling and
 * unboxing of Double arrays, and packing a java.awt.Color into an int whose top byte holds 255
 * minus alpha. When the class loads, fixed RGB palettes are joined into color lists of 5 to 30
 * entries, and COLOR_TABLE picks one of those lists by the number of colors needed.
 */
package net.evsavo.chart.chartdirector;

import java.awt.Color;

import org.apache.log4j.Logger;

/**
 * Unit conversions, defaults and color palettes for ChartDirector charts.
 */
public class ChartUnits {

    /** Our logger. */
    public static Logger LOG = Logger.getLogger(ChartUnits.class);

    /** The default font name. */
    public static final String DEFAULT_FONT_NAME = "Calibri";

    /** The default font size. */
    public static final double DEFAULT_FONT_SIZE = 10;

    /** Default gap between chart elements, in inches. */
    public static final double DEFAULT_GAP_INCHES = 0.14583333333333334;

    /**
     * Fixed 24-bit RGB blocks of six (or five) entries, used only as sources that the static block
     * copies into the COLORS_n lists.
     */
    static final int[] PALETTE_6_A = new int[] {0x4F81BD, 0xC0504D, 0x9BBB59, 0x8064A2, 0x4BACC6, 0xF79646 };
    static final int[] PALETTE_6_B = new int[] {0x4572A7, 0xAA4643, 0x89A54E, 0x71588F, 0x4198AF, 0xDB843D };
    static final int[] PALETTE_6_C = new int[] {0x93A9CF, 0xD19392, 0xB9CD96, 0xA99BBD, 0x91C3D5, 0xF9B590 };
    static final int[] PALETTE_6_D = new int[] {0x40699C, 0x9E413E, 0x7F9A48, 0x695185, 0x3C8DA3, 0xCC7B38 };
    static final int[] PALETTE_5_A = new int[] {0xAABAD7, 0xD9AAA9, 0xC6D6AC, 0xBAB0C9, 0xA9CEDC, };
    static final int[] PALETTE_6_E = new int[] {0x3C6494, 0x963D3B, 0x799244, 0x634D7E, 0x39869B, 0xC27535 };
    static final int[] PALETTE_6_F = new int[] {0x4978B1, 0xB34A47, 0x91AF53, 0x775D97, 0x46A1B9, 0xE78C41 };
    static final int[] PALETTE_6_G = new int[] {0x7E9BC8, 0xCA7E7D, 0xAEC683, 0x9B89B3, 0x7CBBCF, 0xF8AA79 };
    static final int[] PALETTE_5_B = new int[] {0xB6C3DC, 0xDDB6B5, 0xCDDBB8, 0xC3BAD0, 0xB5D4E0 };
    static final int[] PALETTE_6_H = new int[] {0x39608E, 0x903A38, 0x748C41, 0x5F4979, 0x368195, 0xBA7032 };
    static final int[] PALETTE_5_C = new int[] {0xBCC8DF, 0xE0BCBC, 0xD1DEBE, 0xC8C0D4, 0xBBD7E3, };
    static final int[] PALETTE_6_I = new int[] {0x385D8A, 0x8C3836, 0x71893F, 0x5C4776, 0x357D91, 0xB66D31 };
    static final int[] PALETTE_6_J = new int[] {0x426DA1, 0xA44340, 0x849F4B, 0x6C548A, 0x3F92A9, 0xD37F3A };
    static final int[] PALETTE_6_K = new int[] {0x4B7BB4, 0xB74C49, 0x94B255, 0x7A5F9A, 0x47A4BD, 0xEC8F42 };
    static final int[] PALETTE_6_L = new int[] {0x7394C5, 0xC87372, 0xA9C379, 0x9480AE, 0x70B7CD, 0xF8A56E };
    static final int[] PALETTE_6_M = new int[] {0xA1B4D4, 0xD6A1A0, 0xC0D2A4, 0xB3A8C4, 0xA0CAD9, 0xF9BE9E };

    /**
     * These are allocated empty here and filled by the static block, so COLOR_TABLE holds
     * references to the same arrays and shows their contents once class initialization ends. For
     * example, 8 colors gives COLOR_TABLE[7], which is COLORS_11, and 12 colors gives COLORS_12.
     */
    static int[] COLORS_5 = new int[5];
    static int[] COLORS_6 = new int[6];
    static int[] COLORS_11 = new int[11];
    static int[] COLORS_12 = new int[12];
    static int[] COLORS_17 = new int[17];
    static int[] COLORS_18 = new int[18];
    static int[] COLORS_23 = new int[23];
    static int[] COLORS_24 = new int[24];
    static int[] COLORS_29 = new int[29];
    static int[] COLORS_30 = new int[30];

    /**
     * Table of color palettes, indexed by number of colors - 1.
     */
    public static Object[] COLOR_TABLE = new Object[] {
        COLORS_5, COLORS_5, COLORS_5, COLORS_5, COLORS_5, COLORS_6,
        COLORS_11, COLORS_11, COLORS_11, COLORS_11, COLORS_11, COLORS_12,
        COLORS_17, COLORS_17, COLORS_17, COLORS_17, COLORS_17, COLORS_18,
        COLORS_23, COLORS_23, COLORS_23, COLORS_23, COLORS_23, COLORS_24,
        COLORS_29, COLORS_29, COLORS_29, COLORS_29, COLORS_29, COLORS_30,
    };

    static {
        // COLORS_5 takes the first five entries of PALETTE_6_A; each later list joins whole blocks
        // in order. Every loop bound must match its array length, or class loading fails with an
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < 5; ++i)    COLORS_5[i] = PALETTE_6_A[i];
        for (int i = 0; i < 6; ++i)    COLORS_6[i] = PALETTE_6_B[i];
        for (int i = 0; i < 6; ++i)    COLORS_11[i] = PALETTE_6_B[i];
        // The i-6 offset maps slots 6..10 onto source entries 0..4, so COLORS_11 ends with the
        // first five colors of PALETTE_6_C.
        for (int i = 6; i < 11; ++i)    COLORS_11[i] = PALETTE_6_C[i-6];
        for (int i = 0; i < 6; ++i)    COLORS_12[i] = PALETTE_6_D[i];
        for (int i = 6; i < 12; ++i)    COLORS_12[i] = PALETTE_6_A[i - 6];
        for (int i = 0; i < 6; ++i)    COLORS_17[i] = PALETTE_6_D[i];
        for (int i = 6; i < 12; ++i)   COLORS_17[i] = PALETTE_6_A[i - 6];
        // The five-entry palette fills exactly the five tail slots 12..16.
        for (int i = 12; i < 17; ++i)   COLORS_17[i] = PALETTE_5_A[i - 12];
        for (int i = 0; i < 6; ++i)    COLORS_18[i] = PALETTE_6_E[i];
        for (int i = 6; i < 12; ++i)   COLORS_18[i] = PALETTE_6_F[i - 6];
        for (int i = 12; i < 18; ++i)   COLORS_18[i] = PALETTE_6_G[i - 12];
        for (int i = 0; i < 6; ++i)    COLORS_23[i] = PALETTE_6_E[i];
        for (int i = 6; i < 12; ++i)   COLORS_23[i] = PALETTE_6_F[i - 6];
        for (int i = 12; i < 18; ++i)   COLORS_23[i] = PALETTE_6_G[i - 12];
        for (int i = 18; i < 23; ++i)   COLORS_23[i] = PALETTE_5_B[i - 18];
        for (int i = 0; i < 6; ++i)    COLORS_24[i] = PALETTE_6_H[i];
        for (int i = 6; i < 12; ++i)   COLORS_24[i] = PALETTE_6_B[i - 6];
        for (int i = 12; i < 18; ++i)   COLORS_24[i] = PALETTE_6_A[i - 12];
        for (int i = 18; i < 24; ++i)   COLORS_24[i] = PALETTE_6_C[i - 18];
        for (int i = 0; i < 6; ++i)    COLORS_29[i] = PALETTE_6_H[i];
        for (int i = 6; i < 12; ++i)   COLORS_29[i] = PALETTE_6_B[i - 6];
        for (int i = 12; i < 18; ++i)   COLORS_29[i] = PALETTE_6_A[i - 12];
        for (int i = 18; i < 24; ++i)   COLORS_29[i] = PALETTE_6_C[i - 18];
        for (int i = 24; i < 29; ++i)   COLORS_29[i] = PALETTE_5_C[i - 24];
        for (int i = 0; i < 6; ++i)    COLORS_30[i] = PALETTE_6_I[i];
        for (int i = 6; i < 12; ++i)   COLORS_30[i] = PALETTE_6_J[i - 6];
        for (int i = 12; i < 18; ++i)   COLORS_30[i] = PALETTE_6_K[i - 12];
        for (int i = 18; i < 24; ++i)   COLORS_30[i] = PALETTE_6_L[i - 18];
        for (int i = 24; i < 30; ++i)   COLORS_30[i] = PALETTE_6_M[i - 24];
    }

    public static double twipsToPixels(int twips, int dpi) {
        // Both operands are widened before multiplying, so the result keeps its fraction; at 1440
        // twips per inch, 720 twips at 96 dpi gives 48.0 px.
        double doubTwips = twips;
        double doubDpi = dpi;
        return doubTwips * doubDpi / 1440;
    }

    public static double inchesToPixels(double inches, int dpi) {
        // DEFAULT_GAP_INCHES at 96 dpi gives 14.0 px.
        return inches * dpi;
    }

    public static int pixelsToTwips(int px, int dpi) {
        // The cast truncates toward zero: 96 px at 96 dpi gives 1440 twips, and 50 px at 96 dpi
        // gives 750.
        return (int) (((double)px / dpi) * 1440);
    }

    public static boolean fillNullsWithZero(Double[] doubles) {
        return fillNulls(0, doubles);
    }

    /**
     * Replaces nulls in place and reports whether any were found; an empty array returns false.
     */
    public static boolean fillNulls(double value, Double[] doubles) {
        boolean hasNull = false;
        for (int i = 0; i < doubles.length; i++) {
            if (doubles[i] == null) {
                doubles[i] = value;
                hasNull = true;
            }
        }
        return hasNull;
    }

    public static double[] unboxAll(Double[] doubles) {
        double[] primitives = new double[doubles.length];
        // Any null element throws NullPointerException on unboxing, so callers run fillNulls first
        // when nulls can occur.
        for (int i = 0; i < doubles.length; i++) primitives[i] = doubles[i];
        return primitives;
    }

    /**
     * Convert an office text rotate angle (in 1/60000ths of a degree) to ChartDirector.
     * The angle is negated; for a vertical axis another 90 degrees are deducted.
     *
     * @param officeAngle the office style angle specification
     * @param isVertAx true if vertical axis
     * @return the ChartDirector angle in degrees
     */
    public static int toChartAngle(String officeAngle, boolean isVertAx) {
        // Office uses angles specified in 60000ths of a degree
        int rot = parseClampedAngle( officeAngle );

        // Convert to ChartDirector degrees
        int degrees = rot / 60000;
        // The integer division above truncates toward zero, so "5400000" gives 90 degrees and then
        // -90, or -180 on a vertical axis, while "-2700000" gives 45.
        int cdAngle = -1 * degrees;

        // If vertical axis, rotate 90 more
        if ( isVertAx )
            cdAngle -= 90;

        // Return the answer
        return cdAngle;
    }

    /**
     * Parse an angle (int in 1/60000th deg); values outside [-90, 90] degrees become 0.
     */
    private static int parseClampedAngle(String officeAngle) {
        final int Min = -90 * 60000;
        final int Max = 90 * 60000;
        // A non-numeric string throws NumberFormatException. The bounds are plus or minus
        // 5,400,000, so "6000000" (100 degrees) is reset to 0.
        int angle = Integer.valueOf(officeAngle);

        // Out of range
        if ( ( angle < Min ) || ( angle > Max ) ) {
            angle = 0;
        }
        return angle;
    }

    /** Return the font size, in pts, for the specified 1/100ths value. */
    public static double parseFontSize(String fontSz) {
        // Dividing by 100.0 keeps the fraction: "1050" gives 10.5 pt.
        return Integer.parseInt( fontSz ) / 100.0;
    }

    /**
     * A fully transparent black maps to 255 << 24, that is 0xFF000000, which is negative as an
     * int.
     */
    public final static int TRANSPARENT = colorToArgb(new Color(0,0,0,0));

    public static int colorToArgb(Color color)
    {
        // The alpha is inverted, so an opaque color has a top byte of 0. Since the four fields
        // occupy separate bytes, adding them is the same as OR-ing them.
        int cdColor = (255 - color.getAlpha()) << 24;
        cdColor += color.getRed() << 16;
        cdColor += color.getGreen() << 8;
        cdColor += color.getBlue();
        return cdColor;
    }

    public static String toHex(int argbColor) {
        // Pads to at least six hex digits, so 0x4F81BD gives "4F81BD"; a nonzero top byte adds two
        // more digits.
        return String.format("%06X", argbColor);
    }

}
