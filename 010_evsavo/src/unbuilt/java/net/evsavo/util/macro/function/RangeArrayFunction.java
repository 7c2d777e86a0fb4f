/*
 * RANGEARRAY builds an inclusive sequence from the first two arguments and returns it as an array.
 * The step comes from the optional third argument and is read before the range itself. When both
 * ends are integral numbers the result is a Long[]. When both are other numbers it is a Double[],
 * stepped through BigDecimal. When both are dates it is a DateTimeValue[], stepped in the units
 * named by the optional fourth argument. Any other pairing of start and end raises an
 * EquationException.
 */
package net.evsavo.util.macro.function;

import java.math.BigDecimal;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.Assertions;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.DateTimeValue;
import net.evsavo.util.number.NumberUtils;
import net.evsavo.xmlreport.ReportProperties;

/**
 * return the [series of] object[s] in an array
 */
public class RangeArrayFunction extends MacroFunction {
    public RangeArrayFunction() {
        super(1);
        this.name = "RANGEARRAY";
        this.syntax = "RANGEARRAY(start,end,[step],[unit])";
        this.description = "Returns an array of objects defined by the passed in range.";
        this.paramCount = -255;
        this.paramNames = new String[]{"Object", "Object", "Object", "text"};
        this.paramDescriptions = new String[] {"The start of the range to create. Number or date.", "The end of the range to create. Number or date.", "The step between start and end (default 1).", "days, weeks, months, quarters, years"};
        this.paramTypes = new String[] {"Object", "Object", "Object", "text"};
        this.category = "Custom";
        this.returnsArray = true;
    }

    /**
     * @return true if this function should be evaluated eagerly
     * (ie call evaluate on all of it's parameters before calling evaluate on itself)
     */
    @Override
    public boolean isEvaluatedEagerly() {
        return true;
    }

