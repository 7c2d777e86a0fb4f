package net.evsavo.util.datetime;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.ParseException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.Period;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.FormatStyle;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.time.temporal.Temporal;
import java.time.temporal.TemporalAdjusters;
import java.time.temporal.TemporalAmount;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import net.evsavo.util.TextUtils;

/**
 * A more human interface to OffsetDateTime, LocalDateTime, ZonedDateTime, Instant
 * <p/>
 * This class's constructors accept any of the java.time values, a java.util.Date, a java.sql.Date,
 * a Timestamp or a Calendar and wrap them.
 */
public final class DateTimeValue implements Comparable
{
    private static Logger log = Logger.getLogger(DateTimeValue.class);

    /**
     * Value is set to one of these 3.
     */
    private final OffsetDateTime offsetDateTime;

    /**
     * Value is set to one of these 3.
     */
    private final ZonedDateTime zonedDateTime;

    /**
     * Value is set to one of these 3.
     */
    private final LocalDateTime localDateTime;

    /** Used to cache datetime formatters in pattern. */
    private static HashMap<String, DateTimeFormatter> formatterCache = new HashMap<String, DateTimeFormatter>();

    /* Date pattern used to find instances of dates in strings */
    private static Pattern datePattern = Pattern.compile("^(\\d{2,4})-(\\d{1,2})-(\\d{1,2})");

    /**
     * ISO-like formatter with optional time, fraction of a second and zone/offset.
     */
    private static DateTimeFormatter isoFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd['T'[HH:mm:ss][.SSSSS]][z][x]");

    /** Fallback formatters to use when all of our attempts to parse the date have failed. */
    private static DateTimeFormatter[] fallbackFormatters = new DateTimeFormatter[] {
            DateTimeFormatter.ofPattern("yyyy-M-dd"),
            DateTimeFormatter.ofPattern("yyyy-MM-d"),
            DateTimeFormatter.ofPattern("yyyy-M-d"),
            DateTimeFormatter.ofPattern("yy-MM-dd"),
            DateTimeFormatter.ofPattern("yy-M-dd"),
            DateTimeFormatter.ofPattern("yy-MM-d"),
            DateTimeFormatter.ofPattern("yy-M-d"),
    };

    /**
     * The base for two-digit years, so "yy" maps into 1930..2029: "29" parses as 2029 and "30" as
     * 1930.
     */
    private static final int twoDigitYearBase = 1930;

    /**
     * A date, without time (parsed as midnight local time).
     */
    public DateTimeValue(LocalDate localDate)
    {
        localDateTime = localDate.atStartOfDay();
        offsetDateTime = null;
        zonedDateTime = null;
    }

    /**
     * A date/time, without an offset.
     */
    public DateTimeValue(LocalDateTime localDatetime)
    {
        localDateTime = localDatetime;
        offsetDateTime = null;
        zonedDateTime = null;
    }

    /**
     * A date/time with an offset from UTC.
     */
    public DateTimeValue(OffsetDateTime offsetDatetime)
    {
        localDateTime = null;
        offsetDateTime = offsetDatetime;
        zonedDateTime = null;
    }

    /**
     * Instant is seconds/nanoseconds from 1.1.1970 in UTC.
     */
    public DateTimeValue(Instant instant)
    {
        localDateTime = null;
        // The instant is kept exactly, expressed at UTC.
        offsetDateTime = OffsetDateTime.ofInstant(instant, ZoneOffset.UTC);
        zonedDateTime = null;
    }

    public DateTimeValue(Timestamp timestamp)
    {
        localDateTime = null;
        zonedDateTime = null;
        LocalDateTime localDT = timestamp.toLocalDateTime();
        // The Timestamp's local fields in this JVM's zone are kept and labelled UTC; the instant
        // is not preserved.
        offsetDateTime = localDT.atOffset(ZoneOffset.UTC);
    }

    public DateTimeValue(Date date)
    {
        localDateTime = null;

        // The local date of the SQL date is kept and marked as UTC.
        LocalDate ld = date.toLocalDate();
        // Midnight of that local date is labelled UTC.
        offsetDateTime = ld.atStartOfDay().atOffset(ZoneOffset.UTC);
        zonedDateTime = null;
    }

