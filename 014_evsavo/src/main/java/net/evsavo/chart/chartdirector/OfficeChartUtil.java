package net.evsavo.chart.chartdirector;

import java.time.Duration;
import java.time.Period;
import java.time.temporal.TemporalAmount;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evsavo.chart.chartml.AxisProps;
import org.apache.log4j.Logger;

/**
 * A collection of reused utility functions and constants for parsing Office charts.
 */
public class OfficeChartUtil {
    public static Logger logger = Logger.getLogger(OfficeChartUtil.class);

    /**
     * Default font name for Excel charts.
     */
    public static final String defaultFontName = "Calibri";
    /**
     * Default font size for Excel charts.
     */
    public static final double defaultFontSize = 10.0;

    /**
     * Default plot area x and y margin size, given in inches.
     */
    public static final double defaultMarginInches = 0.14583333333333334d;

    /* Marker representing an attribute which may have been overridden by some other part of the chart */
    public static final String OVERRIDDEN_MARKER = "OVERRIDDEN";


    /*
     Base color sets. They are combined below into the larger series color sets, which are picked
     by the number of colors a chart needs.
     */

    static final int[] colorSet1 = {0x4F81BD, 0xC0504D, 0x9BBB59, 0x8064A2, 0x4BACC6, 0xF79646},
            colorSet2 = {0x4572A7, 0xAA4643, 0x89A54E, 0x71588F, 0x4198AF, 0xDB843D};
    static final int[] colorSet3 = {0x93A9CF, 0xD19392, 0xB9CD96, 0xA99BBD, 0x91C3D5, 0xF9B590};

    static final int[] colorSet4 = {
            0x40699C,
            0x9E413E,
            0x7F9A48,
            0x695185,
            0x3C8DA3,
            0xCC7B38
    };

    static final int[] colorSet5 = {
            0xAABAD7,
            0xD9AAA9,
            0xC6D6AC,
            0xBAB0C9,
            0xA9CEDC
    };

    static final int[] colorSet6 = {
            0x3C6494,
            0x963D3B,
            0x799244,
            0x634D7E,
            0x39869B,
            0xC27535
    };

    static final int[] colorSet7 = {
            0x4978B1,
            0xB34A47,
            0x91AF53,
            0x775D97,
            0x46A1B9,
            0xE78C41
    };

    static final int[] colorSet8 = {
            0x7E9BC8,
            0xCA7E7D,
            0xAEC683,
            0x9B89B3,
            0x7CBBCF,
            0xF8AA79
    };

    static final int[] colorSet9 = {
            0xB6C3DC,
            0xDDB6B5,
            0xCDDBB8,
            0xC3BAD0,
            0xB5D4E0
    };

    static final int[] colorSet10 = {
            0x39608E,
            0x903A38,
            0x748C41,
            0x5F4979,
            0x368195,
            0xBA7032
    };

    static final int[] colorSet11 = {
            0xBCC8DF,
            0xE0BCBC,
            0xD1DEBE,
            0xC8C0D4,
            0xBBD7E3
    };

    static final int[] colorSet12 = {
            0x385D8A,
            0x8C3836,
            0x71893F,
            0x5C4776,
            0x357D91,
            0xB66D31
    };
    static final int[] colorSet13 = {
            0x426DA1,
            0xA44340,
            0x849F4B,
            0x6C548A,
            0x3F92A9,
            0xD37F3A,
    };
    static final int[] colorSet14 = {
            0x4B7BB4,
            0xB74C49,
            0x94B255,
            0x7A5F9A,
            0x47A4BD,
            0xEC8F42
    };
    static final int[] colorSet15 = {
            0x7394C5,
            0xC87372,
            0xA9C379,
            0x9480AE,
            0x70B7CD,
            0xF8A56E
    };
    static final int[] colorSet16 = {
            0xA1B4D4,
            0xD6A1A0,
            0xC0D2A4,
            0xB3A8C4,
            0xA0CAD9,
            0xF9BE9E
    };

    // combined color sets, named by their number of colors; filled in the static block below
    static int[] seriesColors5 = new int[5];
    static int[] seriesColors6 = new int[6];
    static int[] seriesColors11 = new int[11];
    static int[] seriesColors12 = new int[12];
    static int[] seriesColors17 = new int[17];
    static int[] seriesColors18 = new int[18];
    static int[] seriesColors23 = new int[23];
    static int[] seriesColors24 = new int[24];
    static int[] seriesColors29 = new int[29];
    static int[] seriesColors30 = new int[30];

