/*
 * Evaluates both operands of the "==" operator and returns a one-element array holding a Boolean,
 * or the error result from firstError. Booleans, numbers and dates are compared by value, and
 * every other pair is compared by the text of toString, after the arity and null checks.
 */
package net.evsavo.util.macro.functions;

import java.util.Date;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.NumberUtil;
import net.evsavo.util.macro.MacroEvaluator;

/**
 * Equal operator - equals.
 * 
 */
public class EqualsOperator extends BinaryOperator {
   /** Requires precedence to work. */
   public EqualsOperator() {
      // Passes 4 as precedence, the same value GreaterOrEqualOperator and GreaterThanOperator use.
      super(4);
   }


   @Override
   Object[] compute(DataSourceNode node, DataSourceNode[] extraNodes, Locale locale) throws EquationException {
      Object[] args1 = getArgument(0).evaluate(node, extraNodes, locale);
      Object[] args2 = getArgument(1).evaluate(node, extraNodes, locale);
      // Two empty results count as equal; one empty and one non-empty count as unequal.
      if (args1.length == 0 || args2.length == 0)
	       return new Object[] {args1.length == args2.length};
      // Any multi-valued operand makes the result FALSE, even if both operands hold the same
      // values.
      if (args1.length != 1 || args2.length != 1)
	       return new Object[] {false};
      Object val1 = args1[0];
      Object val2 = args2[0];
      Object[] ret = firstError(val1, val2);
      if (ret != null)
      	return ret;
      if (val1 == null && val2 == null)
         return new Object[] {Boolean.TRUE};
      if (val1 == null || val2 == null)
         return new Object[] {Boolean.FALSE};

      // boolean to boolean, numbers and dates by value - everything else is compared as string.
      if (val1 instanceof Boolean && val2 instanceof Boolean)
         return new Object[] {((Boolean)val1).booleanValue() == ((Boolean)val2).booleanValue() ? Boolean.TRUE : Boolean.FALSE};

      if (val1 instanceof Number && val2 instanceof Number)
         return new Object[] {NumberUtil.compare2((Number)val1, (Number)val2) == 0 ? Boolean.TRUE : Boolean.FALSE};
      
      if (val1 instanceof Date && val2 instanceof Date)
         return new Object[] {MacroEvaluator.compareDates((Date)val1, (Date)val2) == 0};

      // Mixed types are compared here. Integer 1 and the string "1" are equal because both print
      // as "1", while Double 1.0 prints as "1.0" and does not equal "1".
      return new Object[] {val1.toString().equals(val2.toString()) ? Boolean.TRUE : Boolean.FALSE};
   }


   @Override
   public String toString() {
      return "==";
   }
}
