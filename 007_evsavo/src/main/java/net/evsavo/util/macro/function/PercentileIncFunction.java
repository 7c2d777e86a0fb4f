package net.evsavo.util.macro.function;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * Implements the PERCENTILE.INC function.
 */
public class PercentileIncFunction extends BaseFunction {
	private int count = 0;

	public PercentileIncFunction() {
        super(1);
        name = "PERCENTILE.INC";
        syntax = "PERCENTILE.INC(number1,number2,...,k)";
        description = "Returns the k-th percentile of values in a range, where k is in the range 0..1, inclusive.";
        paramCount = -255;
        paramNames = new String[] {
                "Number", "Number"
        };
        paramDescriptions = new String[] {
                "number1,number2,... are 1 to 255 numeric arguments.", "The percentile value in the range 0..1, inclusive."
        };
        paramTypes =  new String[] {
                "number", "number"
        };
        category = "Statistical";
    }

    /**
     * Returns true if this object is a constant, false if the results will vary depending on the database.
     *
     * @return true if this object is a constant, false if the results will vary depending on the database.
     */
    @Override
    public boolean isConstant()  {
        return true;
    }

    /**
     * Evaluates the operator and returns the result(s).
     *
     * @param topNode   The top node in the hierarchical node list (e.g., the database node).
     * @param nodeStack The stack of current nodes in the hierarchical node list.
     * @param locale    The locale to use.
     * @return The calculated value(s).
     */
    @Override
    Object[] evaluate(final DataSourceNode topNode, final DataSourceNode[] nodeStack, final Locale locale) throws EquationException {
        // At least one data argument is required, plus k as the last argument.
        if (children.size() < 2)
            throw new EquationException("Missing parameter for PERCENTILE.INC()", 1);

        Object[] rtn;
        int ntokens = 0;
        ArrayList<Double> valuesPrec = new ArrayList<Double>();
        // Every child except the last is data; the last child is k.
        for (int index = 0; index < children.size() - 1; index++) {
            final Token tok = children.get(index);
            if (tok instanceof EmptyToken)
                continue;
            final Object[] values = tok.evaluateNonEmpty(topNode, nodeStack, locale);
            for (int valueIndex = 0; valueIndex < values.length; valueIndex++) {
                Object value = values[valueIndex];

                // The first error value found in the data stops evaluation and is returned.
                rtn = checkError(value);
                if (rtn != null)
                    return rtn;

                // Non-numeric values such as text are skipped silently instead of raising an
                // error.
                if (value instanceof Number) {
                	valuesPrec.add(((Number)value).doubleValue());
                    ntokens++;
                }
            }
        }        
        
        Collections.sort(valuesPrec);
        
        // k is the first value of the last argument; a non-number gives "#VALUE!".
        final Object obj = getChild(children.size() - 1).evaluateNonEmpty(topNode, nodeStack, locale)[0];
        if (!(obj instanceof Number))
        	return new Object[] { "#VALUE!" };
        double k = ((Number)obj).doubleValue();
        
        // k must lie in 0..1, with both ends allowed; outside it the result is "#NUM!".
        if ((k < 0) || (k > 1))
        	return new Object[] { "#NUM!" };        

        // The result interpolates linearly between the sorted values around rank k*(n-1). For example,
        // 5 values with k=0.25 give the second smallest value; with no numeric data the result is "#NUM!".
        if (valuesPrec.isEmpty())
        	return new Object[] { "#NUM!" };
        final double rank = k * (valuesPrec.size() - 1);
        final int lower = (int)Math.floor(rank);
        final int upper = Math.min(lower + 1, valuesPrec.size() - 1);
        final double lowerValue = valuesPrec.get(lower);
        return new Object[] { lowerValue + (rank - lower) * (valuesPrec.get(upper) - lowerValue) };
    }
}
