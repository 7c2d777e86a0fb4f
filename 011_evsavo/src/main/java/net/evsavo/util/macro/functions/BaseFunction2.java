/*
 * Formats a non-negative integer as text in a radix from 2 to 16, optionally left-padded with
 * zeros to a minimum length. computeValues needs at least two tokens and returns the first error
 * among the number and the radix. It returns #VALUE! when an optional third argument is not a
 * number, or when the first two are not numbers. It returns #NUM! when any value is out of range.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * The BASE function in an equation in a macro. Converts a number to text in a given radix.
 */
public class BaseFunction2 extends BaseFunction
{
  /**
   * Construct a new function.
   */
  public BaseFunction2()
  {
    super(1);
    name = "Base";
    syntax = "Base(number,radix,min_length)";
    description = "Converts a number into a text representation with the given radix (base).";

    // parameters
    paramCount = 2;
    paramNames = new String[] {"Number", "Radix", "Min_length"};
    paramDescriptions = new String[] {"is the base number, any integer number greater than or equal 0 and less than 2^53.", "is the base number, any integer number from 2 to 16 inclusive.", "Optional.The minimum length of the returned string. Must be an integer greater than or equal to 0."};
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
    if (tokens.size() < 2)
      throw new EquationException("Missing parameter for " + "BASE" + "()", 1);
    // Only the first value of each evaluated argument is used; longValue below drops any
    // fractional part.
    Object x = getToken(0).evaluate(topNode, nodeStack, locale, properties)[0];
    Object y = getToken(1).evaluate(topNode, nodeStack, locale, properties)[0];
    Object[] rtn = firstError(x, y);
    if (rtn != null)
      return rtn;
    Object z = null;
    if (tokens.size() > 2)
    {
      z = getToken(2).evaluate(topNode, nodeStack, locale, properties)[0];
      if (!(z instanceof Number))
        return new Object[] { "#VALUE!" };
    }

    if ((x instanceof Number) && (y instanceof Number))
    {
      long n = ((Number) x).longValue();
      // 2^53 is exactly representable as a double, so the cast to long keeps the bound exact.
      long upperBound = (long) Math.pow(2, 53);
      long base = ((Number) y).longValue();
      // Without a third argument the minimum length is 1, which Long.toString already meets, so no
      // padding is added.
      long minlen = 1;

      if (z != null)
        minlen = ((Number) z).intValue();

      if (n >= 0 && n < upperBound && base >= 2 && base <= 16 && minlen >= 0)
      {
        // Long.toString writes digits above 9 as lowercase letters; for example, n 255 in base 16
        // gives "ff".
        String res = Long.toString(n, (int) base);
        // left-pad with zeros up to the minimum length
        for (long l = minlen - res.length(); l-- > 0;)
        {
          // For n 5, base 2 and min_length 6, "101" has length 3, so three zeros are prepended to
          // give "000101". A min_length at or below the result's length pads nothing.
          res = "0" + res;
        }
        return new Object[] { res };
      }
      // Negative numbers, numbers at or above 2^53, radices outside 2 to 16 and a negative
      // min_length all yield #NUM!.
      return new Object[] { "#NUM!" };
    }
    else
      return new Object[] { "#VALUE!" };
  }
}
