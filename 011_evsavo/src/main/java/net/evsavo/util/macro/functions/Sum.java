/*
 * Adds up the numeric values of every argument for the SUM macro function. Each argument is
 * evaluated into an array of values, and an error string among them ends the call and becomes the
 * result. Values that are still not numbers after BinaryOperator2.validValue are skipped.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.Accumulator;
import net.evsavo.xmlreport.ReportProperties;

public class Sum extends BaseFunction {

    public Sum() {
        super(1);

        name = "SUM";
        syntax = "SUM(number1,number2,...)";
        description = "Adds all the numbers in a range of values.";

        paramCount = -255;
        paramNames = new String[]{"Number"};
        paramDescriptions = new String[]{"number1,number2,... are 1 to 255 numbers to sum. Logical values and text are ignored, included if types as arguments"};
        paramTypes = new String[]{"number"};
        category = "Math & Trig";
    }


    @Override
    public boolean isVariadic() {
        return true;
    }

    @Override
    Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        Accumulator number = new Accumulator(0);

        for (int i = 0; i != tokens.size(); i++) {
            Token token = tokens.get(i);
            // Empty arguments are skipped, so SUM(1,,2) adds just 1 and 2.
            if (isEmptyArgument(token))
                continue;
            Object[] values = token.evaluate(topNode, nodeStack, locale, properties);
            for (int j = 0; j != values.length; j++) {
                Object value = values[j];
                // The first error string met is returned at once, so later values and arguments
                // are never evaluated.
                Object[] rtn = checkError(value);
                if (rtn != null) {
                    return rtn;
                }
                value = BinaryOperator2.validValue(value);

                if (value instanceof Number) {
                    number.add((Number) value);
                }

            }
        }

        return new Object[]{number.sum()};
    }
}
