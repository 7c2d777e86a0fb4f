/*
 * Normalises date-like values to java.util.Date through DateTimeValue. toDateValue does the work,
 * toDate narrows its result to a Date or null, and parseDate handles strings alone.
 */
package net.evsavo.util;

import java.util.Date;

import net.evsavo.util.datetime.DateTimeValue;

/**
 * Turns the date values that data sources hand over (Date, java.time values, DateTimeValue and date
 * strings) into java.util.Date.
 */
public class DateConverter {

    /**
     * Parses a string in one of the date formats DateTimeValue knows.
     *
     * @return the date, or null if the string is no date.
     */
    public static Date parseDate(String text) {
        DateTimeValue value = DateTimeValue.parseAuto(text);
        return value == null ? null : value.toUtilDate();
    }

    /**
     * Converts any date value to a Date. A value that is no date gives null.
     */
    public static Date toDate(Object value) {
        Object date = toDateValue(value);
        return date instanceof Date ? (Date) date : null;
    }

    /**
     * Converts a date value to a Date; anything that is no date is returned as it is.
     */
    public static Object toDateValue(Object value) {
        if (value instanceof Date)
            return value;
        // A Date is returned as the same instance. Otherwise, when coerce yields anything other
        // than a DateTimeValue, the caller gets its original value back, not the coerced one.
        Object coerced = DateTimeValue.coerce(value);
        if (coerced instanceof DateTimeValue)
            return ((DateTimeValue) coerced).toUtilDate();
        return value;
    }
}
