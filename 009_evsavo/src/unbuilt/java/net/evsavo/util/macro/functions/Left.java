/*
 * LEFT macro function: compute returns the leading characters of the first argument's text, taking
 * the count from an optional second numeric argument that defaults to 1. Counts beyond the text
 * length are clamped to that length. Negative counts and missing or non-numeric values yield #N/A.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * LEFT function.
 */
public class Left extends MacroFunction {

    public Left() {
        super(1);
        name = "LEFT";
        syntax = "LEFT(text,num_chars)";
        description = "Returns the characters from the right of a text string, given a length.";
        paramCount2 = 2;
        paramNames = new String[]{"Text", "Num_chars"};
        paramDescriptions = new String[]{"is the text string from which you want to extract characters.",
                "specifies how many characters to return from the right of Text."};
        paramTypes = new String[]{"text", "number"};
        category = "Text";
    }

    @Override
    public boolean isVolatile() {
        return false;
    }

    @Override
    Object[] compute(DataSourceNode n, DataSourceNode[] tables, Locale defLocale) throws EquationException {
        if (arguments.size() == 0) {
            throw new EquationException("Missing parameter for RIGHT()", 1);
        }

        if (arguments.size() < 1)
            return new Object[]{"#N/A"};

        Object[] textObj = getArgument(0).evaluate(n, tables, defLocale);
        if (textObj == null || textObj[0] == null)
            return new Object[]{"#N/A"};
        String text = textObj[0].toString();

        // This is the default count when only the text is given, so LEFT("abc") returns "a".
        int startPos = 1;
        if (arguments.size() == 2) {
            Object[] startPosObj = getArgument(1).evaluate(n, tables, defLocale);
            if (startPosObj == null || startPosObj[0] == null || !(startPosObj[0] instanceof Number))
                return new Object[]{"#N/A"};
            // intValue truncates, so a count of 2.9 takes two characters.
            startPos = ((Number) startPosObj[0]).intValue();
        }
        // Clamping keeps substring in bounds. LEFT("abc",5) becomes a count of 3 and returns
        // "abc". With empty text the default 1 clamps to 0 and the result is "".
        if (startPos > text.length())
            startPos = text.length();
        else if (startPos < 0)
            return new Object[]{"#N/A"};

        return new Object[]{text.substring(0, startPos)};
    }

}
