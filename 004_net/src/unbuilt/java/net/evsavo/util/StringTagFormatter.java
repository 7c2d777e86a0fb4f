package net.evsavo.util;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.evsavo.env.DebugTrap;
import net.evsavo.env.ParseCursor;
import net.evsavo.xmlreport.LocaleUtil;

/**
 * Class to handle date, numeric, etc. formats. That is, converting between these types and a string.
 *
 */
public class StringTagFormatter {
    /** Any currency format to use (overrides the locale).
     */
    private static String currencyPattern = null;

    /** Any number format to use (overrides the locale).
     */
    private static String numberPattern = null;

    /** Any percent format to use (overrides the locale).
     */
    private static String percentPattern = null;

    /** Reads any configured format overrides.
     */
    static
    {
        // get any default locale/format stuff
        String str = LocaleUtil.getProperty("format.currency");
        // Only non-empty properties override. They are read once when the class loads and apply to
        // every rawToText call in the process.
        if (str != null && str.length() > 0)
            currencyPattern = str;
        str = LocaleUtil.getProperty("format.number");
        if (str != null && str.length() > 0)
            numberPattern = str;
        str = LocaleUtil.getProperty("format.percent");
        if (str != null && str.length() > 0)
            percentPattern = str;
    }

    /** Convert the passed string tag into the a raw object based on the passed type. Text is returned
     *  as String, Number as a Long or Double and Dates as a Date object. This function is built to be forgiving -
     *  it first tries what we are told, then tries other formats and just gets more and more desperate.
     *
     * @param str The data.
     * @param type Type of data (NUMBER, CURRENCY, PERCENT, DATE, TIME, BOTH, ...)
     * @param format The format to use for the type.
     * @param locale Locale to use, if different than locale used by system.
     * @return Native java type (String, Long, Double, Date) containing data
     */
    public static Object dataToRaw(String str, String type, String format, Locale locale)
    {
        // Empty text gives null. A null type passes the text through. Types are matched
        // case-insensitively, and the listed non-data types stay text.
        if ((str == null) || (str.length() == 0))
            return null;
        if (type == null)
            return str;
        type = type.toUpperCase();
        if (type.length() == 0 || type.equals("BITMAP") || type.equals("TEMPLATE")
                || type.equals("PDF") || type.equals("TXT") || type.equals("HTML"))
            return str;

        // It is a number ?
        NumberFormat	numberFormat = null;
        // format is dereferenced for every numeric and date type, so callers pass "" rather than
        // null for no format.
        if (type.equals("NUMBER"))
            numberFormat = NumberFormat.getNumberInstance(locale);
        else if (type.equals("CURRENCY"))
            numberFormat = NumberFormat.getCurrencyInstance(locale);
        else if (type.equals("PERCENT"))
            numberFormat = NumberFormat.getPercentInstance(locale);

        if (numberFormat != null){
            if (numberFormat instanceof DecimalFormat && format.length() > 0)
                ((DecimalFormat)numberFormat).applyPattern(format);

            // If we can parse this string as a long, then let's return a long
            if (str.indexOf('.') == -1)
                {
                // Plain Java parsing comes first and ignores the locale. "42" gives a Long, "3.0"
                // or "1e3" a Double, and digit text too large for a long falls through to Double.
                try
                    {
                    return Long.valueOf(str);
                    }
                catch (NumberFormatException e)
                    {
                    // ignore and try something else
                    }
                }

            // can we parse it as a double ?
            try
                {
                return Double.valueOf(str);
                }
            catch (NumberFormatException nfe)
                {
                // Only locale-formatted text such as "1,234.5" or a currency string reaches the
                // NumberFormat. It is rejected when the cursor reports the parse incomplete.
                ParseCursor position = new ParseCursor(0);
                Number number = numberFormat.parse(str, position);

                if (position.isIncomplete(str))
                    throw new NumberFormatException("Could not parse: " + str);
                return number;
                }
            }

        //
        // No ? Then it is a date/time
        //
        int style = -1;
        // The four style names select locale styles. Any other non-empty format is applied as a
        // SimpleDateFormat pattern.
        if (format.equals("SHORT"))
            style = SimpleDateFormat.SHORT;
        else if (format.equals("MEDIUM"))
            style = SimpleDateFormat.MEDIUM;
        else if (format.equals("LONG"))
            style = SimpleDateFormat.LONG;
        else if (format.equals("FULL"))
            style = SimpleDateFormat.FULL;
        DateFormat df = getDateFormat(style, type, locale);
        if (style == -1 && df instanceof SimpleDateFormat && format.length() > 0)
            ((SimpleDateFormat)df).applyPattern(format);

        // See if we have a date/time field encoded as a ISO 8601 string
        boolean isIsoDateTime = str.indexOf('-') != -1 && str.indexOf('T') != -1;

        // see if we have a long as text. yes if not iso date/time and is a number.
        long timeInMills = -1;
        // A value containing both '-' and 'T' is treated as ISO 8601 and never as epoch
        // milliseconds. -1 doubles as "not a number", so the text "-1" is handled like non-numeric
        // text.
        try
            {
            if (!isIsoDateTime)
                timeInMills = Long.parseLong(str);
            }
        catch (NumberFormatException nfe)
            {
            // see if we have a number...
            }

        //
        // 1) Try parsing this string as a long and converting to date
        //
        try
            {
            // All-digit text is taken as epoch milliseconds only when no format was given.
            if (timeInMills != -1 && format.length() == 0)
                {
                return new Date(timeInMills);
                }
            }
        catch (NumberFormatException nfe)
            {
            // see if we have a date...
            }

        //
        // 2) Use our destination format
        //
        ParseCursor position = new ParseCursor(0);
        // The requested format must account for the whole string.
        Date dt = df.parse(str, position);
        if (dt != null && !position.isIncomplete(str))
            return dt;

        //
        // Date from ISO 8601
        //
        if (isIsoDateTime)
        {
            String toParse = str;

            // any time zone info is thrown away and ignored
            // normally a value is: yyyy-MM-dd'T'HH:mm:ss.ms0 or yyyy-MM-dd'T'HH:mm:ss.ms0+hh:mm

            int endOfDateTimeIndex = toParse.indexOf('+');

            // Everything from the first '+' on is dropped, so a "+hh:mm" offset is ignored and the
            // default time zone applies.
            DebugTrap.checkIf(endOfDateTimeIndex != -1);
            if (endOfDateTimeIndex != -1)
                toParse = toParse.substring(0,endOfDateTimeIndex);

            String isoFormatStr;
            // The pattern follows the text: a '.' means fractional seconds, and a single ':' means
            // no seconds.
            if (toParse.indexOf('.') != -1) {
                toParse = toMillisFraction(toParse);
                isoFormatStr = "yyyy-MM-dd'T'HH:mm:ss.SS";
            }
            else if (toParse.indexOf(':') == toParse.lastIndexOf(':')){
                DebugTrap.check();
                isoFormatStr = "yyyy-MM-dd'T'HH:mm";
            }
            else
                isoFormatStr = "yyyy-MM-dd'T'HH:mm:ss";

            position = new ParseCursor(0);
            // A plain SimpleDateFormat uses the default locale and time zone, not the passed
            // locale.
            DateFormat isoFormat = new SimpleDateFormat(isoFormatStr);
            dt = isoFormat.parse(toParse,position);

            if (!position.isIncomplete(toParse))
                return dt;
        }

        //
        // 3) Try parsing as the a long
        //
        try
            {
            // When a format was given and nothing matched, all-digit text comes back as a Date
            // of those milliseconds.
            if (timeInMills != -1)
                {
                    return new Date(timeInMills);
                }
            }
        catch (NumberFormatException nfe)
            {
            // see if we have another form of date...
            }

        //
        // 4) If nothing else try other than our destination format
        //
        // Try EXPANDED modes: both (to see if it matches)
        df = getDateFormat(DateFormat.FULL, type, locale);
        // Next, every style of the requested type is tried, longest first. Each must account for
        // the whole string.
        position = new ParseCursor(0);
        dt = df.parse(str, position);
        if (!position.isIncomplete(str))
            return dt;
        df = getDateFormat(DateFormat.LONG, type, locale);
        position = new ParseCursor(0);
        dt = df.parse(str, position);
        if (!position.isIncomplete(str))
            return dt;
        df = getDateFormat(DateFormat.MEDIUM, type, locale);
        position = new ParseCursor(0);
        dt = df.parse(str, position);
        if (!position.isIncomplete(str))
            return dt;
        df = getDateFormat(DateFormat.SHORT, type, locale);
        position = new ParseCursor(0);
        dt = df.parse(str, position);
        if (!position.isIncomplete(str))
            return dt;

        // BOTH also accepts a date with no time part.
        if (type.equals("BOTH")) {
            // Try expanded date to see if it matches
            df = getDateFormat(DateFormat.FULL, "DATE", locale);
            position = new ParseCursor(0);
            dt = df.parse(str, position);
            if (!position.isIncomplete(str))
                return dt;
            df = getDateFormat(DateFormat.LONG, "DATE", locale);
            position = new ParseCursor(0);
            dt = df.parse(str, position);
            if (!position.isIncomplete(str))
                return dt;
            df = getDateFormat(DateFormat.MEDIUM, "DATE", locale);
            position = new ParseCursor(0);
            dt = df.parse(str, position);
            if (!position.isIncomplete(str))
                return dt;
            df = getDateFormat(DateFormat.SHORT, "DATE", locale);
            position = new ParseCursor(0);
            dt = df.parse(str, position);
            if (!position.isIncomplete(str))
                return dt;
        }

        //
        // 5 Essentially, as a last resort, sanity check the day. Odds are if nothing else has
        //   matched at this point, the data is illegal. If we cannot match here, then it is
        //   probably better for the problem to surface to help solve it.
        position = new ParseCursor(0);
        // As a last resort, fixed year-first patterns are tried from most to least specific, in
        // the default locale.
        dt = new SimpleDateFormat("yyyy-MM-dd").parse(str, position);
        if (!position.isIncomplete(str))
            return dt;

        position = new ParseCursor(0);
        dt = new SimpleDateFormat("yyyy-MM").parse(str, position);
        if (!position.isIncomplete(str))
            return dt;

        position = new ParseCursor(0);
        dt = new SimpleDateFormat("yyyy").parse(str, position);
        if (!position.isIncomplete(str))
            return dt;

        // Date failures also throw NumberFormatException, so callers handle one exception type.
        throw new NumberFormatException("Could not parse: " + str);
    }

