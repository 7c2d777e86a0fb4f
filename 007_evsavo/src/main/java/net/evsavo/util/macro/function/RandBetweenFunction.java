package net.evsavo.util.macro.function;

import java.util.Locale;
import java.util.Random;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.NumberUtils;

/**
 * Implements the RANDBETWEEN function.
 */
public class RandBetweenFunction extends BaseFunction {
    /**
     * One Random instance is shared by every RandBetweenFunction.
     */
    private static final Random random = new Random();

    public RandBetweenFunction() {
        super(1);
        name = "RANDBETWEEN";
        syntax = "RANDBETWEEN(Bottom,Top)";
        description = "Returns a random integer number between the numbers you specify.";
        paramCount = 2;
        paramNames = new String[] {
                "Bottom", "Top"
        };
        paramDescriptions = new String[] {
            "is the smallest integer RANDBETWEEN will return.", 
            "is the largest integer RANDBETWEEN will return."
        };
        paramTypes =  new String[] {
            "number", "number"
        };
        category = "Math & Trig";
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
        if (children.size() < 2)
            throw new EquationException("Missing parameter for RandBetween()", 1);

        Object[] result = getChild(0).evaluateNonEmpty(topNode, nodeStack, locale);
        final Object x = result[0];
        result = getChild(1).evaluateNonEmpty(topNode, nodeStack, locale);
        final Object y = result[0];

        // Errors are checked before types, so an error value in either bound is returned first.
        Object[] rtn = checkErrors(x, y);
        if (rtn != null)
            return rtn;

        if ((x instanceof Number) && (y instanceof Number)) {
            // intValue truncates toward zero, so a Top of 7.9 is used as 7.
            int max = ((Number) y).intValue();
            int min = ((Number) x).intValue();
            // The +1 makes Top inclusive, because nextInt's bound is exclusive. For example, 3..7
            // gives range 5 and results 3 through 7. Bottom > Top gives #NUM!.
            int range = max - min + 1;
            if (range <= 0)
                return new Object[] {"#NUM!"};
            return new Object[] { NumberUtils.normalize(random.nextInt(range) + min) };
        }
        return new Object[] {"#VALUE!"};
    }
}
