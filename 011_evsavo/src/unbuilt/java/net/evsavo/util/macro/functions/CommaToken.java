package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * A comma in an equation in a macro. Evaluating it directly is an error.
 */
public class CommaToken extends Token
{
  /**
   * Construct a comma.
   */
  public CommaToken()
  {
    super(100);
  }

  /**
   * Always throws, with code 1. A comma only separates arguments and has no value of its own.
   */
  @Override
  Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException
  {
    throw new EquationException("EvsavoMacroEvaluatoruator:CommaToken - Illegal paranthesis usage", 1);
  }

  /**
   * Get a human readable form of this object (for ppl, not developers).
   *
   * @return A human readable formula, such as a ",".
   */
  @Override
  public String toString()
  {
    // Used when the equation is shown back as text.
    return ",";
  }
}
