package net.evsavo.util.macro.function;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.NumberUtils;

/**
 * YEARFRAC: divides the whole days between two dates by a basis-dependent year length.
 */
public class YearFrac extends BaseFunction {
    /**
     * Constructor. Sets the number of children up.
     */
    public YearFrac() {
        super(1);

        name = "YEARFRAC";
        syntax = "YEARFRAC(date1, date2)";
        description = "Returns the fraction of the year represented by the number of whole days between two dates.";

        paramCount = 6;
        paramNames = new String[] {"Date1", "Date2"};
        paramDescriptions = new String[] {"is the first date .", "is the second date."};
        paramTypes = new String[] {"date", "date"};
        category = "Date & Time";
    }

    /**
     * @see net.evsavo.util.macro.function.Token#isConstant()
     */
    @Override
    public boolean isConstant() {
        return false;
    }

    /**
     * Evaluate the method and return an array of the values.
     *
     * @param topNode   topmost node in the bean. If "top" is top="/" then this is what it maps to.
     * @param nodeStack the stack of nodes (names) we descended to get to the current node.
     * @return the array of value returned. This is an array of native / java.lang values (ie- strings, numbers).
     * @throws EquationException if anything goes wrong with processing the token.
     */
    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode nodeStack[], java.util.Locale locale) throws EquationException {
        // Two dates plus an optional third argument for the basis are accepted.
        if (children.size() != 2 && children.size() != 3)
            throw new EquationException("Invalid number of parameters for Date() (need 2; found " + children.size() + ")", 1);

        Object[] objArray = getChild(0).evaluateNonEmpty(topNode, nodeStack, locale);
        if (objArray.length == 0)
            throw new EquationException("Passed in first value was no data", 4);

        if (!(objArray[0] instanceof net.evsavo.util.datetime.DateTimeValue))
            throw new EquationException("The passed in first parameter needs to be a Date. Passed in value is a " + (objArray[0] == null ? "null" : objArray[0].getClass().getName()), 1);
        net.evsavo.util.datetime.DateTimeValue dateTime1 = (net.evsavo.util.datetime.DateTimeValue)objArray[0];

        objArray = getChild(1).evaluateNonEmpty(topNode, nodeStack, locale);
        if (objArray.length == 0)
            throw new EquationException("Passed in second value was no data", 4);

        if (!(objArray[0] instanceof net.evsavo.util.datetime.DateTimeValue))
            throw new EquationException("The passed in second parameter needs to be a Date. Passed in value is a " + (objArray[0] == null ? "null" : objArray[0].getClass().getName()), 1);
        net.evsavo.util.datetime.DateTimeValue dateTime2 = (net.evsavo.util.datetime.DateTimeValue)objArray[0];

        // Both timestamps are read in UTC, so the day count does not depend on each value's own
        // zone.
        ZonedDateTime from = dateTime1.toInstant().atZone(ZoneId.of("UTC"));
        ZonedDateTime to = dateTime2.toInstant().atZone(ZoneId.of("UTC"));
        // Counts whole days and drops any partial day; the count is negative when the second date
        // comes first.
        long ndays = ChronoUnit.DAYS.between(from, to);

        int type = 0;
        if(children.size() == 3) {
            Object[] objectYearArray1 = getChild(2).evaluateNonEmpty(topNode, nodeStack, locale);
            // A missing or non-number basis gives #N/A.
            if (objectYearArray1 == null || objectYearArray1[0] == null || !(objectYearArray1[0] instanceof Number))
                return new Object[]{"#N/A"};
            Number basis = (Number) objectYearArray1[0];

            type = basis.intValue();
        }

        // Basis 0, 2 and any other unhandled value use 360; 90 days then gives 90 / 360 = 0.25
        // before divide3.
        double base = 360;
        // Basis 3 always uses 365. Basis 1 uses 366 only when the first date's year is a leap
        // year.
        if(type == 3) {
            base = 365;
        } else if(type == 1) {
            if(from.toLocalDate().isLeapYear())
                base = 366;
            else base = 365;
        }

        return new Object[] {NumberUtils.divide3(ndays, base)};
    }
}
