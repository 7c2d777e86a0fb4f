/*
 * Subtracts the second operand from the first, either as numbers or by moving a date-time back by
 * a day count or a span. Both operands are evaluated as lists, and the result is as long as the
 * longer list; a shorter list keeps reusing its last entry. The first pair picks the mode: if both
 * are numbers, every pair goes through NumberMath.subtract; otherwise each left value is coerced
 * to a DateTimeValue and shifted by the negated right value.
 */
package net.evsavo.util.macro.functions;

import java.time.Duration;
import java.time.Period;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.DateTimeValue;
import net.evsavo.util.macro.function.ArrayValue;
import net.evsavo.util.number.NumberMath;
import net.evsavo.xmlreport.ReportProperties;

/**
 * A - operator instance for the expression classes.
 */
public class SubtractOperator extends BinaryOperator2 {
	public SubtractOperator() {
		super(3);
	}

	@Override
	Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
		// Any error from evaluating either operand is returned as the result before anything is
		// subtracted.
		ArgumentLists params = evaluateOperands(topNode, nodeStack, locale, 5, properties);
		if(params.errors != null)
			return params.errors;

		int xNumArgs = params.lists[0].size();
		int yNumArgs = params.lists[1].size();

		Object x = params.lists[0].get(0);
		Object y = params.lists[1].get(0);

		if (x instanceof Number && y instanceof Number) {
			Number[] argsAdded = new Number[Math.max(xNumArgs, yNumArgs)];
			// Pairs are broadcast: with three left values and one right value, indexes 0 to 2 read
			// the left list at 0 to 2 and the right list always at 0, giving three results.
			for(int index = 0; index < argsAdded.length; index++)
				argsAdded[index] = NumberMath.subtract((Number)params.lists[0].get(Math.min(index, xNumArgs - 1)),
						(Number)params.lists[1].get(Math.min(index, yNumArgs - 1)), properties.get("use.decimal").getBoolean());
			return argsAdded;
		}
		DateTimeValue[] argsAdded = new DateTimeValue[Math.max(xNumArgs, yNumArgs)];
		for(int index = 0; index < argsAdded.length; index++) {
			DateTimeValue baseDate = (DateTimeValue)DateTimeValue.coerce(params.lists[0].get(Math.min(index, xNumArgs - 1)));
			Object add = params.lists[1].get(Math.min(index, yNumArgs - 1));
			java.time.Duration addSeconds;
			java.time.Period addDays;

			// A number is a day count turned into whole seconds and negated, so 1.5 moves the date
			// back by 129600 seconds, with Math.rint rounding to the nearest second.
			if (add instanceof Number) {
				// a number is a count of days, possibly fractional
				int secondOffset = (int)-Math.rint(((Number)add).doubleValue() * 24 * 60 * 60);

				addSeconds = Duration.ofSeconds(secondOffset);
				addDays = Period.ZERO;
			}
			else {
				// Any right value that is not a number is cast to ArrayValue, and each field is
				// negated so that plus() moves the date backwards.
				ArrayValue span = (ArrayValue)add;
				addDays = Period.of(-span.years.intValue(), -span.months.intValue(), -span.days.intValue());
				addSeconds = Duration.ofHours(-span.hours.intValue()).plus(Duration.ofMinutes(-span.minutes.intValue())).plus(Duration.ofSeconds(-span.seconds.intValue()));
			}
			// The calendar part is applied before the clock part, and a part that is zero is
			// skipped.
			if (!addDays.isZero())
				baseDate = baseDate.plus(addDays);
			if (!addSeconds.isZero())
				baseDate = baseDate.plus(addSeconds);
			argsAdded[index] = baseDate;
		}
		return argsAdded;
	}

	@Override
	public String toString() {
		return "-";
	}
}
