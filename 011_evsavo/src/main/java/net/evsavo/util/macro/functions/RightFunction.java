/*
 * Evaluates RIGHT. The first token is converted to a string, and its last num_chars characters are
 * returned, one by default. A count past the length returns the whole text. A negative count, a
 * non-number count or a null argument gives "#N/A".
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Returns the characters from the right of a text string, given a length.
 */
public class RightFunction extends BaseFunction {

    public RightFunction() {
        super(1);
        name = "RIGHT";
        syntax = "RIGHT(text,num_chars)";
        description = "Returns the characters from the right of a text string, given a length.";
        paramCount = 2;

        paramNames = new String[] {"Text", "Num_chars"};
        paramDescriptions = new String[] {"is the text string from which you want to extract characters.", "specifies how many characters to return from the right of Text."};
        paramTypes = new String[] {"text", "number"};

        category = "Text";
    }

    /**
     * variadic functions can take any number of arguments.
     * @return true if it is variadic.
     */
    @Override
    public boolean isVariadic() {
        return false;
    }

    @Override
    Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException
    {
        if (tokens.size() == 0)
            throw new EquationException(("Missing parameter for RIGHT()"), 1);
        if (tokens.size() < 1)
            return (new Object[] {("#N/A")});

        Object[] objectStringArray = getToken(0).evaluate(topNode, nodeStack, locale, properties);
        if (objectStringArray == null || objectStringArray[0] == null)
            return (new Object[] {("#N/A")});
        String targetString = objectStringArray[0].toString();
        // The default of 1 applies when only the text is given, so RIGHT("abc") returns "c".
        int nchars = 1;
        if (tokens.size() == 2) {
            Object[] objectStartIndexArray = getToken(1).evaluate(topNode, nodeStack, locale, properties);
            if (objectStartIndexArray == null || objectStartIndexArray[0] == null || !(objectStartIndexArray[0] instanceof Number))
                return (new Object[] {("#N/A")});
            Number len = (Number) objectStartIndexArray[0];
            // intValue cuts the count toward zero, so 2.9 takes 2 characters.
            nchars = len.intValue();
        }
        // Clamping keeps substring in range: RIGHT("abc", 10) gives "abc", and a count of 0 gives
        // the empty string.
        if (nchars > targetString.length())
            nchars = targetString.length();
        else if (nchars < 0)
            return new Object[] {"#N/A"};
        // The start index is length minus count: "report" with 3 gives substring(3), which is
        // "ort".
        return new Object[] {targetString.substring(targetString.length() - nchars)};
    }
}
