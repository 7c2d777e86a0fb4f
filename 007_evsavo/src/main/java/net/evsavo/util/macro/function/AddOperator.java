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
 * The (+) operator (binary form only).
 * <p>
 * This is a binary operator - it adds two things together. It
 * could be a number, date or a string.
 * <p>
 * Numbers are added, strings are concatenated. For a date, a number is added as days
 * (so adding 1.5 days adds 36 hours) and a time span is added field by field.
 *
 */
public class AddOperator extends ParameterChecker {

    /**
     * Constructor
     */
    public AddOperator() {
        // The addition operator takes priority 3.
        super(3);
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {
        // An error in either operand is returned as is, before any addition.
        ParameterChecker.Arguments params = checkArguments(topNode, nodeStack, locale, 7);
        if (params.errors != null) {
            return params.errors;
        }

        // The kind of addition depends only on the first element of each side. Later elements are
        // cast on that assumption.
        Object x = params.values[0].get(0);
        Object y1 = params.values[1].get(0);

        int xNumArgs = params.values[0].size();
        int yNumArgs = params.values[1].size();

        if (x instanceof Number && y1 instanceof Number) {
            // The result has the length of the longer side, and the shorter side repeats its last
            // element. Example: [1,2] + [10,20,30] gives [11,22,32].
            Number[] argsAdded = new Number[Math.max(xNumArgs, yNumArgs)];
            for (int index = 0; index < argsAdded.length; index++) {
                argsAdded[index] = NumberUtils.add2((Number) params.values[0].get(Math.min(index, xNumArgs - 1)), (Number) params.values[1].get(Math.min(index, yNumArgs - 1)));
            }
            return argsAdded;
        }

        if (x instanceof String && y1 instanceof String) {
            String[] argsAdded = new String[Math.max(xNumArgs, yNumArgs)];
            for (int index = 0; index < argsAdded.length; index++) {
                argsAdded[index] = (String) params.values[0].get(Math.min(index, xNumArgs - 1)) + (String) params.values[1].get(Math.min(index, yNumArgs - 1));
            }
            return argsAdded;
        }

        // Anything other than two numbers or two strings is treated as a date plus a number or a
        // span.
        Date[] argsAdded = new Date[Math.max(xNumArgs, yNumArgs)];
        for (int index = 0; index < argsAdded.length; index++) {
            Date baseDate;
            if (params.values[0].get(Math.min(index, xNumArgs - 1)) instanceof DateTimeValue) {
                baseDate = Date.from(((DateTimeValue)params.values[0].get(Math.min(index, xNumArgs - 1))).toInstant());
            } else {
                baseDate = (Date)params.values[0].get(Math.min(index, xNumArgs - 1));
            }
            // The arithmetic is done on UTC wall time, so daylight saving shifts never apply.
            LocalDateTime ldt = JavaTimeConverter.toLocalDateTime(baseDate, ZoneId.of("UTC"));
            Object add = params.values[1].get(Math.min(index, yNumArgs - 1));
            LocalDateTime newLdt;
            if (add instanceof Number) {
                // a number is a count of days
                int secondOffset = (int)Math.rint(((Number)add).doubleValue() * 24 * 60 * 60);
                newLdt = ldt.plusSeconds(secondOffset);
            } else {
                // a time span is added from the largest unit down
                ArrayValue span = (ArrayValue)add;
                // Order matters because months clamp to month length. Jan 31 plus 1 month and 1
                // day gives Feb 28, then Mar 1 in a non-leap year. intValue drops fractional span
                // fields.
                newLdt = ldt.plusYears(span.years.intValue());
                newLdt = newLdt.plusMonths(span.months.intValue());
                newLdt = newLdt.plusDays(span.days.intValue());
                newLdt = newLdt.plusHours(span.hours.intValue());
                newLdt = newLdt.plusMinutes(span.minutes.intValue());
                newLdt = newLdt.plusSeconds(span.seconds.intValue());
            }
            ZonedDateTime zdt = ZonedDateTime.of(newLdt, ZoneId.of("UTC"));
            // The result is always a java.util.Date, even when the input was a DateTimeValue.
            argsAdded[index] = JavaTimeConverter.toDate(zdt);
        }
        return argsAdded;
    }

    /**
     * Returns the operator symbol.
     */
    @Override
    public String toString() {
        return "+";
    }
}
