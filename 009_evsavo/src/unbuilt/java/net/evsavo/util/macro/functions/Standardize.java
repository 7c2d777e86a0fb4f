/*
 * Computes the z-score (x - mean) / standard_dev from three arguments in double arithmetic. All
 * three are evaluated before any check. Errors in x or mean are reported first, then an error in
 * standard_dev. After that, a zero deviation gives "#DIV/0!" and any non-number gives "#VALUE!".
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.env.EvsavoWrapper;

/** The STANDARDIZE function. */
public class Standardize extends MacroFunction {
    public Standardize() {
        super(1);
        name = "STANDARDIZE";
        syntax = "STANDARDIZE(number,mean,standard_dev)";
        description = "Returns a normalized value from a distribution characterized by mean and standard_dev.";
        paramCount = 3;
        paramNames = new String [] {"Number", "Mean", "Standard_dev"};
        paramDescriptions = new String [] {"is the number to be normalized, any real number.", "is the arithmetic mean of the distribution.", "is the standard deviation of the distribution."};
        paramTypes = new String [] {"number", "number", "number"};
        category = "Math & Trig";
    }

    @Override
    public boolean isVolatile() {
        return true;
    }

    @Override
    Object[] compute(DataSourceNode start, DataSourceNode[] currentNodeList, Locale locale) throws EquationException {
        if (arguments.size() < 3) {
            throw new EquationException("Missing parameter for STANDARDIZE()", 1);
        }

        Object x;
        Object mean;
        Object standard_dev;
        EvsavoWrapper.getBooleanProperty("use.decimal");

        x = getArgument(0).evaluate(start, currentNodeList, locale)[0];
        mean = getArgument(1).evaluate(start, currentNodeList, locale)[0];
        standard_dev = getArgument(2).evaluate(start, currentNodeList, locale)[0];

        // firstError covers only x and mean, so checkError is called separately for the deviation.
        Object[] result = firstError(x, mean);
        if (result != null)
            return result;
        result = checkError(standard_dev);
        if (result != null)
            return result;

        if ((x instanceof Number) && (mean instanceof Number) && standard_dev instanceof Number) {
            // The zero test runs only after all three are known to be numbers, so a text deviation
            // gives "#VALUE!" rather than "#DIV/0!".
            if (((Number) standard_dev).doubleValue() == 0)
                return new Object[]{"#DIV/0!"};
            // For x=7, mean=5 and standard_dev=2 the result is (7-5)/2 = 1.0; a negative deviation
            // is not rejected and flips the sign.
            return new Object[]{(((Number) x).doubleValue() - ((Number) mean).doubleValue()) / ((Number) standard_dev).doubleValue()};
        }

        return new Object[]{"#VALUE!"};
    }
}
