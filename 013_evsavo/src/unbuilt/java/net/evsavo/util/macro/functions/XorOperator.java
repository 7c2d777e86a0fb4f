/*
 * Implements the ^ operator as logical exclusive or: both operands are evaluated, an error in
 * either is returned first, and each is then coerced before the Boolean test.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * XorOperator represents the following operators: ^
 * <p>
 * Usage: bool1 ^ bool2<br>
 */

public class XorOperator extends Operator {

  public XorOperator() {
    super(5);
  }

  @Override
  Object evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
    Object x = this.getArgument(0).calculate(topNode, nodeStack, locale, properties);
    Object y = this.getArgument(1).calculate(topNode, nodeStack, locale, properties);
    Object rtn = propagateError(x, y);
    if (rtn != null)
      return rtn;

    x = coerceOperand(x);
    y = coerceOperand(y);
    if (x instanceof Boolean && y instanceof Boolean)
      return (((Boolean) x).booleanValue() ^ ((Boolean) y).booleanValue() ? Boolean.TRUE : Boolean.FALSE);

    // If coerceOperand does not turn both operands into Booleans, the result is #VALUE!; otherwise
    // TRUE ^ FALSE gives TRUE and TRUE ^ TRUE gives FALSE.
    return "#VALUE!";
  }

  public String toString() {
    return "^";
  }
}