    /** Convert the passed raw object based on the passed type to a string text.
     *
     * @param type Type & format of data as one string, separated by '-' - "TEXT", "DATE-MEDIUM", "BITMAP", etc. This is a
     *      combination (same thing as passed to with the ordinary "dataToRaw" function) of type and format strings.
     * @param locale Locale to use, if different than locale used by system.
     * @return The text, or null if raw is null or an empty string.
     */
    public static String rawToText(Object raw, String type, Locale locale)
        {
        // Only the first '-' splits type from format, so a pattern may itself contain dashes:
        // "DATE-yyyy-MM-dd" gives type "DATE" and format "yyyy-MM-dd".
        int i = type.indexOf('-');
        if (i == -1)
            return rawToText(raw, type, "", locale);
        else
            return rawToText(raw, type.substring(0, i), type.substring(i+1), locale);
        }

    /** Convert the passed raw object based on the passed type to a string text.
     *
     * @param type Type of data (NUMBER, CURRENCY, PERCENT, DATE, TIME, ...)
     * @param format The format string.
     * @param locale Locale to use, if different than locale used by system.
     * @return The text, or null if raw is null or an empty string.
     */
    public static String rawToText(Object raw, String type, String format, Locale locale)
        {
        // A null or empty raw gives null. Unlike dataToRaw, type is matched case-sensitively here
        // and must not be null.
        if ( (raw == null) || (raw instanceof String && ((String)raw).length() == 0))
            return null;
        if (type.length() == 0 || type.equals("BITMAP"))
            return raw.toString();

        // It is a number ?
        NumberFormat nf = null;
        // A configured override replaces the locale pattern, and a non-empty format then replaces
        // both.
        if (type.equals("NUMBER"))
            {
            nf = NumberFormat.getNumberInstance(locale);
            if (numberPattern != null)
                ((DecimalFormat)nf).applyPattern(numberPattern);
            }
        else if (type.equals("CURRENCY"))
            {
            nf = NumberFormat.getCurrencyInstance(locale);
            if (currencyPattern != null)
                ((DecimalFormat)nf).applyPattern(currencyPattern);
            }
        else if (type.equals("PERCENT"))
            {
            nf = NumberFormat.getPercentInstance(locale);
            if (percentPattern != null)
                ((DecimalFormat)nf).applyPattern(percentPattern);
            }
        if (nf != null)
            {
            if (nf instanceof DecimalFormat && format.length() > 0)
                ((DecimalFormat)nf).applyPattern(format);
            // Numbers are formatted through double, so longs above 2^53 lose low digits. A
            // non-Number raw must be numeric text, or Double.parseDouble throws
            // NumberFormatException.
            if (raw instanceof java.lang.Number)
                return nf.format(((Number)raw).doubleValue());
            else
                return nf.format(Double.parseDouble(raw.toString()));
            }

        int style = -1;
        if (format.equals("SHORT"))
            style = DateFormat.SHORT;
        else if (format.equals("MEDIUM"))
            style = DateFormat.MEDIUM;
        else if (format.equals("LONG"))
            style = DateFormat.LONG;
        else if (format.equals("FULL"))
            style = DateFormat.FULL;
        DateFormat tf = getDateFormat(style, type, locale);
        if (style == -1 && tf instanceof SimpleDateFormat && format.length() > 0)
            ((SimpleDateFormat)tf).applyPattern(format);

        // Anything that is not a Date must be epoch milliseconds as text, or Long.parseLong throws
        // NumberFormatException.
        if (raw instanceof java.util.Date)
            return tf.format((Date)raw);
        else
            return tf.format(new Date(Long.parseLong(raw.toString())));
        }

    /** Get the DateFormat for the passed style and type. A style of -1 uses the medium style.
     */
    private static DateFormat getDateFormat(int style, String type, Locale locale)
        {
        // Any type other than DATE or TIME, including BOTH, gets a date-time format with the same
        // style for both parts.
        if (type.equals("DATE"))
            return (style == -1) ? DateFormat.getDateInstance(DateFormat.MEDIUM, locale) : DateFormat.getDateInstance(style, locale);
        else if (type.equals("TIME"))
            return (style == -1) ? DateFormat.getTimeInstance(DateFormat.MEDIUM, locale) : DateFormat.getTimeInstance(style, locale);
        else
            return (style == -1) ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale) : DateFormat.getDateTimeInstance(style, style, locale);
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
