/*
 * Implements the StartsWith formula function. evaluate converts its first two arguments to strings
 * and returns a Boolean telling whether the first begins with the second.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * Checks whether the string starts with the given substring.
 */
public class StartsWithFunction extends BaseFunction {
    public StartsWithFunction() {
        super(1);
        name = "StartsWith";
        syntax = "StartsWith(within_text,initial_text)";
        description = "Returns whether one text string starts with another text string.";
        paramCount = 2;
        paramNames = new String[]{"Within_text", "Initial_text"};
        paramDescriptions = new String[]{"is the full text that is checked.", "is the text you verify is at the start."};
        paramTypes = new String[]{"text", "text"};
        category = "Text";
    }

    @Override
    public boolean isConstant() {
        return false;
    }

    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {
        // Fewer than two arguments raise an EquationException, and any extra arguments are
        // ignored.
        if (children.size() < 2)
            throw new EquationException("Missing parameter for contains()", 1);
        Object[] objectStringArray = getChild(0).evaluateNonEmpty(topNode, nodeStack, locale);
        // A null first value returns #N/A before the second argument is evaluated.
        if ((objectStringArray == null) || (objectStringArray[0] == null))
            return new Object[]{"#N/A"};
        String targetString = objectStringArray[0].toString();
        Object[] objectStartIndexArray = getChild(1).evaluateNonEmpty(topNode, nodeStack, locale);
        if ((objectStartIndexArray == null) || (objectStartIndexArray[0] == null))
            return new Object[]{"#N/A"};
        String secondaryString = objectStartIndexArray[0].toString();
        // String.startsWith is case-sensitive, so "Apple" with "ap" gives FALSE, and an empty
        // initial text always gives TRUE.
        return new Object[]{targetString.startsWith(secondaryString) ? Boolean.TRUE : Boolean.FALSE};
    }
}
