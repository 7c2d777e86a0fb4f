package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.Accumulator;

/**
 * Implements the PRODUCT function.
 */
public class ProductFunction extends BaseFunction {
    private int count = 0;

    public ProductFunction() {
        super(1);
        name = "PRODUCT";
        syntax = "PRODUCT(number1,number2,...)";
        description = "Returns the multiplication of all number given as arguments, which can be numbers of names, arrays, or references that contain numbers.";
        paramCount = -255;
        paramNames = new String[] {
            "Number"
        };
        paramDescriptions = new String[] {
            "number1,number2,... are 1 to 255 numeric arguments for which you want the average."
        };
        paramTypes =  new String[] {
            "number"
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
        Object[] rtn;
        // count is an instance field, so it must be reset on every call. Otherwise an earlier
        // evaluation's count would carry over into the zero check below.
        count = 0;
        // The product is seeded with 1, the multiplicative identity.
        Accumulator total = new Accumulator(1);
        for (int index = 0; index < children.size(); index++) {
            final Token tok = children.get(index);
            // Empty arguments are skipped and do not contribute.
            if (tok instanceof EmptyToken)
                continue;
            final Object[] values = tok.evaluateNonEmpty(topNode, nodeStack, locale);
            for (int valueIndex = 0; valueIndex < values.length; valueIndex++) {
                Object value = values[valueIndex];

                rtn = checkError(value);
                if (rtn != null)
                    return rtn;

                // Non-numeric values are skipped and not counted, so they neither multiply nor
                // raise an error.
                if (value instanceof Number) {
                    total.multiply((Number) value);
                    count++;
                }
            }
        }

        // When no numeric value was seen, the result is 0 rather than the seed 1. For example,
        // PRODUCT() and PRODUCT("a") both give 0.
        if (count == 0)
            return new Object[] {0L};

        return new Object[] { total.product() };
    }
}