    /**
     * Color sets indexed by the number of colors needed minus one; each entry has at least that many colors.
     */
    public static Object[] colorSetsByCount = {

            // [0-4], [5]
            seriesColors5, seriesColors5, seriesColors5, seriesColors5, seriesColors5, seriesColors6,
            // [6-10]
            seriesColors11, seriesColors11, seriesColors11, seriesColors11, seriesColors11,
            // [11]
            seriesColors12,
            // [12-16]
            seriesColors17, seriesColors17, seriesColors17, seriesColors17, seriesColors17,
            // [17]
            seriesColors18,
            // [18-22]
            seriesColors23, seriesColors23, seriesColors23, seriesColors23, seriesColors23,
            // [23]
            seriesColors24,
            // [24-28]
            seriesColors29, seriesColors29, seriesColors29, seriesColors29, seriesColors29,
            // [29]
            seriesColors30,
    };

    // fill the combined color sets from the base color sets
    static {

        // colorSetsByCount is built before this block runs, but it holds the same array objects as
        // the seriesColors fields, so filling them here is seen through it. The seriesColors
        // declarations must stay above colorSetsByCount in the source, or it would capture nulls.
        for (int idx = 0;idx < 5;idx++) {
            // Only the first five colors of colorSet1 are used here; the sixth is left out.
            seriesColors5[idx] = colorSet1[idx];
        }

        for (int idx = 0;idx < 6;idx++) {
            seriesColors6[idx] = colorSet2[idx];
        }

        // Only the first five entries of colorSet3 are used to reach eleven colors. The five-entry
        // base sets fill the last five slots of the other odd-sized sets.
        for (int idx = 0;idx < 6;idx++) {
            seriesColors11[idx] = colorSet2[idx];
        }
        for (int idx = 6;idx < 11;idx++) {
            seriesColors11[idx] = colorSet3[idx - 6];
        }

        for (int idx = 0;idx < 6;idx++) {
            seriesColors12[idx] = colorSet4[idx];
        }
        for (int idx = 6;idx < 12;idx++) {
            seriesColors12[idx] = colorSet1[idx - 6];
        }

        for (int idx = 0;idx < 6;idx++) {
            seriesColors17[idx] = colorSet4[idx];
        }
        for (int idx = 6;idx < 12;idx++) {
            seriesColors17[idx] = colorSet1[idx - 6];
        }
        for (int idx = 12;idx < 17;idx++) {
            seriesColors17[idx] = colorSet5[idx - 12];
        }

        for (int idx = 0;idx < 6;idx++) {
            seriesColors18[idx] = colorSet6[idx];
        }
        for (int idx = 6;idx < 12;idx++) {
            seriesColors18[idx] = colorSet7[idx - 6];
        }
        for (int idx = 12;idx < 18;idx++) {
            seriesColors18[idx] = colorSet8[idx - 12];
        }

        for (int idx = 0;idx < 6;idx++) {
            seriesColors23[idx] = colorSet6[idx];
        }
        for (int idx = 6;idx < 12;idx++) {
            seriesColors23[idx] = colorSet7[idx - 6];
        }
        for (int idx = 12;idx < 18;idx++) {
            seriesColors23[idx] = colorSet8[idx - 12];
        }
        for (int idx = 18;idx < 23;idx++) {
            seriesColors23[idx] = colorSet9[idx - 18];
        }

        for (int idx = 0;idx < 6;idx++) {
            seriesColors24[idx] = colorSet10[idx];
        }
        for (int idx = 6;idx < 12;idx++) {
            seriesColors24[idx] = colorSet2[idx - 6];
        }
        for (int idx = 12;idx < 18;idx++) {
            seriesColors24[idx] = colorSet1[idx - 12];
        }
        for (int idx = 18;idx < 24;idx++) {
            seriesColors24[idx] = colorSet3[idx - 18];
        }

        for (int idx = 0;idx < 6;idx++) {
            seriesColors29[idx] = colorSet10[idx];
        }
        for (int idx = 6;idx < 12;idx++) {
            seriesColors29[idx] = colorSet2[idx - 6];
        }
        for (int idx = 12;idx < 18;idx++) {
            seriesColors29[idx] = colorSet1[idx - 12];
        }
        for (int idx = 18;idx < 24;idx++) {
            seriesColors29[idx] = colorSet3[idx - 18];
        }
        for (int idx = 24;idx < 29;idx++) {
            seriesColors29[idx] = colorSet11[idx - 24];
        }

        for (int idx = 0;idx < 6;idx++) {
            seriesColors30[idx] = colorSet12[idx];
        }
        for (int idx = 6;idx < 12;idx++) {
            seriesColors30[idx] = colorSet13[idx - 6];
        }
        for (int idx = 12;idx < 18;idx++) {
            seriesColors30[idx] = colorSet14[idx - 12];
        }
        for (int idx = 18;idx < 24;idx++) {
            seriesColors30[idx] = colorSet15[idx - 18];
        }
        for (int idx = 24;idx < 30;idx++) {
            seriesColors30[idx] = colorSet16[idx - 24];
        }

    }

