/*
 * Evaluates the binary minus operator for numbers and for dates. checkArguments supplies two value
 * lists; when both first values are numbers each pair is subtracted with NumberUtils.subtract2.
 * Otherwise each left value is a date moved back by a number of days or by an ArrayValue span,
 * computed in UTC. The shorter list repeats its last value, so the result has as many entries as
 * the longer list.
 */
package net.evsavo.util.macro.function;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.NumberUtils;
import net.evsavo.util.datetime.JavaTimeConverter;
import net.evsavo.util.datetime.DateTimeValue;

/**
 * Subtract a date and a value.
 *
 */
public class SubtractFunction extends ParameterChecker {
    public SubtractFunction() {
        super(3);
    }

    @Override
    Object[] evaluate(final DataSourceNode topNode, final DataSourceNode[] nodeStack, Locale locale) throws EquationException {

        final ParameterChecker.Arguments params = checkArguments(topNode, nodeStack, locale, 5);
        if (params.errors != null)
            return params.errors;

        int xNumArgs = params.values[0].size();
        int yNumArgs = params.values[1].size();
        Object x = params.values[0].get(0);
        Object y1 = params.values[1].get(0);

        // Only the first value of each side picks the branch, and later values are cast on that
        // basis.
        if ((x instanceof Number) && (y1 instanceof Number)) {
            Number[] argsAdded = new Number[Math.max(xNumArgs, yNumArgs)];
            for (int index = 0; index < argsAdded.length; index++)
                argsAdded[index] = NumberUtils.subtract2((Number) params.values[0].get(Math.min(index, xNumArgs - 1)),
                        (Number) params.values[1].get(Math.min(index, yNumArgs - 1)));
            return argsAdded;
        }
        Date[] argsAdded = new Date[Math.max(xNumArgs, yNumArgs)];
        for (int index = 0; index < argsAdded.length; index++) {
            Date baseDate;
            if (params.values[0].get(Math.min(index, xNumArgs - 1)) instanceof DateTimeValue) {
                baseDate = Date.from(((DateTimeValue)params.values[0].get(Math.min(index, xNumArgs - 1))).toInstant());
            } else {
                baseDate = (Date) params.values[0].get(Math.min(index, xNumArgs - 1));
            }
            // Both the conversion to a local date-time and the conversion back use UTC, so the
            // wall-clock arithmetic below meets no daylight-saving gaps.
            LocalDateTime ldt = JavaTimeConverter.toLocalDateTime(baseDate, ZoneId.of("UTC"));
            Object subtract = params.values[1].get(Math.min(index, yNumArgs - 1));
            LocalDateTime newLdt;
            if (subtract instanceof Number) {
                // a number is a count of days
                int secondOffset = -(int) Math.rint(((Number) subtract).doubleValue() * 24 * 60 * 60);
                // Days become whole seconds, rounded: 1.5 days is -129600 seconds.
                newLdt = ldt.plusSeconds(secondOffset);
            } else {
                // Span parts come off largest first and each intValue drops any fraction; since
                // plusMonths clamps to the month's last day, March 31 less one month is February
                // 28 or 29.
                ArrayValue span = (ArrayValue) subtract;
                newLdt = ldt.plusYears(-span.years.intValue());
                newLdt = newLdt.plusMonths(-span.months.intValue());
                newLdt = newLdt.plusDays(-span.days.intValue());
                newLdt = newLdt.plusHours(-span.hours.intValue());
                newLdt = newLdt.plusMinutes(-span.minutes.intValue());
                newLdt = newLdt.plusSeconds(-span.seconds.intValue());
            }
            ZonedDateTime zdt = ZonedDateTime.of(newLdt, ZoneId.of("UTC"));
            argsAdded[index] = JavaTimeConverter.toDate(zdt);
        }
        return argsAdded;
    }

    @Override
    public String toString() {
        // The operator symbol is what this token prints as.
        return "-";
    }

}
