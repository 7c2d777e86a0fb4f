package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.number.NumberMath;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Returns a random real number greater than or equal to 0 and less than 1.
 */
public class RandFunction extends BaseFunction {

    /**
     * Create a new function.
     */
    public RandFunction() {
        super(1);
        name = "RAND";
        syntax = "RAND";
        description = "Returns an evenly distributed random real number greater than or equal to 0 and less than 1.";
        paramCount = 0;

        paramNames = new String[0];
        paramDescriptions = new String[0];
        paramTypes = new String[0];

        category = "Math & Trig";
    }

    /**
     * variadic functions can take any number of arguments.
     * @return true if it is variadic.
     */
    @Override
    public boolean isVariadic() {
        return true;
    }

    @Override
    Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException
    {
        // RAND takes no arguments, and any token at all is rejected.
        if (tokens.size() != 0)
            throw new EquationException("Missing parameter for Rand()", 1);
        // Math.random gives a value in [0, 1). It is normalized under use.decimal, like the other
        // math functions.
        return new Object[] {NumberMath.normalize(Math.random(), (properties.get("use.decimal").getBoolean()))};
    }
}
