/*
 * Implements LASTINDEXOF. Both arguments are converted to text with toString, and the result is
 * the zero-based position of the last occurrence of the second text inside the first, as a long. A
 * null evaluated array or a null first value for either argument gives "#N/A". A result of -1
 * means the text was not found.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * The LASTINDEXOF() function
 *
 */
public class LastIndexOfFunction extends BaseFunction {

    public LastIndexOfFunction() {
        super(1);
        this.name = "LASTINDEXOF";
        this.syntax = "LASTINDEXOF(within_text,find_text)";
        this.description = "Returns the last index of one text string within another text string.";
        this.paramCount = 2;
        this.paramNames = new String[]{"Within_text", "Find_text"};
        this.paramDescriptions = new String[]{"is the text containing the text you want to find.", "is the text you want to find the index of."};
        this.paramTypes = new String[]{"text", "text"};
        this.category = "Text";
    }

    @Override
    public boolean isVariadic() {
        return false;
    }

    @Override
    Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        // Only a call with no arguments is rejected here.
        if (tokens.size() == 0)
            throw new EquationException("Missing parameter for indexof()", 1);

        // The first argument is evaluated before the second, and the second is evaluated only if
        // the first produced a value.
        Object[] objectStringArray = getToken(0).evaluate(topNode, nodeStack, locale, properties);
        if ((objectStringArray == null) || (objectStringArray[0] == null))
            return new Object[]{"#N/A"};
        // Non-text values are searched by their toString form, so a Double 12.0 becomes "12.0".
        String targetString = objectStringArray[0].toString();

        Object[] objectStartIndexArray = getToken(1).evaluate(topNode, nodeStack, locale, properties);
        if ((objectStartIndexArray == null) || (objectStartIndexArray[0] == null))
            return new Object[]{"#N/A"};
        String substring = objectStartIndexArray[0].toString();

        // For example "banana" and "an" give 3. An empty find text gives the length of the
        // searched text, and the match is case-sensitive.
        return new Object[]{(long) targetString.lastIndexOf(substring)};
    }
}
