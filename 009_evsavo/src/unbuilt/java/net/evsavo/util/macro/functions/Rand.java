/*
 * RAND macro function: compute takes no arguments, throws an EquationException if any are given,
 * and returns a Math.random value in [0, 1) passed through NumberUtil.normalize.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * Rand function.
 */
public class Rand extends MacroFunction {

    public Rand() {
        super(1);
        name = "RAND";
        syntax = "RAND";
        description = "Returns an evenly distributed random real number greater than or equal to 0 and less than 1.";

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
        if (arguments.size() != 0) {
            throw new EquationException("Missing parameter for Rand()", 1);
        }
        // Math.random draws from one shared generator, so each compute call, even for the same
        // row, yields a new value.
        return new Object[]{net.evsavo.util.NumberUtil.normalize(Math.random())};
    }

}
