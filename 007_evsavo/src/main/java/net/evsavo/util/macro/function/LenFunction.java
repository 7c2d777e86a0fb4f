/*
 * Implements the LEN formula function: evaluate converts the first argument to a string with
 * toString and returns its character count.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * Returns the number of characters in a text string.
 */
public class LenFunction extends BaseFunction {
    public LenFunction() {
        super(1);
        name = "LEN";
        syntax = "LEN(text)";
        description = "Returns the number of characters in a text string.";
        paramCount = 1;
        paramNames = new String[]{"Text"};
        paramDescriptions = new String[]{"is the text whose length you want to find."};
        paramTypes = new String[]{"text"};
        category = "Text";
    }

    @Override
    public boolean isConstant() {
        return false;
    }

    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {
        // No children raise an EquationException, while a null first value yields #N/A rather than
        // zero.
        if (children.size() == 0)
            throw new EquationException("Missing parameter for LEN()", 1);
        Object[] objectStringArray = getChild(0).evaluateNonEmpty(topNode, nodeStack, locale);
        if ((objectStringArray == null) || (objectStringArray[0] == null))
            return new Object[]{"#N/A"};
        String targetStr = objectStringArray[0].toString();
        // The count is String.length, so numbers are measured by their printed form. The count is
        // returned as a boxed int, not a long.
        return new Object[]{targetStr != null ? targetStr.length() : 0};
    }
}
