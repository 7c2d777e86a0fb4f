/*
 * Implements RANDBETWEEN: the constructor sets its name, syntax, category and two number
 * parameters, and compute evaluates the first two arguments and draws a uniform random integer
 * between the truncated bounds from the shared generator. Error values among the bounds are passed
 * through, and the function reports itself volatile.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;
import java.util.Random;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * Rand function.
 */
public class RandBetween extends MacroFunction {

    /**
     * One generator is shared by all instances. java.util.Random is thread-safe.
     */
    private static final Random random = new Random();


    public RandBetween() {
        super(1);
        name = "RANDBETWEEN";
        syntax = "RANDBETWEEN(Bottom,Top)";
        description = "Returns a random integer number between the numbers you specify.";

        paramCount2 = 2;
        paramNames = new String[]{"Bottom", "Top"};
        paramDescriptions = new String[]{"is the smallest integer RANDBETWEEN will return.",
                "is the largest integer RANDBETWEEN will return."};
        paramTypes = new String[]{"number", "number"};
        category = "Math & Trig";
    }

    @Override
    public boolean isVolatile() {
        return true;
    }

    @Override
    Object[] compute(DataSourceNode n, DataSourceNode[] tables, Locale defLocale) throws EquationException {
        // Fewer than two arguments raise an exception, and any arguments after the second are
        // never evaluated.
        if (arguments.size() < 2) {
            throw new EquationException("Missing parameter for RandBetween()", 1);
        }

        // Only the first value each argument yields is used, so an argument producing several
        // values contributes just its first.
        Object bottom = getArgument(0).evaluate(n, tables, defLocale)[0];
        Object top = getArgument(1).evaluate(n, tables, defLocale)[0];
        // A non-null result from firstError is returned unchanged, before any type check.
        Object[] error = firstError(bottom, top);
        if (error != null)
            return error;

        if ((bottom instanceof Number) && (top instanceof Number)) {
            // intValue truncates both bounds, so 1.9 becomes 1.
            int ntop = ((Number) top).intValue();
            int nbottom = ((Number) bottom).intValue();
            // nextInt(top - bottom + 1) yields 0..top-bottom, so the result is bottom..top
            // inclusive. For example, bottom 3 and top 5 give 3, 4 or 5. Top below bottom gives
            // "#NUM!".
            if (ntop < nbottom)
                return new Object[]{"#NUM!"};
            return new Object[]{net.evsavo.util.NumberUtil.normalize(random.nextInt(ntop - nbottom + 1) + nbottom)};
        }
        // A bound that is not a number, such as text, gives "#VALUE!".
        return new Object[]{"#VALUE!"};
    }

}
