/*
 * RANGEARRAY macro function: compute builds an ascending sequence from a start to an end, both
 * inclusive, and returns it as the single element of the result array. Two integral numbers give a
 * Long[], other pairs of numbers give a Double[] stepped in BigDecimal, and two Dates give a
 * Date[] stepped by a calendar unit. The step is evaluated and type-checked before the start and
 * end, and the unit is read only for dates. Start and end of mismatched types throw an
 * EquationException.
 */
package net.evsavo.util.macro.functions;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.NumberUtil;

/**
 * Range array function.
 */
public class RangeArray extends MacroFunction {
    public RangeArray() {
        super(1);
        name = "RANGEARRAY";
        syntax = "RANGEARRAY(start,end,[step],[unit])";
        description = "Returns an array of objects defined by the passed in range.";

        paramCount2 = -255;
        paramNames = new String[]{"Object", "Object", "Object", "text"};
        paramDescriptions = new String[]{"The start of the range to create. Number or date.",
                "The end of the range to create. Number or date.",
                "The step between start and end (default 1).",
                "days, weeks, months, quarters, years"};
        paramTypes = new String[]{"Object", "Object", "Object", "text"};
        category = "Custom";
    }

    @Override
    public boolean isVolatile() {
        return true;
    }


    /**
     * Computes this macro function for the given parameters.
     *
     * @param n    data node for current row.
     * @param node array of data nodes for the other tables.
     * @return the value of the function for the current row.
     * @throws net.evsavo.env.EquationException
     *          if a runtime error happens.
     */
    @Override
    Object[] compute(DataSourceNode n, DataSourceNode[] node, Locale defLocale) throws EquationException {

        // Two to four arguments are accepted: start, end, an optional step and an optional unit.
        // Any other count throws.
        if (arguments.size() < 2 || 4 < arguments.size())
            throw new EquationException("Missing parameter for RangeArray()", 1);

        Number l_step = 1;
        if (arguments.size() > 2) {
            Object obj = getArgument(2).evaluate(n, node, defLocale)[0];
            if (!(obj instanceof Number))
                throw new EquationException("the step parameter must be a number.", 2);
            l_step = (Number) obj;
        }

        Object objStart = getArgument(0).evaluate(n, node, defLocale)[0];
        Object objEnd = getArgument(1).evaluate(n, node, defLocale)[0];

        if ((objStart instanceof Number) && (objEnd instanceof Number)) {
            Number startNum = (Number) objStart;
            Number endNum = (Number) objEnd;

            // The step's own type is not checked here. It is cut by longValue, so
            // RANGEARRAY(1,5,1.5) steps by 1, while a step of 0.5 becomes 0 and throws.
            if (NumberUtil.isIntegral(startNum) && NumberUtil.isIntegral(endNum)) {

                long step = l_step.longValue();
                // A step of zero or less is rejected only when start is at most end. With start
                // above end the loop never runs, so RANGEARRAY(5,1) returns an empty Long[].
                if (step <= 0 && startNum.longValue() <= endNum.longValue())
                    throw new EquationException("the step parameter must be at least 1.", 2);
                ArrayList<Long> array = new ArrayList<Long>();
                // Both ends are inclusive: 1 to 10 with step 3 gives 1, 4, 7 and 10.
                for (long idx = startNum.longValue(); idx <= endNum.longValue(); idx += step)
                    array.add(idx);

                return new Object[]{array.toArray(new Long[array.size()])};

            } else {
                double step = l_step.doubleValue();
                if (step <= 0 && startNum.doubleValue() <= endNum.doubleValue())
                    throw new EquationException("the step parameter must be greater than zero.", 2);
                ArrayList<Double> array = new ArrayList<Double>();
                // Values are stepped in decimal, so rounding does not accumulate and an end that a
                // step lands on appears.
                BigDecimal bStep = BigDecimal.valueOf(step), bEnd = BigDecimal.valueOf(endNum.doubleValue());
                // Tracing 0 to 1 with step 0.25 gives 0.0, 0.25, 0.5, 0.75 and 1.0.
                for (BigDecimal idx = BigDecimal.valueOf(startNum.doubleValue()); idx.compareTo(bEnd) <= 0; idx = idx.add(bStep))
                    array.add(idx.doubleValue());

                return new Object[]{array.toArray(new Double[array.size()])};
            }

        } else if ((objStart instanceof Date) && (objEnd instanceof Date)) {
            Date startDate = (Date) objStart;
            Date endDate = (Date) objEnd;

            // The unit defaults to days. It is read only when a fourth argument is present, and it
            // must be a String.
            String sUnit = "days";
            if (arguments.size() >= 4) {
                Object obj = getArgument(3).evaluate(n, node, defLocale)[0];
                if (!(obj instanceof String))
                    throw new EquationException("the units parameter must be a string.", 2);
                sUnit = (String) obj;
            }

            ArrayList<Date> array = new ArrayList<Date>();

            // Calendar.add clamps the day of month. Months are counted from the start date, so
            // starting on Jan 31 the next date is the end of February and then Mar 31. The default
            // time zone is used.
            Calendar c = Calendar.getInstance();
            c.setTime(startDate);
            // The step is truncated by intValue. months holds the running total offset from the
            // start date and is used only by the months unit.
            int step = l_step.intValue(), months = 0;
            if (step <= 0 && startDate.compareTo(endDate) <= 0)
                throw new EquationException("the step parameter must be at least 1.", 2);

            // The current date is added before the unit is checked, so an unknown unit throws on
            // the first pass. When start is after end the loop never runs, no unit check happens,
            // and an empty Date[] is returned.
            while (c.getTime().compareTo(endDate) <= 0) {
                array.add(c.getTime());
                // Days, weeks, quarters and years add to the current date, so a clamped day
                // carries forward: quarters from Jan 31 give Apr 30 and then Jul 30. Only months
                // recomputes from the start date.
                if ("days".equals(sUnit))
                    c.add(Calendar.DAY_OF_MONTH, step);
                else if ("weeks".equals(sUnit))
                    c.add(Calendar.DAY_OF_MONTH, step * 7);
                else if ("months".equals(sUnit)) {
                    c.setTime(startDate);
                    // The compound assignment advances months before it is used, so a step of 2
                    // yields offsets of 2, 4 and 6 months from the start date.
                    c.add(Calendar.MONTH, months += step);
                }
                else if ("quarters".equals(sUnit))
                    c.add(Calendar.MONTH, step * 3);
                else if ("years".equals(sUnit))
                    c.add(Calendar.YEAR, step);
                else
                    throw new EquationException("the units parameter must be the value days, weeks, months, quarters, or years.", 2);
            }

            return new Object[]{array.toArray(new Date[array.size()])};
        } else
            throw new EquationException("start & end parameters must both be numbers or both be dates.", 2);
    }

}
