/*
 * Evaluates REGEXMATCH. The text and pattern are evaluated to strings, and a null in either gives
 * "#N/A". The result is Boolean TRUE when the pattern occurs anywhere in the text and FALSE
 * otherwise.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Tells whether a piece of text matches a regular expression.
 */
public class RegexMatchFunction extends BaseFunction {

    public RegexMatchFunction() {
        super(1);
        name = "REGEXMATCH";
        syntax = "REGEXMATCH(text,text)";
        description = "Whether a piece of text matches a regular expression.";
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
            throw new EquationException(("Missing parameter for REGEXMATCH()"), 1);
        // A null array or a null first element from a token counts as a missing argument.
        Object[] objectStringArray = getToken(0).evaluate(topNode, nodeStack, locale, properties);
        if (objectStringArray == null || objectStringArray[0] == null)
            return (new Object[] {("#N/A")});
        String targetStr = objectStringArray[0].toString();

        objectStringArray = getToken(1).evaluate(topNode, nodeStack, locale, properties);
        if (objectStringArray == null || objectStringArray[0] == null)
            return (new Object[] {("#N/A")});
        String regExp = objectStringArray[0].toString();

        // An invalid pattern here surfaces as the unchecked PatternSyntaxException from
        // Pattern.compile, not as an EquationException.
        Pattern pattern = Pattern.compile(regExp);
        Matcher matcher = pattern.matcher(targetStr);
        // find accepts a partial match: "order-42" with "\d+" is TRUE. Anchors such as ^ and $ are
        // needed to require the whole text to match.
        if (matcher.find())
            return (new Object[] {(Boolean.TRUE)});
        else
            return new Object[] {Boolean.FALSE};
    }

}
