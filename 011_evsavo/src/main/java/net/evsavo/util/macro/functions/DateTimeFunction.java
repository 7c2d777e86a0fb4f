package net.evsavo.util.macro.functions;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.DateTimeValue;
import net.evsavo.util.numeric.NumberParam;
import net.evsavo.xmlreport.ReportProperties;

/**
 * DATETIME function: builds a date and time in UTC from six numbers.
 */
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
    // Exactly six parameters are required.
    if (params.size() != 6)
      throw new EquationException("Invalid number of parameters for Date() (need 6; found " + params.size() + ")", 1);

    Object[] objectYearArray = getParam(0).evaluate(data, nodeStack, locale, props);
    // Each part is evaluated only if the previous one parsed as a number. The first non-number's
    // values are returned as they are.
    NumberParam yearParam = NumberParam.parse(objectYearArray);
    if (yearParam.getNumber() != null) {
      Number year = yearParam.getNumber();

      Object[] objectMonthArray = getParam(1).evaluate(data, nodeStack, locale, props);
      NumberParam monthParam = NumberParam.parse(objectMonthArray);
      if (monthParam.getNumber() != null) {
        Number month = monthParam.getNumber();

        Object[] objectDayArray = getParam(2).evaluate(data, nodeStack, locale, props);
        NumberParam dayParam = NumberParam.parse(objectDayArray);
        if (dayParam.getNumber() != null) {
          Number day = dayParam.getNumber();

          Object[] objectHourArray = getParam(3).evaluate(data, nodeStack, locale, props);
          NumberParam hourParam = NumberParam.parse(objectHourArray);
          if (hourParam.getNumber() != null) {
            Number hour = hourParam.getNumber();

            Object[] objectMinuteArray = getParam(4).evaluate(data, nodeStack, locale, props);
            NumberParam minuteParam = NumberParam.parse(objectMinuteArray);
            if (minuteParam.getNumber() != null) {
              Number minute = minuteParam.getNumber();

              Object[] objectSecondArray = getParam(5).evaluate(data, nodeStack, locale, props);
              NumberParam secondParam = NumberParam.parse(objectSecondArray);
              if (secondParam.getNumber() != null) {
                Number second = secondParam.getNumber();

                // intValue() drops any fraction, so 2.9 becomes 2. Out-of-range parts such as
                // month 13 or hour 24 make OffsetDateTime.of throw a DateTimeException, not an
                // EquationException. Nanoseconds are always 0, and the offset is always UTC.
                OffsetDateTime odt = OffsetDateTime.of(year.intValue(), month.intValue(), day.intValue(), hour.intValue(), minute.intValue(), second.intValue(), 0, ZoneOffset.UTC);
                return new Object[]{new DateTimeValue(odt)};
              } else
                return secondParam.getValues();
            } else
              return minuteParam.getValues();
          } else
            return hourParam.getValues();
        } else
          return dayParam.getValues();
      } else
        return monthParam.getValues();
    } else
      return yearParam.getValues();
  }

}
