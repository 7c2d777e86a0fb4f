/*
 * Evaluates REPLACE as a literal search and replace. All four arguments are evaluated first, and a
 * null in any gives "#N/A". Every occurrence of the pattern text is then replaced with the
 * replacement text, optionally ignoring case. Neither the pattern nor the replacement is read as a
 * regular expression.
 */
package net.evsavo.util.macro.functions;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Replaces each substring the pattern and replaces with the replacement text.
 */
public class ReplaceFunction extends BaseFunction {
    /**
     * Creates a new ReplaceFunction.
     */
    public ReplaceFunction() {
        super(1);
        name = "REPLACE";
        syntax = name + "(text, pattern, replacement, ignoreCase)";
        description = "Replaces each substring of the text with the replacement.";
        paramNames = new String[] {"Text", "Pattern", "Replacement", "IgnoreCase"};
        paramDescriptions = new String[] {"the text to search within", "the text to search for", "the text to replace with", "ignore pattern case while searching"};
        paramTypes = new String[] {"text", "text", "text", "boolean"};
        // The count is taken from the name array, so exactly four tokens are required and the
        // check below rejects both fewer and more.
        paramCount = paramNames.length;
        category = "Text";
    }

    @Override
    Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        int numberOfParameters = getTokenCount();
        if (numberOfParameters != paramCount)
            throw new EquationException("Missing parameter for " + name + "()", 1);

        // evaluate the parameters.
        ArrayList<Object> values = new ArrayList<>(numberOfParameters);
        // Tokens are evaluated in order, and evaluation stops at the first missing value, so later
        // tokens are not evaluated.
        for (int i = 0; i < numberOfParameters; i++) {
            Object[] parameter = getToken(i).evaluate(topNode, nodeStack, locale, properties);
            if (parameter == null || parameter[0] == null)
                return new Object[] {"#N/A"};
            else
                values.add(i, parameter[0]);
        }

        // unpack parameters.
        String sourceParameter = values.get(0).toString();
        String patternParameter = values.get(1).toString();
        String replacementParameter = values.get(2).toString();
        // Boolean.valueOf on the string form is true only for "true" in any case; any other value,
        // such as 1 or "yes", means a case-sensitive search.
        boolean ignoreCaseParameter = Boolean.valueOf(values.get(3).toString());

        // compute the replacement.
        int flags = Pattern.LITERAL;
        // LITERAL makes regex metacharacters plain, so the pattern "a.b" matches only "a.b" and
        // not "axb".
        flags |= ignoreCaseParameter ? Pattern.CASE_INSENSITIVE : 0;
        // quoteReplacement keeps $ and \ literal in the replacement. With ignore case, "Hello
        // hello" with pattern "HELLO" and replacement "x" gives "x x". An empty pattern matches
        // before, between and after each character.
        String result = Pattern.compile(patternParameter, flags).matcher(sourceParameter).replaceAll(Matcher.quoteReplacement(replacementParameter));
        return new Object[] {result};
    }
}
