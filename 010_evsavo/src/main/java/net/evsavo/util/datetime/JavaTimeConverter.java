package net.evsavo.util.datetime;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class JavaTimeConverter {

    /**
     * Convert a java.util.Date to a LocalDateTime based on the zone given.
     *
     * @param date the date
     * @param zone the zone
     * @return LocalDateTime
     */
    public static LocalDateTime toLocalDateTime(Date date, ZoneId zone) {
        return date.toInstant().atZone(zone).toLocalDateTime() ;
    }
    /**
     * Convert a java.util.Date to a LocalDate based on the zone given.
     *
     * @param date the date
     * @param zone the zone
     * @return LocalDate
     */
    public static LocalDate toLocalDate(Date date, ZoneId zone) {
        return date.toInstant().atZone(zone).toLocalDate() ;
    }
    /**
     * Convert a java.util.Date to a ZonedDateTime
     * @param date the date
     * @param zone the zone
     * @return  ZonedDateTime
     */
    public static ZonedDateTime toZonedDateTime(Date date, ZoneId zone) {
        // Rebuilding from the local time drops the instant's offset. ZonedDateTime.of then takes
        // the earlier offset in a daylight-saving overlap and moves a time in a gap forward.
        LocalDateTime ldt = date.toInstant().atZone(zone).toLocalDateTime() ;
        return ZonedDateTime.of(ldt, zone) ;
    }

    /**
     * Create a ZonedDateTime from pieces given.
     * @param year the year
     * @param month the month
     * @param dayOfMonth the day of the month
     * @param hour the hour of the day
     * @param minute the minute
     * @param second the second
     * @param zone the zone
     * @return ZonedDateTime
     */
    public static ZonedDateTime zonedDateTimeOf(int year, int month, int dayOfMonth, int hour, int minute, int second, ZoneId zone) {
        LocalDateTime ldt = LocalDateTime.of(year, month, dayOfMonth, hour, minute, second) ;
        return ZonedDateTime.of(ldt, zone) ;
    }

    /**
     * This creates a java.util.Date for the datetime in the zone supplied to it.
     *
     * @param ldt the DateTime
     * @param zone the zone
     * @return the date
     */
    public static Date toDate(LocalDateTime ldt, ZoneId zone) {
        // In a daylight-saving gap, atZone moves the time forward by the gap length. In an overlap
        // it takes the earlier offset.
        return Date.from(ldt.atZone(zone).toInstant());
    }

    /**
     * This creates a java.util.Date for the start of the day in the zone supplied to it.
     *
     * @param ldt the DateTime
     * @param zone the zone
     * @return the date
     */
    public static Date toDate(LocalDate ldt, ZoneId zone) {
        // If midnight falls in a gap, the result is the first valid time after it.
        return Date.from(ldt.atStartOfDay().atZone(zone).toInstant());
    }

    /**
     * This creates a java.util.Date for the instant of the datetime supplied to it.
     *
     * @param zdt the DateTime
     * @return the date
     */
    public static Date toDate(ZonedDateTime zdt) {
        return Date.from(zdt.toInstant());
    }

    // formatters by pattern
    private static Map<String, DateTimeFormatter> formatterCache = new HashMap<>() ;

    /**
     * Convert a DateTimeValue, temporal or ISO string to an OffsetDateTime.
     *
     * @param datetime the date
     * @return OffsetDateTime
     */
    public static OffsetDateTime toOffsetDateTime(Object datetime) {
        // Null is returned as null; the cast accepts null.
        if ((datetime == null) || (datetime instanceof OffsetDateTime)) {
            return (OffsetDateTime)datetime ;
        } else if (datetime instanceof DateTimeValue) {
            return ((DateTimeValue) datetime).toOffsetDateTime() ;
        } else if (datetime instanceof TemporalAccessor) {
            // The temporal must carry an offset. A LocalDateTime or LocalDate makes
            // OffsetDateTime.from throw DateTimeException.
            return(OffsetDateTime.from((TemporalAccessor)datetime)) ;
        } else if (datetime instanceof String) {
            String strDatetime = (String) datetime ;
            // For three fraction digits this builds "yyyy-MM-dd['T'[HH:mm:ss[.SSS]][z][x]". The
            // first '[' is never closed, so the zone sections sit inside it, and DateTimeFormatter
            // closes open sections at the end.
            StringBuilder format = new StringBuilder("yyyy-MM-dd[") ;

            // if no 'T', then it is a date only.
            format.append("'T'[") ;
            format.append("HH:mm:ss") ;

            // if fraction, add in fraction. Assume the only place a fraction is is the seconds
            int indexFrac = strDatetime.indexOf('.') ;
            if (indexFrac >= 0) {
                format.append("[.") ;
                for (int index = indexFrac + 1; index < strDatetime.length() && Character.isDigit(strDatetime.charAt(index)) ; index++) {
                    format.append("S") ;
                }
                format.append("]") ;
            }

            // finish off date time
            format.append("]") ;

            // if Z or offset exists, use it, else no offset
            format.append("[z][x]") ;

            String strFormat = format.toString() ;
            // Keys differ only by fraction width, so this cache stays small.
            DateTimeFormatter formatter = formatterCache.get(strFormat) ;
            if (formatter == null) {
                formatter = DateTimeFormatter.ofPattern(strFormat);
                formatterCache.put(strFormat, formatter) ;
            }

            try {
                return OffsetDateTime.parse((String) datetime, formatter);
            } catch (Exception e) {
                // if is no offset or z, try and read without (Z will be ignored)
                try {
                    // Without an offset the parse above fails. The same text is then read as a
                    // local date-time and fixed at UTC.
                    // A date-only string is taken as the start of that day.
                    TemporalAccessor parsed = formatter.parseBest((String) datetime, LocalDateTime::from, LocalDate::from) ;
                    LocalDateTime ldt = (parsed instanceof LocalDate) ? ((LocalDate) parsed).atStartOfDay() : (LocalDateTime) parsed ;
                    return OffsetDateTime.of(ldt, ZoneOffset.UTC) ;
                } catch (Exception e1) {
                    throw new IllegalArgumentException("Cannot parse string " + strDatetime, e1);
                }
            }
        } else {
            // datetime is never null here, because null returns at the top.
            throw new IllegalArgumentException("Cannot convert object of type " + datetime.getClass().getName() + " to OffsetDateTime");
        }

    }

}