    /**
     * Java date is a long, which is milliseconds from 1.1.1970 in UTC. Its local date/time on this
     * computer (or the local value of a SQL Timestamp or Date) is kept and marked as UTC.
     */
    public DateTimeValue(java.util.Date date)
    {
        localDateTime = null;
        zonedDateTime = null;
        if (date instanceof Timestamp) {
            Timestamp sqlTimestamp = (Timestamp) date;
            LocalDateTime localDT = sqlTimestamp.toLocalDateTime();
            offsetDateTime = localDT.atOffset(ZoneOffset.UTC);
        }
        else if (date instanceof Date) {
            Date sqlDate = (Date) date;
            LocalDate ld = sqlDate.toLocalDate();
            offsetDateTime = ld.atStartOfDay().atOffset(ZoneOffset.UTC);
        }
        else {
            // It is local time on current computer, so parse it that way.
            LocalDateTime localDateTime = Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDateTime();
            offsetDateTime = localDateTime.atOffset(ZoneOffset.UTC);
        }
    }

    public DateTimeValue(ZonedDateTime zdt)
    {
        localDateTime = null;
        offsetDateTime = null;
        zonedDateTime = zdt;
    }

    public DateTimeValue(java.util.Calendar calendar)
    {
        localDateTime = null;

        ZonedDateTime tryZdt = null;
        OffsetDateTime tryOdt = null;
        // A GregorianCalendar keeps its zone; any other calendar falls back to its instant in UTC.
        try {
            tryZdt = ((GregorianCalendar) calendar).toZonedDateTime();
        } catch (Exception ex) {
            tryOdt = OffsetDateTime.ofInstant(calendar.getTime().toInstant(), ZoneOffset.UTC);
        }

        offsetDateTime = tryOdt;
        zonedDateTime = tryZdt;
    }

    public DateTimeValue(int year, int month, int day)
    {
        localDateTime = null;
        zonedDateTime = null;
        offsetDateTime = OffsetDateTime.of(year, month, day, 0, 0, 0, 0, ZoneOffset.UTC);
    }

    public DateTimeValue(int year, int month, int day, int hour, int minute, int second)
    {
        localDateTime = null;
        zonedDateTime = null;
        offsetDateTime = OffsetDateTime.of(year, month, day, hour, minute, second, 0, ZoneOffset.UTC);
    }

    /**
     * Date is in Excel format.
     *
     * @param excelDateTime the Excel date (1/1/1900 is 1) with decimal portion the time of day (.25 is 6 hours into day so 6am).
     * @param countsFeb29   not used; values from 60 on are always treated as counting the non-existent 2/29/1900.
     */
    public static DateTimeValue fromExcelDate(double excelDateTime, boolean countsFeb29)
    {
        LocalDateTime ldt = LocalDateTime.of(1900, 1, 1, 0, 0);
        long days = (long) excelDateTime;
        // Excel calls 1/1/1900 day 1, so subtract 1. From day 60 on, also skip the non-existent 2/29/1900.
        ldt = ldt.plusDays(days - (days < 60 ? 1 : 2));

        // The day fraction becomes whole seconds, with anything under a second dropped: .25 gives
        // 21600 seconds, so 6:00am.
        long seconds = (long) ((excelDateTime - days) * 24.0 * 60.0 * 60.0);
        ldt = ldt.plusSeconds(seconds);

        return new DateTimeValue(ldt);
    }

    private static LocalDate excelEpoch = LocalDate.of(1900, 1, 1);
    private static LocalDate excelLeapBugDate = LocalDate.of(1900, 3, 1);

    /**
     * Get the date in Excel format.
     *
     * @param countsFeb29 If set date bug (treating 1900 as leap year) will be reproduced.
     */
    public double toExcelDate(boolean countsFeb29)
    {
        LocalDateTime ldt = toLocalDateTime();
        LocalDate ld = ldt.toLocalDate();
        long days = ChronoUnit.DAYS.between(excelEpoch, ld);

        // Day count is 1-based, so 1/1/1900 is 1 and 3/1/1900 is 60. With countsFeb29 it becomes
        // 61, which fromExcelDate maps back to 3/1/1900.
        double diff = days + 1;
        // Excel treats 1900 as a leap year, so its values on or after 3/1/1900 are bigger by 1.
        if (countsFeb29 && !ld.isBefore(excelLeapBugDate)) {
            diff += 1.0;
        }

        Duration seconds = Duration.between(LocalTime.MIDNIGHT, ldt.toLocalTime());
        // Only whole seconds are added, so nanoseconds are lost. 6:00 gives 21600 / 86400 = .25.
        diff += seconds.getSeconds() / 86400.0;

        return diff;
    }

