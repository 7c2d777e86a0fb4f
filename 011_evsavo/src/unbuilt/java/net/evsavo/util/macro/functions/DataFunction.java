package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.EquationException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.util.macro.MacroEvaluator;
import net.evsavo.xmlreport.ReportProperties;

/**
 * The DATA function in an equation in a macro. Returns the data selected by its text argument.
 */
public class DataFunction extends BaseFunction
{
  /**
   * Construct a new function.
   */
  public DataFunction()
  {
    super(1);
    name = "DATA";
    syntax = "DATA(text)";
    description = "Returns a dataset using the text.";

    // parameters
    paramCount = 1;
    paramNames = new String[] {"Text"};
    paramDescriptions = new String[] {"is the data query for which you would like to retrieve data"};
    paramTypes = new String[] {"text"};
    category = "Database";
  }

  @Override
  public boolean isVariadic()
  {
    return true;
  }

  /**
   * Run the equation for this node.
   *
   * @param topNode   The node that we started from.
   * @param nodeStack The node stack.
   * @param locale    The locale to use when parsing the token.
   * @return The selected data.
   */
  @Override
  Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException
  {
    if (tokens.size() < 1)
      throw new EquationException("Missing parameter for data()", 1);

    Object[] data;
    // x is declared outside the try so both catch messages can show it. It stays null if the first
    // evaluation throws.
    Object x = null;
    try
    {
      // Only the first argument is used.
      x = getToken2(0).evaluate(topNode, nodeStack, locale, properties)[0];

      if (x == null)
      {
        // A null query gives a single null value, not an error.
        return new Object[] { null };
      }
      else if ((x instanceof String))
      {
        String selectStatement = (String) x;
        // A DataReferenceToken is evaluated again to get its full result array. Any other string
        // is run as a query against topNode.
        if (getToken2(0) instanceof DataReferenceToken)
          data = getToken2(0).evaluate(topNode, nodeStack, locale, properties);
        else
          data = topNode.getEquationData(selectStatement, nodeStack, locale);

        if (data.length == 0)
        {
          // An empty result is a zero-length array, which COUNT counts as 0.
          return new Object[0];
        }
        else
        {
          // convert to primitives
          for (int ind = 0; ind < data.length; ind++)
            data[ind] = EvsavoWrapper.unbox(data[ind]);

          // if the data is a string, it may be an equation - we expect a single value returned.
          for (int index = 0; (index < data.length) && ((data[index] instanceof String) || (data[index] instanceof Integer)); index++)
          {
            // Each leading String or Integer is parsed as an equation and replaced by its first
            // result. The loop stops at the first value of another type, so in ["a", 2.5, "b"]
            // only "a" is re-evaluated. An empty result keeps the original value.
            Token tempToken = MacroEvaluator.createToken(data[index].toString(), true, false, properties);
            Object[] tempValue = tempToken.evaluate(topNode, nodeStack, locale, properties);
            if (tempValue.length >= 1)
            {
              data[index] = tempValue[0];
            }
          }
          return data;
        }
      }
      else
        throw new DataSourceException("Error getting data from: " + x.toString(), 1);
    }
    catch (DataSourceException ex)
    {
      throw new EquationException("DataToken.eval: getToken(0).eval requires a string, returned " + x + " class:" + (x == null ? "null" : x.getClass().getName()), ex, 4);
    }
    catch (Exception ex)
    {
      // Other exceptions, including those from the nested equation evaluation, are wrapped with
      // code 4.
      throw new EquationException("DataToken.eval() getToken(0).eval returned " + x + " class:" + (x == null ? "null" : x.getClass().getName()), ex, 4);
    }
  }
}
