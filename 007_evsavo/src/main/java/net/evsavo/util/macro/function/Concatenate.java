/*
 * CONCATENATE joins any number of arguments, in order, into one string with no separator. Literal
 * and number tokens contribute their source text as written. Other tokens are evaluated, and every
 * value they return is appended. With no arguments the result is an empty string.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * Joins two or more text strings into one string.
 */
public class Concatenate extends BaseFunction {
    public Concatenate() {
        super(1);
        name = "CONCATENATE";
        syntax = "CONCATENATE(text,text)";
        description = "Joins two or more text strings into one string.";
        paramCount = 2;
        paramNames = new String[]{"Text", "Text"};
        paramDescriptions = new String[]{"is the first text string", "is the second text string."};
        paramTypes = new String[]{"text", "text"};
        category = "Text";
    }

    /** {@inheritDoc} */
    @Override
    public boolean isConstant() {
        return false;
    }

    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {
        StringBuffer sf = new StringBuffer();
        for (int i = 0; i < children.size(); i++) {
            Token tok = getChild(i);
            // A NumberToken built from a BigDecimal has null text, so it falls through to
            // evaluation and is appended via its value's string form.
            String val = textOf(tok);
            if (val != null)
                sf.append(val);
            else {
                Object[] objectStringArray = tok.evaluateNonEmpty(topNode, nodeStack, locale);
                // A single missing value aborts the whole join with #N/A. No partial string is
                // returned.
                if ((objectStringArray == null) || (objectStringArray[0] == null))
                    return new Object[]{"#N/A"};

                // A multi-valued argument appends all its values back to back. For example, values
                // 1 and 2 add "12".
                for (Object item : objectStringArray)
                    sf.append(item.toString());
            }
        }

        return new Object[]{sf.toString()};
    }

    /**
     * If this token carries its source text, return that text. Else return null.
     *
     * @param tok token to extract from
     * @return the text of the token, or null
     */
    private static String textOf(Token tok) {
        if (tok instanceof LiteralToken)
            return ((LiteralToken) tok).text;
        else if (tok instanceof NumberLiteral)
            return ((NumberLiteral) tok).text;
        else if (tok instanceof NumberToken)
            return ((NumberToken) tok).text;
        else
            return null;
    }
}
