/*
 * Evaluates a text, a regular expression and a replacement string, then replaces every match of
 * the expression in the text with the replacement. All three values are evaluated before the
 * pattern is compiled, so a null from any of them gives "#N/A" even when the pattern would not
 * match. Text with no match comes back unchanged.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

public class RegexReplace extends MacroFunction {
    public RegexReplace() {
        super(1);
        name = "REGEXREPLACE";
        syntax = "REGEXREPLACE(text,text,text)";
        description = "Replaces part of a text string with a different text string using regular expression.";
        paramCount = 3;
        paramNames = new String [] {"Text", "Text", "Text"};
        paramDescriptions = new String [] {"is the main text string", "is the regular expression text string.", "Replacing text string."};
        paramTypes = new String [] {"text", "text", "text"};
        category = "Text";
    }

    @Override
    public boolean isVolatile() {
        return false;
    }

    @Override
    Object[] compute(DataSourceNode start, DataSourceNode[] currentNodeList, Locale locale) throws EquationException {
        if (arguments.size() < 2) {
            throw new EquationException("Missing parameter for REGEXREPLACE()", 1);
        }

        Object[] _operand = getArgument(0).evaluate(start, currentNodeList, locale);
        if (_operand == null || _operand[0] == null)
            return new Object[]{"#N/A"};
        String mainString = _operand[0].toString();
        
        // Get regular expression
        String patternString;
        _operand = getArgument(1).evaluate(start, currentNodeList, locale);
        if (_operand == null || _operand[0] == null)
            return new Object[]{"#N/A"};
        patternString = _operand[0].toString();

        // Get replacing string
        String replaceString;
        _operand = getArgument(2).evaluate(start, currentNodeList, locale);
        if (_operand == null || _operand[0] == null)
            return new Object[]{"#N/A"};
        replaceString = _operand[0].toString();

        // Evaluate regular expression
        Pattern pattern = Pattern.compile(patternString);
        Matcher matcher = pattern.matcher(mainString);
        // replaceAll resets the matcher before replacing, so the match found here is not skipped;
        // "a1b22" with "[0-9]+" and "#" gives "a#b#".
        if (matcher.find()) {
          // The replacement is passed as it is, so "$1" refers to the first capture group and a
          // backslash escapes the next character, unlike REPLACE, which quotes its replacement.
          return new Object[]{matcher.replaceAll(replaceString)};
        }

        return new Object[]{mainString};
    }
}
