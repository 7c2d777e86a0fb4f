/*
 * Implements the STANDARDIZE formula function, which computes (number - mean) / standard_dev in
 * double arithmetic. evaluate needs three arguments and takes the first value of each. It returns
 * the first error found, and only after that checks that all three are Numbers.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.env.EvsavoWrapper;

/**
 * Returns a normalized value from a distribution characterized by mean and standard_dev.
 */
public class StandardizeFunction extends BaseFunction {
    public StandardizeFunction() {
        super(1);
        name = "STANDARDIZE";
        syntax = "STANDARDIZE(number,mean,standard_dev)";
        description = "Returns a normalized value from a distribution characterized by mean and standard_dev.";
        paramCount = 3;
        paramNames = new String[]{"Number", "Mean", "Standard_dev"};
        paramDescriptions = new String[]{"is the number to be normalized, any real number.", "is the arithmetic mean of the distribution.", "is the standard deviation of the distribution."};
        paramTypes = new String[]{"number", "number", "number"};
        category = "Math & Trig";
    }

    @Override
    public boolean isConstant() {
        return true;
    }

    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {
        if (children.size() < 3)
            throw new EquationException("Missing parameter for STANDARDIZE()", 1);
        EvsavoWrapper.getBooleanProperty("use.decimal");
        Object             x, mean, stndev;

        x = getChild(0).evaluateNonEmpty(topNode, nodeStack, locale)[0];
        mean = getChild(1).evaluateNonEmpty(topNode, nodeStack, locale)[0];
        stndev = getChild(2).evaluateNonEmpty(topNode, nodeStack, locale)[0];
        Object[]           rtn;
        // Errors in number and mean are checked together before standard_dev, so an error in the
        // first two arguments takes precedence over one in the third.
        if ((rtn = checkErrors(x, mean)) != null)
            return rtn;
        if ((rtn = checkError(stndev)) != null)
            return rtn;

        if ((x instanceof Number) && (mean instanceof Number) && (stndev instanceof Number)) {
            // A standard deviation of exactly zero gives #DIV/0! instead of an infinite or NaN
            // double.
            if (((Number)stndev).doubleValue() == 0)
                return new Object[]{"#DIV/0!"};
            // For example number 10, mean 4 and standard_dev 2 give (10 - 4) / 2 = 3.0. The result
            // is always a Double.
            return new Object[]{(((Number)x).doubleValue() - ((Number)mean).doubleValue()) / ((Number)stndev).doubleValue()};
        }

        // Any non-numeric argument, including text, gives #VALUE!.
        return new Object[]{"#VALUE!"};
    }

}
