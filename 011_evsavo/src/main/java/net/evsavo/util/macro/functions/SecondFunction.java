/*
 * Implements the spreadsheet SECOND function. It returns the seconds field, 0 to 59, of a
 * DateTimeValue argument. Unlike most functions in this package, bad input throws an
 * EquationException rather than returning an error text.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.DateTimeValue;
import net.evsavo.xmlreport.ReportProperties;

/**
 * This implements an EXCEL function.
 */
public class SecondFunction extends BaseFunction
{
  /**
		 * Creates a new instance of SecondFunction
		 */
  public SecondFunction()
  {
    super(1);
    name = "SECOND";
    syntax = "SECOND(date)";
    description = "Returns the seconds of the given time (hour, minute, and second).";
    paramCount = 3;
    paramNames = new String[] {"date"};
    paramDescriptions = new String[] {"is the date to extract the second from."};
    paramTypes = new String[] {"number"};
    category = "Date & Time";
  }

  @Override
  public boolean isVariadic()
  {
    return false;
  }

  @Override
  Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException
  {
    // Exactly one argument is accepted; zero or two both throw.
    if (tokens.size() != 1)
      throw new EquationException("Invalid number of parameters for Month() (need 1; found " + tokens.size() + ")",
          1);
    Object[] objArray = getToken(0).evaluate(topNode, nodeStack, locale, properties);
    // An empty result array throws with code 4 instead of failing on index 0 below.
    if (0 == objArray.length)
      throw new EquationException("Passed in value was no data", 4);
    // Only a value that is already a DateTimeValue is accepted. Null, numbers and date text all
    // throw, and the message names the class that was found.
    if (!(objArray[0] instanceof DateTimeValue))
      throw new EquationException("The passed in parameter needs to be a Date. Passed in value is a " + (objArray[0] == null ? "null" : objArray[0].getClass().getName()), 1);

    DateTimeValue dateTime = (DateTimeValue)objArray[0];
    // Converts to LocalDateTime and reads its seconds, so 10:15:42 gives 42.
    return new Object[] {dateTime.toLocalDateTime().getSecond()};
  }
}
