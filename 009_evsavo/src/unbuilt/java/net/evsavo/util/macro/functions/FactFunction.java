package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.NumberUtil;

/**
 * Fact function.
 *
 */
public class FactFunction extends MacroFunction {
    /**
     * macro constructor.
     */
    public FactFunction() {
        super(1);

        name = "Fact";
        syntax = "Fact(number)";
        description = "Returns the factorial of a number. The factorial of a number is equal to 1*2*3*...* number.";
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
            throw new EquationException("Missing parameter for Fact()", 1);

        Object obj1 = getArgument(0).evaluate(node, extraNodes, locale)[0];
        Object[] ret1 = checkError(obj1);
        if (ret1 != null)
            return ret1;

        if (!(obj1 instanceof Number))
            return new Object[]{"#VALUE!"};

        // longValue drops the fraction, so 3.7 is treated as 3 and returns 6. -0.5 truncates to 0
        // and returns 1 rather than #NUM!.
        Long number = ((Number)obj1).longValue();

        if (number < 0)
           return new Object[]{"#NUM!"};
        // 0 and 1 return the Long 1 directly, skipping the loop.
        if (number <= 1)
           return new Object[]{1L};    
        
        Number fact = NumberUtil.normalize(1L);
        // For 5 the running product is 1, 2, 6, 24, 120. NumberUtil.multiply2 does the arithmetic,
        // so the result type is whatever it produces.
        for (int i=1;i<=number;i++)
        {
        	fact = NumberUtil.multiply2(fact, i);
        }
           
        return new Object[]{fact};
    }
}
