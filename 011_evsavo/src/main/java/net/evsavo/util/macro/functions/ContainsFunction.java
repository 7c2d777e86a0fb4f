/*
 * Tests whether the first argument's text contains the second's, as a case-sensitive substring
 * search with String.indexOf. Both arguments are converted with toString, so numbers and other
 * values are compared by their text. A null result from either argument yields #N/A.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * The CONTAINS function in an equation in a macro. Returns whether one text contains another.
 */
public class ContainsFunction extends BaseFunction
{
  /**
   * Construct a new function.
   */
  public ContainsFunction()
  {
    super(1);
    name = "CONTAINS";
    syntax = "CONTAINS(within_text,find_text)";
    description = "Returns whether one text string contains another text string.";

    // parameters
    paramCount = 2;
    paramNames = new String[] {"Within_text", "Find_text"};
    paramDescriptions = new String[] {"is the text containing the text you want to find.", "is the text you want to find."};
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
    // Only an empty token list is reported here as a missing parameter.
    if (tokens.size() == 0)
      throw new EquationException("Missing parameter for contains()", 1);

    String targetString;
    Object[] values = getToken(0).evaluate(topNode, nodeStack, locale, properties);
    if ((values == null) || (values[0] == null))
      return new Object[] {"#N/A"};
    // Only the first value of each argument is used.
    targetString = values[0].toString();

    Object[] secondValues = getToken(1).evaluate(topNode, nodeStack, locale, properties);
    if ((secondValues == null) || (secondValues[0] == null))
      return new Object[] {"#N/A"};
    String secondaryString = secondValues[0].toString();

    // An empty find text is found in any string and gives TRUE; for example, "report" with "port"
    // also gives TRUE.
    return new Object[] {targetString.indexOf(secondaryString) != -1 ? Boolean.TRUE : Boolean.FALSE};
  }
}
