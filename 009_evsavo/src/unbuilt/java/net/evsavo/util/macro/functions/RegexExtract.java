/*
 * Evaluates a text argument and a regular expression argument, then returns the first substring of
 * the text that the expression matches, in a one-element array. If either argument evaluates to
 * null, the result is "#N/A". A pattern that fails to compile raises an EquationException. No
 * match gives an empty string.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

public class RegexExtract extends MacroFunction {
    public RegexExtract() {
        super(1);
        name = "REGEXEXTRACT";
        syntax = "REGEXEXTRACT(text,text)";
        description = "Extracts matching substrings according to a regular expression.";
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
        if (arguments.size() < 2) {
            throw new EquationException("Missing parameter for REGEXEXTRACT()", 1);
        }

        // The text is evaluated before the pattern, so a null text returns "#N/A" without
        // evaluating the second argument.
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
        Pattern pattern;
        try {
            pattern = Pattern.compile(patternString);
        } catch (PatternSyntaxException e) {
            throw new EquationException("Invalid regular expression for REGEXEXTRACT()", 1);
        }
        // find() searches anywhere in the text rather than requiring the whole text to match, and
        // group() returns the whole match, not a capture group; for "ab12cd34" and "[0-9]+" the
        // result is "12".
        Matcher matcher = pattern.matcher(mainString);
        if (matcher.find()) {
        	return new Object[]{matcher.group()};
        }

        return new Object[]{""};
    }
}
