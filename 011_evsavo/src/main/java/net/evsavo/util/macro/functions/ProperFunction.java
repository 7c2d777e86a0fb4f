/*
 * Implements PROPER. The first argument is turned into text and passed to capitalize, which
 * lowercases it and then uppercases each ASCII letter that starts a run of letters. A null
 * evaluated array or a null first value gives "#N/A".
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * The PROPER() function
 *
 */
public class ProperFunction extends BaseFunction {
    public ProperFunction() {
        super(1);
        this.name = "PROPER";
        this.syntax = "PROPER(text)";
        this.description = "Capitalizes the first letter in a text string and any other letters in text that follow any character other than a letter. Converts all other letters to lowercase letters.";
        this.paramCount = 1;
        this.paramNames = new String[]{"Text"};
        this.paramDescriptions = new String[]{"is the text you want to convert."};
        this.paramTypes = new String[]{"text"};
        this.category = "Text";
    }

    @Override
    public boolean isVariadic() {
        return false;
    }

    @Override
    Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        // Arguments after the first are ignored; only a call with none is refused.
        if (tokens.size() == 0)
            throw new EquationException("Missing parameter for PROPER()", 1);

        Object[] objectStringArray = getToken(0).evaluate(topNode, nodeStack, locale, properties);
        if ((objectStringArray == null) || (objectStringArray[0] == null))
            return new Object[]{"#N/A"};
        // Non-text values are converted with toString, so numbers pass through unchanged as
        // digits.
        String targetStr = objectStringArray[0].toString();

        return new Object[]{(targetStr != null ? capitalize(targetStr) : "")};
    }

    /**
     * A letter counts as a word start when it is first or follows any character that, after
     * lowercasing, is not an ASCII a-z letter. So digits, spaces, apostrophes and accented letters
     * all start a new word: "o'neil 2nd" becomes "O'Neil 2Nd". The method is static and needs no
     * function instance.
     */
    public static String capitalize(String input) {
        StringBuffer sb = new StringBuffer();

        // toLowerCase with no argument uses the JVM default locale.
        input = input.toLowerCase();

        // When prevNL is true, the next ASCII letter begins a word. It starts true so that the
        // first letter is capitalized.
        boolean prevNL = true;
        for (int i = 0; i < input.length(); i++) {
            if (input.charAt(i) <= 'z' && input.charAt(i) >= 'a') {
                if (prevNL == true) {
                    sb.append(Character.toUpperCase(input.charAt(i)));
                    prevNL = false;
                } else {
                    sb.append(input.charAt(i));
                }
            } else {
                // Characters outside a-z, including accented letters, are copied as they are and
                // mark the next letter as a word start.
                sb.append(input.charAt(i));
                prevNL = true;
            }
        }

        return sb.toString();
    }

}
