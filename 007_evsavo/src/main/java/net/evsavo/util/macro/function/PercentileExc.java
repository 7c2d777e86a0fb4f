package net.evsavo.util.macro.function;

import java.util.ArrayList;
import java.util.Collections;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * PERCENTILE.EXC over every child except the last; the last child supplies k.
 */
public class PercentileExc extends BaseFunction {

    /**
     * Counter field; not read by this function.
     */
    private int counter = 0;

    /**
     * Constructor. Sets the number of children up.
     */
    public PercentileExc() {
        super(1);

        name = "PERCENTILE.EXC";
        syntax = "PERCENTILE.EXC(number1,number2,...,k)";
        description = "Returns the k-th percentile of values in a range, where k is in the range 0..1, exclusive.";

        paramCount = -255;
        paramNames = new String[] { "Number", "Number" };
        paramDescriptions = new String[] { "number1,number2,... are 1 to 255 numeric arguments.",
                "The percentile value in the range 0..1, exclusive." };
        paramTypes = new String[] { "number", "number" };
        category = "Statistical";

    }

    /**
     * @see net.evsavo.util.macro.function.Token#isConstant()
     */
    @Override
    public boolean isConstant() {
        return true;
    }

    /**
     * Evaluate the method and return an array of the values.
     *
     * @param topNode   topmost node in the bean. If "top" is top="/" then this is what it maps to.
     * @param nodeStack the stack of nodes (names) we descended to get to the current node.
     * @return the array of value returned. This is an array of native / java.lang values (ie- strings, numbers).
     * @throws EquationException if anything goes wrong with processing the token.
     */
    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode nodeStack[], java.util.Locale locale) throws EquationException {
        // At least one value argument plus k are required; fewer throws instead of returning an
        // error value.
        if (children.size() < 2)
            throw new EquationException("Missing parameter for PERCENTILE.EXC()", 1);

        ArrayList<Double> valuesPrec = new ArrayList<Double>();

        int ntokens = 0;
        // Stops one short because the final child holds k and is read on its own below.
        for (int index = 0; index < children.size() - 1; index++) {
            Token tok = children.get(index);
            // Empty tokens are skipped and add nothing to the collected values.
            if (tok instanceof EmptyToken)
                continue;
            Object values[] = tok.evaluateNonEmpty(topNode, nodeStack, locale);
            for (int valueIndex = 0; valueIndex < values.length; valueIndex++) {
                Object value = values[valueIndex];

                // if they didn't pass in one valid value, the result is an error.
                Object rtn[] = checkError(value);
                if (rtn != null)
                    return rtn;

                // Values that are neither errors nor numbers, such as strings, are dropped without
                // any error.
                if (value instanceof Number) {
                    double precedent = ((Number) value).doubleValue();
                    valuesPrec.add(precedent);
                    ntokens++;
                }
            }
        }

        Collections.sort(valuesPrec);

        // Only the first value of the k argument is used, and a non-number gives #VALUE!.
        Object obj = getChild(children.size() - 1).evaluateNonEmpty(topNode, nodeStack, locale)[0];
        if (!(obj instanceof Number))
            return new Object[]{"#VALUE!"};
        double k = ((Number)obj).doubleValue();
        // Both bounds are exclusive, so k of exactly 0 or exactly 1 gives #NUM!.
        if (k <= 0.0 || k >= 1.0)
            return new Object[]{"#NUM!"};

        int n = valuesPrec.size();
        double rank = k * (n + 1);
        if (rank < 1.0 || rank > n)
            return new Object[]{"#NUM!"};
        int lower = (int) Math.floor(rank);
        double result = valuesPrec.get(lower - 1);
        if (lower < n)
            result += (rank - lower) * (valuesPrec.get(lower) - valuesPrec.get(lower - 1));
        return new Object[]{ result };
    }

}
