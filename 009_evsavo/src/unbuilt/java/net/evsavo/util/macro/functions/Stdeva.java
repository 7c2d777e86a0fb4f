/*
 * Computes the sample standard deviation like STDEV, but converts non-number arguments instead of
 * rejecting them. Text is parsed as a double and booleans count as 1 or 0; other types give
 * "#VALUE!". An error value from any argument is returned at once.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.env.EvsavoWrapper;

/** The STDEVA function. */
public class Stdeva extends MacroFunction {
    public Stdeva() {
        super(1);
        name = "STDEVA";
        syntax = "STDEVA(number,...)";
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
            throw new EquationException("Missing parameter for STDEVA()", 1);

        EvsavoWrapper.getBooleanProperty("use.decimal");
        // Values are held as Doubles, so each argument is converted as soon as it is read.
        Double [] values = new Double[arguments.size()];
        Object value;

        for (int curParamCount=0; curParamCount<arguments.size(); curParamCount++)   {
        	value = getArgument(curParamCount).evaluate(start, currentNodeList, locale)[0];
            Object[] result = checkError(value);
            if (result != null)
                return result;
            if (value instanceof Number) {
        		values[curParamCount] = ((Number) value).doubleValue();
        	} else {
        		// Text is trimmed and parsed, and text that does not parse counts as 0.0. So "3",
        		// TRUE and "abc" become 3, 1 and 0, with mean 4/3, squared deviations summing to
        		// 14/3, and a result of sqrt(7/3), about 1.528.
        		if (value instanceof String) {
        			try {
        				values[curParamCount] = Double.parseDouble(value.toString().trim());
        			} catch (Exception xx) {
        				values[curParamCount] = 0.0;
        			}
        		} else if (value instanceof Boolean) {
            		if (((Boolean) value).booleanValue())
            			values[curParamCount] = 1.0;
            		else
            			values[curParamCount] = 0.0;
        		} else
        			return new Object[]{"#VALUE!"};
        	}
        } // for curParamCount

        double sumFuncResult = 0;

        // sum the data
        for (int i=0; i<values.length; i++)
            sumFuncResult = sumFuncResult + values[i].doubleValue();

        // find the mean
        double meanFuncResult = sumFuncResult/values.length;

        // find the diviations from the mean and square them
        sumFuncResult = 0;
        for (int i=0; i<values.length; i++)
            sumFuncResult = sumFuncResult + Math.pow((values[i].doubleValue()-meanFuncResult), 2);

        // find the mean of the squares
        meanFuncResult = sumFuncResult/(values.length-1);
        // With a single argument the divisor above is 0 and the squared-deviation sum is 0.0, so
        // the result is NaN rather than an error text.
        return new Object[]{Math.sqrt(meanFuncResult)};
    }
}
