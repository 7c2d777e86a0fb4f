/*
 * Returns the last num_chars characters of a text, defaulting to one character when only the text
 * is given. The count is clamped to the text length. A negative count or a count that is not a
 * number gives "#N/A".
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

public class Right extends MacroFunction {
    public Right() {
        super(1);
        name = "RIGHT";
        syntax = "RIGHT(text,num_chars)";
        description = "Returns the characters from the right of a text string, given a length.";
        paramCount = 2;
        paramNames = new String [] {"Text", "Num_chars"};
        paramDescriptions = new String [] {"is the text string from which you want to extract characters.", "specifies how many characters to return from the right of Text."};
        paramTypes = new String [] {"text", "number"};
        category = "Text";
    }

    @Override
    public boolean isVolatile() {
        return false;
    }

    @Override
    Object[] compute(DataSourceNode start, DataSourceNode[] currentNodeList, Locale locale) throws EquationException {
        if (arguments.size() == 0) {
            throw new EquationException("Missing parameter for RIGHT()", 1);
        }
        if (arguments.size() < 1)
            return new Object[]{"#N/A"};

        Object [] _operand = getArgument(0).evaluate(start, currentNodeList, locale);
        if (_operand == null || _operand[0] == null)
            return new Object[]{"#N/A"};

        String stringData = _operand[0].toString();
        int charactersToReturn = 1;

        int arguments = this.arguments.size();
        // Only exactly two arguments read a count; with three or more, the default of one is kept.
        if (arguments == 2) {
        	_operand = getArgument(1).evaluate(start, currentNodeList, locale);
        	if (_operand == null || _operand[0] == null || !(_operand[0] instanceof Number))
        		return new Object[]{"#N/A"};
        	// intValue truncates toward zero, so 2.9 becomes 2 and -0.5 becomes 0, which then
        	// passes the negative check.
        	charactersToReturn = ((Number) _operand[0]).intValue();
        }
        if (charactersToReturn > stringData.length())
        	charactersToReturn = stringData.length();
        else if (charactersToReturn < 0)
        	return new Object[]{"#N/A"};
        // For "hello" and 3 the start index is 5-3=2, giving "llo"; a count of 0 returns "".
        return new Object[] {stringData.substring(stringData.length()-charactersToReturn)};
    }
}
