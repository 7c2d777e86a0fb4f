package net.evsavo.util;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.evsavo.env.MyParsePosition;
import net.evsavo.env.PatternConverter;
import net.evsavo.env.Checks;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.log4j.Logger;

/**
 * Converts between text and typed values (numbers, dates) based on a class name and a format.
 */
public class StringTagFormatter {
    private static Logger LOGGER = Logger.getLogger(StringTagFormatter.class);

    private static String currencyPattern = null;
    private static String numberPattern = null;
    private static String percentPattern = null;

    /**
     * When set, dataToRaw returns decimal text as BigDecimal instead of Double.
     */
    private static boolean useDecimal = false;

	static {
        // optional global patterns for currency, number and percent formatting.
        String s = EvsavoReports.getProperty("format.currency");
        // These are read once, when the class loads, and only rawToText uses them.
        if (s != null && s.length() > 0)
            currencyPattern = s;
        s = EvsavoReports.getProperty("format.number");
        if (s != null && s.length() > 0)
            numberPattern = s;
        s = EvsavoReports.getProperty("format.percent");
        if (s != null && s.length() > 0)
            percentPattern = s;
        useDecimal = EvsavoWrapper.getBooleanProperty("use.decimal");
        if (LOGGER.isInfoEnabled())
            LOGGER.info("use.decimal = " + useDecimal);
    }

