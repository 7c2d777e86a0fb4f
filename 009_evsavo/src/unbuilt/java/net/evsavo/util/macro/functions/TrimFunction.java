/*
 * Implements TRIM, which turns every value returned by its single argument into trimmed text.
 */
package net.evsavo.util.macro.functions;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * Trims any leading and trailing whitespace
 * Ex TRIM(name)
 */
public class TrimFunction extends MacroFunction {

    public TrimFunction() {
        super(1);
        this.name = "TRIM";
        this.syntax = this.name + "(text)";
        this.description = "Returns the text with the whitespace removed from the beginning and the end.";
        this.paramCount2 = 1;
        this.paramNames = new String[] {"Text"};
        this.paramDescriptions = new String[] {"is the text string from which you want to remove starting and ending whitespace."};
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
			throw new EquationException("Missing parameter for TRIM()", 1);

		// Extra arguments are ignored, and every element of a multi-valued result is kept and
		// trimmed.
		Object[] results = getArgument(0).evaluate(focus, allNodes, locale);
		// A null array gives a single "#N/A".
		if (results == null)
			return new Object[] {"#N/A"};

		for (int ii = 0; ii < results.length; ii++)
		{
			// Null elements become the text "#N/A", and dates are first written in the form
			// yyyy-MM-dd'T'HH:mm:ss.
			if (results[ii] == null)
				results[ii] = "#N/A";
			if (results[ii] instanceof Date)
				results[ii] = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(results[ii]);
			// String.trim removes leading and trailing characters up to and including the space
			// character. The evaluated array is overwritten in place and returned.
			results[ii] = results[ii].toString().trim();
		}

		return results;
	}
}
