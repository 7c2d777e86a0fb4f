/*
 * Implements YEAR: it evaluates a single argument, requires it to be an EvsavoDateTime, and
 * returns the year of that value's offset date-time.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.EvsavoDateTime;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Custom YearFunction class
 */
public class YearFunction extends Function {

  /**
   * default constructor
   */
  public YearFunction() {
    super(1);
    name = "YEAR";
    syntax = "YEAR(date)";
    description = "Returns the year of the given date.";

    parameterCount = 1;
    parameterNames = new String[] {"Date"};
    parameterDescriptions = new String[] {"is the date to extract the year from."};
    parameterTypes = new String[] {"date/time object"};
    category = "Date & Time";
  }

  @Override
  public boolean isVolatile() {
    return false;
  }

  @Override
  Object evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
    // Exactly one argument is allowed; zero or two throw an EquationException rather than
    // returning an error value.
    if (arguments.size() != 1)
      throw new EquationException("Invalid number of parameters for Year() (need 1; found " + arguments.size() + ")", 1);
    Object objArray = this.getArgument(0).calculate(topNode, nodeStack, locale, properties);
    if (!(objArray instanceof EvsavoDateTime)) {
      throw new EquationException("The passed in parameter needs to be a Date. Passed in value is a " + (objArray == null ? "null" : objArray.getClass().getName()), 1);
    }
    EvsavoDateTime dateTime = (EvsavoDateTime) objArray;
    // The year comes from getOffsetDateTime, in whatever offset the value carries, not from UTC as
    // YEARFRAC uses, so a moment just after midnight at the start of a year can yield different
    // years depending on the offset. The int is autoboxed to Integer.
    return dateTime.getOffsetDateTime().getYear();
  }
}
