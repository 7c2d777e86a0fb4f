/*
 * PROPER macro function: compute converts the first argument to text and title-cases it with
 * toProperCase, returning #N/A when the argument yields no value. toProperCase lowercases the
 * whole string. It then upper-cases each ASCII letter from a to z that comes first or that follows
 * a character outside that range.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * Proper function.
 */
public class Proper extends MacroFunction {

    public Proper() {
        super(1);
        name = "PROPER";
        syntax = "PROPER(text)";
        description = "Capitalizes the first letter in a text string and any other letters in text that follow any character other than a letter. Converts all other letters to lowercase letters.";

        paramCount2 = 1;
        paramNames = new String[]{"Text"};
        paramDescriptions = new String[]{"is the text you want to convert."};
        paramTypes = new String[]{"text"};
        category = "Text";
    }

    @Override
    public boolean isVolatile() {
        return false;
    }

    @Override
    Object[] compute(DataSourceNode n, DataSourceNode[] tables, Locale defLocale) throws EquationException {
        if (arguments.size() == 0) {
            throw new EquationException("Missing parameter for PROPER()", 1);
        }

        Object[] obj0 = getArgument(0).evaluate(n, tables, defLocale);
        if (obj0 == null || obj0[0] == null)
            return new Object[]{"#N/A"};

        String text = obj0[0].toString();
        return new Object[]{(text == null ? "" : toProperCase(text))};
    }

    public static String toProperCase(String value) {
        StringBuffer sb = new StringBuffer();
        // String.toLowerCase uses the default locale. Lowercasing first means only the capitalized
        // letters end up upper case, so "wORLD" becomes "World".
        value = value.toLowerCase();
        boolean upper = true;
        for (int i = 0; i < value.length(); i++) {
            // Only ASCII a to z count as letters, so digits, punctuation and non-ASCII letters all
            // start a new word: "x2y" becomes "X2Y" and "éa" becomes "éA".
            if (value.charAt(i) <= 'z' && value.charAt(i) >= 'a') {
                if (upper) {
                    sb.append(Character.toUpperCase(value.charAt(i)));
                    upper = false;
                } else
                    sb.append(value.charAt(i));
            } else {
                sb.append(value.charAt(i));
                upper = true;
            }
        }
        return sb.toString();
    }


}
