package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * This implements an EXCEL function.
 */

public class StdevFunction extends BaseFunction
{
  /**
		 * Creates a new instance of StdevFunction
		 */
  public StdevFunction()
  {
    super(1);
    name = "STDEV";
    syntax = "STDEV(number,...)";
    description = "Returns the standard deviation of group of numbers.";
    paramCount = -1 * 255;
    paramNames = new String[] {"Number"};
    paramDescriptions = new String[] {"is number, any real number."};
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
      throw new EquationException("Missing parameter for STDEVA()", 1);

    // The values are kept so the two passes below don't evaluate the tokens again.
    Object[] array = new Object[tokens.size()];
    Object x;
    // First loop through all the parameters.
    for (int i = 0; i < tokens.size(); i++)
    {
      // get the i'th parameter
      x = getToken(i).evaluate(topNode, nodeStack, locale, properties)[0];
      // check if not null or instance of exception
      Object[] rtn;
      // The first error argument ends the whole calculation and is returned as is.
      if ((rtn = checkError(x)) != null)
        return rtn;

      // save so we will not  have to process again
      // check if not instance of number
      if (x instanceof Number)
      {
        array[i] = x;
      }
      else
      {
        // Every argument must be a Number; text, booleans and nulls give #VALUE!.
        return new Object[]{"#VALUE!"};
      }
    }

    // do actual calcualtions
    // calculates the AVERAGE of the values in array
    double mean = 0;
    // This is a two-pass calculation: the mean first, then the squared deviations from it.
    for (int i = 0; i < array.length; i++)
    {
      mean = mean + ((Number)array[i]).doubleValue();
    }
    mean = mean / array.length;

    // Calulates standard deviation
    double stdeva = 0;
    for (int i = 0; i < array.length; i++)
    {
      stdeva = stdeva + Math.pow(((Number)array[i]).doubleValue() - mean, 2);
    }
    // This is the sample standard deviation, dividing by n-1. Example: 2,4,4,4,5,5,7,9 has mean 5
    // and squared sum 32; 32 / 7 = 4.571, and sqrt = 2.138.
    if (array.length < 2)
      return new Object[]{"#DIV/0!"};
    stdeva = stdeva / (array.length - 1);

    //Return standard deviation
    return new Object[]{Math.sqrt(stdeva)};
  }
}
