package net.evsavo.util.datetime;

import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import net.evsavo.env.Checks;
import net.evsavo.env.DataSourceException;
import org.apache.log4j.Logger;
import net.evsavo.util.TextUtils;
import net.evsavo.util.number.NumberUtil;

/**
 * This holds the logic to see if a data source field contains a date or not,
 * and how to format it into text.
 *
 */
public class DateTextConverter {

    /**
     * Keyed by the raw format plus the locale, as "format|locale". Entries are added and never
     * removed.
     */
    private static HashMap<String, DateTimeFormatter> formatCache = new HashMap<>();

    private static Logger log = Logger.getLogger(DateTextConverter.class) ;

    /**
     * Parse a date, using the pattern and locale, but if that fails, fall back to parsing it as a number
     * or with the default pattern.
     *
     * @param strDate the string to parse
     * @param pattern the pattern to use to parse it
     * @param loc the locale to use
     * @return the date
     * @throws DataSourceException we were unable to.
     */
    public static DateTimeValue parseDate(String strDate, String pattern, Locale loc) throws DataSourceException {
        // A null from tryParseDate becomes an exception here, after every fallback has been tried.
        DateTimeValue datetime = tryParseDate(strDate, pattern, loc);

        if (datetime != null) {
            return datetime;
        }

        //throw error
        throw new DataSourceException("Could not convert the data '" + strDate + "' to a date using the pattern " +
                pattern + "." + (loc == null ? "" : " Locale: " + loc), DataSourceException.INVALID_SELECT);
    }

    /**
     * Try to parse a date, using the pattern and locale, but if that fails, fall back to parsing it as a number
     * or with the default pattern.
     *
     * @param strDate the string to parse
     * @param pattern the pattern to use to parse it
     * @param loc the locale to use
     * @return the date, or null if it could not be parsed.
     * @throws DataSourceException if a parser throws it.
     */
    public static DateTimeValue tryParseDate(String strDate, String pattern, Locale loc) throws DataSourceException {

        // Any exception from the pattern parse is logged and dropped, so the number and
        // default-pattern attempts still run.
        try {
            // an empty pattern or Excel's "General" pattern is not used for parsing.
            if ((TextUtils.isNullOrEmpty(pattern) == false) && (!"General".equals(pattern))) {

                DateTimeValue wdt = DateTimeValue.parseWithPattern(strDate, pattern, null);
                if (wdt != null)
                    return wdt;
            }
        } catch (Exception e) {
            log.warn("Failed to parse date " + strDate + " using pattern " + pattern);
            // ignored
        }

        // the value may be a number, which is read as milliseconds
        if (NumberUtil.isNumeric(strDate)) {
            Checks.trap();
            // Numbers are tried before the default pattern, so an all-digit string is read as
            // epoch milliseconds. For example, "12345" gives 12.345 seconds after
            // 1970-01-01T00:00Z. longValue drops any fraction.
            Number val = NumberUtil.parseLocalized(strDate, loc);
            if (val != null) {
                Checks.trap();
                return new DateTimeValue(new Date(val.longValue()));
            }
        }


        // try the default pattern
        DateTimeValue datetime = DateTimeValue.parseAuto(strDate);
        if (datetime != null)
            return datetime;

        return null;
    }

    /**
     * Format a number into text, based on the date format string and locale given
     *
     * @param format date format string
     * @param num   value to format as date text
     * @param loc   locale
     * @return text value of the date
     */
    public static String formatNumber(String format, Number num, Locale loc) {
        // This is a day count: 3,650,000 days / 365 ≈ 10,000 years. longValue truncates, so
        // 3650000.9 still passes this check.
        if (num.longValue() > 3650000) {
            // if over ~ year 10,000 don't even try
            return "#NUM!";
        }

        DateTimeValue date = DateTimeValue.fromExcelDate(num.doubleValue(), true);
        return formatDate(format, date, loc);
    }


    /**
     * Format a date into text, based on the date format string and locale given
     *
     * @param format date format string
     * @param date   value to format as date text
     * @param loc    locale
     * @return text value of the date
     */
    public static String formatDate(String format, DateTimeValue date, Locale loc) {
        // The key uses the format before its brackets are stripped. loc must not be null, because
        // toString is called on it.
        String key = format + '|' + loc.toString();
        DateTimeFormatter dtf;
        if (formatCache.containsKey(key)) {
            dtf = formatCache.get(key) ;
        } else {
            format = stripBrackets(format);
            String strFormat = toJavaPattern(format);
            dtf = DateTimeFormatter.ofPattern(strFormat, loc);
            formatCache.put(key, dtf);
        }

        String strDate = dtf.format(date.toZonedDateTime());
        strDate = strDate.replace("\\", "");
        // An underscore and the one character after it become a single space, e.g. "5_)" gives "5
        // ".
        strDate = strDate.replaceAll("_.{1}", " ");
        // The 'a' field prints upper-case AM or PM. A lower-case am/pm in the format lowers the
        // first AM, or failing that the first PM, e.g. "3:05 PM" becomes "3:05 pm". Other marker
        // text is left as printed.
        if (format.contains("am/pm")) {
            int index = strDate.indexOf("AM");
            if (index != -1) {
                strDate = strDate.substring(0, index) + "am" + strDate.substring(index + 2);
            } else {
                index = strDate.indexOf("PM");
                if (index != -1) {
                    strDate = strDate.substring(0, index) + "pm" + strDate.substring(index + 2);
                }
            }
        }

        return strDate;
    }

