package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.NumberUtil;

/**
 * Returns a specified number rounded up to the nearest multiple of a value. It is the opposite of floor.
 */

public class Ceiling extends MacroFunction {
    public Ceiling() {
        super(1);
        name = "CEILING";
        syntax = "CEILING(number,significance)";
        description = "Returns a number rounded up,away from zero to the nearest integer or to the nearest multiple of significance.";
        // Only the number is required; significance is optional.
        paramCount2 = 1;
        paramNames = new String[]{"Number", "Significance"};
        paramDescriptions = new String[]{"is the number, any real number."};
        paramTypes = new String[]{"number", "number"};
        category = "Math & Trig";
    }

    /**
     * Returns true if this function depends on anything that might change, such as the date or a random number, such that it
     * must be recalculated each time it is used.
     *
     * @return boolean
     */
    public boolean isVolatile() {
        return true;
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
        if (arguments.size() < 1)
            throw new EquationException("Missing parameter for CEILING()", 1);
        Expression expr = getArgument(0);
        Object[] oa = expr.evaluate(currRow, nextRows, locale);
        Object a = oa[0];

        // Only the number is checked for an error. An error in significance is not a Number, so it
        // gives #VALUE!.
        Object[] retrunValue = checkError(a);
        if (retrunValue != null)
            return retrunValue;

        if (arguments.size() > 1) {
            Expression exp = getArgument(1);
            Object[] oi = exp.evaluate(currRow, nextRows, locale);
            Object b = oi[0];
            if (!(a instanceof Number && b instanceof Number))
                return new Object[]{"#VALUE!"};
            // Divide, round up, then multiply back. For example, 7 with significance 5 gives 1.4,
            // then 2, then 10.
            Number c = NumberUtil.ceil(NumberUtil.divide3((Number) a, (Number) b));
            return new Object[]{NumberUtil.multiply2(c, (Number) b)};
        } else {
            if (!(a instanceof Number))
                return new Object[]{"#VALUE!"};
            // Without significance, the number is rounded up to a whole number.
            return new Object[]{NumberUtil.ceil(((Number) a))};
        }
    }
}
