package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * This implements an EXCEL function.
 */

public class StdevaFunction extends BaseFunction
{
  /**
		 * Creates a new instance of StdevaFunction
		 */
  public StdevaFunction()
  {
    super(1);
    name = "STDEVA";
    syntax = "STDEVA(number,...)";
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

    // Unlike STDEV, every accepted argument is converted to a double here, so the loops below work
    // on plain numbers.
    Double[] array = new Double[tokens.size()];
    Object x;
    // First loop through all the parameters.
    for (int i = 0; i < tokens.size(); i++)
    {
      // get the i'th parameter
      x = getToken(i).evaluate(topNode, nodeStack, locale, properties)[0];
      // check if not null or instance of exception
      Object[] rtn;
      if ((rtn = checkError(x)) != null)
        return rtn;

      // save so we will not  have to process again
      if (x instanceof Number)
        array[i] = ((Number)x).doubleValue();
      else if (x instanceof String)
      {
        // Text is trimmed before parsing, so " 2 " counts as 2.0.
        try
        {
          array[i] = Double.parseDouble(x.toString().trim());
        }
        catch (Exception e)
        {
          // Text that does not parse counts as 0.0 rather than raising an error.
          array[i] = 0.0;
        }
      }
      else if (x instanceof Boolean)
      {
        // TRUE counts as 1.0 and FALSE as 0.0.
        if (((Boolean)x))
          array[i] = 1.0;
        else
          array[i] = 0.0;
      }
      else
        return new Object[]{"#VALUE!"};
    }

    // do actual calcualtions
    // calculates the AVERAGE of the values in array
    double mean = 0;
    for (int i = 0; i < array.length; i++)
    {
      mean += array[i];
    }
    mean = mean / array.length;

    // Calulates standard deviation
    double stdeva = 0;
    for (int i = 0; i < array.length; i++)
    {
      stdeva = stdeva + Math.pow(array[i] - mean, 2);
    }
    // This is the sample deviation, dividing by n-1. Example: 1, TRUE and "x" become 1, 1, 0 with
    // mean 2/3; the squares sum to 2/3, 2/3 / 2 = 1/3, and sqrt = 0.577.
    stdeva = stdeva / (array.length - 1);

    //Return standard deviation
    return new Object[]{Math.sqrt(stdeva)};
  }
}
