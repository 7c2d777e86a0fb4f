package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * Implements the PROPER function.
 */
public class ProperFunction extends BaseFunction {
    public ProperFunction() {
        super(1);
        name = "PROPER";
        syntax = "PROPER(text)";
        description = "Capitalizes the first letter in a text string and any other letters in text that follow any character other than a letter. Converts all other letters to lowercase letters.";
        paramCount = 1;
        paramNames = new String[] {
                "Text"
        };
        paramDescriptions = new String[] {
            "is the text you want to convert."
        };
        paramTypes =  new String[] {
            "text"
        };
        category = "Text";
    }

    /**
     * Returns true if this object is a constant, false if the results will vary depending on the database.
     *
     * @return true if this object is a constant, false if the results will vary depending on the database.
     */
    @Override
    public boolean isConstant()  {
        return false;
    }

    /**
     * Evaluates the operator and returns the result(s).
     *
     * @param topNode   The top node in the hierarchical node list (e.g., the database node).
     * @param nodeStack The stack of current nodes in the hierarchical node list.
     * @param locale    The locale to use.
     * @return The calculated value(s).
     */
    @Override
    Object[] evaluate(final DataSourceNode topNode, final DataSourceNode[] nodeStack, final Locale locale) throws EquationException {
        if (children.size() == 0)
            throw new EquationException("Missing parameter for PROPER()", 1);

        String targetStr;
        Object[] result = getChild(0).evaluateNonEmpty(topNode, nodeStack, locale);
        // A null result, or a null first value, gives "#N/A".
        if (result == null || result[0] == null)
            return new Object[] {"#N/A"};
        targetStr = result[0].toString();

        if (targetStr != null) {
            targetStr = toProperCase(targetStr);
        } else
            targetStr = "";
        return new Object[] {targetStr};
    }

    /**
     * Converts a string to proper case.
     * @param input the string to modify
     * @return the converted string
     */
    public static String toProperCase(String input) {
        StringBuffer sb = new StringBuffer();
        // Lowercasing uses the JVM default locale, not the locale passed to evaluate.
        input = input.toLowerCase();
        // Starts true so the first letter of the string is capitalised.
        boolean prevNL = true;
        for (int i = 0; i < input.length(); ++ i) {
            // Only ASCII a-z count as letters. Every other character, including digits and
            // accented letters, is copied and starts a new word, so "o'neil 2nd" becomes "O'Neil
            // 2Nd".
            if (input.charAt(i) > 'z' || input.charAt(i) < 'a') {
                sb.append(input.charAt(i));
                prevNL = true;
            } else
                if (prevNL) {
                    sb.append(Character.toUpperCase(input.charAt(i)));
                    prevNL = false;
                } else
                    sb.append(input.charAt(i));
        }
        return sb.toString();
    }
}
