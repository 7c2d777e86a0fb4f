/*
 * Evaluates REGEXREPLACE. The text, pattern and replacement are evaluated to strings in that
 * order, and a null in any of them gives "#N/A" before later tokens are evaluated. Every match of
 * the pattern is replaced, and text with no match is returned unchanged.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Replaces part of a text string with different text string using regular expression.
 */
public class RegexReplaceFunction extends BaseFunction {

    public RegexReplaceFunction() {
        super(1);
        name = "REGEXREPLACE";
        syntax = "REGEXREPLACE(text,text,text)";
        description = "Replaces part of a text string with a different text string using regular expression.";
        paramCount = 3;

        paramNames = new String[] {"Text", "Text", "Text"};
        paramDescriptions = new String[] {"is the main text string", "is the regular expression text string.", "Replacing text string."};
        paramTypes = new String[] {"text", "text", "text"};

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
        if (tokens.size() < 3)
            throw new EquationException(("Missing parameter for REGEXREPLACE()"), 1);
        Object[] objectStringArray = getToken(0).evaluate(topNode, nodeStack, locale, properties);
        if (objectStringArray == null || objectStringArray[0] == null)
            return (new Object[] {("#N/A")});
        String targetStr = objectStringArray[0].toString();

        objectStringArray = getToken(1).evaluate(topNode, nodeStack, locale, properties);
        if (objectStringArray == null || objectStringArray[0] == null)
            return (new Object[] {("#N/A")});
        String regExp = objectStringArray[0].toString();

        objectStringArray = getToken(2).evaluate(topNode, nodeStack, locale, properties);
        if (objectStringArray == null || objectStringArray[0] == null)
            return (new Object[] {("#N/A")});
        // The replacement goes to replaceAll as is, so "$1" inserts capture group 1 and a
        // backslash escapes the next character. REPLACE, by contrast, quotes its replacement.
        String replStr = objectStringArray[0].toString();

        // An invalid pattern surfaces as the unchecked PatternSyntaxException from
        // Pattern.compile.
        Pattern pattern = Pattern.compile(regExp);
        Matcher matcher = pattern.matcher(targetStr);
        // find serves only as a test. replaceAll resets the matcher and scans again from the
        // start, so the first match is still replaced: "a1b22" with "\d+" and "#" gives "a#b#".
        if (matcher.find())
            return (new Object[] {(matcher.replaceAll(replStr))});
        else
            return new Object[] {targetStr};
    }

}
