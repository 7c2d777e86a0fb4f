/*
 * Evaluates REGEXEXTRACT. The text and pattern tokens are converted to strings, and a null in
 * either gives "#N/A". The result is the first substring the pattern finds anywhere in the text,
 * or the empty string when nothing is found.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Extracts matching substrings according to a regular expression.
 */
public class RegexExtractFunction extends BaseFunction {

    public RegexExtractFunction() {
        super(1);
        name = "REGEXEXTRACT";
        syntax = "REGEXEXTRACT(text,text)";
        description = "Extracts matching substrings according to a regular expression.";
        paramCount = 2;

        paramNames = new String[] {"Text", "Text"};
        paramDescriptions = new String[] {"is the main text string", "is the regular expression text string."};
        paramTypes = new String[] {"text", "text"};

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
        if (tokens.size() < 2)
            throw new EquationException(("Missing parameter for REGEXEXTRACT()"), 1);
        // A token may yield an array; a null array or a null first element counts as a missing
        // argument.
        Object[] objectStringArray = getToken(0).evaluate(topNode, nodeStack, locale, properties);
        if (objectStringArray == null || objectStringArray[0] == null)
            return (new Object[] {("#N/A")});
        // toString lets non-text values such as numbers be searched in their string form.
        String targetStr = objectStringArray[0].toString();

        objectStringArray = getToken(1).evaluate(topNode, nodeStack, locale, properties);
        if (objectStringArray == null || objectStringArray[0] == null)
            return (new Object[] {("#N/A")});
        String regExp = objectStringArray[0].toString();

        // The pattern is compiled on every call. An invalid expression throws EquationException.
        Pattern pattern;
        try {
            pattern = Pattern.compile(regExp);
        } catch (PatternSyntaxException e) {
            throw new EquationException("Invalid regular expression for REGEXEXTRACT()", 1);
        }
        Matcher matcher = pattern.matcher(targetStr);
        // find looks for the pattern anywhere in the text, so "abc123def" with "[0-9]+" returns
        // "123". group() is the whole match, never a capture group.
        if (matcher.find())
            return (new Object[] {(matcher.group())});
        else
            return new Object[] {""};
    }

}