    /**
     * Converts the given twip value to pixels, using the following formula:
     * <p>
     * <code>twips * DPI / 1440 </code>
     * </p>
     * <p>
     * twips can also be defined as
     * <blockquote>
     * "the number of pixels divided by [the target] DPI times 1440"
     * </blockquote>
     *
     * @param twips the twips value
     * @param dpi   the dpi to use for conversion (ie 96, 300, etc)
     * @return the value in pixels for the given dpi
     */
    public static double twipsToPixels(int twips, int dpi) {
        double doubTwips = (double) twips;
        double doubDpi = (double) dpi;
        // There are 1440 twips to the inch, so 1440 twips at 96 dpi gives 96.0 pixels.
        return doubTwips * doubDpi / (1440d);
    }

    /**
     * Utility method for converting inches to pixels based on the given DPI.
     *
     * @param inches the inches value
     * @param dpi    the dpi to use for conversion (ie 96, 300, ect)
     * @return the value in pixels for the given inches and dpi values
     */
    public static double inchesToPixels(double inches, int dpi) {
        // For example, the default margin of 0.14583 inches at 96 dpi gives 14 pixels.
        return inches * dpi;
    }

    /**
     * Converts the given pixel value to a twips format value.
     *
     * @param px  the pixel value to convert
     * @param dpi the dpi to use for conversion (ie, 96, 300, etc)
     * @return the value in twips format
     */
    public static int pixelsToTwips(int px, int dpi) {
        // The result is truncated toward zero, so 96 px at 96 dpi gives 1440 twips. A dpi of 0
        // divides into Infinity or NaN before the int cast.
        return (int) (((double) px / dpi) * 1440);
    }

    /**
     * Converts the given points value to pixels using the following formula:
     * <p>
     * <code>pt / 72 * dpi</code>
     * </p>
     *
     * @param pt  the points value to convert
     * @param dpi the DPI to use in conversion
     * @return the given pt value in a pixel format
     */
    public static int pointsToPixels(double pt, int dpi) {
        // There are 72 points to the inch. The result is truncated, so 10 pt at 96 dpi gives 13,
        // not 13.33.
        return (int) (pt / 72.d * (double) dpi);
    }

    /**
     * Fills all null values with zeros.
     *
     * @param doubles the array to fill
     * @return true if modified, false if no change
     */
    public static boolean fillNulls(Double[] doubles) {
        return fillNullsWith(0d, doubles);
    }

    /**
     * Fills all null values with some number.
     *
     * @param value   the default number to set
     * @param doubles the array to fill
     * @return true if changed, false if no change
     */
    public static boolean fillNullsWith(double value, Double[] doubles) {
        boolean hasNull = false;
        // The array is changed in place. An empty array returns false, and a null array throws
        // NullPointerException.
        for (int i = 0; i < doubles.length; i++) {
            if (doubles[i] == null) {
                doubles[i] = value;
                hasNull = true;
            }
        }
        return hasNull;
    }

    /**
     * Instantly convert an array of Doubles to doubles.
     * <b>Will generate an exception if the array has nulls in it.</b>
     *
     * @param doubles the array to washout
     * @return a non-null-able array
     */
    public static double[] toPrimitives(Double[] doubles) {
        double[] primitives = new double[doubles.length];
        for (int i = 0; i < doubles.length; i++) {
            // Auto-unboxing a null element throws NullPointerException. Call fillNulls first if
            // nulls are possible.
            primitives[i] = doubles[i];
        }

        return primitives;
    }

