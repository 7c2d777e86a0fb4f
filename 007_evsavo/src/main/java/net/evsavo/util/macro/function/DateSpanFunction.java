package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.cell.CellValue;

/**
 * DateSpan function. Adds an offset range to a date.
 *
 */
public class DateSpanFunction extends BaseFunction {

    /**
     * Constructor.
     */
    public DateSpanFunction() {
        super(1);

        name = "DATESPAN";
        syntax = "DATESPAN(years,months,days)";
        description = "Can be added to a date to offset it.";
        paramCount = 3;
        paramNames = new String[]   { "Years", "Months", "Days"};
        paramDescriptions= new String[] {"is the number of years to offset.","is the number of months to offset.","is the number of days to offset."};
        paramTypes = new String[] {"number","number","number"};
        category ="Date & Time";
    }

    @Override
    public boolean isConstant() {
        return false;
    }

    /**
     * Evaluates this token and returns a span of the given years, months and days.
     *
     * @param topNode   The node being evaluated.
     * @param nodeStack The stack of enclosing nodes.
     * @return The result of the equation, zero or more cell values.
     * @see Token#evaluateNonEmpty
     */
    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {
        // Exactly three arguments are required.
        if (children.size() != 3)
            throw new EquationException("Invalid number of parameters for DATESPAN() (need 3; found " + children.size() + ")", 1);

        // parameter 1 = years
        final Object[] objectYearArray = getChild(0).evaluateNonEmpty(topNode, nodeStack, locale);
        // A non-numeric argument makes its error the whole result instead of throwing. Because
        // arguments are checked in order, a bad year means months and days are never evaluated.
        final CellValue yearParam = CellValue.of(objectYearArray);
        if (yearParam.getNumber() == null) {
            return yearParam.getError();
        }

        final Number years = yearParam.getNumber();

        // parameter 2 = months
        final Object[] objectMonthArray = getChild(1).evaluateNonEmpty(topNode, nodeStack, locale);
        final CellValue monthParam = CellValue.of(objectMonthArray);
        if (monthParam.getNumber() == null) {
            return monthParam.getError();
        }

        final Number months = monthParam.getNumber();

        // parameter 3 = days
        final Object[] objectDayArray = getChild(2).evaluateNonEmpty(topNode, nodeStack, locale);
        final CellValue dayParam = CellValue.of(objectDayArray);
        if (dayParam.getNumber() == null) {
            return dayParam.getError();
        }

        final Number days = dayParam.getNumber();


        // create the span (no hours, minutes or seconds)
        final ArrayValue span = new ArrayValue(years, months, days, 0, 0, 0);
        // The result is a single offset holding years, months and days with no time part, not a
        // date.
        return new Object[] { span };
    }

}
