/*
 * Implements DEGREES using only the first argument. When checkError reports an error, that result
 * is returned. A Number is converted from radians with Math.toDegrees, and any other value yields
 * "#VALUE!". The use.decimal property, read on every call, decides whether the result is a Double
 * or a BigDecimal.
 */
package net.evsavo.util.macro.functions;

import java.math.BigDecimal;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.env.EvsavoWrapper;

public class DegreesFunction extends MacroFunction {

    public DegreesFunction() {
        super(1);
        name = "DEGREES";
        syntax = "DEGREES(number)";
        description = "Return degrees of a radian angle,Converts radians into degrees.";
        paramCount2 = 1;

        paramNames = new String[]{
                "Number",
        };

        paramDescriptions = new String[]{
                "is the number, any real number.",
        };

        paramTypes = new String[]{
                "number",
        };
        category = "Math & Trig";
    }

    @Override
    public boolean isVolatile() {
        return true;
    }

    @Override
    Object[] compute(DataSourceNode node, DataSourceNode[] variables, Locale locale) throws EquationException {
        if (arguments.size() < 1)
            throw new EquationException("Missing parameter for DEGREES()",
                    1);

        Object arg = getArgument(0).evaluate(node, variables, locale)[0];
        Object[] err = checkError(arg);
        if (err != null) return err;

        boolean isDecimal = EvsavoWrapper.getBooleanProperty("use.decimal");

        if (arg instanceof Number) {
            Double radians = ((Number) arg).doubleValue();
            // new BigDecimal(double) keeps the exact binary value of the double, so the decimal
            // result can show many more digits than the Double form, as for 1 radian (about
            // 57.2958 degrees).
            if (!isDecimal) return new Object[]{Math.toDegrees(radians)};
            else return new Object[]{new BigDecimal(Math.toDegrees(radians))};
        } else {
            return new Object[]{"#VALUE!"};
        }
    }
}
