/*
 * REPLACE swaps each occurrence of a literal search text for a literal replacement, optionally
 * ignoring case. All four arguments are required and are evaluated in order, and a null stops
 * evaluation with "#N/A". Because both the pattern and the replacement are treated literally,
 * regex and $ characters have no special meaning.
 */
package net.evsavo.util.macro.function;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Replaces each substring of the text with the replacement.
 */
@SuppressWarnings("unused")
public class ReplaceFunction extends MacroFunction {
    /**
     * Constructs a ReplaceFunction.
     */
    public ReplaceFunction() {
        super(1);
        this.name = "REPLACE";
        this.syntax = this.name + "(text, pattern, replacement, ignoreCase)";
        this.description = "Replaces each substring of the text with the replacement.";
        this.paramNames = new String[]{"Text", "Pattern", "Replacement", "IgnoreCase"};
        this.paramDescriptions = new String[]{"the text to search within", "the text to search for", "the text to replace with", "ignore pattern case while searching"};
        this.paramTypes = new String[]{"text", "text", "text", "boolean"};
        // The count is taken from paramNames, so it is four, and adding a name here changes the
        // number of arguments required.
        this.paramCount = this.paramNames.length;
        this.category = "Text";
    }

    @Override
    Object evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        int numberOfParameters = this.parameterCount();
        // Exactly four arguments are needed, and this message is used for too many as well as too
        // few.
        if (numberOfParameters != this.paramCount)
            throw new EquationException("Missing parameter for " + this.name + "()", 1);

        ArrayList<Object> values = new ArrayList<>(numberOfParameters);
        for (int i = 0; i < numberOfParameters; i++) {
            Object parameter = getToken(i).evaluate(topNode, nodeStack, locale, properties);
            // The first null argument returns "#N/A" at once, and later arguments are not
            // evaluated.
            if (parameter == null)
                return "#N/A";
            values.add(i, parameter);
        }

        String sourceParameter = values.get(0).toString();
        String patternParameter = values.get(1).toString();
        String replacementParameter = values.get(2).toString();
        // Boolean.parseBoolean returns true only for the text "true", in any case, so values such
        // as 1 or "yes" mean case-sensitive matching.
        boolean ignoreCaseParameter = Boolean.parseBoolean(values.get(3).toString());

        // LITERAL makes the pattern plain text, so REPLACE("a.b.c", ".", "-", false) gives
        // "a-b-c". An empty pattern matches between every character, so "ab" becomes "-a-b-".
        int flags = Pattern.LITERAL;
        flags |= ignoreCaseParameter ? Pattern.CASE_INSENSITIVE : 0;
        String result = Pattern.compile(patternParameter, flags)
                .matcher(sourceParameter)
                .replaceAll(Matcher.quoteReplacement(replacementParameter));
        return result;
    }
}
