package net.evsavo.util;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.evsavo.env.MyParsePosition;
import net.evsavo.env.TraceException;
import net.evsavo.xmlreport.ReportLocale;

/**
 * Converts a string to it's raw data type and visa-versa.
 */
public class StringTagFormatter {
    private static String currencyPattern = null;
    private static String numberPattern = null;
    private static String percentPattern = null;

    static {
        // Only a non-empty property replaces the locale's default pattern; a missing or empty one
        // leaves the field null.
        String str = ReportLocale.getProperty("format.currency");
        if (str != null && str.length() > 0)
            currencyPattern = str;

        str = ReportLocale.getProperty("format.number");
        if (str != null && str.length() > 0)
            numberPattern = str;

        str = ReportLocale.getProperty("format.percent");
        if (str != null && str.length() > 0)
            percentPattern = str;
    }

    /**
     * Bitmap, Template, PDF, TXT (Tabbed TXT) and HTML are not converted - the data is returned as-is.
     * Converts a string to its raw value. The raw types could be String, Number, DateTime, etc.
     *
     * @param txt    the text to convert
     * @param origst the data type of the text, valid values are "NUMBER", "CURRENCY", "PERCENT",
     *               "DATE", "TEXT", "BITMAP", "TEMPLATE", "PDF", "TXT", "HTML" or "BOTH", where
     *               "DATE" is a DateTime w/o a time, "TIME" is a DateTime w/o a date, "BOTH" is a
     *               DateTime w/a data and time and a null value defaults to "TEXT".
     * @return the raw data (the data type matching the return type of the function).
     */
    public static Object dataToRaw(String txt, String origst, String pattern, Locale locale) {
        if (txt == null || txt.length() == 0)
            return null;
        if (origst == null)
            return txt;

        // Types are matched case-insensitively here, while rawToText compares its type exactly as
        // given.
        String st = origst.toUpperCase();
        if (st.length() == 0 || st.equals("TEXT") || st.equals("BITMAP") || st.equals("TEMPLATE") ||
                st.equals("PDF") || st.equals("TXT") || st.equals("HTML"))
            return txt;

        // figure out formatter (only for number types)
        NumberFormat nf = null;
        if (st.equals("NUMBER"))
            nf = NumberFormat.getNumberInstance(locale);
        else if (st.equals("CURRENCY"))
            nf = NumberFormat.getCurrencyInstance(locale);
        else if (st.equals("PERCENT"))
            nf = NumberFormat.getPercentInstance(locale);

        // Text without a '.' becomes a Long, otherwise a Double; only text that both reject, such
        // as "1,234" or "$5", reaches the locale format below, so a caller's pattern only affects
        // that last attempt.
        if (nf != null) {
            // if a pattern, use it
            if ((nf instanceof DecimalFormat) && (pattern.length() > 0))
                ((DecimalFormat) nf).applyPattern(pattern);

            // try pure integers first
            if (txt.indexOf('.') == -1) {
                try {
                    return Long.valueOf(txt);
                }
                catch (NumberFormatException e2) {
                    // expected if not an integer
                }
            }

            try {
                return Double.valueOf(txt);
            }
            catch (NumberFormatException e2) {
                // might still be OK
            }

            // fall back to the locale number format
            MyParsePosition pp = new MyParsePosition(0);
            // For PERCENT, "12" comes back as 12 from Long.valueOf, while "12%" reaches the
            // percent format and comes back as 0.12.
            Number n = nf.parse(txt, pp);
            if (pp.isError(txt)) {
                throw new NumberFormatException("Could not parse: " + txt);
            }
            return n;
        }

        // the following code is for dates, times and date/time combos
        int defstyle = -1;
        // Only these four exact, case-sensitive names select a style; any other non-empty pattern
        // is applied as a SimpleDateFormat pattern.
        if (pattern.equals("SHORT"))
            defstyle = DateFormat.SHORT;
        else if (pattern.equals("MEDIUM"))
            defstyle = DateFormat.MEDIUM;
        else if (pattern.equals("LONG"))
            defstyle = DateFormat.LONG;
        else if (pattern.equals("FULL"))
            defstyle = DateFormat.FULL;
        DateFormat df = createFormat(defstyle, st, locale);
        if ((defstyle == -1) && (df instanceof SimpleDateFormat) && (pattern.length() > 0))
            ((SimpleDateFormat) df).applyPattern(pattern);

        // is it a "canonical" format date/time?
        boolean isCanon = (txt.indexOf('-') != -1) && (txt.indexOf('T') != -1);

        // -1 means "not all digits", so the input "-1" itself is never read as milliseconds and
        // falls through to the other parsers.
        long milli = -1;
        // is it all digits (a long)?
        try {
            String txt2 = txt.trim();
            if (!isCanon && txt2.length() > 0) {
                boolean allDig = true;
                // TODO: deal with locale
                for (int i = 0; i < txt2.length(); i++) {
                    if (!Character.isDigit(txt2.charAt(i))) {
                        // A leading minus is allowed so times before the epoch can be given as
                        // negative milliseconds; a lone "-" fails Long.parseLong and leaves milli
                        // at -1.
                        if ((i == 0) && (txt2.charAt(i) == '-'))
                            continue;
                        allDig = false;
                        break;
                    }
                }
                if (allDig) {
                    milli = Long.parseLong(txt2);
                }
            }
        }
        catch (NumberFormatException e) {
            // oh well, milli will == -1.
        }

        // Plain milliseconds win only when no pattern was given; with a pattern, the digits are
        // first tried against that pattern.
        try {
            // can we format as a long?
            if ((milli != -1) && (pattern.length() == 0))
                return new java.util.Date(milli);
        }
        catch (NumberFormatException e) {
            // expected unless long
        }

        {
            // try parsing with the requested format
            MyParsePosition pp = new MyParsePosition(0);
            java.util.Date dt1 = df.parse(txt, pp);
            if ((dt1 != null) && !pp.isError(txt)) {
                return dt1;
            }
        }

        // Canonical text is any that has both '-' and 'T'; the zone suffix is cut off, and the
        // rest is parsed with the default time zone.
        if (isCanon) {
            // {CCYY}-{MM}-{DD}T{hh}:{mm}:{ss}(.{sss})(Z|(+|-){hh}:{mm})
            String txt2 = txt.trim();
            int inc = -1;
            if (txt2.endsWith("Z")) {
                txt2 = txt2.substring(0, txt2.length() - 1);
            }
            else {
                // Searching from the 'T' skips the date's own hyphens, so only a zone sign after
                // the time is cut, e.g. "T10:30:00-05:00" keeps "T10:30:00".
                int targ = txt2.indexOf('T');
                if ((inc = txt2.indexOf('-', targ)) != -1) {
                    txt2 = txt2.substring(0, inc);
                }
                else if ((inc = txt2.indexOf('+', targ)) != -1) {
                    txt2 = txt2.substring(0, inc);
                }
            }
            String dat2;
            // The pattern is picked by shape: a '.' means fractional seconds, and a single ':'
            // means there are no seconds.
            if (txt2.indexOf('.') != -1) {
                txt2 = toMillisFraction(txt2);
                dat2 = "yyyy-MM-dd'T'HH:mm:ss.SS";
            }
            else if (txt2.indexOf(':') == txt2.lastIndexOf(':')) {
                TraceException.trace();
                dat2 = "yyyy-MM-dd'T'HH:mm";
            }
            else {
                dat2 = "yyyy-MM-dd'T'HH:mm:ss";
            }
            MyParsePosition pp = new MyParsePosition(0);
            java.util.Date dt1 = (new SimpleDateFormat(dat2)).parse(txt2, pp);
            if (!pp.isError(txt2)) {
                return dt1;
            }
        }

        // Reached only when a pattern was given and the digits did not match it; the digits are
        // read as milliseconds.
        try {
            // all digits - return the date of those milliseconds
            if (milli != -1)
                return new Date(milli);
        }
        catch (NumberFormatException e) {
            // expected unless long
        }

        // TODO: deal with locale
        df = createFormat(DateFormat.FULL, st, locale);
        // Fallbacks go from the most to the least verbose locale style, and the first that parses
        // wins.
        MyParsePosition pp = new MyParsePosition(0);
        java.util.Date dt = df.parse(txt, pp);
        if (!pp.isError(txt)) {
            return dt;
        }

        df = createFormat(DateFormat.LONG, st, locale);
        pp = new MyParsePosition(0);
        dt = df.parse(txt, pp);
        if (!pp.isError(txt)) {
            return dt;
        }

        df = createFormat(DateFormat.MEDIUM, st, locale);
        pp = new MyParsePosition(0);
        dt = df.parse(txt, pp);
        if (!pp.isError(txt)) {
            return dt;
        }

        df = createFormat(DateFormat.SHORT, st, locale);
        pp = new MyParsePosition(0);
        dt = df.parse(txt, pp);
        if (!pp.isError(txt)) {
            return dt;
        }

        // try assuming it is a BOTH and only a date is being seen.
        if (st.equals("BOTH")) {
            // A BOTH value that holds only a date is retried with date-only styles.
            df = createFormat(DateFormat.FULL, "DATE", locale);
            pp = new MyParsePosition(0);
            dt = df.parse(txt, pp);
            if (!pp.isError(txt)) {
                return dt;
            }

            df = createFormat(DateFormat.LONG, "DATE", locale);
            pp = new MyParsePosition(0);
            dt = df.parse(txt, pp);
            if (!pp.isError(txt)) {
                return dt;
            }

            df = createFormat(DateFormat.MEDIUM, "DATE", locale);
            pp = new MyParsePosition(0);
            dt = df.parse(txt, pp);
            if (!pp.isError(txt)) {
                return dt;
            }

            df = createFormat(DateFormat.SHORT, "DATE", locale);
            pp = new MyParsePosition(0);
            dt = df.parse(txt, pp);
            if (!pp.isError(txt)) {
                return dt;
            }
        }

        // is someone doing yyyy-MM-dd, yyyy-MM or a year?
        pp = new MyParsePosition(0);
        // These last forms use the default locale rather than the one passed in, and go from most
        // to least specific.
        df = new SimpleDateFormat("yyyy-MM-dd");
        dt = df.parse(txt, pp);
        if (!pp.isError(txt)) {
            return dt;
        }

        pp = new MyParsePosition(0);
        df = new SimpleDateFormat("yyyy-MM");
        dt = df.parse(txt, pp);
        if (!pp.isError(txt)) {
            return dt;
        }

        pp = new MyParsePosition(0);
        df = new SimpleDateFormat("yyyy");
        dt = df.parse(txt, pp);
        if (!pp.isError(txt)) {
            return dt;
        }

        // Date failures raise NumberFormatException too, so callers catch a single type for every
        // kind of bad input.
        throw new NumberFormatException("Could not parse: " + txt);
    }