    /**
     * This will accept any date type as input and returns the right return value (save for odd Calendar ones).
     */
    public static DateTimeValue fromObject(Object datetime)
    {
        // Non-date objects come back unchanged from coerce and are rejected below. A null argument
        // ends in a NullPointerException from getClass().
        Object rtn = coerce(datetime);
        if (rtn instanceof DateTimeValue)
            return (DateTimeValue) rtn;
        throw new IllegalArgumentException("Cannot convert object of type " + datetime.getClass().getName() + " to a EvsavoDateTime");
    }

    /**
     * Parse a string to a date. So many formats, we try each, failing if none work.
     *
     * @throws ParseException if no format works
     */
    public static DateTimeValue parse(String datetime) throws ParseException
    {
        DateTimeValue rtn = parseAuto(datetime);
        if (rtn != null)
            return rtn;

        // Error offset is always 0, since parseAuto does not report where parsing failed.
        throw new ParseException("Cannot convert " + datetime + " to a EvsavoDateTime", 0);
    }

    /**
     * Parse using the format code. We throw an exception if we cannot parse the string.
     *
     * @throws ParseException if the string does not fit the format code
     */
    public static DateTimeValue parseWithFormat(String datetime, String formatCode) throws ParseException
    {
        DateTimeValue rtn = parseWithFormatCode(datetime, formatCode);
        if (rtn != null)
            return rtn;

        throw new ParseException("Cannot convert " + datetime + " to a EvsavoDateTime", 0);
    }

