/*
 * Implements the LEFT formula function, which returns a prefix of the first argument's text. The
 * constructor sets the function's metadata. evaluate converts the first argument to a string,
 * reads an optional length from the second argument, clamps it to the text length and cuts the
 * text from index 0.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * Returns the first character or characters in a text string, based on the number of characters you specify.
 */
public class LeftFunction extends BaseFunction {
    public LeftFunction() {
        super(1);
        name = "LEFT";
        syntax = "LEFT(text,num_chars)";
        description = "Returns the characters from the right of a text string, given a length.";
        paramCount = 2;
        paramNames = new String[]{"Text", "Num_chars"};
        paramDescriptions = new String[]{
                "is the text string from which you want to extract characters.",
                "specifies how many characters to return from the right of Text."};
        paramTypes = new String[]{"text", "number"};
        category = "Text";
    }

    @Override
    public boolean isConstant() {
        return false;
    }

    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {
        if (children.size() == 0)
            throw new EquationException("Missing parameter for RIGHT()", 1);
        if (children.size() < 1)
            return new Object[]{"#N/A"};
        Object[] objectStringArray = getChild(0).evaluateNonEmpty(topNode, nodeStack, locale);
        if ((objectStringArray == null) || (objectStringArray[0] == null))
            return new Object[]{"#N/A"};
        String targetString = objectStringArray[0].toString();
        // Without a second argument the length defaults to one character. The length is read only
        // when exactly two children are present.
        int nchars = 1;
        if (children.size() == 2) {
            Object[] objectStartIndexArray = getChild(1).evaluateNonEmpty(topNode, nodeStack, locale);
            // A length that is null or not a Number gives #N/A. Fractional lengths are truncated
            // by intValue, so 2.9 becomes 2.
            if ((objectStartIndexArray == null) || (objectStartIndexArray[0] == null) || !(objectStartIndexArray[0] instanceof Number))
                return new Object[]{"#N/A"};
            Number len = (Number)objectStartIndexArray[0];
            nchars = len.intValue();
        }
        // Lengths beyond the text are clamped, so LEFT("abc",10) gives "abc". Negative lengths
        // give #N/A, and zero gives an empty string.
        if (nchars > targetString.length())
            nchars = targetString.length();
        else if (nchars < 0)
            return new Object[]{"#N/A"};
        targetString = targetString.substring(0, nchars);
        return new Object[]{targetString};
    }
}
