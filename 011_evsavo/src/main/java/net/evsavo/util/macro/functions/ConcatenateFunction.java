/*
 * Joins the text of all argument tokens into one string. Numeric constant tokens contribute the
 * text they were parsed from, so their written form is kept. Every other token is evaluated, and
 * each of its values is appended through toString. A null result or a null first value from any
 * token stops the join with #N/A.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * The CONCATENATE function in an equation in a macro. Joins its arguments into one string.
 */
public class ConcatenateFunction extends BaseFunction
{
  /**
   * Construct a new function.
   */
  public ConcatenateFunction()
  {
    super(1);
    name = "CONCATENATE";
    syntax = "CONCATENATE(text,text)";
    description = "Joins two or more text strings into one string.";

    // parameters
    paramCount = 2;
    paramNames = new String[] {"Text", "Text"};
    paramDescriptions = new String[] {"is the first text string", "is the second text string."};
    paramTypes = new String[] {"text", "text"};
    category = "Text";
  }

  @Override
  public boolean isVariadic()
  {
    return false;
  }

  @Override
  Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException
  {
    StringBuffer sf = new StringBuffer();
    // Every token is joined, not just the two listed in the parameter metadata.
    for (int i = 0; i < tokens.size(); i++)
    {
      Token tok = getToken(i);
      // Using the parsed text keeps a literal such as "1.50" as written. A null text, as from a
      // NumberToken2 built from a BigDecimal, falls through to evaluation instead.
      String val = constantText(tok);
      if (val != null)
      {
        sf.append(val);
      }
      else
      {
        Object[] values = tok.evaluate(topNode, nodeStack, locale, properties);
        if ((values == null) || (values[0] == null))
          return new Object[] { "#N/A"};
        for (Object item : values)
        {
          // Every value an argument produces is appended in order with no separator between them.
          sf.append( item.toString() );
        }
      }
    }
    return new Object[] { sf.toString() };
  }

  /**
   * Returns the original text of a numeric constant token, or null for any other token.
   */
  private static String constantText(Token tok)
  {
    if (tok instanceof NumberToken)
      return ((NumberToken) tok).text;
    if (tok instanceof NumericConstant)
      return ((NumericConstant) tok).source;
    if (tok instanceof NumberToken2)
      return ((NumberToken2) tok).text;
    return null;
  }
}
