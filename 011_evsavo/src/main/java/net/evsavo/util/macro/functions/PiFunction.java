/*
 * Implements the zero-argument PI function, which returns the constant pi as a number.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.number.NumberMath;
import net.evsavo.xmlreport.ReportProperties;

/**
 * The PI() function
 *
 */
public class PiFunction extends BaseFunction {
    /**
     * A paramCount of 0 and empty name, description and type arrays describe a call that takes no
     * arguments.
     */
    public PiFunction() {
        super(1);
        this.name = "PI";
        this.syntax = "PI";
        this.description = "Returns the number 3.141592653589793, the mathematical constant pi, accurate to 15 digits.";
        this.paramCount = 0;
        this.paramNames = new String[]{};
        this.paramDescriptions = new String[]{};
        this.paramTypes = new String[]{};
        this.category = "Math & Trig";
    }

    @Override
    public boolean isVariadic() {
        return true;
    }

    /**
     * Takes no arguments, and any supplied argument raises an EquationException. The constant is
     * converted by NumberMath.normalize according to the "use.decimal" setting.
     */
    @Override
    Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        if (tokens.size() != 0)
            throw new EquationException("Missing parameter for POWER()", 1);

        // The literal is the same double as Math.PI. Reading "use.decimal" expects that property
        // to be present in properties.
        return new Object[]{NumberMath.normalize(Double.valueOf(3.141592653589793), properties.get("use.decimal").getBoolean())};
    }
}
