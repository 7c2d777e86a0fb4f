/*
 * Implements WORKD.INTL: it builds a start date from year, month and day, picks a set of weekend
 * day numbers either from the optional weekend code or as Saturday and Sunday, and advances one
 * day at a time, counting only days outside that set until the requested number of workdays is
 * reached. The final date goes through DateBuilder.build.
 */
package net.evsavo.util.macro.functions;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.param.ParamValue;
import net.evsavo.xmlreport.ReportProperties;

public class WorkdayIntlFunction  extends Function {
  public WorkdayIntlFunction() {
    super(1);
    name = "WORKD.INTL";
    syntax = "WORKD.INTL(year,month,day,days,weekend)";
    description = "Returns the date after a specified number of workdays with custom weekend parameters.";

    parameterCount = 5;
    parameterNames = new String[] {"Year", "Month", "Day", "Days","WeekEnd (optional)"};
    parameterDescriptions = new String[] {"is the number for the year.", "is the number for the month.","is the number for the day.", "The number of workdays  after the start_date.","Optional. Indicates the days of the week that are weekend days and are not considered working days."};
    parameterTypes = new String[] {"number", "number","number", "number","number"};
    category="Date & Time";
  }

  @Override
  public boolean isVolatile() {
    return false;
  }

  /**
   * Rows are indexed by the weekend code and hold java.time day-of-week values, 1 for Monday
   * through 7 for Sunday, as compared in the loop below; code 1 is Saturday and Sunday, code 11
   * Sunday alone.
   */
  static public int[][] weekendDays = {{}, {6, 7}, {7, 1}, {1, 2}, {2, 3}, {3, 4}, {4, 5}, {5, 6}, {}, {}, {}, {7},
      {1}, {2}, {3}, {4}, {5}, {6}};


  @Override
  Object evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
    if (arguments.size() < 4)
      throw new EquationException("Invalid number of parameters for WORKDAY.INTL() (need 4; found " + arguments.size() + ")", 1);
//year
    Object objectYearArray = this.getArgument(0).calculate(topNode, nodeStack, locale, properties);
    ParamValue yearParam = ParamValue.of(objectYearArray);
    if (yearParam.getNumber() == null)
      return yearParam.getError();

    Number year = yearParam.getNumber();

//month
    objectYearArray = this.getArgument(1).calculate(topNode, nodeStack, locale, properties);
    ParamValue monthParam = ParamValue.of(objectYearArray);
    if (monthParam.getNumber() == null)
      return monthParam.getError();

    Number month = monthParam.getNumber();

//day
    objectYearArray = this.getArgument(2).calculate(topNode, nodeStack, locale, properties);
    ParamValue dayParam = ParamValue.of(objectYearArray);
    if (dayParam.getNumber() == null)
      return dayParam.getError();

    Number day = dayParam.getNumber();

//days
    objectYearArray = this.getArgument(3).calculate(topNode, nodeStack, locale, properties);
    ParamValue daysParam = ParamValue.of(objectYearArray);
    if (daysParam.getNumber() == null)
      return daysParam.getError();

    int numBusinessDays = daysParam.getNumber().intValue();

    HashSet<Integer> wes = new HashSet<>();

    if (arguments.size() > 4) {
      //weekend integer
      Object objectWEArray = this.getArgument(4).calculate(topNode, nodeStack, locale, properties);
      if (!(objectWEArray instanceof Number)) {
        return "#N/A";
      }
      int weekEnd = ((Number) objectWEArray).intValue();
      // Codes outside the table or on an empty row give #NUM!, so 0, 8, 9, 10 and anything above
      // 17 are rejected.
      if (weekEnd < 0 || weekEnd >= weekendDays.length || weekendDays[weekEnd].length == 0)
        return "#NUM!";
      int[] array = weekendDays[weekEnd];
      for (int i = 0; i < array.length; i++) {
        wes.add(array[i]);
      }
    }
    else {
      // Without a weekend argument, Saturday (6) and Sunday (7) are the weekend.
      wes.add(6);
      wes.add(7);
    }

    java.time.LocalDate ld = java.time.LocalDate.of(year.intValue(), month.intValue(), day.intValue());

    // The counter moves only on a workday, so a Friday start with 1 day and the default weekend
    // skips Saturday and Sunday and lands on Monday. The start day itself is never counted, and
    // zero or negative days return it unchanged even if it is a weekend day.
    for (int i = 0; i < numBusinessDays; ) {
      ld = ld.plusDays(1);
      if (!wes.contains(ld.getDayOfWeek().getValue())) {
        i++;
      }
    }

    return DateBuilder.build(ld.getYear(), ld.getMonth().getValue(), ld.getDayOfMonth());
  }

}