    /**
     * Convert a string to it's more specific data type (Date, int, double, etc..) based on the class name.
     * @param data The text to convert from.
     * @param className The class name (DATE, NUMBER, CURRENCY...) the data represents. If null the data is
     * returned unchanged.
     * @param format The format (in the appropriate Abstract Base Labels format style).
     * The exception is number, which uses the java number format style.
     * "" for default.
     * @param locale The right locale.
     * @return A wrapper around the raw data, i.e. Data will be a double, long, Date, etc.. depending on what class
     * name specifies.
     */
    public static Object dataToRaw(String data, String className, String format, Locale locale) {
        // Empty text gives null for every class name.
        if (data == null || data.length() == 0)
            return null;

        if (className == null)
            return data;
        // Class names are matched case-insensitively here, unlike in rawToText.
        className = className.toUpperCase();

        // these class names pass the data through unchanged.
        if (className.length() == 0 || className.equals("BITMAP") || className.equals("TEMPLATE")  || className.equals("PDF")
                || className.equals("TXT") || className.equals("HTML"))
            return data;
        if (className.equals("STRING"))
            return data;

        // if the 1st character is # we make sure it is none of the #VALUE!, etc. errors before trying to parse it.
        if (data.charAt(0) == '#') {
            // Text equal to one of SimpleEvaluator.INVALID_RESULT_STRINGS is returned as text
            // instead of being parsed.
            for (int i = 0; i < SimpleEvaluator.INVALID_RESULT_STRINGS.length; i++) {
                if (data.equals(SimpleEvaluator.INVALID_RESULT_STRINGS[i]))
                    return data;
            }
        }

        NumberFormat nf = null;
        if (className.equals("NUMBER"))
            nf = NumberFormat.getNumberInstance(locale);
        else if (className.equals("CURRENCY"))
            nf = NumberFormat.getCurrencyInstance(locale);
        else if (className.equals("PERCENT"))
            nf = NumberFormat.getPercentInstance(locale);
        if (nf != null) {
            // format must not be null for the number and date classes; "" keeps the locale
            // default. The pattern is applied as given, not converted as in rawToText, and it only
            // matters for text that Long, Double or BigDecimal cannot read directly.
            if (nf instanceof DecimalFormat && format.length() > 0)
                ((DecimalFormat)nf).applyPattern(format);

            // if no decimal, try a Long or Integer first
            if (data.indexOf('.') == -1) {
                // Text without a '.' that fits in an int becomes Integer, and larger values become
                // Long, so "12" gives Integer 12.
                try {
                    // the non-decimal === integer classification is the best we can do.
                    Long dbl = Long.valueOf(data);
                    if (dbl > Integer.MIN_VALUE && Integer.MAX_VALUE > dbl)
                        return new Integer(dbl.intValue());
                    else
                        return dbl;
                }
                catch (NumberFormatException e) {
                }
            }

            // Plain Java syntax is tried before the locale format, so "1234.5" never depends on
            // the locale's decimal separator.
            try {
                if (useDecimal)
                    return new BigDecimal(data);
                else
                    return Double.valueOf(data);
            }
            catch (NumberFormatException e2) {
            }

            // The locale format handles grouping, currency symbols and percent signs, e.g. "1,234"
            // in an English locale gives 1234.
            MyParsePosition parsePosition = new MyParsePosition(0);
            Number n = nf.parse(data, parsePosition);
            if (parsePosition.isError(data))
                throw new NumberFormatException("Could not parse: " + data);

            return n;
        }

        // if we got here, we are a date, time or date and time.
        int dateFormat = -1;
        if (format.equals("SHORT"))
            dateFormat = DateFormat.SHORT;
        else if (format.equals("MEDIUM"))
            dateFormat = DateFormat.MEDIUM;
        else if (format.equals("LONG"))
            dateFormat = DateFormat.LONG;
        else if (format.equals("FULL"))
            dateFormat = DateFormat.FULL;

        // A format that is none of the four style names is applied as a SimpleDateFormat pattern
        // on top of the MEDIUM style.
        DateFormat df = dateFormat(dateFormat, className, locale);
        if (dateFormat == -1 && df instanceof SimpleDateFormat && format.length() > 0)
            ((SimpleDateFormat)df).applyPattern(format);

        // Text with both '-' and 'T' is treated as an ISO-style timestamp and is never read as
        // milliseconds.
        boolean format1 = data.indexOf('-') != -1 && data.indexOf('T') != -1;

        // it may be just the number of milliseconds since 1970.
        long secs = -1;
        // Digits with an optional leading '-' are read as milliseconds since 1970. -1 also marks
        // "not numeric", so the input "-1" is never taken as a count.
        try {
            if (!format1) {
                String trimmed = data.trim();
                if (trimmed.length() > 0) {
                    boolean isNumber = true;
                    for (int i = 0; i < trimmed.length(); i++) {
                        if (!Character.isDigit(trimmed.charAt(i))) {
                            if (i != 0 || trimmed.charAt(i) != '-') {
                                isNumber = false;
                                break;
                            }
                        }
                    }
                    if (isNumber)
                        secs = Long.parseLong(trimmed);
                }
            }
        } catch (NumberFormatException e) {
        }
        try {
            // Milliseconds become a Date only when no format was given; otherwise the format gets
            // the first try.
            if (secs != -1 && format.length() == 0)
                return new Date(secs);
        } catch (NumberFormatException e) {
        }

        // try the requested format first.
        MyParsePosition parsePosition = new MyParsePosition(0);
        Date d = df.parse(data, parsePosition);
        if (d != null && !parsePosition.isError(data))
            return d;

        if (format1) {
            // 2009-10-14T16:20:19.0005432
            // 2009-10-14T18:11
            // 2009-10-14T18:11:37.543
            String iso = data.trim();
            // A trailing Z, or an offset after the time, is dropped and not applied.
            // "2009-10-14T18:11:37-05:00" is parsed as "2009-10-14T18:11:37".
            if (iso.endsWith("Z"))
                iso = iso.substring(0, iso.length() - 1);
            else {
                // strip a time zone offset after the time.
                int pos = iso.indexOf('T');
                int mPos = iso.indexOf('-', pos);
                if (mPos != -1)
                    iso = iso.substring(0, mPos);
                else {
                    int pPos = iso.indexOf('+', pos);
                    if (pPos != -1)
                        iso = iso.substring(0, pPos);
                }
            }
            String dtFormat;
            // The pattern follows the text: a '.' means fractional seconds, and a single ':' means
            // no seconds.
            if (iso.indexOf('.') != -1) {
                iso = toMillisFraction(iso);
                dtFormat = "yyyy-MM-dd'T'HH:mm:ss.SS";
            }
            else if (iso.indexOf(':') == iso.lastIndexOf(':')) {
                Checks.trap();
                dtFormat = "yyyy-MM-dd'T'HH:mm";
            }
            else
                dtFormat = "yyyy-MM-dd'T'HH:mm:ss";

            parsePosition = new MyParsePosition(0);
            d = new SimpleDateFormat(dtFormat).parse(iso, parsePosition);
            if (!parsePosition.isError(iso))
                return d;
        }

        try {
            // Numeric text that no format accepted comes back as a Date of that millisecond count,
            // e.g. " 1000" gives new Date(1000).
            if (secs != -1)
                return new Date(secs);
        }
        catch (NumberFormatException e) {
        }

        // go through the standard styles of the class, from FULL to SHORT.
        df = dateFormat(DateFormat.FULL, className, locale);
        parsePosition = new MyParsePosition(0);
        d = df.parse(data, parsePosition);
        if (!parsePosition.isError(data))
            return d;
        df = dateFormat(DateFormat.LONG, className, locale);
        parsePosition = new MyParsePosition(0);
        d = df.parse(data, parsePosition);
        if (!parsePosition.isError(data))
            return d;
        df = dateFormat(DateFormat.MEDIUM, className, locale);
        parsePosition = new MyParsePosition(0);
        d = df.parse(data, parsePosition);
        if (!parsePosition.isError(data))
            return d;
        df = dateFormat(DateFormat.SHORT, className, locale);
        parsePosition = new MyParsePosition(0);
        d = df.parse(data, parsePosition);
        if (!parsePosition.isError(data))
            return d;

        // for date and time, also accept just a date.
        if (className.equals("BOTH")) {
            df = dateFormat(DateFormat.FULL, "DATE", locale);
            parsePosition = new MyParsePosition(0);
            d = df.parse(data, parsePosition);
            if (!parsePosition.isError(data))
                return d;
            df = dateFormat(DateFormat.LONG, "DATE", locale);
            parsePosition = new MyParsePosition(0);
            d = df.parse(data, parsePosition);
            if (!parsePosition.isError(data))
                return d;
            df = dateFormat(DateFormat.MEDIUM, "DATE", locale);
            parsePosition = new MyParsePosition(0);
            d = df.parse(data, parsePosition);
            if (!parsePosition.isError(data))
                return d;
            df = dateFormat(DateFormat.SHORT, "DATE", locale);
            parsePosition = new MyParsePosition(0);
            d = df.parse(data, parsePosition);
            if (!parsePosition.isError(data))
                return d;
        }

        // fall back on the ISO year-month-day forms.
        parsePosition = new MyParsePosition(0);
        d = new SimpleDateFormat("yyyy-MM-dd").parse(data, parsePosition);
        if (!parsePosition.isError(data))
            return d;
        parsePosition = new MyParsePosition(0);
        d = new SimpleDateFormat("yyyy-MM").parse(data, parsePosition);
        if (!parsePosition.isError(data))
            return d;
        parsePosition = new MyParsePosition(0);
        d = new SimpleDateFormat("yyyy").parse(data, parsePosition);
        if (!parsePosition.isError(data))
            return d;

        // Every attempt failed; NumberFormatException is thrown for dates as well as numbers.
        throw new NumberFormatException("Could not parse: " + data);
    }

