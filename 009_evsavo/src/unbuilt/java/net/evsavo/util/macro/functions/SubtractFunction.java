/*
 * Implements the binary "-" operator. Numeric operands are subtracted element by element;
 * otherwise the left operand is treated as a Date and moved back by either a day count or a
 * DateOffset.
 */
package net.evsavo.util.macro.functions;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.NumberUtil;

public class SubtractFunction extends TwoArgOperator {
	public SubtractFunction()
	{
		super(3);
	}

	@Override
	Object[] compute(DataSourceNode focus, DataSourceNode[] allNodes, Locale locale) throws EquationException
	{
		Operands args = evaluateOperands(focus, allNodes, locale, 5);
		if (args.results != null)
			return args.results;	// error

		// The operand lists may differ in length, and the shorter one reuses its last element:
		// {10,20,30} - {1} gives {9,19,29}.
		int len1 = args.values[0].size();
		int len2 = args.values[1].size();

		// Only the first element of each list decides between numeric handling and date handling.
		if ((args.values[0].get(0) instanceof Number) && (args.values[1].get(0) instanceof Number))
		{
			Number[] num = new Number[Math.max(len1, len2)];
			for (int ii = 0; ii < num.length; ii++)
				num[ii] = NumberUtil.subtract2((Number) args.values[0].get(Math.min(ii, len1-1)), (Number) args.values[1].get(Math.min(ii, len2-1)));
			return num;
		}


		Calendar cal = Calendar.getInstance();
		Date[] dates = new Date[Math.max(len1, len2)];
		for (int ii = 0; ii < dates.length; ii++)
		{
			cal.setTime((Date) args.values[0].get(Math.min(ii, len1-1)));
			Object offset = args.values[1].get(Math.min(ii, len2-1));
			// A numeric offset counts days: 1.5 becomes 1.5 × 86400 = 129600 seconds, rounded and
			// then subtracted.
			if (offset instanceof Number)
				cal.add(Calendar.SECOND, -(int) Math.rint(((Number) offset).doubleValue() * 24 * 60 * 60));
			else
			{
				DateOffset dofs = (DateOffset)offset;
				// Components are subtracted from largest to smallest, and Calendar normalises each
				// step, so Mar 31 minus one month lands on the last day of February.
				cal.add(Calendar.YEAR, -dofs.years.intValue());
				cal.add(Calendar.MONTH, -dofs.months.intValue());
				cal.add(Calendar.DAY_OF_MONTH, -dofs.days.intValue());
				cal.add(Calendar.HOUR, -dofs.hours.intValue());
				cal.add(Calendar.MINUTE, -dofs.minutes.intValue());
				cal.add(Calendar.SECOND, -dofs.seconds.intValue());
			}
			dates[ii] = cal.getTime();
		}
		return dates;
	}


	@Override
	public String toString()
	{
		return "-";
	}


}
