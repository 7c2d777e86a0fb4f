package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * COUNT function. Counts the values returned by the arguments. Empty arguments
 * are skipped and an argument that returns a single null value counts as no values.
 *
 */
public class CountFunction extends BaseFunction {

    /**
     * Constructor.
     */
    public CountFunction() {
        // Unlike most other functions here, COUNT reports itself as constant.
        super(1);

        name = "COUNT";
        syntax = "COUNT(value1,value2,...)";
        description = "Counts the number of values in a range that contains numbers.";
        paramCount = -255;
        paramNames = new String[] { "Value"};
        paramDescriptions = new String[] {"value1,value2,... are 1 to 255 arguements that can contain or refer to a variety of different types of data."};
        paramTypes = new String[] {"number"};
        category ="Statistical";
}

    @Override
    public boolean isConstant() {
        return true;
    }

    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {
        // Kept as a long, so the single result cell is a Long.
        long count = 0;

        // Each non-empty argument adds the length of its result. For example, a three-row argument
        // plus a scalar argument give 4.
        for (int index = 0; index < children.size(); index++) {
            Token tok = children.get(index);
            if (!(tok instanceof EmptyToken)) {           // ignore missing/empty args
                Object[] values = tok.evaluateNonEmpty(topNode, nodeStack, locale);
                // A lone null means no rows, so it adds 0 rather than 1.
                if (values.length == 1 && values[0] == null)
                    values = new Object[0]; // no rows is a valid result (0)
                count += values.length;
            }
        }

        // All-empty or all-null arguments give a count of 0, not an empty result.
        return new Object[] {count};
    }
}