    /**
     * Convert a generic data type (Date, int, double, etc..) to a display string.
     * @param rawData The raw data variable.
     * @param className The class name we should use to format this item.
     * If the class name is "CLASS-format", the text after the first '-' is used as the format.
     * @param locale The right locale.
     * @return A string representing the data.
     */
    public static String rawToText(Object rawData, String className, Locale locale) {
        // Splits at the first '-', so "NUMBER-#,##0.00" gives class "NUMBER" and format
        // "#,##0.00". className must not be null.
        int pos = className.indexOf('-');
        if (pos == -1)
            return rawToText(rawData, className, "", locale);
        else
            return rawToText(rawData, className.substring(0, pos), className.substring(pos + 1), locale);
    }

    /**
     * Convert a generic data type (Date, int, double, etc..) to a display string.
     * @param data The raw data variable.
     * @param className The class name (DATE, NUMBER, CURRENCY...) the data represents. "" returns the data as text.
     * @param format The format (in the appropriate Abstract Base Labels format style).
     * "" for default.
     *  @param locale The right locale.
     * @return A string representing the data.
     */
    public static String rawToText(Object data, String className, String format, Locale locale) {
        if (data == null)
            return null;
        // An empty string formats to null, as null data does.
        if (data instanceof String && ((String)data).length() == 0)
            return null;

        // Class names are compared as given here, so they must already be upper case. An
        // unrecognised one falls through to date and time formatting.
        if (className.length() == 0 || className.equals("BITMAP"))
            return data.toString();

        NumberFormat nf = null;
        boolean isCurrency = false;
        boolean isPercent = false;
        if (className.equals("NUMBER"))
            nf = NumberFormat.getNumberInstance(locale);
        else if (className.equals("CURRENCY")) {
            nf = NumberFormat.getCurrencyInstance(locale);
            isCurrency = true;
        }
        else if (className.equals("PERCENT")) {
            nf = NumberFormat.getPercentInstance(locale);
            isPercent = true;
        }
        if (nf != null) {
            // The global pattern is applied first, and a per-call format replaces it; only the
            // per-call one goes through PatternConverter.
            if (isCurrency && currencyPattern != null)
                ((DecimalFormat)nf).applyPattern(currencyPattern);
            else if (isPercent && percentPattern != null)
                ((DecimalFormat)nf).applyPattern(percentPattern);
            else if (!isCurrency && !isPercent && numberPattern != null)
                ((DecimalFormat)nf).applyPattern(numberPattern);

            if (nf instanceof DecimalFormat && format.length() > 0)
                ((DecimalFormat)nf).applyPattern(PatternConverter.toJavaPattern(format));
            // Formatting goes through double, so Long or BigDecimal values beyond double precision
            // are rounded. Data that is not a Number must be numeric text.
            if (data instanceof Number)
                return nf.format(((Number)data).doubleValue());
            else
                return nf.format(Double.parseDouble(data.toString()));
        }

        // if we got here, we are a date, time or date and time.
        int dateFormat = -1;
        if (format.equals("SHORT"))
            dateFormat = DateFormat.SHORT;
        else if (format.equals("MEDIUM"))
            dateFormat = DateFormat.MEDIUM;
        else if (format.equals("LONG"))
            dateFormat = DateFormat.LONG;
        else if (format.equals("FULL"))
            dateFormat = DateFormat.FULL;

        DateFormat df = dateFormat(dateFormat, className, locale);
        if (dateFormat == -1 && df instanceof SimpleDateFormat && format.length() > 0)
            ((SimpleDateFormat)df).applyPattern(PatternConverter.toJavaPattern(format));
        // Anything that is not a date must be a millisecond count in text, or Long.parseLong
        // throws.
        if (data instanceof Date || EvsavoWrapper.isDateInstance(data))
            return df.format((Date)EvsavoWrapper.unbox(data));
        else
            return df.format(new Date(Long.parseLong(data.toString())));
    }

    /**
     * -1 selects MEDIUM. Any class other than DATE or TIME, such as BOTH, gets a date-and-time
     * format.
     */
    private static DateFormat dateFormat(int dateFormat, String className, Locale locale) {
        DateFormat df;
        if (className.equals("DATE") )
            df = dateFormat == -1? DateFormat.getDateInstance(DateFormat.MEDIUM, locale): DateFormat.getDateInstance(dateFormat, locale);
        else if (className.equals("TIME"))
            df = dateFormat == -1? DateFormat.getTimeInstance(DateFormat.MEDIUM, locale): DateFormat.getTimeInstance(dateFormat, locale);
        else
            df = dateFormat == -1? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale): DateFormat.getDateTimeInstance(dateFormat, dateFormat, locale);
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
