/*
 * Implements the spreadsheet STANDARDIZE function, (number − mean) / standard_dev. All three
 * arguments are evaluated before any checks, then errors are tested and the three values must be
 * Numbers. A zero deviation gives "#DIV/0!". The arithmetic is plain double, with no NumberMath
 * step, so the result is a Double whatever "use.decimal" says.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * This implements an EXCEL function.
 */

public class StandardizeFunction extends BaseFunction
{
  /**
		 * Creates a new instance of StandardizeFunction
		 */
  public StandardizeFunction()
  {
    super(1);
    name = "STANDARDIZE";
    syntax = "STANDARDIZE(number,mean,standard_dev)";
    description = "Returns a normalized value from a distribution characterized by mean and standard_dev.";
    paramCount = 3;
    paramNames = new String[] {"Number", "Mean", "Standard_dev"};
    paramDescriptions = new String[] {"is the number to be normalized, any real number.", "is the arithmetic mean of the distribution.", "is the standard deviation of the distribution."};
    paramTypes = new String[] {"number", "number", "number"};
    category = "Math & Trig";
  }

  @Override
  public boolean isVariadic()
  {
    return true;
  }

  @Override
  Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException
  {
    // Fewer than three arguments throws; extra arguments are not read.
    if (tokens.size() < 3)
      throw new EquationException("Missing parameter for STANDARDIZE()", 1);
    // get the first parameter
    Object x = getToken(0).evaluate(topNode, nodeStack, locale, properties)[0];
    // get the second parameter
    Object mean = getToken(1).evaluate(topNode, nodeStack, locale, properties)[0];
    // get the third parameter
    Object stndev = getToken(2).evaluate(topNode, nodeStack, locale, properties)[0];

    // check if not null or instance of exception
    Object[] rtn;
    // Errors in number or mean are found first. Only then is the deviation checked, so when
    // several arguments are errors, the earlier one wins.
    if ((rtn = firstError(x, mean)) != null)
      return rtn;
    if ((rtn = checkError(stndev)) != null)
      return rtn;

    if (x instanceof Number && mean instanceof Number && stndev instanceof Number)
    {
      // Only an exact zero is caught here.
      if (((Number)stndev).doubleValue() == 0)
        return new Object[]{"#DIV/0!"};

      // Example: STANDARDIZE(42, 40, 1.5) = (42 − 40) / 1.5 = 1.333…
      return new Object[]{(((Number)x).doubleValue() - ((Number)mean).doubleValue()) / ((Number)stndev).doubleValue()};
    }

    // Reached when any of the three values is not a Number.
    return new Object[]{"#VALUE!"};
  }
}
