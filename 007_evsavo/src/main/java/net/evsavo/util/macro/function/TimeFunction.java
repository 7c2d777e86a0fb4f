/*
 * Builds a date-time from hour, minute and second arguments, places it on the current UTC date and
 * returns it as a DateTimeValue. Each argument is evaluated and wrapped in a CellValue in turn.
 * The first one without a number returns that wrapper's error, so later arguments are not
 * evaluated.
 */
package net.evsavo.util.macro.function;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.cell.CellValue;
import net.evsavo.util.datetime.DateTimeValue;

/**
 * TIME function.
 *
 */
public class TimeFunction extends BaseFunction {

    public TimeFunction() {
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

    @Override
    public boolean isConstant() {
        return false;
    }

    @Override
    Object[] evaluate(final DataSourceNode topNode, final DataSourceNode[] nodeStack, Locale locale) throws EquationException {
        // Anything other than exactly three arguments is thrown, not returned as an error value.
        if (children.size() != 3)
            throw new EquationException("Invalid number of parameters for Time() (need 3; found " + children.size() + ")", 1);

        Object[] objectHourArray = getChild(0).evaluateNonEmpty(topNode, nodeStack, locale);
        CellValue hourParam = CellValue.of(objectHourArray);
        if (hourParam.getNumber() == null)
            return hourParam.getError();
        // Parts are later cut to int, so 9.7 hours becomes 9; LocalTime.of then throws a
        // DateTimeException for out-of-range parts such as hour 24 or minute 60 instead of rolling
        // them over.
        Number hour = hourParam.getNumber();

        Object[] objectMinuteArray = getChild(1).evaluateNonEmpty(topNode, nodeStack, locale);
        CellValue minuteParam = CellValue.of(objectMinuteArray);
        if (minuteParam.getNumber() == null)
            return minuteParam.getError();
        Number minute = minuteParam.getNumber();

        Object[] objectSecondArray = getChild(2).evaluateNonEmpty(topNode, nodeStack, locale);
        CellValue secondParam = CellValue.of(objectSecondArray);
        if (secondParam.getNumber() == null)
            return secondParam.getError();
        Number second = secondParam.getNumber();

        // the time is placed on today's date in UTC
        LocalTime lt = LocalTime.of(hour.intValue(), minute.intValue(), second.intValue());
        // Because the date part comes from the clock, the same arguments give a different value on
        // each UTC day.
        LocalDateTime ldt = LocalDateTime.of(LocalDate.now(ZoneOffset.UTC), lt);
        ZonedDateTime zdt = ZonedDateTime.of(ldt, ZoneOffset.UTC);

        return new Object[]{new DateTimeValue(zdt)};
    }
}
