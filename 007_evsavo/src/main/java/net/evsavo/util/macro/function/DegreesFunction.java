package net.evsavo.util.macro.function;

import java.math.BigDecimal;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.env.EvsavoWrapper;

/**
 * Converts radians into degrees.
 */
public class DegreesFunction extends BaseFunction {

    public DegreesFunction() {
        super(1);
        name = "DEGREES";
        syntax = "DEGREES(number)";
        description = "Return degrees of a radian angle,Converts radians into degrees.";

        paramCount = 1;
        paramNames = new String[]{"Number"};
        paramDescriptions = new String[]{"is the number, any real number."};
        paramTypes = new String[]{"number"};
        category = "Math & Trig";
    }


    /**
     * DEGREES can be pre-evaluated.
     * @return if it is constant in all occurrences
     */

    @Override
    public boolean isConstant() {
        return true;
    }

    /**
     * Evaluate the DEGREES formula.
     *
     * @param topNode top node. Should be the root of the XML.
     * @param nodeStack the node stack with the last node the one we want to get the fields of.
     * @param locale locale.
     * @return the resulting value (first object)
     * @throws EquationException thrown if invalid format
     */
    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {
        if (children.size() < 1)
            throw new EquationException("Missing parameter for DEGREES()", 1);

        // Only the first argument is used.
        Object x = getChild(0).evaluateNonEmpty(topNode, nodeStack, locale)[0];
        Object[] rtn = checkError(x);

        if (rtn != null) {
            return rtn;
        }

        // The "use.decimal" property selects a BigDecimal result instead of a Double.
        boolean useDecimal = EvsavoWrapper.getBooleanProperty("use.decimal");

        if (x instanceof  Number) {
            // BigDecimal input is reduced to double precision here.
            Double m = ((Number) x).doubleValue();

            if (!useDecimal)
                return new Object[]{Math.toDegrees(m)};

            // new BigDecimal(double) carries the full binary expansion of the double result, not
            // its shortest decimal form.
            return new Object[]{new BigDecimal(Math.toDegrees(m.doubleValue()))};

        } else {
            // Any non-number, including numeric text, gives #VALUE!.
            return new Object[]{"#VALUE!"};
        }
    }

}
