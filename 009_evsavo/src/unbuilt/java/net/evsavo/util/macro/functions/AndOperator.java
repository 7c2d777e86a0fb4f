package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * Logical AND operator (&&).
 */

public class AndOperator extends BinaryOperator {

    /**
     * Creates a new AndOperator object.
     */
    public AndOperator() {
        // Precedence 5 is passed to the operator base class.
        super(5);
    }

    /**
     * Used by children to make calculation.
     *
     * @param currRow
     * @param nextRows
     * @param locale
     * @return the computed value. Can not return null - if no error but value is null, then return an object[0].
     */
    Object[] compute(DataSourceNode currRow, DataSourceNode[] nextRows, Locale locale) throws EquationException {
        // Both sides are always evaluated; there is no short-circuit. Only the first value of each
        // side is used.
        Object left = (getArgument(0).evaluate(currRow, nextRows, locale))[0];
        Object right = (getArgument(1).evaluate(currRow, nextRows, locale))[0];

        // An error on either side wins over the logical result.
        Object[] retrunValue = firstError(left, right);
        if (retrunValue != null)
            return retrunValue;

        // Only two Booleans combine. Any other pair, numbers included, gives #VALUE!.
        if ((left instanceof Boolean) && (right instanceof Boolean))
            return new Object[]{((Boolean) left).booleanValue() && ((Boolean) right).booleanValue() ? Boolean.TRUE : Boolean.FALSE};

        return new Object[]{"#VALUE!"};
    }

    public String toString() {
        return "&&";
    }
}
