/*
 * Builds one UTC date-time value from six numeric formula arguments for the DATETIME function. The
 * constructor fills in the function's descriptive metadata. computeValues checks the argument
 * count, then evaluates the arguments in order from year to second, converting each one through
 * ParamValue. As soon as one argument is not a number, its error result is returned instead of a
 * date, and the arguments after it are never evaluated. When all six are numbers, they are
 * combined into a single DateTimeValue.
 */
package net.evsavo.util.macro.functions;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.DateTimeValue;
import net.evsavo.util.parameter.ParamValue;
import net.evsavo.xmlreport.ReportProperties;

public class DateTimeFunction extends BaseFunction {

  public DateTimeFunction() {
    super(1);
    name = "DATETIME";
    syntax = "DATETIME(year,month,day,hour,minute,second)";
    description = "Returns the requested date and time.";
    paramCount = 3;
    paramNames = new String[]{"Year", "Month", "Day, Hour, Minute, Second"};
    paramDescriptions = new String[]{"is the number for the year.", "is the number for the month.", "is the number for the day.", "is the number for the hour (0..23).", "is the number for the minute.", "is the number for the second."};
    paramTypes = new String[]{"number", "number", "number", "number", "number", "number"};
    category = "Date & Time";
  }

  /**
   * Get if this function is valid only for queries.
   *
   * @return true if this function is valid only for queries.
   */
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
  Object[] computeValues(DataSourceNode data, DataSourceNode[] nodeStack, Locale locale, ReportProperties props) throws EquationException {
    // Exactly six argument tokens are required. Any other count throws before a single argument is
    // evaluated, so no data lookups run for a malformed call.
    if (tokens.size() != 6)
      throw new EquationException("Invalid number of parameters for Date() (need 6; found " + tokens.size() + ")", 1);

    // Tokens are read by position: index 0 is the year, and index 5 is the second. The order of
    // the arguments in the formula therefore fixes which field each one fills.
    Object[] objectYearArray = getToken(0).evaluate(data, nodeStack, locale, props);
    // Each part is evaluated only if the previous one parsed as a number. The first non-number's
    // error result is returned.
    ParamValue yearParam = ParamValue.of(objectYearArray);
    if (yearParam.getNumber() != null) {
      Number year = yearParam.getNumber();

      Object[] objectMonthArray = getToken(1).evaluate(data, nodeStack, locale, props);
      ParamValue monthParam = ParamValue.of(objectMonthArray);
      if (monthParam.getNumber() != null) {
        Number month = monthParam.getNumber();

        Object[] objectDayArray = getToken(2).evaluate(data, nodeStack, locale, props);
        ParamValue dayParam = ParamValue.of(objectDayArray);
        if (dayParam.getNumber() != null) {
          Number day = dayParam.getNumber();

          Object[] objectHourArray = getToken(3).evaluate(data, nodeStack, locale, props);
          ParamValue hourParam = ParamValue.of(objectHourArray);
          if (hourParam.getNumber() != null) {
            Number hour = hourParam.getNumber();

            Object[] objectMinuteArray = getToken(4).evaluate(data, nodeStack, locale, props);
            ParamValue minuteParam = ParamValue.of(objectMinuteArray);
            if (minuteParam.getNumber() != null) {
              Number minute = minuteParam.getNumber();

              Object[] objectSecondArray = getToken(5).evaluate(data, nodeStack, locale, props);
              ParamValue secondParam = ParamValue.of(objectSecondArray);
              if (secondParam.getNumber() != null) {
                Number second = secondParam.getNumber();

                // intValue truncates each Number, so 2024.9 becomes year 2024. Nanoseconds are
                // fixed at 0 and the offset at UTC, so DATETIME(2024,3,5,14,30,0) gives
                // 2024-03-05T14:30Z. Out-of-range fields, such as month 13 or hour 24, make
                // OffsetDateTime.of throw DateTimeException, and this method does not catch it.
                OffsetDateTime odt = OffsetDateTime.of(year.intValue(), month.intValue(), day.intValue(), hour.intValue(), minute.intValue(), second.intValue(), 0, ZoneOffset.UTC);
                // The result is always a one-element array holding the DateTimeValue, matching the
                // array form of the error results returned below.
                return new Object[]{new DateTimeValue(odt)};
              } else
                return secondParam.getErrorResult();
            } else
              return minuteParam.getErrorResult();
          } else
            return hourParam.getErrorResult();
        } else
          return dayParam.getErrorResult();
      } else
        return monthParam.getErrorResult();
    } else
      return yearParam.getErrorResult();
  }

}
