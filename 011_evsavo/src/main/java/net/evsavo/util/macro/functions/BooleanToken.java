package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.xmlreport.ReportProperties;

/**
 * A boolean constant in an equation in a macro.
 */
public class BooleanToken extends Token
{
  /**
   * The boolean constant.
   */
  boolean value;

  /**
   * Construct a new boolean token reference.
   *
   * @param val The value for this boolean.
   */
  public BooleanToken(boolean val)
  {
    super(0);
    value = val;
  }

  @Override
  public boolean isArrayArgument()
  {
    return true;
  }

  @Override
  Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties)
  {
    // Returns the shared Boolean constants, never new instances.
    return new Object[] { value ? Boolean.TRUE : Boolean.FALSE };
  }

  /**
   * Get a human readable form of this object (for ppl, not developers).
   *
   * @return A human readable value, "true" or "false".
   */
  @Override
  public String toString()
  {
    // Lower-case, matching Boolean.toString.
    if (value)
      return "true";
    return "false";
  }
}
