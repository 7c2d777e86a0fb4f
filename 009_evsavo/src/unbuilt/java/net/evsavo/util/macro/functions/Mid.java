/*
 * Returns a piece of the first argument's text, from a 1-based start position and for a given
 * length. Each argument is evaluated in order, and a null or wrongly typed value gives #N/A. A
 * chain of checks then picks one outcome: an empty string, the rest of the text, #N/A, or an exact
 * substring.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * Implements the Mid function in Excel
 */
public class Mid extends MacroFunction {

    public Mid()
    {
        super(1);
        name = "MID";
        syntax = "MID(text,start_num,num_chars)";
        description = "Returns the characters from the middle of a text string, given a starting position and length.";
        paramCount2 = 3;
        paramNames = new String[]{"Text", "Start_num", "Num_chars"};
        paramDescriptions = new String[]{"is the text string from which you want to extract characters.", "is the position of the first character you want to extract. The first character in Text is 1.", "specifies how many characters to return from Text."};
        paramTypes = new String[]{"text", "number", "number"};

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
        // No arguments at all throws; any other count except three returns #N/A.
        if (arguments.size() == 0)
            throw new EquationException("Missing parameter for substring()", 1);
        if (arguments.size() != 3)
            return new Object[]{"#N/A"};

        Object[] results = getArgument(0).evaluate(currentNode, parentNodes, locale);
        if ((results == null) || (results[0] == null))
            return new Object[]{"#N/A"};

        // The text argument can be any non-null value, and it is used in its toString form.
        String val = results[0].toString();

        Object[] results1 = getArgument(1).evaluate(currentNode, parentNodes, locale);
        if ((results1 == null) || (results1[0] == null) || !(results1[0] instanceof Number))
            return new Object[]{"#N/A"};
        // Start and length are later truncated by intValue, so a start of 2.9 acts as 2.
        Number start = (Number)results1[0];

        Object[] results2 = getArgument(2).evaluate(currentNode, parentNodes, locale);
        if ((results2 == null) || (results2[0] == null) || !(results2[0] instanceof Number))
            return new Object[]{"#N/A"};
        Number len = (Number)results2[0];

        // This check comes first, so a start past the end gives empty text even with a negative
        // length: MID("abc",5,-1) gives "".
        if (start.intValue() > val.length())
            return new Object[]{""};
        // A valid start whose span runs past the end returns the rest of the text: for "abcdef"
        // with start 4 and length 10, 4 + 10 > 6, so the result is "def".
        if ((start.intValue() >= 1) && (start.intValue() <= val.length()) && ((start.intValue() + len.intValue()) > val.length()))
            return new Object[]{val.substring(start.intValue() - 1)};
        // A start below 1 or a negative length is only rejected at this point: MID("abc",0,1)
        // gives #N/A.
        if ((start.intValue() < 1) || (len.intValue() < 0))
            return new Object[]{"#N/A"};
        // Converts the 1-based start to a 0-based index: for "abcdef" with start 2 and length 3,
        // substring(1, 4) gives "bcd", and a length of 0 gives "".
        return new Object[]{val.substring(start.intValue() - 1, len.intValue() + start.intValue() - 1)};
    }
}
