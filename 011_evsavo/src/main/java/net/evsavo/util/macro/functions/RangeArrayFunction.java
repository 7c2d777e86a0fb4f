/*
 * Evaluates RANGEARRAY. It takes a start, an end, an optional step (default 1) and an optional
 * unit, and returns a one-element result holding an array that runs from start up to and including
 * end. Two numeric ends give a Long[] when both are integral and a Double[] otherwise. Two Date or
 * DateTimeValue ends give a DateTimeValue[] stepped by days, weeks, months, quarters or years. The
 * step token is evaluated before start and end, the unit token only on the date path, and any
 * other mix of ends raises an EquationException.
 */
package net.evsavo.util.macro.functions;

import java.math.BigDecimal;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.Checks;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.DateTimeValue;
import net.evsavo.util.number.NumberUtil;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Returns an array of objects (doubles, longs, or dates) given a start and end and a step between then.
 */
public class RangeArrayFunction extends BaseFunction {

    /**
     * Create a new function.
     */
    public RangeArrayFunction() {
        super(1);

        name = "RANGEARRAY";
        syntax = name + "(start,end,[step],[unit])";
        description = "Returns an array of objects defined by the passed in range.";
        paramCount = -255;

        paramNames = new String[] {"Object", "Object", "Object", "text"};
        paramDescriptions = new String[] {"The start of the range to create. Number or date.",
                "The end of the range to create. Number or date.",
                "The step between start and end (default 1).",
                "days, weeks, months, quarters, years"};
        paramTypes = new String[] {"Object", "Object", "Object", "text"};

        category = "Custom";
    }

    /**
     * variadic functions can take any number of arguments.
     * @return true if it is variadic.
     */
    @Override
    public boolean isVariadic() {
        return true;
    }

