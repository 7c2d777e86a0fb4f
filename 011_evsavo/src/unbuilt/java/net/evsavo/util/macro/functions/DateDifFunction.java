package net.evsavo.util.macro.functions;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.DateTimeValue;
import net.evsavo.xmlreport.ReportProperties;

/**
 * DATEDIF function: whole days, months or years between two dates, signed negative when the end
 * comes before the start.
 */
public class DateDifFunction extends BaseFunction {

  public DateDifFunction() {
    super(1);
    name = "DATEDIF";
    syntax = "DATEDIF(start_date,end_date,unit)";
    description = "Calculates the number of days, months, or years between two dates.";
    paramNames = new String[]{"StartDate", "EndDate", "Units"};
    paramDescriptions = new String[]{"A date that represents the first, or starting, date of the period.", "A date that represents the last, or ending, date of the period.", "D, M, MD, Y, YD, or YM"};
    paramTypes = new String[]{"date", "date", "text"};
    paramCount = paramNames.length;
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
    if (params.size() != 3)
      throw new EquationException("Invalid number of parameters for DATEDIF() (need 3; found " + params.size() + ")", 1);

    // A non-date argument, such as an earlier error value, is returned unchanged instead of a
    // number.
    Object o = evaluateParam(data, nodeStack, locale, 0, props);
    if (!(o instanceof DateTimeValue))        // if not a valid date, then return it.
      return new Object[]{o};
    LocalDate dateStart = ((DateTimeValue) o).toLocalDate();

    o = evaluateParam(data, nodeStack, locale, 1, props);
    if (!(o instanceof DateTimeValue))        // if not a valid date, then return it.
      return new Object[]{o};
    LocalDate dateEnd = ((DateTimeValue) o).toLocalDate();

    Object[] arrUnits = getParam(2).evaluate(data, nodeStack, locale, props);
    // A missing or non-text unit gives "#N/A" rather than an exception.
    if (arrUnits == null || arrUnits.length < 1 || arrUnits[0] == null || !(arrUnits[0] instanceof String))
      return new Object[]{"#N/A"};
    String units = (String) arrUnits[0];

    boolean negated = false;
    // For YD, YM and MD the end date is moved into the start date's year, or the year after when
    // it would otherwise fall before the start, so only month and day count. For example, with YD,
    // a start of 10 Nov and an end of 5 Mar in a later year gives 115.
    if ("YD".equals(units) || "YM".equals(units) || "MD".equals(units)) {
      if ("YM".equals(units)) {
        // YM starts out negated when the end year is earlier. The swap below flips the sign again
        // when the moved end date falls before the start.
        if (dateStart.getYear() > dateEnd.getYear())
          negated = true;
      }
      LocalDate moved = dateEnd.withYear(dateStart.getYear());
      if (!dateEnd.isBefore(dateStart) && moved.isBefore(dateStart))
        moved = dateEnd.withYear(dateStart.getYear() + 1);
      dateEnd = moved;
    }

    // The between() calls below expect start <= end; the swap is undone by negating the result at
    // the end.
    if (dateStart.compareTo(dateEnd) > 0) {
      LocalDate d = dateEnd;
      dateEnd = dateStart;
      dateStart = d;

      negated = !negated;
    }

    int diff;
    if ("D".equals(units))
      diff = (int) ChronoUnit.DAYS.between(dateStart, dateEnd);
    else if ("M".equals(units))
      diff = (int) ChronoUnit.MONTHS.between(dateStart, dateEnd);
    else if ("MD".equals(units)) {
      // Both dates are put into a single fixed year so that only month and day are compared: 1999,
      // or the leap year 2000 when either date is 29 February.
      int year = (dateStart.getMonthValue() == 2 && dateStart.getDayOfMonth() == 29)
          || (dateEnd.getMonthValue() == 2 && dateEnd.getDayOfMonth() == 29) ? 2000 : 1999;
      LocalDate d1 = dateStart.withYear(year);
      LocalDate d2 = dateEnd.withYear(year);
      if (d1.getMonth() == d2.getMonth()) {
        diff = (int) ChronoUnit.DAYS.between(d1, d2);
      } else if (d1.getDayOfMonth() == d2.getDayOfMonth()) {
        diff = (int) ChronoUnit.MONTHS.between(d1, d2);
      } else {
        // Different month and different day: the difference in days of month, borrowing the
        // length of the month before the end month when negative.
        diff = d2.getDayOfMonth() - d1.getDayOfMonth();
        if (diff < 0)
          diff += d2.minusMonths(1).lengthOfMonth();
      }
    } else if ("Y".equals(units))
      diff = (int) ChronoUnit.YEARS.between(dateStart, dateEnd);
    else if ("YD".equals(units))
      diff = (int) ChronoUnit.DAYS.between(dateStart, dateEnd);
    else if ("YM".equals(units))
      diff = (int) ChronoUnit.MONTHS.between(dateStart, dateEnd);
    else
      throw new EquationException("DATEDIF units parameter unrecognized: " + units, 2);

    if (negated)
      diff = -diff;

    return new Object[]{diff};
  }

}
