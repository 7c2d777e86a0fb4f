/*
 * Implements the LOWER formula function: evaluate turns the first argument into a string and
 * returns it in lowercase.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * Converts all letters in a text string to lowercase.
 */
public class LowerFunction extends BaseFunction {
    public LowerFunction() {
        super(1);
        name = "LOWER";
        syntax = "LOWER(text)";
        description = "Converts all letters in a text string to lowercase.";
        paramCount = 1;
        paramNames = new String[]{"Text"};
        paramDescriptions = new String[]{"is the text you want to convert to lowercase."};
        paramTypes = new String[]{"text"};
        category = "Text";
    }

    @Override
    public boolean isConstant() {
        return false;
    }

    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {
        if (children.size() == 0)
            throw new EquationException("Missing parameter for LOWER()", 1);
        Object[] objectStringArray = getChild(0).evaluateNonEmpty(topNode, nodeStack, locale);
        // Unlike the other text functions here, a missing or null value gives an empty string
        // rather than #N/A.
        if ((objectStringArray == null) || (objectStringArray[0] == null))
            return new Object[]{""};
        String targetStr = objectStringArray[0].toString();
        // toLowerCase without an argument uses the JVM default locale, not the locale passed to
        // evaluate.
        return new Object[]{targetStr != null ? targetStr.toLowerCase() : ""};
    }
}
