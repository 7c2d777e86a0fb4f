/*
 * PI macro function: compute takes no arguments, throws an EquationException if any are given, and
 * returns Math.PI passed through NumberUtil.normalize as a one-element array.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * Pi arithmetic function.
 */
public class Pi extends MacroFunction {

    public Pi() {
        super(1);
        name = "PI";
        syntax = "PI";
        description = "Returns the number 3.141592653589793, the mathematical constant pi, accurate to 15 digits.";

        paramCount2 = 0;
        paramNames = new String[]{};
        paramDescriptions = new String[]{};
        paramTypes = new String[]{};
        category = "Math & Trig";
    }

    @Override
    public boolean isVolatile() {
        return true;
    }

    @Override
    Object[] compute(DataSourceNode n, DataSourceNode[] tables, Locale defLocale) throws EquationException {
        // Any argument at all is rejected, so PI(1) fails when it is computed rather than having
        // its argument ignored.
        if (arguments.size() != 0) {
            throw new EquationException("Missing parameter for POWER()", 1);
        }
        return new Object[]{net.evsavo.util.NumberUtil.normalize(Math.PI)};
    }

}