    /**
     * We try out all the different formats we understand, seeing if they work. If not we return null.
     *
     * @return null - cannot parse (no error this way on bad date)
     */
    public static DateTimeValue parseAuto(String datetime)
    {
        // Only strings that start like a date are tried.
        if (!TextUtils.isNullOrEmpty(datetime) && datePattern.matcher(datetime).find()) {

            // Split into datetime and zone parts.
            int indexT = datetime.indexOf('T');
            if (indexT != -1) {

                // A closing bracket or a trailing letter other than Z suggests a zone id.
                char lastChar = datetime.charAt(datetime.length() - 1);
                // Z is excluded because it is the UTC offset designator, not a zone id.
                boolean maybeZoned = datetime.endsWith("]") || (Character.isLetter(lastChar) && lastChar != 'Z');
                // Signs are searched only after the 'T', so the hyphens of the date part never
                // count as an offset. For example, "-05:00" or "+01:00" counts, and so does a
                // trailing Z.
                boolean maybeOffset = !maybeZoned && (datetime.endsWith("Z") || datetime.indexOf('+', indexT) != -1 || datetime.indexOf('-', indexT) != -1);

                try {
                    if (maybeOffset)
                        return new DateTimeValue(OffsetDateTime.parse(datetime));
                } catch (Exception ignored) {
                }
                try {
                    if (maybeZoned)
                        return new DateTimeValue(ZonedDateTime.parse(datetime));
                } catch (Exception ignored) {
                }
                // Only parse as local when neither an offset nor a zone was seen.
                try {
                    if (!maybeOffset && !maybeZoned)
                        return new DateTimeValue(LocalDateTime.parse(datetime).atOffset(ZoneOffset.UTC));
                } catch (Exception ignored) {
                }
                // Tried whatever the flags said, as a last chance for strings the earlier attempts
                // rejected.
                try {
                    Instant instant = Instant.parse(datetime);
                    return new DateTimeValue(instant);
                } catch (Exception ignored) {
                }
            }
            else {
                try {
                    LocalDate ld = null;
                    try {
                        ld = LocalDate.parse(datetime);
                    } catch (Exception ex) {
                        // Doesn't fit ISO format, try each possible date format.
                        for (int index = 0; index < fallbackFormatters.length; index++) {
                            try {
                                ld = LocalDate.parse(datetime, fallbackFormatters[index]);
                                break;
                            } catch (Exception ignored) {
                            }
                        }
                    }
                    if (ld != null)
                        return new DateTimeValue(ld.atStartOfDay().atOffset(ZoneOffset.UTC));
                } catch (Exception ignored2) {
                }
            }

            // Reached by both branches when nothing above returned. Because it builds an
            // OffsetDateTime, the string must carry a zone or offset to succeed.
            try {
                return new DateTimeValue(OffsetDateTime.parse(datetime, isoFormatter));
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Parse a string to a datetime value, using the datetime parser.
     *
     * @return null means failed to parse.
     */
    public static DateTimeValue parseWithPattern(String datetime, String pattern, Locale locale)
    {
        // A null locale adds no suffix, so it never shares a cache entry with an explicit locale.
        String key = pattern + (locale != null ? "^" + locale.toString() : "");
        DateTimeFormatter dtf;
        if (formatterCache.containsKey(key)) {
            dtf = formatterCache.get(key);
        }
        else {
            // If using two digit year, add a datetime format in place of year.
            DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
            String[] patternParts = pattern.split("yy");
            // String.split drops trailing empty strings, so "dd/MM/yy" splits to ["dd/MM/"]
            // (length 1) and "yy-MM-dd" to ["", "-MM-dd"] (length 2). A pattern with "yyyy" or
            // with two separate "yy" runs is appended unchanged.
            if (pattern.contains("yy") && !pattern.contains("yyyy") && patternParts.length < 3) {
                // The year can be parsed as yyyy OR as yy, which makes it more lax. Lax is bad as it misses errors.
                builder.appendPattern(patternParts[0])
                        .optionalStart()
                        .appendPattern("yyyy")
                        .optionalEnd()
                        .optionalStart()
                        .appendValueReduced(ChronoField.YEAR, 2, 2, twoDigitYearBase)
                        .optionalEnd();
                if (patternParts.length == 2)
                    builder.appendPattern(patternParts[1]);
            }
            else
                builder.appendPattern(pattern);
            // Without a locale, the formatter uses the default locale.
            dtf = locale == null ? builder.toFormatter() : builder.toFormatter(locale);
            formatterCache.put(key, dtf);
        }

        int indexT = datetime.indexOf('T');
        // If time on it (has a 'T'), decide between zoned, offset and local.
        if (indexT != -1) {
            // Here only a trailing ']' marks a zone; parseAuto also treats a trailing letter other
            // than Z as one.
            boolean maybeZoned = datetime.endsWith("]");
            boolean maybeOffset = !maybeZoned && (datetime.endsWith("Z") || datetime.indexOf('+', indexT) != -1 || datetime.indexOf('-', indexT) != -1);

            try {
                if (maybeOffset)
                    return new DateTimeValue(OffsetDateTime.from(dtf.parse(datetime)));
            } catch (Exception ignored) {
            }
            try {
                if (maybeZoned)
                    return new DateTimeValue(ZonedDateTime.from(dtf.parse(datetime)));
            } catch (Exception ignored) {
            }
            try {
                // Once an offset or zone was seen but failed to parse, the string is rejected. It
                // is not read as local time, which would drop that offset.
                if (maybeOffset || maybeZoned)
                    return null;

                LocalDateTime ldt = LocalDateTime.from(dtf.parse(datetime));
                return new DateTimeValue(ldt);
            } catch (Exception ignored) {
            }
            return null;
        }

        try {
            // The time part is the second space-separated token, lowercased. "mmm" is excluded so
            // a month-name token such as "MMM" is not taken for minutes.
            String timePattern = pattern.split(" ").length > 1 ? pattern.split(" ")[1].toLowerCase() : null;
            if (timePattern != null
                    && (timePattern.contains("h") ||
                    (timePattern.contains("m") && !timePattern.contains("mmm"))
                    || timePattern.contains("s"))) {

                LocalDateTime ldt = LocalDateTime.from(dtf.parse(datetime));
                return new DateTimeValue(ldt);
            }

            // Without a time token the value is date-only, at midnight with no offset.
            LocalDate ld = LocalDate.from(dtf.parse(datetime));
            return new DateTimeValue(ld.atStartOfDay());
        } catch (Exception ignored) {
        }

        return null;
    }

    /**
     * If a date (or a string with a '-' that parses as one), return a DateTimeValue; else the object as passed.
     */
    public static Object coerce(Object obj)
    {
        if (obj == null)
            return null;
        if (obj instanceof DateTimeValue)
            return obj;
        if (obj instanceof OffsetDateTime)
            return new DateTimeValue((OffsetDateTime) obj);
        if (obj instanceof LocalDateTime)
            return new DateTimeValue((LocalDateTime) obj);
        if (obj instanceof LocalDate)
            return new DateTimeValue((LocalDate) obj);
        if (obj instanceof ZonedDateTime)
            return new DateTimeValue((ZonedDateTime) obj);
        if (obj instanceof Instant)
            return new DateTimeValue((Instant) obj);
        if (obj instanceof java.util.Date)
            return new DateTimeValue((java.util.Date) obj);
        if (obj instanceof java.util.Calendar)
            return new DateTimeValue((java.util.Calendar) obj);

        if (!(obj instanceof String))
            return obj;
        String str = (String) obj;

        // Strings without a '-' are returned unchanged without an attempt to parse, since
        // parseAuto would reject them anyway.
        if (!str.contains("-"))
            return obj;

        DateTimeValue wdt = parseAuto(str);
        if (wdt != null) {
            return wdt;
        }

        return obj;
    }

    /**
     * In case of exception return null.
     */
    public static DateTimeValue parseWithFormatCode(String datetime, String formatCode)
    {
        try {

            DateTimeFormatter fmt = DateTimeFormatter.ofPattern(formatCode);
            LocalDate ld;
            // The lowercase check means both 'd' and 'D' count as a day field. Without one, the
            // value is read as a year and month and set to day 1, so "2024-03" with "yyyy-MM"
            // gives 2024-03-01.
            if (formatCode.toLowerCase().contains("d")) {
                ld = LocalDate.parse(datetime, fmt);
            }
            else {
                YearMonth ym = YearMonth.parse(datetime, fmt);
                ld = ym.atDay(1);
            }

            return new DateTimeValue(ld);
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * In case of exception return null.
     */
    public static DateTimeValue parseZoned(String datetime, String formatCode)
    {
        try {

            LocalDateTime ldt = LocalDateTime.parse(datetime, DateTimeFormatter.ofPattern(formatCode));
            // "Z" is the UTC offset, so the parsed local fields are treated as UTC.
            ZonedDateTime zdt = ldt.atZone(ZoneId.of("Z"));

            return new DateTimeValue(zdt);
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Always returns OffsetDateTime. If no time zone, uses current computer's time zone.
     */
    public OffsetDateTime toOffsetDateTime()
    {
        if (offsetDateTime != null)
            return offsetDateTime;

        if (localDateTime != null) {
            // The offset is taken from this computer's zone at the time of the call, so the result
            // depends on the host.
            return localDateTime.atZone(ZoneId.systemDefault()).toOffsetDateTime();
        }

        return zonedDateTime.toOffsetDateTime();
    }

    /**
     * Always returns ZonedDateTime. If no time zone, uses computer's time zone.
     */
    public ZonedDateTime toZonedDateTime()
    {
        if (zonedDateTime != null)
            return zonedDateTime;
        return toOffsetDateTime().toZonedDateTime();
    }

    public LocalDateTime toLocalDateTime()
    {
        if (localDateTime != null)
            return localDateTime;
        // Offset and zoned values keep their own local fields; they are not converted to this
        // computer's zone.
        return toOffsetDateTime().toLocalDateTime();
    }

    public LocalDate toLocalDate()
    {
        return toLocalDateTime().toLocalDate();
    }

    /**
     * Always returns Instant.
     */
    public Instant toInstant()
    {
        if (offsetDateTime != null)
            return offsetDateTime.toInstant();
        if (zonedDateTime != null)
            return zonedDateTime.toInstant();
        // A local value is placed in this computer's zone, so equals and compareTo on local values
        // depend on the host zone.
        return localDateTime.atZone(ZoneId.systemDefault()).toInstant();
    }

    public java.util.Date toUtilDate()
    {
        // Local values go through GregorianCalendar in this computer's zone; others use their
        // exact instant.
        if (zonedDateTime == null && offsetDateTime == null)
            return DateTimeValue.toJavaDate(localDateTime);
        return java.util.Date.from(toOffsetDateTime().toInstant());
    }

    /**
     * Returns the local date/time fields as a java.util.Date in this computer's time zone.
     */
    public java.util.Date toUtilDateLocal()
    {
        OffsetDateTime odt = toOffsetDateTime();
        LocalDateTime ldt = odt.toLocalDateTime();
        return DateTimeValue.toJavaDate(ldt);
    }

    private static java.util.Date toJavaDate(LocalDateTime ldt)
    {
        // Calendar months are 0-based, hence the -1. Nanoseconds are not carried over.
        GregorianCalendar gregorianCalendar = new GregorianCalendar(ldt.getYear(), ldt.getMonthValue() - 1, ldt.getDayOfMonth(),
                ldt.getHour(), ldt.getMinute(), ldt.getSecond());
        return gregorianCalendar.getTime();
    }

    public Date toSqlDate()
    {
        // Only the local date is kept; time and offset are dropped.
        return Date.valueOf(toLocalDate());
    }

    public Temporal toTemporal()
    {
        if (offsetDateTime != null)
            return offsetDateTime;
        if (zonedDateTime != null)
            return zonedDateTime;
        return localDateTime;
    }

    /**
     * Returns a new date that is adjusted by this amount.
     *
     * @param span For example Period, Duration etc
     */
    public DateTimeValue plus(TemporalAmount span)
    {
        if (offsetDateTime != null)
            return new DateTimeValue(offsetDateTime.plus(span));
        if (zonedDateTime != null)
            return new DateTimeValue(zonedDateTime.plus(span));
        // Local datetime gets converted to offset datetime.
        return new DateTimeValue(toOffsetDateTime().plus(span));
    }

    /**
     * Format per pattern, return the text.
     */
    public String format(String format)
    {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(format);
        if (offsetDateTime != null)
            return formatter.format(offsetDateTime);
        if (zonedDateTime != null)
            return formatter.format(zonedDateTime);
        return formatter.format(localDateTime);
    }

    /**
     * Format per style enumeration, return the text.
     */
    public String format(FormatStyle style)
    {
        // Only the date part is formatted; time fields are ignored.
        DateTimeFormatter formatter = DateTimeFormatter.ofLocalizedDate(style);
        if (offsetDateTime != null)
            return formatter.format(offsetDateTime);
        if (zonedDateTime != null)
            return formatter.format(zonedDateTime);
        return formatter.format(localDateTime);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        DateTimeValue that = (DateTimeValue) o;

        // Equality is by instant, so 10:00+01:00 equals 09:00Z even though they are stored
        // differently.
        return toInstant().equals(that.toInstant());
    }

    @Override
    public int hashCode()
    {
        return toInstant().hashCode();
    }

    /**
     * Return value as a string with no formatting (ISO).
     */
    public String toPlainString()
    {
        if (localDateTime != null)
            return localDateTime.toString();
        if (zonedDateTime != null)
            return zonedDateTime.toString();
        return offsetDateTime.toString();
    }

    /**
     * Return value as a string with default formatting.
     */
    @Override
    public String toString()
    {
        if (offsetDateTime != null)
            return offsetDateTime.toString();
        if (zonedDateTime != null)
            return zonedDateTime.toString();
        if (localDateTime != null)
            return localDateTime.toString();
        return "null";
    }

    @Override
    public int compareTo(Object o)
    {
        // Comparing with anything other than a DateTimeValue throws ClassCastException.
        DateTimeValue wdt = (DateTimeValue) o;
        return toInstant().compareTo(wdt.toInstant());
    }

    /**
     * Truncates to the start of the second, minute, hour, day, month or year; other steps are logged and left as is.
     */
    public DateTimeValue roundTo(TemporalAmount step)
    {
        // The result is always offset-based, even for local or zoned input.
        OffsetDateTime newOdt = toOffsetDateTime();

        // Steps are matched with equals, so Duration.ofMillis(1000) matches the one-second step.
        // Duration.ofDays(1) does not match Period.ofDays(1) and is only logged.
        if (step.equals(Duration.ofSeconds(1)))
            newOdt = newOdt.truncatedTo(ChronoUnit.SECONDS);
        else if (step.equals(Duration.ofMinutes(1)))
            newOdt = newOdt.truncatedTo(ChronoUnit.MINUTES);
        else if (step.equals(Duration.ofHours(1)))
            newOdt = newOdt.truncatedTo(ChronoUnit.HOURS);
        else if (step.equals(Period.ofDays(1)))
            newOdt = newOdt.truncatedTo(ChronoUnit.DAYS);
        else if (step.equals(Period.ofMonths(1)))
            newOdt = newOdt.with(TemporalAdjusters.firstDayOfMonth()).truncatedTo(ChronoUnit.DAYS);
        else if (step.equals(Period.ofYears(1)))
            newOdt = newOdt.with(TemporalAdjusters.firstDayOfYear()).truncatedTo(ChronoUnit.DAYS);
        else {
            log.debug("Cannot round EvsavoDateTime to TemporalAmount: " + step.toString());
        }

        return new DateTimeValue(newOdt);
    }
}
