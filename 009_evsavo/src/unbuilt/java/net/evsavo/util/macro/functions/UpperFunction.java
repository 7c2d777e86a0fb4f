/*
 * Implements UPPER, which evaluates one argument and returns its text form in upper case.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * Converts the string to upper case.
 * Ex: UPPER(Name)
 */
public class UpperFunction extends MacroFunction {

    public UpperFunction() {
        super(1);
        this.name = "UPPER";
        this.syntax = this.name + "(text)";
        this.description = "Converts a text string to all uppercase letters.";
        this.paramCount2 = 1;
        this.paramNames = new String[] {"Text"};
        this.paramDescriptions = new String[] {"is the text you want to convert to uppercase."};
        this.paramTypes = new String[] { "text" };
        this.category = "Text";
    }

    @Override
	public boolean isVolatile() {
        return false;
    }

    Object[] compute(DataSourceNode focus, DataSourceNode[] allNodes, Locale locale) throws EquationException
	{
		// should be exactly 1 parameter
		int len = arguments.size();
		if (len == 0)
			throw new EquationException("Missing parameter for contains()", 1);

		// Only the first element of the result is used, and later elements of a multi-valued
		// argument are dropped.
		Object val = getArgument(0).evaluate(focus, allNodes, locale)[0];
		if (val == null)
			return new Object[] {"#N/A"};

		// Numbers and other objects are converted with toString() before upper-casing.
		String data1 = val.toString();
		// toUpperCase() without an argument follows the JVM default locale, not the locale
		// parameter, so "i" can map differently under a Turkish default.
		String upper = (data1 != null) ? data1.toUpperCase() : "";
		return new Object[] {upper};
	}
}
