package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.number.NumberMath;
import net.evsavo.xmlreport.ReportProperties;

/**
 * MIN over any number of arguments. Only Number values count, and an error value in any argument
 * is returned in place of a result.
 */
public class MinFunction extends BaseFunction {

    public MinFunction() {
        super(1);
        category = "Statistical";
        name = "MIN";
        syntax = "MIN(number1,number2,...)";
        description = "Returns the smallest value in a set of values. Ignores logical values and text.";
        paramCount = -255;
        paramNames = new String[]{"Number"};
        paramDescriptions = new String[]{"number1,number2,... are the numbers for which you want the minimum."};
        paramTypes = new String[]{"number"};
    }

    @Override
    public boolean isVariadic() {
        return true;
    }

	@Override
	Object[] computeValues(final DataSourceNode topNode, final DataSourceNode[] nodeStack,
                           final Locale locale, final ReportProperties properties)
		throws EquationException
	{
		// Stays null until the first number is seen, so with no numeric values the result is a
		// single null.
		Number numMin = null;
		Object[] values;

        for (int index = 0; index < tokens.size(); index++) {
            Token tok = tokens.get(index);
            // Empty arguments are skipped and never reach the comparison.
            if (isEmptyArgument(tok))
            	continue;
            values = tok.evaluate(topNode, nodeStack, locale, properties);
            for (int i2 = 0; i2 < values.length; i2++) {
                Object v = values[i2];
                // The first error found ends the whole evaluation, and the minimum so far is
                // discarded.
                Object[] rtn = checkError(v);
                if (rtn != null)
                    return rtn;
                if (v instanceof Number) {         // just ignore any strings.
                    Number numVal = (Number) v;
                    // Only a strictly smaller value replaces the current minimum, so the first of
                    // equal values is kept.
                    if (numMin == null)
                        numMin = numVal;
                    else if (NumberMath.compare(numVal, numMin, properties.get("use.decimal").getBoolean()) < 0)
                        numMin = numVal;
                }
            }
        }

		return new Object[] { numMin };
	}

}
