/*
 * Counts the values produced by all argument tokens, whatever their types, and returns the total
 * as a Long. Empty argument tokens are skipped, and an argument that evaluates to a single null
 * adds nothing. Every other argument adds the length of its value array.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * The COUNT function in an equation in a macro. Counts the values of its arguments.
 */
public class CountFunction extends BaseFunction
{
  /**
   * Construct a new function.
   */
  public CountFunction()
  {
    super(1);
    name = "COUNT";
    syntax = "COUNT(value1,value2,...)";
    description = "Counts the number of values in a range that contains numbers.";

    // parameters
    paramCount        = -255;
    paramNames        = new String[] {"Value"};
    paramDescriptions = new String[] {"value1,value2,... are 1 to 255 arguements that can contain or refer to a variety of different types of data."};
    paramTypes        = new String[] {"number"};
    category          = "Statistical";
  }

  @Override
  public boolean isVariadic()
  {
    return true;
  }

  @Override
  Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException
  {
    long count = 0;
    for (int index = 0; index < tokens.size(); index++)
    {
      Token tok = tokens.get(index);
      if (tok instanceof EmptyToken)
        continue;
      Object[] values = tok.evaluate(topNode, nodeStack, locale, properties);
      // a single null value counts as no values
      if ((values.length == 1) && (values[0] == null))
        values = new Object[0];
      // Nulls inside longer arrays and text values still count; for example, arguments giving [1,
      // "a"], [null] and [5] total 3.
      count += values.length;
    }

    // count is a long, so the result is boxed as a Long.
    return new Object[] { count };
  }
}
