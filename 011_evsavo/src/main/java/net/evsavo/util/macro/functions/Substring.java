/*
 * Extracts part of a text value for the SUBSTRING macro function. The first argument becomes text.
 * The second and third must evaluate to numbers, which are capped at the text length and passed to
 * String.substring, so the end index is exclusive. With only two arguments the text runs to its
 * end. A missing or non-numeric argument gives "#N/A", and an index error from substring is
 * rethrown as EquationException.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

public class Substring extends BaseFunction {

    public Substring() {
        super(1);

        name = "SUBSTRING";
        syntax = "SUBSTRING(text,start_num,end_num)";
        description = "Returns the characters from the middle of a text string, given a starting position and an ending position.";

        paramCount = 3;
        paramNames = new String[]{"Text", "Start_num", "End_num"};
        paramDescriptions = new String[]{"is the text string from which you want to extract characters.",
                "is the position of the first character you want to extract. The first character in Text is 0.",
                "is the position of the last character you want to extract."};
        paramTypes = new String[]{"text", "number", "number"};
        category = "Text";
    }

    @Override
    public boolean isVariadic() {
        return false;
    }

    @Override
    Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        if (tokens.size() == 0)
            throw new EquationException("Missing parameter for substring()", 1);

        Token tok = getToken(0);
        Object[] objectStringArray;
        // Number literal tokens are not evaluated: their stored text or source field is used
        // directly as the text.
        if (tok instanceof NumberToken)
            objectStringArray = new Object[]{((NumberToken) tok).text};
        else if (tok instanceof NumericConstant)
            objectStringArray = new Object[]{((NumericConstant) tok).source};
        else if (tok instanceof NumberToken2)
            objectStringArray = new Object[]{((NumberToken2) tok).text};
        else
            objectStringArray = tok.evaluate(topNode, nodeStack, locale, properties);
        if (objectStringArray == null || objectStringArray[0] == null) {
            return new Object[]{"#N/A"};
        }
        // Non-text values go through valueToString, so a Date or DateTimeValue becomes
        // "yyyy-MM-dd'T'HH:mm:ss" text and anything else becomes its toString, such as "12.5" for
        // a Double.
        if (!(objectStringArray[0] instanceof String)) {
            objectStringArray[0] = valueToString(objectStringArray[0]);
        }
        String targetString = (String) objectStringArray[0];

        Object[] objectStartIndexArray = getToken(1).evaluate(topNode, nodeStack, locale, properties);
        if (objectStartIndexArray == null || objectStartIndexArray[0] == null ||
                !(objectStartIndexArray[0] instanceof Number)) {
            return new Object[]{"#N/A"};
        }
        Number startIndex = (Number) objectStartIndexArray[0];
        // Start is capped at the text length, so a start past the text gives empty text. A negative
        // start makes substring throw, which is rethrown below as EquationException.
        int start = Math.min(startIndex.intValue(), targetString.length());

        // The end position is used only when there are exactly three arguments; with two, control
        // falls through to the open-ended substring below.
        if (tokens.size() == 3) {
            Object[] objectEndIndexArray = getToken(2).evaluate(topNode, nodeStack, locale, properties);
            if (objectEndIndexArray == null || objectEndIndexArray[0] == null ||
                    !(objectEndIndexArray[0] instanceof Number)) {
                return new Object[]{"#N/A"};
            }
            Number endIndex = (Number) objectEndIndexArray[0];
            // End is exclusive and capped like start, so SUBSTRING("report",1,4) gives "epo", and
            // an end of 99 becomes 6, giving "eport".
            int end = Math.min(endIndex.intValue(), targetString.length());
            try {
                return new Object[]{targetString.substring(start, end)};
            } catch (Exception e) {
                // A start after the end, such as 4 and 2, makes substring throw; the message is
                // kept and the original exception is attached.
                throw new EquationException(e.getMessage(), e, 0);
            }
        }

        try {
            return new Object[]{targetString.substring(start)};
        } catch (Exception e) {
            throw new EquationException(e.getMessage(), e, 0);
        }
    }
}
