/*
 * Implements SUBSTRING, returning the text from a zero-based start position up to an optional end
 * position that is not included. The first argument becomes text, with numeric literals taken by
 * their source text and other non-string values passed through formatValue. Start and end must
 * evaluate to numbers or the result is #N/A. Positions past the end of the text are capped at its
 * length, and an exception from substring is rethrown as an EquationException.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * SUBSTRING function.
 *
 */
public class SubstringFunction extends BaseFunction {

    public SubstringFunction() {
        super(1);
        name = "SUBSTRING";
        syntax = "SUBSTRING(text,start_num,end_num)";
        description = "Returns the characters from the middle of a text string, given a starting position and an ending position.";
        paramCount = 3;
        paramNames = new String[]{"Text", "Start_num", "End_num"};
        paramDescriptions = new String[]{"is the text string from which you want to extract characters.",
                "is the position of the first character you want to extract. The first character in Text is 0.",
                "is the position of the last character you want to extract."};
        paramTypes = new String[]{"text", "number", "number"};
        category = "Text";
    }

    @Override
    public boolean isConstant() {
        return false;
    }

    @Override
    Object[] evaluate(final DataSourceNode topNode, final DataSourceNode[] nodeStack, Locale locale) throws EquationException {
        if (children.size() == 0)
            throw new EquationException("Missing parameter for substring()", 1);

        Object[] objectStringArray = null;
        Token tok = getChild(0);
        // literal tokens use their source text
        if (tok instanceof NumberLiteral2)
            objectStringArray = new Object[]{((NumberLiteral2) tok).text};
        else if (tok instanceof NumberLiteral)
            objectStringArray = new Object[]{((NumberLiteral) tok).text};
        else if (tok instanceof NumberToken)
            objectStringArray = new Object[]{((NumberToken) tok).text};
        else
            objectStringArray = tok.evaluateNonEmpty(topNode, nodeStack, locale);

        if ((objectStringArray == null) || (objectStringArray[0] == null))
            return new Object[]{"#N/A"};

        // Non-string values are replaced inside the evaluated array itself, and the cast below
        // needs a String in that slot.
        if (!(objectStringArray[0] instanceof String))
            objectStringArray[0] = formatValue(objectStringArray[0]);
        String targetString = (String) objectStringArray[0];

        Object[] objectStartIndexArray = getChild(1).evaluateNonEmpty(topNode, nodeStack, locale);
        if ((objectStartIndexArray == null) || (objectStartIndexArray[0] == null) ||
                !(objectStartIndexArray[0] instanceof Number))
            return new Object[]{"#N/A"};
        Number startIndex = (Number) objectStartIndexArray[0];
        // The start is capped at the text length, so "abc" with start 5 returns empty text.
        int start = Math.min(startIndex.intValue(), targetString.length());

        if (children.size() == 3) {
            Object[] objectEndIndexArray = getChild(2).evaluateNonEmpty(topNode, nodeStack, locale);
            if ((objectEndIndexArray == null) || (objectEndIndexArray[0] == null) ||
                    !(objectEndIndexArray[0] instanceof Number))
                return new Object[]{"#N/A"};
            Number endIndex = (Number) objectEndIndexArray[0];
            // The end is capped the same way, so "abc" with start 1 and end 10 gives "bc"; an end
            // below the start or a negative position makes substring throw.
            int end = Math.min(endIndex.intValue(), targetString.length());
            try {
                return new Object[]{targetString.substring(start, end)};
            } catch (Exception ex) {
                throw new EquationException(ex.getMessage(), ex, 0);
            }
        }

        // With only two arguments, everything from the start to the end of the text is returned.
        try {
            return new Object[]{targetString.substring(start)};
        } catch (Exception ex) {
            throw new EquationException(ex.getMessage(), ex, 0);
        }
    }

}