    @Override
    Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException
    {
        // Two to four argument tokens are accepted; the same message is raised when there are too
        // many.
        if ((tokens.size() < 2) || (4 < tokens.size()))
            throw new EquationException("Missing parameter for RangeArray()", 1);

        // The step is checked before the ends are known, so a non-numeric step is rejected even
        // when the ends are of an unsupported type.
        Number step = 1;
        if (tokens.size() > 2) {
            Object num = getToken(2).evaluate(topNode, nodeStack, locale, properties)[0];
            if (!(num instanceof Number))
                throw new EquationException("the step parameter must be a number.", 2);
            step = (Number) num;
        }

        Object start = getToken(0).evaluate(topNode, nodeStack, locale, properties)[0];
        Object end = getToken(1).evaluate(topNode, nodeStack, locale, properties)[0];

        if ((start instanceof Number) && (end instanceof Number)) {
            Number _start = (Number) start;
            Number _end = (Number) end;

            // Integral ends take the Long path: start 1, end 10, step 3 gives 1, 4, 7, 10. The
            // step is cut by longValue, so 2.5 acts as 2 here.
            if (NumberUtil.isIntegral(_start) && NumberUtil.isIntegral(_end)) {
                long lStep = step.longValue();
                // A non-positive step is rejected only when start is not after end; if start is
                // past end the loop never runs and an empty array comes back whatever the step.
                if ((lStep <= 0) && (_start.longValue() <= _end.longValue()))
                    throw new EquationException("the step parameter must be at least 1.", 2);
                ArrayList<Long> arr = new ArrayList<>();
                for (long num = _start.longValue(); num <= _end.longValue(); num += lStep) {
                    arr.add(num);
                }
                // The array is wrapped as the sole element, so the caller receives one value that
                // is itself an array.
                return new Object[] {(arr.toArray(new Long[arr.size()]))};
            }

            // Fractional path: start 0, end 1, step 0.25 gives 0.0, 0.25, 0.5, 0.75, 1.0.
            double dStep = step.doubleValue();
            if ((dStep <= 0) && (_start.doubleValue() <= _end.doubleValue()))
                throw new EquationException("the step parameter must be greater than zero.", 2);
            ArrayList<Double> arr = new ArrayList<>();
            // Values are stepped in decimal so rounding does not carry into later elements or
            // push the inclusive end past the bound.
            BigDecimal bStep = BigDecimal.valueOf(dStep);
            // BigDecimal.valueOf goes through the double's shortest decimal string, so an end of
            // 0.3 is compared as exactly 0.3 and not as its binary expansion.
            BigDecimal bEnd = BigDecimal.valueOf(_end.doubleValue());
            for (BigDecimal num = BigDecimal.valueOf(_start.doubleValue()); num.compareTo(bEnd) <= 0; num = num.add(bStep)) {
                arr.add(num.doubleValue());
            }
            return new Object[] {(arr.toArray(new Double[arr.size()]))};
        }

        // A debug checkpoint marks Date values before they are wrapped, and from then on both ends are
        // handled as DateTimeValue.
        if ((start instanceof Date) && (end instanceof Date)) {
            Checks.checkpoint();
            start = new DateTimeValue((Date) start);
            end = new DateTimeValue((Date) end);
        }

        if ((start instanceof DateTimeValue) && (end instanceof DateTimeValue)) {
            DateTimeValue _start = (DateTimeValue) start;
            DateTimeValue _end = (DateTimeValue) end;

            // Units default to days and are matched case-sensitively, so "Days" is rejected.
            String units = "days";
            if (tokens.size() > 3) {
                Object data = getToken(3).evaluate(topNode, nodeStack, locale, properties)[0];
                if (!(data instanceof String))
                    throw new EquationException("the units parameter must be a string.", 2);
                units = (String) data;
            }

            ArrayList<DateTimeValue> arr = new ArrayList<>();
            ZonedDateTime zdtStart = _start.toZonedDateTime();
            ZonedDateTime zdtEnd = _end.toZonedDateTime();
            // zdtOrigin and monthsAdded anchor the months unit to the first date; every other unit
            // adds to the running date.
            ZonedDateTime zdtOrigin = zdtStart;
            long monthsAdded = 0;
            // intValue cuts the step, so 0.5 becomes 0 and is rejected whenever start is not after
            // end.
            int iStep = step.intValue();
            if ((iStep <= 0) && (zdtStart.compareTo(zdtEnd) <= 0))
                throw new EquationException("the step parameter must be at least 1.", 2);
            while (zdtStart.compareTo(zdtEnd) <= 0) {
                arr.add(new DateTimeValue(zdtStart));

                if ("days".equals(units)) {
                    zdtStart = zdtStart.plusDays(iStep);
                } else if ("weeks".equals(units)) {
                    zdtStart = zdtStart.plusDays(iStep * 7);
                } else if ("months".equals(units)) {
                    // plusMonths clamps to the month's last day. From Jan 31 one month gives Feb
                    // 28 or 29; each step is counted from the first date, so later months keep
                    // the original day where it exists.
                    monthsAdded += iStep;
                    zdtStart = zdtOrigin.plusMonths(monthsAdded);
                } else if ("quarters".equals(units)) {
                    // Quarters add to the running date, so a clamped day carries on: Jan 31 gives
                    // Apr 30, then Jul 30.
                    zdtStart = zdtStart.plusMonths(iStep * 3);
                } else if ("years".equals(units)) {
                    zdtStart = zdtStart.plusYears(iStep);
                } else {
                    // The unit is checked inside the loop, so an unknown unit throws only when
                    // start is not after end; otherwise an empty array is returned.
                    throw new EquationException("the units parameter must be the value days, weeks, months, quarters, or years.", 2);
                }
            }
            return new Object[] {(arr.toArray(new DateTimeValue[arr.size()]))};
        }

        // Reached when the ends differ in kind, such as a number and a date, or are neither
        // numbers nor dates.
        throw new EquationException("start & end parameters must both be numbers or both be dates.", 2);
    }
}
