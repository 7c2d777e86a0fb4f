/*
 * Implements REPLACE as plain-text substitution: every occurrence of the pattern text in the
 * source is replaced with the replacement text, optionally ignoring case. Exactly four arguments
 * are evaluated in order into a list, and a null stops evaluation with "#N/A". The pattern is
 * compiled with LITERAL and the replacement is quoted, so regex symbols in either are treated as
 * ordinary characters.
 */
package net.evsavo.util.macro.function;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

public class ReplaceFunction extends BaseFunction {

    public ReplaceFunction() {
        super(1);
        this.name = "REPLACE";
        this.syntax = name + "(text, pattern, replacement, ignoreCase)";
        this.description = "Replaces each substring of the text with the replacement.";
        this.paramNames = new String[] {
            "Text",
            "Pattern",
            "Replacement",
            "IgnoreCase"
        };
        this.paramDescriptions = new String[] {
            "the text to search within",
            "the text to search for",
            "the text to replace with",
            "ignore pattern case while searching"
        };
        this.paramTypes = new String[] {
            "text",
            "text",
            "text",
            "boolean"
        };
        this.paramCount  = paramNames.length;
        this.category = "Text";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {
        // get parameters
        final int numberOfParameters = childCount();
        // paramCount is 4, taken from paramNames, so three or five arguments both throw; the
        // ignore-case flag must always be given.
        if (numberOfParameters != paramCount) {
            throw new EquationException("Missing parameter for " + name + "()", 1);
        }
                
        final ArrayList<Object> values = new ArrayList<Object>(numberOfParameters);
        for (int pI = 0; pI < numberOfParameters; ++pI) {
            final Object[] parameter = getChild(pI).evaluateNonEmpty(topNode, nodeStack, locale);
            if (parameter == null || parameter[0] == null) {
                return new Object[] {"#N/A"};
            }

            // pI grows from 0 in step with the list size, so add(pI, ...) always appends.
            values.add(pI, parameter[0]);
        }

        final String sourceParameter = values.get(0).toString();
        final String patternParameter = values.get(1).toString();
        final String replacementParameter = values.get(2).toString();
        // Boolean.valueOf(String) is true only for "true" in any letter case. A numeric 1 becomes
        // "1" and reads as false.
        final boolean ignoreCaseParameter = Boolean.valueOf(values.get(3).toString());

        //calculate the result
        int flags = Pattern.LITERAL;
        // Without UNICODE_CASE, CASE_INSENSITIVE folds only US-ASCII letters. For example,
        // REPLACE("A.b.a","a","x",TRUE) gives "x.b.x", and a "." pattern matches only a dot.
        flags |= (ignoreCaseParameter ? Pattern.CASE_INSENSITIVE : 0);

        String result = Pattern.compile(patternParameter, flags).matcher(sourceParameter).replaceAll(Matcher.quoteReplacement(replacementParameter));
        return new Object[] {result};
    }
}
