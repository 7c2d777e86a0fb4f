package net.evsavo.util.datetime;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * Parsing and formatting of the legacy date strings.
 *
 */
public class LegacyDateParser {

    /**
     * The result has the same length and order as the input. Elements must not be null.
     */
    public static Date[] toDates(DateTimeValue[] arrWdt) {
        Date[] arrDates = new Date[arrWdt.length];
        for (int index = 0; index < arrWdt.length; index++) {
            arrDates[index] = arrWdt[index].toUtilDateLocal();
        }
        return arrDates;
    }

    private static final String dateTimePattern = "M/d/yyyy hh:mm:";
    /**
     * SimpleDateFormat takes the default locale and time zone when the class loads. The pattern
     * ends at "mm:", and parse(String) ignores the remaining text, so seconds are never read.
     */
    private static final DateFormat legacyFormat = new SimpleDateFormat(dateTimePattern);
    private static final Pattern legacyPattern =
            Pattern.compile("^\\d\\d?/\\d\\d?/\\d\\d\\d?\\d? \\d\\d?:\\d\\d?:.*");

    /**
     * A date formatter that converts an instant to a string in the format of yyyy-MM-dd HH:mm:ss in
     * the UTC time zone.
     */
    private static DateTimeFormatter utcFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);


    /**
     * Converts a legacy date string in the M/d/yyyy hh:mm: format, read in the default time zone, to a
     * DateTimeValue.
     *
     * @param date the date string.
     * @return the date, or null if the string is not in the expected format.
     */
    public static DateTimeValue parseLegacy(String date) {
        // matches() needs the whole string, but the trailing .* accepts any text after the second
        // colon.
        if (!legacyPattern.matcher(date).matches())
            return null;

        try {
            return new DateTimeValue(legacyFormat.parse(date));
        } catch (ParseException exp) {
            return null;
        }
    }


    /**
     * Converts an instant into a string in UTC in the format yyyy-MM-dd HH:mm:ss.
     *
     * @param instant the instant to format; the current time if null.
     * @return the date string (in UTC).
     */
    public static String formatInstant(Instant instant) {
        // An Instant has no calendar fields. The formatter's UTC zone supplies them, so the text
        // does not depend on the default zone.
        return utcFormatter.format(instant == null ? new Date().toInstant() : instant);
    }
}
