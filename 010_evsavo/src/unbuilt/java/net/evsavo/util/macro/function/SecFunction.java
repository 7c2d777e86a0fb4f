package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.number.NumberUtils;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Returns the secant of an angle.
 */
@SuppressWarnings("Duplicates")
public class SecFunction extends MacroFunction
{

	/**
	 * Constructs a SecFunction.
	 */
	public SecFunction()
	{
		super(1);
        this.name= "SEC";
        this.syntax = "SEC(number)";
        this.description = "Returns the secant of an angle.";
        this.paramCount = 1;
        this.paramNames = new String[] {"Number"};
        this.paramDescriptions = new String[] {"is the number, any real number."};
        this.paramTypes = new String[] {"number"};
        this.category = "Math & Trig";	}
	
	/**
	 * @return true if this function should be evaluated eagerly
	 * (ie call evaluate on all of it's parameters before calling
	 * evaluate on itself)
	 */
	@Override
	public boolean isEvaluatedEagerly()
	{
		return true;
	}

	@Override
	Object evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException
	{
		if (parameters.size()< 1)
			throw new EquationException("Missing parameter for SEC()", 1);

        Object x = getToken(0).evaluate(topNode, nodeStack, locale, properties);
        if (x instanceof Number) {
            // The angle is in radians: SEC(0) is 1.0.
            Double m = ((Number) x).doubleValue();
            // cos(π/2) is about 6.1E-17 in double, not 0, so SEC near π/2 gives about 1.6E16
            // instead of an error. use.decimal selects the result type.
            return NumberUtils.toNumber(1.0 / Math.cos(m), properties.getBoolean("use.decimal"));
        }

        // Any non-number, null included, gives the string "#VALUE!".
        return "#VALUE!";
    }


}
