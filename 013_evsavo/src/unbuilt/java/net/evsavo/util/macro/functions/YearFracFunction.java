/*
 * Implements YEARFRAC: it takes two dates, counts the whole days between them in UTC, and divides
 * that count by a year length chosen from an optional basis argument, using NumberMath.divide with
 * the report's use.decimal setting.
 */
package net.evsavo.util.macro.functions;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.EvsavoDateTime;
import net.evsavo.util.number.NumberMath;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Custom YearFracFunction class
 */
public class YearFracFunction extends Function {

  /**
   * default constructor
   */
  public YearFracFunction() {
    super(1);
    name = "YEARFRAC";
    syntax = "YEARFRAC(date1, date2)";
    description = "Returns the fraction of the year represented by the number of whole days between two dates.";

    parameterCount = 6;
    parameterNames = new String[] {"Date1", "Date2"};
    parameterDescriptions = new String[] {"is the first date .", "is the second date."};
    parameterTypes = new String[] {"date", "date"};
    category = "Date & Time";
  }

  @Override
  public boolean isVolatile() {
    return false;
  }

  @Override
  Object evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
    // Two or three arguments are accepted; a non-date first or second argument throws rather than
    // returning an error value.
    if (arguments.size() != 2 && arguments.size() != 3)
      throw new EquationException("Invalid number of parameters for Date() (need 2; found " + arguments.size() + ")", 1);
    Object objArray = this.getArgument(0).calculate(topNode, nodeStack, locale, properties);
    if (!(objArray instanceof EvsavoDateTime)) {
      throw new EquationException("The passed in first parameter needs to be a Date. Passed in value is a " + (objArray == null ? "null" : objArray.getClass().getName()), 1);
    }
    EvsavoDateTime dateTime1 = (EvsavoDateTime) objArray;
    objArray = this.getArgument(1).calculate(topNode, nodeStack, locale, properties);
    if (!(objArray instanceof EvsavoDateTime)) {
      throw new EquationException("The passed in second parameter needs to be a Date. Passed in value is a " + (objArray == null ? "null" : objArray.getClass().getName()), 1);
    }
    EvsavoDateTime dateTime2 = (EvsavoDateTime) objArray;

    ZonedDateTime from = dateTime1.getInstant().atZone(ZoneId.of("UTC"));
    ZonedDateTime to = dateTime2.getInstant().atZone(ZoneId.of("UTC"));

    // DAYS.between counts complete 24-hour days, so a partial day is dropped, and the count is
    // negative when the second date comes first.
    long ndays = ChronoUnit.DAYS.between(from, to);

    // optional third parameter selects the day-count basis
    int type = 0;
    if (arguments.size() == 3) {
      Object objectYearArray1 = this.getArgument(2).calculate(topNode, nodeStack, locale, properties);
      if (!(objectYearArray1 instanceof Number)) {
        return "#N/A";
      }
      Number basis = (Number) objectYearArray1;
      type = basis.intValue();
    }

    // Basis 3 divides by 365, basis 1 by 366 or 365 depending on whether the first date's year is
    // a leap year, and every other number, including 0, by 360: 180 days with basis 0 gives 0.5,
    // and 73 days with basis 3 gives 0.2.
    double base =  360;
    if (type == 3) {
      base = 365;
    } else if (type == 1) {
      if (from.toLocalDate().isLeapYear()) {
        base = 366;
      }
      else {
        base = 365;
      }
    }

    // properties must be non-null here, since use.decimal is read from it for the division.
    return NumberMath.divide(ndays, base, properties.getBoolean("use.decimal"));
  }
}
