/*
 * Implements the + operator. Both operands go through evaluateOperands with numbers, text and
 * dates all allowed. The values are then added pairwise with NumberMath, joined as text, or used
 * to move a date forward. A side holding one value is reused against every value of the other, so
 * [1, 2, 3] + [10] gives [11, 12, 13].
 */
package net.evsavo.util.macro.functions;

import java.time.Duration;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.NetDate;
import net.evsavo.util.number.NumberMath;
import net.evsavo.xmlreport.ReportProperties;

/**
 * A node within the evaluation tree that is responsible for adding two other subtrees.
 *
 */
public class AddOperator extends BinaryOperator2 {

	public AddOperator() {
		super(3);
	}

	@Override
	Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
		ArgumentLists params = evaluateOperands(topNode, nodeStack, locale, ALLOW_NUMBER | ALLOW_TEXT | ALLOW_DATE, properties);
		if (params.errors != null)
			return params.errors;

		Object x = params.lists[0].get(0);
		Object y = params.lists[1].get(0);
		int xNumArgs = params.lists[0].size();
		int yNumArgs = params.lists[1].size();

		// NumberMath.add is told through the use.decimal property whether to use decimal
		// arithmetic.
		if (x instanceof Number && y instanceof Number) {
			Number[] argsAdded = new Number[Math.max(xNumArgs, yNumArgs)];
			for (int index = 0; index < argsAdded.length; index++) {
				argsAdded[index] = NumberMath.add((Number) params.lists[0].get(Math.min(index, xNumArgs-1)), (Number) params.lists[1].get(Math.min(index, yNumArgs-1)), properties.get("use.decimal").asBoolean());
			}
			return argsAdded;

		} else if (x instanceof String && y instanceof String) {
			String[] argsAdded = new String[Math.max(xNumArgs, yNumArgs)];
			for (int index = 0; index < argsAdded.length; index++) {
				argsAdded[index] = (String) params.lists[0].get(Math.min(index, xNumArgs-1)) + (String) params.lists[1].get(Math.min(index, yNumArgs-1));
			}
			return argsAdded;

		} else {	// combination of date + number or date + (date-span), result = date
			NetDate[] argsAdded = new NetDate[Math.max(xNumArgs, yNumArgs)];
			for (int index = 0; index < argsAdded.length; index++) {
				// The left value is the date. The right value is either a number of days or a
				// DurationSpan, which is split into a calendar part (years, months, days) and a
				// time part (hours, minutes, seconds).
				NetDate baseDate = (NetDate) NetDate.fromObject(params.lists[0].get(Math.min(index, xNumArgs-1)));
				Object add = params.lists[1].get(Math.min(index, yNumArgs-1));
				Duration addSeconds;
				java.time.Period addDays;
				if (add instanceof Number) {
					// A number counts as days and may be fractional: 1.5 gives 129600 seconds and
					// 0.25 gives 21600. The value is rounded to the nearest second.
					int secondOffset = (int) Math.rint(((Number) add).doubleValue() * 24 * 60 * 60);		// get # secs
					addSeconds = Duration.ofSeconds(secondOffset);
					addDays = java.time.Period.ZERO;
				} else {
					DurationSpan span = (DurationSpan) add;
					addDays = java.time.Period.of(span.years.intValue(), span.months.intValue(), span.days.intValue());
					addSeconds = Duration.ofHours(span.hours.intValue()).plus(Duration.ofMinutes(span.minutes.intValue())).plus(Duration.ofSeconds(span.seconds.intValue()));
				}
				// The calendar part is applied before the time part, and a zero part leaves the
				// date unchanged.
				if (!addDays.isZero())
					baseDate = baseDate.addPeriod(addDays);
				if (!addSeconds.isZero())
					baseDate = baseDate.addDuration(addSeconds);
				argsAdded[index] = baseDate;
			}
			return argsAdded;
		}
	}

	@Override
	public String toString() {
		return "+";
	}

}
