/*
 * Subtracts the right operand from the left for numbers and for dates, and either side may carry
 * several values. calculate gets both operand lists from evaluateOperands and returns any error it
 * reports. It picks its path by the types of the first values: number minus number, or else a date
 * moved back by a number of days or by a TimeSpan. A single result is returned bare, and more than
 * one comes back as an array.
 */
package net.evsavo.util.macro.function;

import java.time.Duration;
import java.time.Period;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.DateTimeValue;
import net.evsavo.util.number.NumberUtils;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Handles subtracts. Handles multiple values ({A, B, C} - 1 = {A-1, B-1, C-1} and arrays.
 */
public class SubtractOperator extends OperatorFunction {

    public SubtractOperator() {
        super(3);
    }


    @Override
    Object calculate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        Operands params = evaluateOperands(topNode, nodeStack, locale, 5, properties);
        if (params.error != null)
            return params.error;
        int xNumArgs = params.values[0].size();
        int yNumArgs = params.values[1].size();

        // Number and Number is Number
        Object x = params.values[0].get(0);
        Object y = params.values[1].get(0);
        if (x instanceof Number && y instanceof Number) {
            // do left-to-right for multi-value
            Number[] argsAdded = new Number[Math.max(xNumArgs, yNumArgs)];
            // The shorter operand repeats its last value: {10, 20, 30} - {1, 2} gives {9, 18, 28}.
            for (int index = 0; index < argsAdded.length; index++)
                argsAdded[index] = NumberUtils.subtract((Number) params.values[0].get(Math.min(index, xNumArgs-1)),
                        (Number) params.values[1].get(Math.min(index, yNumArgs-1)), properties.getBoolean("use.decimal"));
            return argsAdded.length == 1 ? argsAdded[0] : argsAdded;
        }

        // Date - Number or time span is Date
        DateTimeValue[] argsAdded = new DateTimeValue[Math.max(xNumArgs, yNumArgs)];
        for (int index = 0; index < argsAdded.length; index++) {
            // The left value goes through DateTimeValue.coerce and is then cast, so this path
            // expects coerce to yield a DateTimeValue.
            DateTimeValue baseDate = (DateTimeValue) DateTimeValue.coerce(params.values[0].get(Math.min(index, xNumArgs -1)));
            Object add = params.values[1].get(Math.min(index, yNumArgs-1));
            Duration addSeconds;
            Period addDays;
            if (add instanceof Number) {
                // a number is a count of days
                int secondOffset = (int) -Math.rint(((Number) add).doubleValue() * 24 * 60 * 60);
                addSeconds = Duration.ofSeconds(secondOffset);
                addDays = Period.ZERO;
            } else {
                TimeSpan span = (TimeSpan) add;
                // Each TimeSpan field is negated, so adding the resulting period and duration
                // moves the date back.
                addDays = Period.of(-span.years.intValue(), -span.months.intValue(), -span.days.intValue());
                addSeconds = Duration.ofHours(-span.hours.intValue()).plus(Duration.ofMinutes(-span.minutes.intValue())).plus(Duration.ofSeconds(-span.seconds.intValue()));
            }

            // The calendar part is applied before the clock part, and a part that is zero is
            // skipped.
            if (!addDays.isZero())
                baseDate = baseDate.plus2(addDays);
            if (!addSeconds.isZero())
                baseDate = baseDate.plus2(addSeconds);
            argsAdded[index] = baseDate;
        }
        return argsAdded.length == 1 ? argsAdded[0] : argsAdded;
    }


    @Override
    public String toString() {
        return "-";
    }

}