    /**
     * Convert an Excel style date pattern into a java DateTimeFormatter pattern.
     *
     * @param format the Excel style date pattern.
     * @return the java pattern.
     */
    public static String toJavaPattern(String format) {
        //assert that we're not misinterpreting date and minutes
        Checks.trap(format.contains("nn"));
        Checks.trap(format.contains("tt"));

        // day of week names
        format = format.replaceAll("dddd", "EEEE").replaceAll("ddd", "EEE");

        // All four Excel forms become Java's single 'a' field.
        boolean hasAmPm = format.contains("AM/PM") || format.contains("am/pm") ||
                format.contains("A/P") || format.contains("a/p");
        if (hasAmPm) {
            // The placeholder keeps an inserted 'a' from joining a later match, e.g. "AM/PM/p"
            // must give "a/p", not "a".
            format = format.replaceAll("AM/PM", "^&%").
                    replaceAll("am/pm", "^&%").
                    replaceAll("A/P", "^&%").
                    replaceAll("a/p", "^&%");
            format = format.replace("^&%", "a");
        }

        //in java minutes are 'm' and months are 'M', convert to java
        int numHour = 0;
        int numMinOrMonth = 0;
        int numSec = 0;
        int offsetM = -1;
        // Characters are only swapped in place, so the length and indexes stay fixed during the
        // scan.
        StringBuffer buf = new StringBuffer(format);
        // h/H, m and s are counted, and offsetM remembers the first m of the current run. The
        // decision is made at the first other character after some m's.
        for (int ind = 0; ind < buf.length(); ind++) {
            char ch = buf.charAt(ind);
            switch (ch) {
                case 'H':
                case 'h':
                    numHour++;
                    break;

                case 'm':
                    numMinOrMonth++;
                    if (offsetM == -1) offsetM = ind;
                    break;

                case 's':
                    numSec++;
                    break;

                default:
                    //nothing to decide until some m's have been seen
                    if (numMinOrMonth == 0) break;

                    //m's with no hours or seconds, followed by a letter, are the month;
                    //m's next to hours or seconds are minutes
                    if ((numHour <= 0) && (numSec <= 0)) {
                        // With no hour or second seen, a letter after the m's (e.g. the d in
                        // "mm/dd") marks them as the month. A separator such as '/' or ':' leaves
                        // the question open.
                        if (Character.isLetter(ch)) {
                            // This rewrites numMinOrMonth characters from offsetM, so it relies on
                            // those m's forming one unbroken run.
                            for (int flip = offsetM; flip < offsetM + numMinOrMonth; flip++) {
                                buf.setCharAt(flip, 'M');
                            }
                            numSec = numMinOrMonth = numHour = 0;
                            offsetM = -1;
                        }
                    } else {
                        // An hour or second seen before this point makes the m's minutes. They
                        // stay lower case and counting starts over.
                        numSec = numMinOrMonth = numHour = 0;
                        offsetM = -1;
                    }
                    break;
            }
        }
        // At the end of the pattern, m's with no hour or second are the month. For example,
        // "yyyy mm" gives "yyyy MM", while "h:mm" and "mm:ss" keep minutes.
        if ((numMinOrMonth > 0) && (numHour == 0) && (numSec == 0)) {
            // trailing m's with no hour or second are the month
            for (int flip = offsetM; flip < offsetM + numMinOrMonth; flip++) {
                buf.setCharAt(flip, 'M');
            }
        }
        String strFormat = buf.toString();

        // Any 'a' left in the pattern means a 12-hour clock. Otherwise 'h' becomes 'H', which
        // counts 0 to 23, so 00:30 prints as 00:30.
        if (strFormat.indexOf('a') == -1) {
            //if this is a 24 hour clock
            strFormat = strFormat.replace('h', 'H');
        }

        return strFormat;
    }

    /**
     * Removes every bracketed section, one per call, e.g. "[Red]m/d" gives "m/d". It uses the
     * first '[' and the first ']', so each ']' is expected to follow its '['. With either one
     * absent, the text is returned unchanged.
     */
    private static String stripBrackets(String format) {
        int start = format.indexOf('[');
        int end = format.indexOf(']');
        if (start == -1 || end == -1) return format;

        if (start == 0) return stripBrackets(format.substring(end + 1));
        if (end >= format.length() - 1) return stripBrackets(format.substring(0, start));

        return stripBrackets(format.substring(0, start) + format.substring(end + 1));
    }

}
