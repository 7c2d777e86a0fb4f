package net.evsavo.util.macro.functions;

import java.math.BigDecimal;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.xmlreport.ReportProperties;

/**
 * A numeric constant in an equation in a macro.
 */
public class NumberToken2 extends Token
{
  /**
   * The number, such as "-15.3" or "8" or "3e-3".
   */
  public String    text;

  /**
   * The number constant.
   */
  BigDecimal value;

  /**
   * Construct a new number token reference.
   *
   * @param val The value of this number.
   */
  public NumberToken2(BigDecimal val)
  {
    super(0);
    value = val;
    // Rebuilding from toString keeps the same unscaled value and scale. text stays null in this
    // constructor.
    this.value = new BigDecimal(val.toString());
  }

  /**
   * Construct a new number token reference.
   *
   * @param val The text originally parsed for this number.
   */
  public NumberToken2(String val)
  {
    super(0);
    text = val;
    // Throws NumberFormatException if val is not a valid decimal, such as "3e-3" or "-15.3".
    value = new BigDecimal(val);
  }

  /**
   * Negates the number constant.
   */
  @Override
  public void negate()
  {
    // Each call flips the sign, so two calls restore it. text is not changed.
    value = value.negate();
  }

  @Override
  public boolean isArrayArgument()
  {
    return true;
  }

  @Override
  Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties)
  {
    return new Object[] { value };
  }

  /**
   * Get a human readable form of this object (for ppl, not developers).
   *
   * @return A human readable number, such as "15.3".
   */
  @Override
  public String toString()
  {
    // Uses BigDecimal.toString, which can give scientific notation for very small or large values.
    return value.toString();
  }
}
