/*
 * Returns the character count of the first argument's first value as an Integer. The constructor
 * fills the descriptive fields, and compute evaluates the argument and measures its text form.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * Implements the Len function in Excel
 */
public class Len extends MacroFunction {

    public Len()
    {
        super(1);
        name = "LEN";
        syntax = "LEN(text)";
        description = "Returns the number of characters in a text string.";
        paramCount2 = 1;
        paramNames = new String[]{"Text"};
        paramDescriptions = new String[]{"is the text whose length you want to find."};
        paramTypes = new String[]{"text"};

        category = "Text";
    }

    @Override
    public boolean isVolatile()
    {
        return false;
    }

    @Override
    Object[] compute(DataSourceNode currentNode, DataSourceNode[] parentNodes, Locale locale) throws EquationException
    {
        // With no arguments the call throws instead of returning an error value; arguments after
        // the first are never read.
        if (arguments.size() == 0)
            throw new EquationException("Missing parameter for LEN()", 1);

        Object[] results = getArgument(0).evaluate(currentNode, parentNodes, locale);
        // A null result array or a null first value gives the text #N/A instead of a count.
        if ((results == null) || (results[0] == null))
            return new Object[]{"#N/A"};

        // Any non-null value is turned into text before counting, so a Double 123.5 counts its
        // printed form "123.5" and gives 5.
        String val = results[0].toString();
        return new Object[]{(val != null) ? Integer.valueOf(val.length()) : Integer.valueOf(0)};
    }
}
