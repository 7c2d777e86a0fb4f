/*
 * RIGHT returns the last characters of the first argument's text. The count comes from an optional
 * numeric second argument and defaults to one. The count is clamped to the text length, and a
 * negative count, a missing text or a non-numeric count gives "#N/A".
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Returns the characters from the right of a text string, given a length.
 */
public class RightFunction extends MacroFunction {

    /**
     * Constructs a RightFunction.
     */
    public RightFunction() {
        super(1);
        this.name = "RIGHT";
        this.syntax = "RIGHT(text,num_chars)";
        this.description = "Returns the characters from the right of a text string, given a length.";
        this.paramCount = 2;
        this.paramNames = new String[]{"Text", "Num_chars"};
        this.paramDescriptions = new String[]{"is the text string from which you want to extract characters.", "specifies how many characters to return from the right of Text."};
        this.paramTypes = new String[]{"text", "number"};
        this.category = "Text";
    }

    /**
     * @return true if this function should be evaluated eagerly
     * (ie call evaluate on all of it's parameters before calling
     * evaluate on itself)
     */
    @Override
    public boolean isEvaluatedEagerly() {
        return false;
    }

    @Override
    Object evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        // Calling RIGHT with no arguments throws rather than returning an error value.
        if (parameters.size() == 0)
            throw new EquationException("Missing parameter for RIGHT()", 1);

        if (parameters.size() < 1)
            return new Object[]{"#N/A"};

        Object objectStringArray = getToken(0).evaluate(topNode, nodeStack, locale, properties);
        // A null text returns the plain string "#N/A".
        if (objectStringArray == null)
            return "#N/A";
        String targetString = objectStringArray.toString();

        // Without a second argument one character is returned. The count is only read when there
        // are exactly two arguments, so with any other number of arguments the default of 1
        // stands.
        int nchars = 1;
        if (parameters.size() == 2) {
            Object objectStartIndexArray = getToken(1).evaluate(topNode, nodeStack, locale, properties);
            // The count must already be a Number, so text such as "3" gives "#N/A".
            if (objectStartIndexArray == null || !(objectStartIndexArray instanceof Number))
                return "#N/A";
            Number len = (Number) objectStartIndexArray;
            // intValue truncates, so a count of 2.9 takes two characters.
            nchars = len.intValue();
        }

        // A count larger than the text returns the whole text: RIGHT("abc",5) gives "abc". A count
        // of zero gives "", because substring starts at the length.
        if (nchars > targetString.length()) {
            nchars = targetString.length();
        } else if (nchars < 0)
            return "#N/A";

        // Example: RIGHT("hello",3) computes substring(5 - 3) and gives "llo".
        return targetString.substring(targetString.length() - nchars);
    }

}
