package net.evsavo.util;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.evsavo.env.DebugTrace;
import net.evsavo.env.ExcelNumberFormat;
import net.evsavo.env.MyParsePosition;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.xmlreport.EvsavoReports;

/**
 * Common parsing code used by data and image reports.
 */

public class StringTagFormatter {
    /** Pattern to use for currency if specified in properties file - null if not. */
    static private String currencyPattern = null;
    /** Pattern to use for number if specified in properties file - null if not. */
    static private String numberPattern = null;
    /** Pattern to use for percent if specified in properties file - null if not. */
    static private String percentPattern = null;


    static  {
        // Empty property values are ignored, so the locale's own pattern stays in force.
        String v = EvsavoReports.getProperty("format.currency");
        if (v != null && v.length() > 0)
            currencyPattern = v;

        v = EvsavoReports.getProperty("format.number");
        if (v != null && v.length() > 0)
            numberPattern = v;

        v = EvsavoReports.getProperty("format.percent");
        if (v != null && v.length() > 0)
            percentPattern = v;
    }

    public StringTagFormatter() {
    }

    // NFE is thrown for problems.

    /**
     * Converts text output from the registered ReportDataSource (or null if the text
     * is null or empty String) based on type and format.
     *
     * @param data   The String version of the data.
     * @param type   The type of the data (text, number,...). This is case insensitive.
     * @param format The format to use for Date or Numeric Strings.
     * @param locale The Locale to use. Can be null if not using Locale.
     * @return Object created from the String - could be the raw String.
     */
    public static Object dataToRaw(String data, String type, String format, Locale locale) {
        if ((null == data) || (data.length() == 0))
            return null;
        if (null == type)
            return data;


        // Type matching is case-insensitive, but format keywords such as SHORT below are matched
        // exactly.
        String sup = type.toUpperCase();
        if ((sup.length() == 0) || sup.equals("BITMAP") || sup.equals("TEMPLATE") || sup.equals("PDF") ||
                sup.equals("TXT") || sup.equals("HTML") || sup.equals("STRING"))
            return data;

        // handle special result values.
        if (data.charAt(0) == '#') {
            // Marker strings listed by SimpleEvaluator pass through unparsed instead of raising
            // NumberFormatException.
            for (int i = 0; i < SimpleEvaluator.INVALID_RESULT_STRINGS.length; i++) {
                if (data.equals(SimpleEvaluator.INVALID_RESULT_STRINGS[i]))
                    return data;
            }
        }

        // Number, currency or percent
        NumberFormat nf = null;
        if (sup.equals("NUMBER"))
            nf = NumberFormat.getNumberInstance(locale);
        else if (sup.equals("CURRENCY"))
            nf = NumberFormat.getCurrencyInstance(locale);
        else if (sup.equals("PERCENT"))
            nf = NumberFormat.getPercentInstance(locale);
        if (null != nf) {
            // format must not be null for numeric and date types; an empty format keeps the locale
            // pattern.
            if ((nf instanceof DecimalFormat) && (format.length() > 0))
                ((DecimalFormat) nf).applyPattern(format);

            try {
                // Plain strings bypass nf. Digits without '.' become an Integer when strictly
                // inside int range and a Long otherwise, so "42" gives an Integer and "3000000000"
                // gives a Long. The bounds are exclusive, so Integer.MAX_VALUE comes back as a
                // Long.
                if (data.indexOf('.') == -1) {
                    Long l = Long.valueOf(data);
                    if ((Integer.MIN_VALUE < l) && (l < Integer.MAX_VALUE))
                        return new Integer(l.intValue());
                    else
                        return l;
                }
            } catch (NumberFormatException e) {
                // intentionally left blank
            }
            // Covers decimals and exponents such as "1.5e3", and is also reached when the Long
            // parse overflows.
            try {
                return Double.valueOf(data);
            } catch (NumberFormatException e) {
                // intentionally left blank
            }

            // Only locale-shaped text, such as grouped or currency-marked amounts, reaches the
            // configured format.
            MyParsePosition pos = new MyParsePosition(0);
            Number d = nf.parse(data, pos);
            if (pos.isError(data))
                throw new NumberFormatException("Could not parse: " + data);
            return d;
        }

        // date/time.
        int dt = -1;
        // The style keywords are case-sensitive; any other non-empty format is applied as a
        // SimpleDateFormat pattern.
        if (format.equals("SHORT"))
            dt = DateFormat.SHORT;
        else if (format.equals("MEDIUM"))
            dt = DateFormat.MEDIUM;
        else if (format.equals("LONG"))
            dt = DateFormat.LONG;
        else if (format.equals("FULL"))
            dt = DateFormat.FULL;
        DateFormat df = getDateFormat(dt, sup, locale);
        if ((dt == -1) && (df instanceof SimpleDateFormat) && (format.length() > 0))
            ((SimpleDateFormat) df).applyPattern(format);

        // A '-' together with a 'T' marks an ISO 8601 style timestamp, which gets its own parse
        // further down.
        boolean useComps = ((data.indexOf('-') != -1) && (data.indexOf('T') != -1));

        // -1 means "not a millisecond count", so the input "-1" itself is never taken as one.
        long ms = -1;
        try {
            if (!useComps) {
                String trimmed = data.trim();
                if (trimmed.length() > 0) {
                    // go thrugh the string to make sure it only has the digits
                    boolean bIsNumber = true;
                    // Only digits with an optional leading '-' count as epoch milliseconds; "12a"
                    // and "1.5" do not.
                    for (int i = 0; i < trimmed.length(); i++) {
                        if (!Character.isDigit(trimmed.charAt(i))) {
                            // negative number char '-' is ok.
                            if ((i != 0) || (trimmed.charAt(i) != '-')) {
                                bIsNumber = false;
                                break;
                            }
                        }
                    }
                    if (bIsNumber)
                        ms = Long.parseLong(trimmed);
                }
            }
        } catch (NumberFormatException e) {
            // intentionally left blank
        }

        try {
            // A bare millisecond count becomes a Date only when no format is given; with a format,
            // the pattern is tried first.
            if ((ms != -1) && (format.length() == 0))
                return new Date(ms);
        } catch (NumberFormatException e) {
            // intentionally left blank
        }

        // try built-in and coded formats.
        MyParsePosition pos = new MyParsePosition(0);
        Date date = df.parse(data, pos);
        if ((null != date) && !pos.isError(data))
            return date;

        if (useComps) {
            String str = data.trim();
            // The zone suffix is cut off: either a trailing Z, or a '-' or '+' offset. The offset
            // is searched from the 'T' so the dashes in the date are not hit. The remaining text
            // is parsed in the default time zone.
            if (str.endsWith("Z")) {
                str = str.substring(0, str.length() - 1);
            } else {
                int tdx = str.indexOf('T');
                int idx = str.indexOf('-', tdx);
                if (idx != -1) {
                    str = str.substring(0, idx);
                } else {
                    idx = str.indexOf('+', tdx);
                    if (idx != -1)
                        str = str.substring(0, idx);
                }
            }

            DateFormat dfx;
            String pattern;
            // Fractional seconds select the .SS pattern; a single colon means there is no seconds
            // field.
            if (str.indexOf('.') != -1) {
                str = toMillisFraction(str);
                pattern = "yyyy-MM-dd'T'HH:mm:ss.SS";
            }
            else if (str.indexOf(':') == str.lastIndexOf(':')) {
                DebugTrace.trace();
                pattern = "yyyy-MM-dd'T'HH:mm";
            } else
                pattern = "yyyy-MM-dd'T'HH:mm:ss";

            dfx = new SimpleDateFormat(pattern);
            // try built-in and coded formats.
            pos = new MyParsePosition(0);
            date = dfx.parse(str, pos);
            if (!pos.isError(str))
                return date;
        }

        try {
            // A millisecond count that no format accepted is returned as a Date of that count.
            if (ms != -1)
                return new Date(ms);
        } catch (NumberFormatException e) {
            // intentionally left blank
        }

        // try built-in formats not specificed by user to see if is a different format.
        df = getDateFormat(DateFormat.FULL, sup, locale);
        pos = new MyParsePosition(0);
        date = df.parse(data, pos);
        if (!pos.isError(data))
            return date;

        df = getDateFormat(DateFormat.LONG, sup, locale);
        pos = new MyParsePosition(0);
        date = df.parse(data, pos);
        if (!pos.isError(data))
            return date;

        df = getDateFormat(DateFormat.MEDIUM, sup, locale);
        pos = new MyParsePosition(0);
        date = df.parse(data, pos);
        if (!pos.isError(data))
            return date;

        df = getDateFormat(DateFormat.SHORT, sup, locale);
        pos = new MyParsePosition(0);
        date = df.parse(data, pos);
        if (!pos.isError(data))
            return date;

        // BOTH also accepts date-only text in any style.
        if (sup.equals("BOTH")) {
            df = getDateFormat(DateFormat.FULL, "DATE", locale);
            pos = new MyParsePosition(0);
            date = df.parse(data, pos);
            if (!pos.isError(data))
                return date;

            df = getDateFormat(DateFormat.LONG, "DATE", locale);
            pos = new MyParsePosition(0);
            date = df.parse(data, pos);
            if (!pos.isError(data))
                return date;

            df = getDateFormat(DateFormat.MEDIUM, "DATE", locale);
            pos = new MyParsePosition(0);
            date = df.parse(data, pos);
            if (!pos.isError(data))
                return date;

            df = getDateFormat(DateFormat.SHORT, "DATE", locale);
            pos = new MyParsePosition(0);
            date = df.parse(data, pos);
            if (!pos.isError(data))
                return date;
        }

        // last ditch - fixed year-month-day formats.
        DateFormat dt1 = new SimpleDateFormat("yyyy-MM-dd");
        pos = new MyParsePosition(0);
        date = dt1.parse(data, pos);
        if (!pos.isError(data))
            return date;

        dt1 = new SimpleDateFormat("yyyy-MM");
        pos = new MyParsePosition(0);
        date = dt1.parse(data, pos);
        if (!pos.isError(data))
            return date;

        dt1 = new SimpleDateFormat("yyyy");
        pos = new MyParsePosition(0);
        date = dt1.parse(data, pos);
        if (!pos.isError(data))
            return date;

        throw new NumberFormatException("Could not parse: " + data);
    }

