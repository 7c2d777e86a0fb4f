/*
 * Evaluates a text argument and a regular expression argument and returns Boolean.TRUE when the
 * expression matches somewhere in the text, otherwise Boolean.FALSE, in a one-element array. A
 * null value from either argument gives "#N/A" instead of a boolean.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

public class RegexMatch extends MacroFunction {
    public RegexMatch() {
        super(1);
        name = "REGEXMATCH";
        syntax = "REGEXMATCH(text,text)";
        description = "Whether a piece of text matches a regular expression.";
        paramCount = 2;
        paramNames = new String [] {"Text", "Text"};
        paramDescriptions = new String [] {"is the main text string", "is the regular expression text string."};
        paramTypes = new String [] {"text", "text"};
        category = "Text";
    }

    @Override
    public boolean isVolatile() {
        return false;
    }

    @Override
    Object[] compute(DataSourceNode start, DataSourceNode[] currentNodeList, Locale locale) throws EquationException {
        // Fewer than two arguments is an error; any arguments after the second are never
        // evaluated.
        if (arguments.size() < 2) {
            throw new EquationException("Missing parameter for REGEXMATCH()", 1);
        }

        Object [] _operand = getArgument(0).evaluate(start, currentNodeList, locale);
        if (_operand == null || _operand[0] == null)
            return new Object[]{"#N/A"};
        String mainString = _operand[0].toString();
        
        // Get regular expression
        String patternString;
        _operand = getArgument(1).evaluate(start, currentNodeList, locale);
        if (_operand == null || _operand[0] == null)
            return new Object[]{"#N/A"};
        patternString = _operand[0].toString();

        // Evaluate regular expression
        Pattern pattern = Pattern.compile(patternString);
        // find() accepts a match at any position, so "abc" with pattern "b" gives TRUE; only
        // anchors in the pattern itself, such as "^b$", require the whole text to match.
        Matcher matcher = pattern.matcher(mainString);
        if (matcher.find())
        	return new Object[]{Boolean.TRUE};

        return new Object[]{Boolean.FALSE};
    }
}
