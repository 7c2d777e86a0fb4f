/*
 * Converts the first argument's first value to lowercase text. The constructor fills the
 * descriptive fields, and compute evaluates the argument, turns it into text and lowercases it.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * Implements the Lower function in Excel
 */
public class Lower extends MacroFunction {

    public Lower()
    {
        super(1);
        name = "LOWER";
        syntax = "LOWER(text)";
        description = "Converts all letters in a text string to lowercase.";
        paramCount2 = 1;
        paramNames = new String[]{"Text"};
        paramDescriptions = new String[]{"is the text you want to convert to lowercase."};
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
        // With no arguments the call throws; any arguments after the first are ignored.
        if (arguments.size() == 0)
            throw new EquationException("Missing parameter for LOWER()", 1);

        Object[] results = getArgument(0).evaluate(currentNode, parentNodes, locale);
        // A null result array or a null first value gives #N/A instead of text.
        if ((results == null) || (results[0] == null))
            return new Object[]{"#N/A"};

        String val = results[0].toString();
        return new Object[]{(val != null) ? val.toLowerCase() : ""};
    }
}
