/*
 * Computes the spreadsheet-style FLOOR value: the first argument is evaluated and error-checked,
 * an optional second argument sets the significance, and the result comes back as a one-element
 * array holding a Number or an error string.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.NumberUtil;

/**
 * FLOOR function.
 *
 */
public class FloorFunction extends MacroFunction {
    /**
     * macro constructor.
     */
    public FloorFunction() {
        // Although paramCount2 is 2, compute never calls checkParamCount, so both one and two
        // arguments are accepted.
        super(1);
        name = "FLOOR";
        syntax = "FLOOR(number,number)";
        description = "Returns a number rounded down to the nearest integer or to the nearest multiple of significance.";
        paramCount2 = 2;
        paramNames = new String[]{"Number", "Number"};
        paramDescriptions = new String[]{"is the number, any real number.", "is the number of significance."};
        paramTypes = new String[]{"number", "number"};
        category = "Math & Trig";
    }


    @Override
    public boolean isVolatile() {
        return true;
    }


    @Override
    Object[] compute(DataSourceNode node, DataSourceNode[] extraNodes, Locale locale) throws EquationException {
        if (arguments.size() < 1)
            throw new EquationException("Missing parameter for FLOOR()", 1);

        // Only the first value that the argument evaluates to is used.
        Object obj1 = getArgument(0).evaluate(node, extraNodes, locale)[0];
        // A non-null result from checkError is returned unchanged, before any type check.
        Object[] ret1 = checkError(obj1);
        if (ret1 != null)
            return ret1;

        // With a significance, the result is floor(number / significance) * significance, e.g. 7
        // with significance 3 gives floor(2.33) * 3 = 6.
        if (arguments.size() > 1)  
        {
        	Object obj2 = getArgument(1).evaluate(node, extraNodes, locale)[0];
        	Object[] ret2 = checkError(obj2);
        	if (ret2 != null)
        		return ret2;
        	// This type check comes before the sign test, so the Number casts below always
        	// succeed.
        	if (!(obj1 instanceof Number) || !(obj2 instanceof Number))
        		return new Object[]{"#VALUE!"};
        	// Exactly one negative operand gives #NUM!, while both negative or both non-negative
        	// go on to the calculation.
        	int count = 0;
        	if (((Number)obj1).doubleValue() < 0)
        		count ++;
        	if (((Number)obj2).doubleValue() < 0)
        		count ++;
        	if (count == 1)
        		return new Object[]{"#NUM!"};
        	if ((obj1 instanceof Number) && (obj2 instanceof Number))
        	{
        		Number number = NumberUtil.floor(NumberUtil.divide3((Number)obj1, (Number)obj2));
        		number = NumberUtil.multiply2(number, (Number)obj2);
        		return new Object[]{number};
        	}
        	else
        		return new Object[]{"#VALUE!"};
        }

        // With one argument, the number is simply rounded down to an integer.
        if (!(obj1 instanceof Number))
            return new Object[]{"#VALUE!"};
        Number number = NumberUtil.floor((Number)obj1);
        return new Object[]{number};
    }
}
