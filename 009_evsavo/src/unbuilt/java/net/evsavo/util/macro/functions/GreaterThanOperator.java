package net.evsavo.util.macro.functions;

import java.util.Date;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.NumberUtil;
import net.evsavo.util.macro.MacroEvaluator;

/**
 * Greater than operator ({@code >}).
 * 
 */
public class GreaterThanOperator extends BinaryOperator {
   /** Requires precedence to work. */
   public GreaterThanOperator() {
      super(4);
   }


   @Override
   Object[] compute(DataSourceNode node, DataSourceNode[] extraNodes, Locale locale) throws EquationException {
      Object val1 = getArgument(0).evaluate(node, extraNodes, locale)[0];
      Object val2 = getArgument(1).evaluate(node, extraNodes, locale)[0];
      Object[] ret = firstError(val1, val2);
      if (ret != null)
      	return ret;
      // Both operands must be Numbers: 2 > 1 is TRUE and 1 > 1 is FALSE.
      if ((val1 instanceof Number) && (val2 instanceof Number))
         return new Object[] {NumberUtil.compare2((Number)val1, (Number)val2) > 0 ? Boolean.TRUE : Boolean.FALSE};

      if (val1 instanceof Date && val2 instanceof Date)
          return new Object[] {MacroEvaluator.compareDates((Date)val1, (Date)val2) > 0};

      // Strings and mixed pairs, such as a Date against a Number, give #VALUE! rather than FALSE.
      return new Object[] {"#VALUE!"};
   }

	/**
	 * Gets the symbol for this operator ({@code >}).
	 * @return The symbol for this operator..
	 */
   @Override
   public String toString() {
      return ">";
   }
}