    /**
     * <p>
     * Converts an office angle measurement into a ChartDirector angle measurement in degrees,
     * taking account of the rotation between the two systems.  For value axes, the angle rotation
     * is relative to Excel's upwards-facing orientation, thus given a measurement of '0', the text is
     * rotated up, CCW.  We want to apply the same relative result whenever.  For this, we must offset
     * the '0' angle to CDs vertical position, or -90 degrees default.
     * </p>
     *
     * @param officeAngle the string representation of the angle from <code>att.txPr"</code>
     * @param isVertAx    whether or not this rotation is for the vertical axis; the Office Value Axis does not represent rotation
     *                    in the same manner ChartDirector does, specifically the vertical axis.
     * @return an integer representing desired angle in degrees
     */
    public static int officeAngleToChartAngle(String officeAngle, boolean isVertAx) {
        // Office angles are in 60000ths of a degree, and the sign is negated for ChartDirector.
        // Integer division truncates toward zero. For example, 2700000 gives -45, and on the
        // vertical axis -135. An angle of 0 on the vertical axis gives -90.
        int rot = parseAngle(officeAngle),
                degrees = (rot / 60000) * -1;
        if (isVertAx) {
            return degrees - 90;
        } else {
            return degrees;
        }
    }

    private static int parseAngle(String officeAngle) {
        final int Min = -5400000;
        // The bounds are plus and minus 90 degrees in 60000ths. Anything outside them falls back
        // to no rotation instead of failing.
        final int Max = 5400000;
        // A null or non-integer string throws NumberFormatException here rather than being treated
        // as 0.
        int angle = Integer.valueOf(officeAngle);
        if (angle < Min || angle > Max) {
            angle = 0; // out of range: no rotation
        }
        return angle;
    }

    /**
     * Takes a string value representing the value of <code>att.txPr.defRPr."sz"</code>
     * and converts it into a double value in points.
     *
     * @param fontSz the string reprentation of the font size
     * @return a double representtion of the font size
     */
    public static double parseFontSize(String fontSz) {
        // sz is in hundredths of a point, so "1000" gives 10.0. A value with a decimal point
        // throws NumberFormatException.
        return (double) Integer.parseInt(fontSz) / 100d;
    }

    /**
     * Cleans up an Excel date format to be used in ChartDirector's API.
     * Removes a leading bracketed prefix such as '[$-409]', and all '@' and ';' characters.
     *
     * @param officeDateFormat the given Excel date format
     * @return the date format, modified to suit ChartDirector
     */
    public static String cleanDateFormat(String officeDateFormat) {
        String cdDateFormat = officeDateFormat;
        if (cdDateFormat.startsWith("[")) {
            //'[indication' is at the beginning according to excel's xml format, and must be cut
            //the proper length by finding the closing character.
            int start = cdDateFormat.indexOf("]");
            // If there is no closing ']', indexOf returns -1 and substring(0) keeps the whole
            // string. "[$-409]mmm-yy" becomes "mmm-yy".
            cdDateFormat = cdDateFormat.substring(start + 1);
        }

        //dates at this point may contain @ in them, for excel
        if (cdDateFormat.contains("@")) {
            cdDateFormat = cdDateFormat.replaceAll("@", "");
        }

        //lastly, remove semicolons as well; not relevant to ChartDirector
        if (cdDateFormat.contains(";")) {
            cdDateFormat = cdDateFormat.replaceAll(";", "");
        }
        return cdDateFormat;
    }

    /**
     * Gets the TemporalAmount equivalent of the passed in axis, in accordance with
     * {@link net.evsavo.chart.chartml.AxisProps#getBaseTimeUnit()}.
     * Will default to months if the axis has no time amount type or the type is not recognized.
     *
     * @param xPrimaryAxis the axis which we need parsed
     * @return the amount representing one unit of the axis
     */
    public static TemporalAmount timeAmountForAxis(AxisProps xPrimaryAxis) {
        return timeAmountForAxis(xPrimaryAxis, 1);
    }

    /**
     * Gets a TemporalAmount representing the time unit of the passed in axis,
     * multiplied by {@code multiplier}.  ie, if the axis is days, and multiplier is 3, then produces an amount that represents 3 days.
     *
     * @param xPrimaryAxis the axis to get the time unit from
     * @param multiplier   the multiplier for the given time unit
     * @return the time unit amount multiplied by multiplier
     */
    public static TemporalAmount timeAmountForAxis(AxisProps xPrimaryAxis, int multiplier) {
        // Matching is case sensitive, so "Days" or any other unlisted value falls back to months,
        // like a missing type.
        if (!xPrimaryAxis.hasBaseTimeUnit()) {
            return Period.ofMonths(multiplier);
        }
        switch (xPrimaryAxis.getBaseTimeUnit()) {
            case "seconds":
                // Seconds through days give a Duration and months and years a Period, so the
                // caller must add the result to a temporal that supports those units.
                return Duration.ofSeconds(multiplier);
            case "minutes":
                return Duration.ofMinutes(multiplier);
            case "hours":
                return Duration.ofHours(multiplier);
            case "months":
                return Period.ofMonths(multiplier);
            case "years":
                return Period.ofYears(multiplier);
            case "days":
                // Days are exact 24-hour Durations here, not calendar-day Periods.
                return Duration.ofDays(multiplier);
            default:
                return Period.ofMonths(multiplier);
        }
    }

