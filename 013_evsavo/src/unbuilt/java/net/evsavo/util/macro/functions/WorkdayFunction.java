/*
 * Implements WORKDAY: it builds a start date from year, month and day arguments, steps forward one
 * calendar day at a time for the given count, and then pushes the result later by one day for
 * every stepped day that matched a holiday. At most one holiday is read, from arguments 4 to 6,
 * and only when at least seven arguments are given. Argument errors come back as the ParamValue
 * error or #N/A, and the date is returned as an EvsavoDateTime at midnight UTC.
 */
package net.evsavo.util.macro.functions;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.EvsavoDateTime;
import net.evsavo.util.param.ParamValue;
import net.evsavo.xmlreport.ReportProperties;

/**
 * WORKDAY(year, month, day, days, ...) returns a EvsavoDateTime at midnight UTC of the computed
 * date.
 */
public class WorkdayFunction  extends Function {

  public WorkdayFunction() {
    super(1);
    name = "WORKDAY";
    syntax = "WORKDAY(year,month,day,days,year_holiday1,month_holiday1,day_holiday1,.....)";
    description = "Returns the date after a specified number of workdays with custom weekend parameters.";

    parameterCount = 4;
    parameterNames = new String[] {"Year", "Month", "Day", "Days","WeekEnd"};
    parameterDescriptions = new String[] {"is the number for the year.", "is the number for the month.","is the number for the day.", "The number of workdays  after the start_date.","Optional. Indicates the days of the week that are weekend days and are not considered working days."};
    parameterTypes = new String[] {"number", "number","number", "number","number"};
    category="Date & Time";
  }

  @Override
  public boolean isVolatile() {
    return false;
  }

  static public int[][] weekendDays = {{}, {7, 1}, {1, 2}, {2, 3}, {3, 4}, {4, 5}, {5, 6}, {6, 7}, {}, {}, {}, {1},
          {2}, {3}, {4}, {5}, {6}, {7}};


  @Override
  Object evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
    if (arguments.size() < 4)
      throw new EquationException("Invalid number of parameters for WORKDAY.INTL() (need 3; found " + arguments.size() + ")", 1);
      //year
      Object objectYearArray = this.getArgument(0).calculate(topNode, nodeStack, locale, properties);
      // ParamValue wraps the raw result; a null number means the argument was not numeric, and its
      // error value is returned as the function result.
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

      // intValue truncates a fractional count, so 2.9 becomes 2; zero or a negative count leaves
      // the loop below unrun and returns the start date.
      int numBusinessDays = daysParam.getNumber().intValue();

      ArrayList<LocalDate> holidays = new ArrayList<>();

      // With seven or more arguments, one holiday is read from arguments 4 to 6. A non-number
      // gives #N/A, as a one-element array for year or month and as plain text for day.
      if (arguments.size() > 6) {

        objectYearArray = this.getArgument(4).calculate(topNode, nodeStack, locale, properties);
        if (!(objectYearArray instanceof Number)) {
          return new Object[]{ "#N/A"};
        }
        Number yearH = (Number)objectYearArray;

        objectYearArray = this.getArgument(5).calculate(topNode, nodeStack, locale, properties);
        if (!(objectYearArray instanceof Number)) {
          return new Object[]{ "#N/A"};
        }
        Number monthH = (Number)objectYearArray;

        objectYearArray = this.getArgument(6).calculate(topNode, nodeStack, locale, properties);
        if (!(objectYearArray instanceof Number)) {
          return "#N/A";
        }
        Number dayH = (Number)objectYearArray;

        // LocalDate.of throws DateTimeException for an impossible date such as month 13, and the
        // same holds for the start date below.
        java.time.LocalDate holidayItem = java.time.LocalDate.of(yearH.intValue(), monthH.intValue(), dayH.intValue());

        holidays.add(holidayItem);
      }
      java.time.LocalDate cd = java.time.LocalDate.of(year.intValue(), month.intValue(), day.intValue());
      // Starts at 0 and grows by one for each step where cd equals a holiday.
      int numNonBusinessDays = 0;
      // Every calendar day counts as a workday here; the inner loop only counts how many of the
      // stepped days match a holiday.
      for (int i = 0; i < numBusinessDays; i++) {
        cd = cd.plusDays(1);
        for (int j = 0; j < holidays.size(); j++) {
            if (cd.isEqual(holidays.get(j))) {
              numNonBusinessDays++;
            }

        }


      }
      if (numNonBusinessDays > 0) {
        // The extra days are added after the loop and are not checked again: days 5 with the
        // holiday on the third stepped day gives start plus 5, then one more, so start plus 6.
        cd = cd.plusDays(numNonBusinessDays);
      }

      // atStartOfDay gives local midnight, and atZone with UTC fixes it to midnight UTC.
      return new EvsavoDateTime(cd.atStartOfDay().atZone(ZoneOffset.UTC));
    }

  }
