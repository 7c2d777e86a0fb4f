/*
 * Builds the array returned by RANGEARRAY from a start, an end, an optional step and, for dates,
 * an optional unit word. evaluate checks how many arguments there are. It reads the step first,
 * then the start and end, and picks a branch by their types. Whole numbers give Long values, other
 * numbers give Double values, and two Dates or two DateTimeValues give values of that same type.
 * Each branch includes the end when a step lands on it exactly, and returns the list as the single
 * element of the Object array.
 */
package net.evsavo.util.macro.function;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.JavaTimeConverter;

public class RangeArrayFunction extends BaseFunction {
    public RangeArrayFunction() {
        super(1);
        this.name = "RANGEARRAY";
        this.syntax = "RANGEARRAY(start,end,[step],[unit])";
        this.description = "Returns an array of objects defined by the passed in range.";
        this.paramCount = -255;
        this.paramNames = new String[]{"Object", "Object", "Object", "text"};
        this.paramDescriptions = new String[]{"The start of the range to create. Number or date.", "The end of the range to create. Number or date.", "The step between start and end (default 1).", "days, weeks, months, quarters, years"};
        this.paramTypes = new String[]{"Object", "Object", "Object", "text"};
        this.category = "Custom";
    }

    @Override
    public boolean isConstant(){
        return true;
    }

    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {
        Number step;
        String units;

        // Two to four arguments are accepted. The step, when given, is the third argument and the
        // unit word is the fourth.
        if ((this.children.size() < 2) || (4 < this.children.size())) {
            throw new EquationException("Missing parameter for RangeArray()", 1);
        }
        // The step defaults to 1. It is evaluated before start and end, so a non-numeric step
        // fails even when the start and end types would also fail.
        step = 1;
        if (this.children.size() > 2) {
            Object num = this.getChild(2).evaluateNonEmpty(topNode, nodeStack, locale)[0];
            if (!(num instanceof Number)) {
                throw new EquationException("the step parameter must be a number.", 2); 
            }
            step = (Number)num;
        }

        Object start = this.getChild(0).evaluateNonEmpty(topNode, nodeStack, locale)[0];
        Object end = this.getChild(1).evaluateNonEmpty(topNode, nodeStack, locale)[0];

        if ((start instanceof Number) && (end instanceof Number)) {
            Number _start = (Number)start;
            Number _end = (Number)end;

            // if this is an integer list we have to return integers
            if (net.evsavo.util.NumberUtils.isInteger(_start) && net.evsavo.util.NumberUtils.isInteger(_end)) {
                // longValue truncates a fractional step, so a step of 2.5 walks in steps of 2, and
                // a step of 0.5 becomes 0 and is rejected below.
                long lStep = step.longValue();
                if (lStep <= 0) {
                    throw new EquationException("the step parameter must be greater than 0.", 2);
                }
                long num;
                ArrayList<Long> arr = new ArrayList<>();
                // The end is inclusive: start 1, end 10, step 3 gives 1, 4, 7, 10. A start above
                // the end gives an empty array rather than an error.
                for (num = _start.longValue(); num <= _end.longValue(); num += lStep)
                    arr.add(num);
                return new Object[]{arr.toArray(new Long[arr.size()])};
            }
            // This branch is taken when NumberUtils.isInteger rejects either bound. The !(dStep >
            // 0) form also rejects a NaN step.
            double dStep = step.doubleValue();
            if (!(dStep > 0)) {
                throw new EquationException("the step parameter must be greater than 0.", 2);
            }
            // BigDecimal.valueOf uses the shortest decimal text of each double, so 0.1 is held as
            // exactly 0.1. From 0 to 1 by 0.1 the loop yields 11 values ending at 1.0. Summing
            // doubles would instead end at a value just below 1.
            BigDecimal bStep = BigDecimal.valueOf(dStep);
            BigDecimal bEnd = BigDecimal.valueOf(_end.doubleValue());
            ArrayList<Double> arr = new ArrayList<>();
            // Values are stepped in decimal so rounding does not carry into later elements or
            // push the inclusive end past the bound.
            for (BigDecimal bNum = BigDecimal.valueOf(_start.doubleValue()); bNum.compareTo(bEnd) <= 0; bNum = bNum.add(bStep))
                arr.add(bNum.doubleValue());
            return new Object[]{arr.toArray(new Double[arr.size()])};
        }
        // Dates walk in calendar units. The unit word is read only in the date branches, because
        // numbers have no unit.
        if ((start instanceof Date) && (end instanceof Date)) {
            Date _start = (Date)start;
            Date _end = (Date)end;
            int iStep = 0;

            // Units default to days and are compared case-sensitively with equals, so "Days"
            // reaches the error branch.
            units = "days";
            if (children.size() > 3) {
                Object data = getChild(3).evaluateNonEmpty(topNode, nodeStack, locale)[0];
                if (!(data instanceof String)) {
                    throw new EquationException("the units parameter must be a string.", 2);
                }
                units = (String) data;
            }

            // if this is a date list we have to return dates...
            ArrayList<Date> arr = new ArrayList<>();

            // Both dates become UTC date-times. UTC has no daylight-saving shifts, so adding a day
            // always moves exactly 24 hours.
            LocalDateTime ldtStart = JavaTimeConverter.toLocalDateTime(_start, ZoneId.of("UTC"));
            ZonedDateTime zdtStart = ZonedDateTime.of(ldtStart, ZoneId.of("UTC"));
            LocalDateTime ldtEnd = JavaTimeConverter.toLocalDateTime(_end, ZoneId.of("UTC"));
            ZonedDateTime zdtEnd = ZonedDateTime.of(ldtEnd, ZoneId.of("UTC"));
            // zdtOrigin and monthsAdded keep the first date and the total months added so far;
            // only the months unit uses them.
            ZonedDateTime zdtOrigin = zdtStart;
            long monthsAdded = 0;
            // intValue truncates, so a step of 1.9 adds one unit each time and a step of 0.5 is
            // rejected.
            iStep = step.intValue();
            if (iStep <= 0) {
                throw new EquationException("the step parameter must be greater than 0.", 2);
            }

            // The unit word is checked inside the loop, after the current date is stored. An
            // unknown unit therefore throws only after one date is added, and when start is after
            // end the loop never runs, so no unit error is raised.
            while (zdtStart.compareTo(zdtEnd) <=0){
                arr.add(JavaTimeConverter.toDate(zdtStart));
                if("days".equals(units)) {
                    zdtStart = zdtStart.plusDays(iStep);
                } else if ("weeks".equals(units)){
                    zdtStart = zdtStart.plusDays(iStep * 7);
                } else if ("months".equals(units)) {
                    // plusMonths clamps to the end of the month. Jan 31 plus one month gives Feb
                    // 28 or 29; each step is counted from the first date, so later months keep
                    // the original day where it exists.
                    monthsAdded += iStep;
                    zdtStart = zdtOrigin.plusMonths(monthsAdded);
                } else if ("quarters".equals(units)) { 
                      // Quarters add three months to the previous date rather than to the origin,
                      // so a day clamped at a month end stays clamped: Nov 30 gives Feb 28 or 29,
                      // then May 28 or 29.
                      zdtStart = zdtStart.plusMonths(iStep*3);
                }else if ("years".equals(units)) {
                    zdtStart = zdtStart.plusYears(iStep);
                } else{
                    throw new EquationException("the units parameter must be the value days, weeks, months, quarters, or years.", 2);
                }
            }  
            // The Date array is the single element of the result, as in the numeric branches.
            return new Object[]{arr.toArray(new Date[arr.size()])};

        }
        // DateTimeValue bounds follow the same steps as the Date branch, converted through
        // toUtilDate. Each element is a new DateTimeValue built from the UTC date-time.
        if ((start instanceof net.evsavo.util.datetime.DateTimeValue) && (end instanceof net.evsavo.util.datetime.DateTimeValue)) {
            net.evsavo.util.datetime.DateTimeValue _start = (net.evsavo.util.datetime.DateTimeValue)start;
            net.evsavo.util.datetime.DateTimeValue _end = (net.evsavo.util.datetime.DateTimeValue)end;
            int iStep = 0;

            units = "days";
            if (children.size() > 3) {
                Object data = getChild(3).evaluateNonEmpty(topNode, nodeStack, locale)[0];
                if (!(data instanceof String)) {
                    throw new EquationException("the units parameter must be a string.", 2);
                }
                units = (String) data;
            }

            // if this is a date list we have to return dates...
            ArrayList<net.evsavo.util.datetime.DateTimeValue> arr = new ArrayList<>();

            LocalDateTime ldtStart = JavaTimeConverter.toLocalDateTime(_start.toUtilDate(), ZoneId.of("UTC"));
            ZonedDateTime zdtStart = ZonedDateTime.of(ldtStart, ZoneId.of("UTC"));
            LocalDateTime ldtEnd = JavaTimeConverter.toLocalDateTime(_end.toUtilDate(), ZoneId.of("UTC"));
            ZonedDateTime zdtEnd = ZonedDateTime.of(ldtEnd, ZoneId.of("UTC"));
            ZonedDateTime zdtOrigin = zdtStart;
            long monthsAdded = 0;
            iStep = step.intValue();
            if (iStep <= 0) {
                throw new EquationException("the step parameter must be greater than 0.", 2);
            }

            while (zdtStart.compareTo(zdtEnd) <=0){
                arr.add(new net.evsavo.util.datetime.DateTimeValue(zdtStart));
                if("days".equals(units)) {
                    zdtStart = zdtStart.plusDays(iStep);
                } else if ("weeks".equals(units)){
                    zdtStart = zdtStart.plusDays(iStep * 7);
                } else if ("months".equals(units)) {
                    // As in the Date branch, months are counted from the first date, so after Jan
                    // 31 and Feb 28 or 29 comes Mar 31.
                    monthsAdded += iStep;
                    zdtStart = zdtOrigin.plusMonths(monthsAdded);
                } else if ("quarters".equals(units)) { 
                      zdtStart = zdtStart.plusMonths(iStep*3);
                }else if ("years".equals(units)) {
                    zdtStart = zdtStart.plusYears(iStep);
                } else{
                    throw new EquationException("the units parameter must be the value days, weeks, months, quarters, or years.", 2);
                }
            }  
            return new Object[]{arr.toArray(new net.evsavo.util.datetime.DateTimeValue[arr.size()])};

        }
        // Reached for mixed or other types, such as a number with a Date, or a Date with a
        // DateTimeValue.
        throw new EquationException("start & end parameters must both be numbers or both be dates.", 2); 
    }
}
