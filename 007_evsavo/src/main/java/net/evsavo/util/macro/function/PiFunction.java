package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.NumberUtils;

/**
 * Implements the PI function.
 */
public class PiFunction extends BaseFunction {
    public PiFunction() {
        super(1);
        name = "PI";
        syntax = "PI";
        description = "Returns the number 3.141592653589793, the mathematical constant pi, accurate to 15 digits.";
        paramCount = 0;
        paramNames = new String[] {
        };
        paramDescriptions = new String[] {
        };
        paramTypes =  new String[] {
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
        // PI takes no arguments; any child at all raises the exception.
        if (children.size() != 0)
            throw new EquationException("Missing parameter for POWER()", 1);

        // Math.PI is the double nearest to pi. It goes through NumberUtils.normalize like the
        // other numeric results.
        return new Object[] { NumberUtils.normalize(Math.PI) };
    }
}
