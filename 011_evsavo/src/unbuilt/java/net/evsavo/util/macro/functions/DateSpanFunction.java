package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.numeric.NumberParam;
import net.evsavo.xmlreport.ReportProperties;

/**
 * DATESPAN function: builds a years/months/days offset that can be added to a date.
 */
public class DateSpanFunction extends BaseFunction {

  public DateSpanFunction() {
    super(1);
    name = "DATESPAN";
    syntax = "DATESPAN(years,months,days)";
    description = "Can be added to a date to offset it.";
    paramCount = 3;
    paramNames = new String[]{"Years", "Months", "Days"};
    paramDescriptions = new String[]{"is the number of years to offset.", "is the number of months to offset.", "is the number of days to offset."};
    paramTypes = new String[]{"number", "number", "number"};
    category = "Date & Time";
  }

  /**
   * Get if this function is valid only for queries.
   *
   * @return true if this function is valid only for queries.
   */
  @Override
  public boolean isQuery() {
    return false;
  }

  /**
   * Evaluate this function.
   * @param data is the top data node.
   * @param nodeStack is the current location stack.
   * @return the result.
   * @throws EquationException if there is an equation format problem.
   */
  @Override
  Object[] evaluateFunction(DataSourceNode data, DataSourceNode[] nodeStack, Locale locale, ReportProperties props) throws EquationException {
    // Exactly three parameters; more or fewer is an error.
    if (params.size() != 3)
      throw new EquationException("Invalid number of parameters for DATESPAN() (need 3; found " + params.size() + ")", 1);

    Object[] objectYearArray = getParam(0).evaluate(data, nodeStack, locale, props);
    // Parameters are read in order, and the first one that is not a number ends evaluation. Its
    // values are returned instead of a span, and later parameters are never evaluated.
    NumberParam yearParam = NumberParam.parse(objectYearArray);
    if (yearParam.getNumber() != null) {
      Number years = yearParam.getNumber();

      Object[] objectMonthArray = getParam(1).evaluate(data, nodeStack, locale, props);
      NumberParam monthParam = NumberParam.parse(objectMonthArray);
      if (monthParam.getNumber() != null) {
        Number months = monthParam.getNumber();

        Object[] objectDayArray = getParam(2).evaluate(data, nodeStack, locale, props);
        NumberParam dayParam = NumberParam.parse(objectDayArray);
        if (dayParam.getNumber() != null) {
          Number days = dayParam.getNumber();


          // Hours, minutes and seconds are always zero in this span.
          DurationSpan span = new DurationSpan(years, months, days, 0, 0, 0);
          return new Object[]{span};
        } else
          return dayParam.getValues();
      } else
        return monthParam.getValues();
    } else
      return yearParam.getValues();
  }

}
