/*
 * Implements the spreadsheet SEC function, the secant 1/cos(x) with x in radians. The first
 * argument is evaluated, and a Number is converted to double. The reciprocal of its cosine is
 * passed through NumberMath.normalize under the "use.decimal" report property. A null or
 * non-numeric value gives "#VALUE!".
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

public class SecFunction extends BaseFunction
{
  /**
		 * Creates a new instance of SecFunction
		 */
  public SecFunction()
  {
    super(1);
    name = "SEC";
    syntax = "SEC(number)";
    description = "Returns the secant of an angle.";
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
      throw new EquationException("Missing parameter for SEC()", 1);
    // get the first parameter
    Object x = getToken(0).evaluate(topNode, nodeStack, locale, properties)[0];
    if (x instanceof Number)
    {
      // Math.cos takes radians, so SEC(0) is 1/1 = 1. At π/2 the double cosine is tiny but not
      // zero, so the result is a very large finite number, not an error.
      Double m = ((Number)x).doubleValue();

      return new Object[]{NumberMath.normalize(1.0 / Math.cos(m),
                  properties.get("use.decimal").getBoolean())};
    }
    return new Object[]{"#VALUE!"};
  }
}
