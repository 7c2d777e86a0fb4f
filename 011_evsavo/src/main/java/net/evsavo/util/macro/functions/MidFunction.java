/*
 * Implements MID(text, start_num, num_chars), a 1-based substring. Each of the three arguments is
 * evaluated and only its first value is used. A null text, or a start or length that is not a
 * Number, yields the text #N/A instead of an exception. The branches at the end clamp the
 * requested range to the string.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

public class MidFunction extends BaseFunction {

    public MidFunction() {
        super(1);
        category = "Text";
        name = "MID";
        syntax = "MID(text,start_num,num_chars)";
        description = "Returns the characters from the middle of a text string, given a starting position and " +
                "length.";
        paramCount = 3;
        paramNames = new String[]{"Text", "Start_num", "Num_chars"};
        paramDescriptions = new String[]{"is the text string from which you want to extract characters."
                , "is the position of the first character you want to extract. The first character in Text is 1."
                , "specifies how many characters to return from Text."};
        paramTypes = new String[]{"text", "number", "number"};
    }

    @Override
    public boolean isVariadic() {
        return false;
    }

    @Override
    Object[] computeValues(final DataSourceNode topNode, final DataSourceNode[] nodeStack,
                           final Locale locale, final ReportProperties properties)
            throws EquationException {
        // Having no arguments at all throws, while any other count except three only returns #N/A.
        if (tokens.size() == 0)
            throw new EquationException("Missing parameter for substring()", 1);

        if (tokens.size() != 3) {
            return new Object[]{"#N/A"};
        }

        Object[] objectStringArray = getToken(0).evaluate(topNode, nodeStack, locale, properties);
        if (objectStringArray == null || objectStringArray[0] == null) {
            return new Object[]{"#N/A"};
        }
        // Any non-null value is accepted as text through toString, so numbers and dates can be cut
        // too.
        String targetString = objectStringArray[0].toString();
        Object[] objectStartIndexArray = getToken(1).evaluate(topNode, nodeStack, locale, properties);
        if (objectStartIndexArray == null || objectStartIndexArray[0] == null || !(objectStartIndexArray[0] instanceof Number)) {
            return new Object[]{"#N/A"};
        }
        Number startIndex = (Number) objectStartIndexArray[0];

        Object[] objectLengthIndexArray = getToken(2).evaluate(topNode, nodeStack, locale, properties);
        if (objectLengthIndexArray == null || objectLengthIndexArray[0] == null || !(objectLengthIndexArray[0] instanceof Number)) {
            return new Object[]{"#N/A"};
        }
        Number length = (Number) objectLengthIndexArray[0];

        // Positions are truncated with intValue, so a start of 2.9 counts as 2. The checks run in
        // order: a start past the end gives an empty string even with a negative length, so
        // MID("Hello", 6, -1) returns "".
        if (startIndex.intValue() > targetString.length()) {
            return new Object[]{""};
        } else if (startIndex.intValue() >= 1 && startIndex.intValue() <= targetString.length() && (startIndex.intValue() + length.intValue()) > targetString.length()) {
            // A range running past the end is cut at the end: MID("Hello", 4, 10) returns "lo".
            return new Object[]{targetString.substring(startIndex.intValue() - 1)};
        } else if (startIndex.intValue() < 1 || length.intValue() < 0) {
            // Reached only when start is below 1 or length is negative, for example MID("Hello",
            // 2, -1).
            return new Object[]{"#N/A"};
        }

        // Subtracting 1 from start gives Java's 0-based index: MID("Hello", 2, 3) takes
        // substring(1, 4), which is "ell", and a length of 0 gives "".
        return new Object[]{targetString.substring(startIndex.intValue() - 1, length.intValue() + (startIndex.intValue() - 1))};

    }
}
