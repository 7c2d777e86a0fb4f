/*
 * Computes the population standard deviation. Numbers are collected, the mean is taken, the
 * squared deviations are averaged over n rather than n-1, and the square root is returned. Text
 * and boolean arguments are skipped, an error value is returned at once, and any other type gives
 * "#VALUE!".
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.env.EvsavoWrapper;

/** The STDEVP function. This is the population version. */
public class Stdevp extends MacroFunction {
    public Stdevp() {
        super(1);
        name = "STDEVP";
        syntax = "STDEVP(number,...)";
        description = "Calculates standard deviation of group of numbers based on the entire population.";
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
            throw new EquationException("Missing parameter for STDEVP()", 1);

        EvsavoWrapper.getBooleanProperty("use.decimal");
        Double [] values = new Double[arguments.size()];
        int skipCount = 0;
        Object value;
        int curParamCount;
        int cntNumbers = 0;

        for (curParamCount=0; curParamCount<arguments.size(); curParamCount++)   {
        	value = getArgument(curParamCount).evaluate(start, currentNodeList, locale)[0];
            Object[] result = checkError(value);
            if (result != null)
                return result;
            if (value instanceof Number) {
        		// Numbers are packed at the front of the array by cntNumbers, leaving nulls at the
        		// end for skipped arguments, so the loops below read only the first length
        		// entries.
        		values[cntNumbers++] = ((Number) value).doubleValue();
        	} else {
        		if (value instanceof String || (value instanceof Boolean))
            		skipCount++; // logical values and text are ignored
        		else
        			return new Object[]{"#VALUE!"};
        	}
        } // for curParamCount

        // sum the data
        double sumFuncResult = 0;
        // length equals the count of numbers. For 1, "x" and 3 it is 3-1 = 2, the mean is 2, the
        // variance is 1 and the result is 1.0. If every argument is skipped, length is 0 and the
        // result is NaN.
        int length = values.length - skipCount;
        for (int i=0; i<length; i++)
            sumFuncResult = sumFuncResult + values[i].doubleValue();

        // find the mean
        double meanFuncResult = sumFuncResult/length;

        // find the diviations from the mean and square them
        sumFuncResult = 0;
        for (int i=0; i<length; i++)
            sumFuncResult = sumFuncResult + Math.pow((values[i].doubleValue()-meanFuncResult), 2);

        // find the mean of the squares
        meanFuncResult = sumFuncResult/length;
        // For 2,4,4,4,5,5,7,9 the squared deviations sum to 32, and 32/8 = 4 gives 2.0.
        return new Object[]{Math.sqrt(meanFuncResult)};
    }
}
