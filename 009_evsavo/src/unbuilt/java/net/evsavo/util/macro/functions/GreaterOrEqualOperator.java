package net.evsavo.util.macro.functions;

import java.util.Date;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.NumberUtil;
import net.evsavo.util.macro.MacroEvaluator;

/**
 * Greater than or equal operator ({@code >=}).
 * 
 */
public class GreaterOrEqualOperator extends BinaryOperator {
   /** Requires precedence to work. */
   public GreaterOrEqualOperator() {
      // Uses precedence 4, the same as the equality and ">" operators.
      super(4);
   }


   @Override
   Object[] compute(DataSourceNode node, DataSourceNode[] extraNodes, Locale locale) throws EquationException {
      Object val1 = getArgument(0).evaluate(node, extraNodes, locale)[0];
      Object val2 = getArgument(1).evaluate(node, extraNodes, locale)[0];
      Object[] ret = firstError(val1, val2);
      if (ret != null)
      	return ret;
      if ((val1 instanceof Number) && (val2 instanceof Number))
         return new Object[] {NumberUtil.compare2((Number)val1, (Number)val2) >= 0 ? Boolean.TRUE : Boolean.FALSE};

      if (val1 instanceof Date && val2 instanceof Date)
          return new Object[] {MacroEvaluator.compareDates((Date)val1, (Date)val2) >= 0};
      
      return new Object[] {"#VALUE!"};
   }


   @Override
   public String toString() {
      return ">=";
   }
}
