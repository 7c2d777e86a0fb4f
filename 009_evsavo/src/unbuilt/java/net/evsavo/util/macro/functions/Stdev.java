/*
 * Computes the sample standard deviation of its arguments. Each argument must evaluate to a
 * Number. The mean is taken, the squared deviations are summed and divided by n-1, and the square
 * root is returned. The first error value is returned as it is, any non-number gives "#VALUE!",
 * and fewer than two values give "#DIV/0!".
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.env.EvsavoWrapper;

/** The STDEV function. */
public class Stdev extends MacroFunction {
    public Stdev() {
        super(1);
        name = "STDEV";
        syntax = "STDEV(number,...)";
        description = "Returns the standard deviation of group of numbers.";
        paramCount = -255;
        paramNames = new String [] {"Number"};
        paramDescriptions = new String [] {"is number, any real number."};
        paramTypes = new String [] {"number"};
        category = "Math & Trig";
    }

    @Override
    public boolean isVolatile() {
        return true;
    }

    @Override
    Object[] compute(DataSourceNode start, DataSourceNode[] currentNodeList, Locale locale) throws EquationException {
        if (arguments.size() < 1)
            throw new EquationException("Missing parameter for STDEV()", 1);

        EvsavoWrapper.getBooleanProperty("use.decimal");
        Object [] values = new Object[arguments.size()];

        // Arguments are evaluated in order, and the loop stops at the first error or non-number.
        // Text, even numeric text such as "3", fails the whole call rather than being skipped.
        for (int curParamCount=0; curParamCount<arguments.size(); curParamCount++)   {
        	Object  value = getArgument(curParamCount).evaluate(start, currentNodeList, locale)[0];
            Object[] result = checkError(value);
            if (result != null)
                return result;
            if (value instanceof Number) {
        		values[curParamCount] = value;
        	} else
        		return new Object[]{"#VALUE!"};
        } // for curParamCount

        // Values are summed as doubles, so BigDecimal inputs are converted before the mean is
        // taken.
        double sumFuncResult = 0;

        // sum the data
        for (int i=0; i<values.length; i++)
            sumFuncResult = sumFuncResult + ((Number) values[i]).doubleValue();

        // find the mean
        double meanFuncResult = sumFuncResult/values.length;

        // find the diviations from the mean and square them
        sumFuncResult = 0;
        // Each deviation is measured from the mean of all values computed in the previous pass.
        for (int i=0; i<values.length; i++)
            sumFuncResult = sumFuncResult + Math.pow(((Number) values[i]).doubleValue()-meanFuncResult, 2);

        // find the mean of the squares
        if (values.length < 2)
            return new Object[]{"#DIV/0!"};
        meanFuncResult = sumFuncResult/(values.length-1);
        // A single argument gives "#DIV/0!" above. Example:
        // 2,4,4,4,5,5,7,9 has mean 5 and squared deviations summing to 32, and sqrt(32/7) is about
        // 2.138.
        return new Object[]{Math.sqrt(meanFuncResult)};
    }
}