    @Override
    Object evaluate(DataSourceNode topNode, DataSourceNode nodeStack[], Locale locale, ReportProperties properties) throws EquationException {
        // Only two to four arguments are accepted, and this message is used for too many as well
        // as too few.
        if (parameters.size() < 2 || 4 < parameters.size())
            throw new EquationException("Missing parameter for RangeArray()", 1);

        Number step = 1;
        if (parameters.size() > 2) {
            // The step is checked before the range type is known, so a non-number step is rejected
            // even for a date range.
            Object num = getToken(2).evaluate(topNode, nodeStack, locale, properties);
            if (num instanceof Number)
                step = (Number) num;
            else
                throw new EquationException("the step parameter must be a number.", 2);
        }

        Object start = getToken(0).evaluate(topNode, nodeStack, locale, properties);
        Object end = getToken(1).evaluate(topNode, nodeStack, locale, properties);
        if (start instanceof Number && end instanceof Number) {
            Number _start;
            Number _end;
            _start = (Number) start;
            _end = (Number) end;
            // Both ends must be integral to take the Long path; for example, RANGEARRAY(1,10,3)
            // gives 1, 4, 7, 10.
            if (NumberUtils.isIntegral(_start) && NumberUtils.isIntegral(_end)) {
                // A fractional step is truncated here, so a step of 2.5 counts by 2.
                long lStep = step.longValue();
                // The step is only checked when the range is non-empty; when start is greater than
                // end the loop never runs and an empty array comes back, whatever the step.
                if (lStep < 1 && _start.longValue() <= _end.longValue())
                    throw new EquationException("the step parameter must be at least 1.", 2);
                ArrayList<Long> arr = new ArrayList<>();
                // The end is inclusive, and it is reached only when (end - start) is a multiple of
                // the step: RANGEARRAY(1,10,4) gives 1, 5, 9.
                for (long num = _start.longValue(); num <= _end.longValue(); num += lStep) {
                    arr.add(num);
                }
                return arr.toArray(new Long[arr.size()]);
            } else {
                // An integral step is kept whole on this path, so RANGEARRAY(0,1.5) still counts
                // by 1 and gives 0.0, 1.0.
                double dStep = step.doubleValue();
                if (dStep <= 0 && _start.doubleValue() <= _end.doubleValue())
                    throw new EquationException("the step parameter must be greater than zero.", 2);
                ArrayList<Double> arr = new ArrayList<>();
                // Values are stepped in decimal, so counting from 0 to 1 by 0.1 ends exactly on 1.0.
                BigDecimal bStep = BigDecimal.valueOf(dStep), bEnd = BigDecimal.valueOf(_end.doubleValue());
                // BigDecimal.valueOf goes through the double's shortest decimal text, so a step of
                // 0.1 adds exactly one tenth each time.
                for (BigDecimal num = BigDecimal.valueOf(_start.doubleValue()); num.compareTo(bEnd) <= 0; num = num.add(bStep)) {
                    arr.add(num.doubleValue());
                }
                return arr.toArray(new Double[arr.size()]);
            }

        }
        // A plain java.util.Date on both sides is wrapped as DateTimeValue, so the date branch
        // below handles it.
        if (start instanceof java.util.Date && end instanceof java.util.Date) {
            Assertions.trap();
            start = new DateTimeValue((java.util.Date) start);
            end = new DateTimeValue((java.util.Date) end);
        }
        if (start instanceof DateTimeValue && end instanceof DateTimeValue) {
            DateTimeValue _start = (DateTimeValue) start;
            DateTimeValue _end = (DateTimeValue) end;
            // Units default to days, and they are only read from the fourth argument when it is
            // present.
            String units = "days";
            if (parameters.size() > 3) {
                // The unit name must match one of the five lowercase words exactly, because the
                // comparison uses equals.
                Object data2 = getToken(3).evaluate(topNode, nodeStack, locale, properties);
                if (data2 instanceof String) {
                    units = (String) data2;
                } else {
                    throw new EquationException("the units parameter must be a string.", 2);
                }
            }
            ArrayList<DateTimeValue> arr = new ArrayList<>();
            // zdtOrigin stays fixed at the first date, and month steps are measured from it.
            ZonedDateTime zdtStart = _start.toZonedDateTime2(), zdtEnd = _end.toZonedDateTime2(), zdtOrigin = zdtStart;
            long monthsAdded = 0;
            // A fractional step is truncated to an int for dates as well.
            int iStep = step.intValue();
            if (iStep < 1 && zdtStart.compareTo(zdtEnd) <= 0)
                throw new EquationException("the step parameter must be at least 1.", 2);
            // The end date is inclusive. An unknown unit only throws after the first date has been
            // added, and a range whose start is after its end returns an empty array without ever
            // checking the unit.
            while (zdtStart.compareTo(zdtEnd) <= 0) {
                arr.add(new DateTimeValue(zdtStart));
                // Months are counted from the first date, so a clamped day does not carry forward.
                // Monthly from Jan 31 gives Jan 31, Feb 28 (or 29), Mar 31, and so on.
                if ("days".equals(units))
                    zdtStart = zdtStart.plusDays(iStep);
                else if ("weeks".equals(units))
                    zdtStart = zdtStart.plusDays(iStep * 7);
                else if ("months".equals(units))
                    zdtStart = zdtOrigin.plusMonths(monthsAdded += iStep);
                else if ("quarters".equals(units))
                    zdtStart = zdtStart.plusMonths(iStep * 3);
                else if ("years".equals(units))
                    zdtStart = zdtStart.plusYears(iStep);
                else
                    throw new EquationException("the units parameter must be the value days, weeks, months, quarters, or years.", 2);
            }
            return arr.toArray(new DateTimeValue[arr.size()]);
        } else {
            // Mixed arguments, such as a number with a date, or any other types, end up here.
            throw new EquationException("start & end parameters must both be numbers or both be dates.", 2);
        }
    }
}