    /**
     * Converts a raw value (String, Number, DateTime, etc.) to it's text version. The data type
     * may be followed by a '-' and a pattern.
     *
     * @param rw the value to convert to text (see dataToRaw for valid types).
     * @param st the data type of the text, valid values are "NUMBER", "CURRENCY", "PERCENT",
     *           "DATE", "TEXT" or "BITMAP", where "DATE" is a DateTime w/o a time, "TIME" is a
     *           DateTime w/o a date, "BOTH" is a DateTime w/a data and time and a null value
     *           defaults to "TEXT".
     * @return the text for the value.
     */
    public static String rawToText(Object rw, String st, Locale locale) {
        // Only the first '-' splits, so the pattern may hold more dashes, e.g. "DATE-yyyy-MM-dd"
        // gives type "DATE" and pattern "yyyy-MM-dd".
        int dash = st.indexOf('-');
        if (dash == -1)
            return rawToText(rw, st, "", locale);
        return rawToText(rw, st.substring(0, dash), st.substring(dash + 1), locale);
    }

    /**
     * Converts a raw value (String, Number, DateTime, etc.) to it's text version.
     *
     * @param rw the value to convert to text (see dataToRaw for valid types).
     * @param st the data type of the text, valid values are "NUMBER", "CURRENCY", "PERCENT",
     *           "DATE", "TEXT" or "BITMAP", where "DATE" is a DateTime w/o a time, "TIME" is a
     *           DateTime w/o a date, "BOTH" is a DateTime w/a data and time and a null value
     *           defaults to "TEXT".
     * @return the text for the value.
     */
    public static String rawToText(Object rw, String st, String pattern, Locale locale) {
        // null and an empty String both give null.
        if (rw == null)
            return null;
        if ((rw instanceof String) && (((String) rw).length() == 0))
            return null;
        if ((st.length() == 0) || st.equals("TEXT") || st.equals("BITMAP"))
            return rw.toString();

        // figure out formatter (only for number types)
        NumberFormat nf = null;
        // Configured property patterns go on first, and a caller's pattern replaces them below.
        if (st.equals("NUMBER")) {
            nf = NumberFormat.getNumberInstance(locale);
            if (numberPattern != null)
                ((DecimalFormat) nf).applyPattern(numberPattern);
        }
        else if (st.equals("CURRENCY")) {
            nf = NumberFormat.getCurrencyInstance(locale);
            if (currencyPattern != null) {
                ((DecimalFormat) nf).applyPattern(currencyPattern);
            }
        }
        else if (st.equals("PERCENT")) {
            nf = NumberFormat.getPercentInstance(locale);
            if (percentPattern != null)
                ((DecimalFormat) nf).applyPattern(percentPattern);
        }

        if (nf != null) {
            // if a pattern, use it
            if ((nf instanceof DecimalFormat) && (pattern.length() > 0))
                ((DecimalFormat) nf).applyPattern(pattern);

            // Formatting goes through double; any other value must have text that
            // Double.parseDouble accepts, or NumberFormatException is thrown.
            if (rw instanceof Number)
                return nf.format(((Number) rw).doubleValue());
            return nf.format(Double.parseDouble(rw.toString()));
        }

        // the following code is for dates, times and date/time combos
        int defstyle = -1;
        if (pattern.equals("SHORT"))
            defstyle = DateFormat.SHORT;
        else if (pattern.equals("MEDIUM"))
            defstyle = DateFormat.MEDIUM;
        else if (pattern.equals("LONG"))
            defstyle = DateFormat.LONG;
        else if (pattern.equals("FULL"))
            defstyle = DateFormat.FULL;
        DateFormat df = createFormat(defstyle, st, locale);
        if ((defstyle == -1) && (df instanceof SimpleDateFormat) && (pattern.length() > 0))
            ((SimpleDateFormat) df).applyPattern(pattern);

        // A value that is not a Date is read from its text as epoch milliseconds.
        if (rw instanceof java.util.Date)    // what about SQL dates?
            return df.format((java.util.Date) rw);
        return df.format(new Date(Long.parseLong(rw.toString())));
    }

    /**
     * defstyle -1 means no style was named and falls back to MEDIUM; every type other than DATE or
     * TIME, BOTH included, gets a date-and-time format with one style for both parts.
     */
    private static DateFormat createFormat(int defstyle, String st, Locale locale) {
        DateFormat df = null;
        if (st.equals("DATE")) {
            if (defstyle == -1)
                defstyle = DateFormat.MEDIUM;
            df = DateFormat.getDateInstance(defstyle, locale);
        }
        else if (st.equals("TIME")) {
            if (defstyle == -1)
                defstyle = DateFormat.MEDIUM;
            df = DateFormat.getTimeInstance(defstyle, locale);
        }
        else {
            if (defstyle == -1)
                defstyle = DateFormat.MEDIUM;
            df = DateFormat.getDateTimeInstance(defstyle, defstyle, locale);
        }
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
