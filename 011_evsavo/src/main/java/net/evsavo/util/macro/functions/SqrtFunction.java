/*
 * Implements the spreadsheet SQRT function. The first argument is checked for errors, and negative
 * numbers are rejected. The root itself is computed by NumberMath.sqrt under the "use.decimal"
 * report property.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.number.NumberMath;
import net.evsavo.xmlreport.ReportProperties;

/**
 * This implements an EXCEL function.
 */

public class SqrtFunction extends BaseFunction
{
  /**
		 * Creates a new instance of SqrtFunction
		 */
  public SqrtFunction()
  {
    super(1);
    name = "SQRT";
    syntax = "SQRT(number)";
    description = "Returns a positive square root.";
    paramCount = 1;
    paramNames = new String[] {"Number"};
    paramDescriptions = new String[] {"is the number, any real number."};
    paramTypes = new String[] {"number"};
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
    if (tokens.size() < 1)
      throw new EquationException("Missing parameter for DEGREES()", 1);
    // get the first parameter
    Object x = getToken(0).evaluate(topNode, nodeStack, locale, properties)[0];
    // check if not null or instance of exception
    Object[] rtn;
    // An error value in the argument is returned as the function's result.
    if ((rtn = checkError(x)) != null)
      return rtn;
    if (x instanceof Number)
    {
      // A negative input such as -4 gives "#NUM!" before any root is taken; zero passes and gives
      // 0.
      if (((Number)x).doubleValue() < 0)
        return new Object[]{"#NUM!"};
      // The "use.decimal" flag is handed to NumberMath.sqrt, which chooses how the root is
      // computed.
      return new Object[]{NumberMath.sqrt((Number)x, properties.get("use.decimal").getBoolean())};
    }

    // Non-numeric input, such as text, reaches here.
    return new Object[]{"#VALUE!"};
  }
}
