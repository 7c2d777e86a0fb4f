package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.NumberUtil;

/**
 * EVEN function - rounds a number away from zero to the nearest even integer.
 *
 */
public class EvenFunction extends MacroFunction {
    /**
     * macro constructor.
     */
    public EvenFunction() {
        super(1);

        name = "EVEN";
        syntax = "EVEN(number)";
        description = "Returns number rounded up to the nearest even integer.";
        paramCount2 = 1;
        paramNames = new String[]{"Number"};
        paramDescriptions = new String[]{"is the number, any real number."};
        paramTypes = new String[]{"number"};
        category = "Math & Trig";
    }


    @Override
    public boolean isVolatile() {
        return true;
    }


    @Override
    Object[] compute(DataSourceNode node, DataSourceNode[] extraNodes, Locale locale) throws EquationException {
        if (arguments.size() < 1)
            throw new EquationException("Missing parameter for EVEN()", 1);

        Object obj1 = getArgument(0).evaluate(node, extraNodes, locale)[0];
        Object[] ret1 = checkError(obj1);
        if (ret1 != null)
            return ret1;

        if (!(obj1 instanceof Number))
            return new Object[]{"#VALUE!"};

        Double number = ((Number)obj1).doubleValue();

        Number even;
        // Ceiling for positives and floor for negatives both round away from zero: 2.5 becomes 3
        // and -2.5 becomes -3.
        if (number >= 0)
          even = NumberUtil.ceil(number);
        else
          even = NumberUtil.floor(number);
        // Parity is tested on longValue. An odd result moves away from zero again, so 3 becomes 4
        // and -3 becomes -4, while 2.0 or -1.5 (floored to -2) is kept as is.
        if (even.longValue() % 2 != 0)
        {
          if (even.longValue() >= 0)
             even = NumberUtil.add3(even, 1);
          else 
             even = NumberUtil.subtract2(even, 1);
        }

        return new Object[]{even};
    }
}