    /**
     * Converts data (could be null) based on type and format.
     *
     * @param data
     * @param type   (Text, Number, Date, Time...) - see data in StringTag field type
     * @param locale The Locale to use. Can be null if not using Locale.
     * @return Object passed in as a String.
     */
    public static String rawToText(Object data, String type, Locale locale) {
        // parse the field into type and format.
        String format = "";
        // Only the first '-' splits, so "NUMBER-#,##0.00" gives type NUMBER and format "#,##0.00";
        // any dashes later in the format are kept.
        int pos = type.indexOf('-');
        if (pos != -1) {
            format = type.substring(pos + 1);
            type = type.substring(0, pos);
        }
        return rawToText(data, type, format, locale);
    }

    /**
     * Converts data (could be null) based on type and format.
     *
     * @param data
     * @param type   (Text, Number, Date, Time...) - see data in StringTag field type  type and format.
     * @param locale The Locale to use. Can be null if not using Locale.
     * @return Object passed in as a String.
     */
    public static String rawToText(Object data, String type, String format, Locale locale) {
        if (null == data)
            return null;
        if (data instanceof String) {
            if (((String) data).length() == 0)
                return null;
        }
        // Unlike dataToRaw, this method does not upper-case the type, so it must already be in
        // upper case.
        if ((type.length() == 0) || type.equals("BITMAP"))
            return data.toString();

        NumberFormat nf = null;
        if (type.equals("NUMBER")) {
            nf = NumberFormat.getNumberInstance(locale);
            // Property patterns are applied first, so a per-call format below overrides them.
            if (null != numberPattern)
                ((DecimalFormat) nf).applyPattern(numberPattern);

        } else if (type.equals("CURRENCY")) {
            nf = NumberFormat.getCurrencyInstance(locale);
            if (null != currencyPattern)
                ((DecimalFormat) nf).applyPattern(currencyPattern);

        } else if (type.equals("PERCENT")) {
            nf = NumberFormat.getPercentInstance(locale);
            if (null != percentPattern)
                ((DecimalFormat) nf).applyPattern(percentPattern);
        }
        if (null != nf) {
            if ((nf instanceof DecimalFormat) && (format.length() > 0))
                ((DecimalFormat) nf).applyPattern(ExcelNumberFormat.normalizePattern(format));
            // Every value is formatted through double, so long values beyond 2^53 may lose low
            // digits. Non-Number data must be parseable by Double.parseDouble.
            if (data instanceof Number)
                return nf.format(((Number) data).doubleValue());
            else
                return nf.format(Double.parseDouble(data.toString()));
        }

        int dt = -1;
        if (format.equals("SHORT"))
            dt = DateFormat.SHORT;
        else if (format.equals("MEDIUM"))
            dt = DateFormat.MEDIUM;
        else if (format.equals("LONG"))
            dt = DateFormat.LONG;
        else if (format.equals("FULL"))
            dt = DateFormat.FULL;
        DateFormat df = getDateFormat(dt, type, locale);
        if ((dt == -1) && (df instanceof SimpleDateFormat) && (format.length() > 0))
            ((SimpleDateFormat) df).applyPattern(ExcelNumberFormat.normalizePattern(format));
        Date date;
        // Non-date data is read as epoch milliseconds, so it must be a whole number in long range.
        if ((data instanceof Date) || EvsavoWrapper.isDateInstance(data))
            date = (Date) EvsavoWrapper.unbox(data);
        else
            date = new Date(Long.parseLong(data.toString()));
        String str = df.format(date);
        return str;
    }

