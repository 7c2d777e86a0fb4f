/*
 * Holds the six parts of a date-time span as Numbers in public, mutable fields.
 */
package net.evsavo.util.macro.function;

/**
 * The offset produced by TIMESPAN and DATESPAN. Only + and - with a date accept it, and each
 * field is applied through intValue, so fractions are dropped.
 */
public class ArrayValue {
    public Number years, months, days, hours, minutes, seconds;

    public ArrayValue(Number years, Number months, Number days, Number hours, Number minutes, Number seconds) {
        this.years = years;
        this.months = months;
        this.days = days;
        this.hours = hours;
        this.minutes = minutes;
        this.seconds = seconds;
    }

    @Override
    public String toString() {
        // For example, a span of 1 year and 2 days with Integer fields prints as
        // {DATETIMESPAN:1,0,2,0,0,0}; a null field prints as null.
        return "{DATETIMESPAN:" + years + "," + months + "," + days + "," + hours + "," + minutes + "," + seconds + "}";
    }
}
