/*
 * Implements the LASTINDEXOF formula function. The constructor fills in the name, syntax, help
 * text and parameter metadata. evaluate finds where the second argument's text last occurs within
 * the first argument's text. Both arguments are turned into strings with toString, so numbers are
 * searched by their printed form.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * Returns the last index of one text string within another text string.
 */
public class LastIndexOfFunction extends BaseFunction {
    public LastIndexOfFunction() {
        super(1);
        name = "LASTINDEXOF";
        syntax = "LASTINDEXOF(within_text,find_text)";
        description = "Returns the last index of one text string within another text string.";
        paramCount = 2;
        paramNames = new String[]{"Within_text", "Find_text"};
        paramDescriptions = new String[]{"is the text containing the text you want to find.", "is the text you want to find the index of."};
        paramTypes = new String[]{"text", "text"};
        category = "Text";
    }

    @Override
    public boolean isConstant() {
        return false;
    }

    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {
        // With no children an EquationException is raised. Otherwise only the first element of
        // each child's result is used, and a missing or null value yields the #N/A marker instead
        // of an error.
        if (children.size() == 0)
            throw new EquationException("Missing parameter for indexof()", 1);
        Object[] objectStringArray = getChild(0).evaluateNonEmpty(topNode, nodeStack, locale);
        if ((objectStringArray == null) || (objectStringArray[0] == null))
            return new Object[]{"#N/A"};
        String targetString = objectStringArray[0].toString();
        Object[] objectStartIndexArray = getChild(1).evaluateNonEmpty(topNode, nodeStack, locale);
        if ((objectStartIndexArray == null) || (objectStartIndexArray[0] == null))
            return new Object[]{"#N/A"};
        String substring = objectStartIndexArray[0].toString();
        // String.lastIndexOf is case-sensitive and returns -1 when the text is not found. For
        // example "banana" and "an" give 3, and an empty find text gives the length of the text.
        int indexOf = targetString.lastIndexOf(substring);
        // The zero-based index is returned as a Long.
        return new Object[]{(long)indexOf};
    }
}