    /**
     * Given a DateFormat style & data type, returns the correct format to use.
     *
     * @param dt
     * @param sup
     * @param locale The Locale to use. Can be null if not using Locale.
     * @return DateFormat to use for Date/Time/Both.
     */
    private static DateFormat getDateFormat(int dt, String sup, Locale locale) {
        DateFormat df;
        // A dt of -1 means MEDIUM. Any type other than DATE or TIME, including BOTH, gets a
        // date-time format.
        if (sup.equals("DATE"))
            df = (dt == -1) ? DateFormat.getDateInstance(DateFormat.MEDIUM, locale) :
                    DateFormat.getDateInstance(dt, locale);
        else if (sup.equals("TIME"))
            df = (dt == -1) ? DateFormat.getTimeInstance(DateFormat.MEDIUM, locale) :
                    DateFormat.getTimeInstance(dt, locale);
        else
            df = (dt == -1) ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale) :
                    DateFormat.getDateTimeInstance(dt, dt, locale);
        return df;
    }

    /**
     * Rewrite the fractional seconds after the first '.' as exactly three digits (milliseconds).
     */
    private static String toMillisFraction(String str) {
        int dot = str.indexOf('.');
        int end = dot + 1;
        while (end < str.length() && Character.isDigit(str.charAt(end)))
            end++;
        if (end == dot + 1)
            return str;
        String frac = (str.substring(dot + 1, end) + "000").substring(0, 3);
        return str.substring(0, dot + 1) + frac + str.substring(end);
    }
}