    /**
     * Groups are month, an optional "day/" pair, day, year, an optional single separator and an
     * optional h:m:s time. The first number is always read as the month. With only two numbers, as
     * in "1/2020", the second is the year.
     */
    private static final String dateTimePattern = "(\\d+)\\/((\\d+)\\/)?(\\d+)([ ,\\n])?((\\d{1,2}):(\\d{1,2}):(\\d{1,2}))?";

    /**
     * The ordinals match the capture group numbers of dateTimePattern, with FULL_STRING as group
     * 0, so the order of these constants must not change.
     */
    private enum DateFormatToken {
        FULL_STRING,    //0
        MONTHS,         //1
        DAYS_OPTIONAL,  //2
        DAYS,           //3
        YEARS,          //4
        SEPARATOR,      //5
        FULL_TIME,      //6
        HOURS,          //7
        MINUTES,        //8
        SECONDS         //9
    }

    /**
     * Builds a ChartDirector date format from a sample date string such as "1/15/2020 10:30:00",
     * which gives "M/dd/yyyy HH:mm:ss".  Each number is replaced by its format code repeated to the
     * number's length.
     *
     * @param cdDateString the sample date string
     * @return a date format for use by ChartDirector
     */
    public static String convertDateString(String cdDateString) {
        Pattern pattern = Pattern.compile(dateTimePattern);
        Matcher matcher = pattern.matcher(cdDateString);
        StringBuilder format = new StringBuilder();
        //convert to a regular automatic CD token date format
        ArrayList<String> groups = new ArrayList<>();
        while (matcher.find()) {
            // Group 0 is the whole match, so a list index equals its group number and its
            // DateFormatToken ordinal.
            for (int i = 0; i <= matcher.groupCount(); i++) {
                groups.add(matcher.group(i));
            }
        }
        assert groups.size() == 4 || groups.size() == 10;
        // indexed by group number minus one
        char[] codes = new char[]{
                'M', //months
                ' ', //optional day group, skipped
                'd', //days
                'y', //years
                ' ', //separator, copied as is
                ' ', //full time, skipped
                'H', //hours
                'm', //minutes
                's', //seconds
        };
        // Worked example for "1/15/2020 10:30:00": "M/" then group 2 skipped, "dd/", "yyyy", " ",
        // group 6 skipped, "HH:", "mm:", "ss".
        for (int i = 1; i < groups.size(); i++) {
            // The whole time string is skipped because hours, minutes and seconds are emitted one
            // by one from groups 7 to 9.
            if (i == DateFormatToken.FULL_TIME.ordinal()) {
                continue;
            }
            String g = groups.get(i);
            // A null separator means no time part was matched, so nothing after the date is
            // emitted. For "1/2020" the result is "M/yyyy".
            if (i == DateFormatToken.SEPARATOR.ordinal()) {
                if (g == null) {
                    break;
                }
                format.append(g);
            } else if (g == null) {
                //was optional date capture group
            } else if (i == DateFormatToken.DAYS_OPTIONAL.ordinal()) {
                // Group 2 includes the trailing '/', so the day is emitted from group 3 instead,
                // which keeps the day code from being written twice.
                continue;   //dd captured in days group
            } else {
                char[] chars = new char[g.length()];
                // codes has no entry for group 0, so group n uses codes[n - 1]. Each number
                // becomes its code repeated to its digit count, so "2020" gives "yyyy".
                Arrays.fill(chars, codes[i - 1]);
                format.append(chars);
                // Month and day are followed by '/' and hours and minutes by ':'. Year and seconds
                // end their part, so they get no separator.
                if (i == DateFormatToken.MONTHS.ordinal() || i == DateFormatToken.DAYS.ordinal()) {
                    format.append("/");
                } else if (i == DateFormatToken.HOURS.ordinal() || i == DateFormatToken.MINUTES.ordinal()) {
                    format.append(":");
                }
            }
        }
        return format.toString();
    }

}
