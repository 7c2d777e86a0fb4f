/*
 * Computes MAX over any number of arguments. Each argument token is evaluated to an array of
 * values, every element is checked for an error value, and only Number elements take part, so text
 * and other types are passed over. Comparisons go through NumberMath.compare with the use.decimal
 * report property.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.number.NumberMath;
import net.evsavo.xmlreport.ReportProperties;

public class MaxFunction extends BaseFunction {

    public MaxFunction() {
        super(1);
        category = "Statistical";
        name = "MAX";
        syntax = "MAX(number1,number2,...)";
        description = "Returns the largest value in a set of values. Ignores logical values and text.";
        paramCount = -255;
        paramNames = new String[]{"Number"};
        paramDescriptions = new String[]{"number1,number2,... are 1 to 255 numbers for which you want the maximum."};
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
		// Stays null until the first number is seen, so a call with no numeric values at all
		// returns an array holding null rather than zero.
		Number numMax = null;
		Object[] values;

        for (int index = 0; index < tokens.size(); index++) {
            Token tok = tokens.get(index);
            // Arguments that isEmptyArgument reports, such as omitted ones, are never evaluated.
            if (isEmptyArgument(tok))
            	continue;
            values = tok.evaluate(topNode, nodeStack, locale, properties);
            for (int i2 = 0; i2 < values.length; i2++) {
                Object v = values[i2];
                Object[] rtn = checkError(v);
                // The first error value found ends the whole evaluation and becomes the result,
                // even if later arguments hold numbers.
                if (rtn != null)
                    return rtn;
                if (v instanceof Number) {         // just ignore any strings.
                    Number numVal = (Number) v;
                    // Only a strictly greater value replaces the current maximum, so among equal
                    // values the first one seen is kept: for MAX(2, 7, 7) the 7 from the second
                    // argument is returned.
                    if (numMax == null)
                        numMax = numVal;
                    else if (NumberMath.compare(numVal, numMax, properties.get("use.decimal").getBoolean()) > 0)
                        numMax = numVal;
                }
            }
        }

		return new Object[] { numMax };
	}

}
