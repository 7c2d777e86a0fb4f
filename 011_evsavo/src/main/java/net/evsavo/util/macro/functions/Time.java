/*
 * Builds a datetime for the TIME macro function from hour, minute and second arguments. Each
 * argument is evaluated in order, only after the previous one has given a number through
 * ParamValue, and the first that does not returns its error result. The time is placed on the
 * current UTC date with a zero offset and wrapped in a DateTimeValue.
 */
package net.evsavo.util.macro.functions;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.DateTimeValue;
import net.evsavo.util.parameter.ParamValue;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Returns a time based on inputed parameters of hours, minutes, seconds.
 */
public class Time extends BaseFunction {

    /**
     * Constructor.
     */
    public Time() {
        super(1);

        name = "TIME";
        syntax = "TIME(hour,minute,second)";
        description = "Returns the time of the given hour, minute, and second.";

        paramCount = 3;
        paramNames = new String[]{"Hour", "Minute", "Second"};
        paramDescriptions = new String[]{"is the number for the hour.", "is the number for the minute.",
                "is the number for the second."};
        paramTypes = new String[]{"number", "number", "number"};
        category = "Date & Time";
    }

    /**
     * This function takes a fixed number of parameters.
     *
     * @return false
     */
    @Override
    public boolean isVariadic() {
        return false;
    }

    /**
     * Builds the given time of the current UTC day.
     *
     * @return the datetime, or the error result of a parameter that is not a number.
     * @throws EquationException if the number of parameters is wrong
     */
    @Override
    Object[] computeValues(DataSourceNode topNode, DataSourceNode[] ancestors, Locale locale, ReportProperties properties) throws EquationException {
        // The count is checked here, so a call with two or four arguments throws before any
        // argument is evaluated.
        if (tokens.size() != 3)
            throw new EquationException("Invalid number of parameters for Time() (need 3; found " + tokens.size() + ")", 1);

        Object[] objectHourArray = this.getToken(0).evaluate(topNode, ancestors, locale, properties);
        ParamValue hourParam = ParamValue.of(objectHourArray);
        if (hourParam.getNumber() != null) {
            Number hour = hourParam.getNumber();

            Object[] objectMinuteArray = this.getToken(1).evaluate(topNode, ancestors, locale, properties);
            ParamValue minuteParam = ParamValue.of(objectMinuteArray);
            if (minuteParam.getNumber() != null) {
                Number minute = minuteParam.getNumber();

                Object[] objectSecondArray = this.getToken(2).evaluate(topNode, ancestors, locale, properties);
                ParamValue secondParam = ParamValue.of(objectSecondArray);
                if (secondParam.getNumber() != null) {
                    Number second = secondParam.getNumber();

                    // intValue truncates fractions, so 13.9 hours counts as 13. LocalTime.of
                    // throws DateTimeException, which is not caught here, for an hour outside 0 to
                    // 23 or a minute or second outside 0 to 59.
                    LocalTime lt = LocalTime.of(hour.intValue(), minute.intValue(), second.intValue());
                    // For example, TIME(13,30,0) gives 13:30:00+00:00 on today's UTC date; the
                    // locale plays no part.
                    OffsetDateTime odt = OffsetDateTime.of(LocalDate.now(ZoneOffset.UTC), lt, ZoneOffset.UTC);
                    return new Object[]{new DateTimeValue(odt)};
                }
                return secondParam.getErrorResult();
            }
            return minuteParam.getErrorResult();
        }

        // Reached only when the hour is not a number; the minute and second tokens are then never
        // evaluated.
        return hourParam.getErrorResult();
    }
}
