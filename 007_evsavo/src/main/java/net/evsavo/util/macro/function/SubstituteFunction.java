/*
 * Implements a SUBSTITUTE text function: it evaluates three or four arguments, turns the first
 * three into strings and replaces the old text in the source either everywhere or only at one
 * chosen occurrence. Both paths quote the search text and the replacement, so regex symbols and $
 * or \ in either are taken literally. indexOfNth finds the chosen occurrence for the second path.
 */
package net.evsavo.util.macro.function;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * Substitute function.
 *
 */
public class SubstituteFunction extends BaseFunction {

    public SubstituteFunction() {
        super(1);
        name = "SUBSTITUTE";
        syntax = name + "(text, old_text, new_text, instance_num)";
        description = "Replaces each substring of the text with the replacement.";
        paramNames = new String[]{"Text", "old_text", "new_text", "instance_num"};
        paramDescriptions = new String[]{"the text to search within", "the text to search for",
                "the text to replace with", "which occurrence of old_text you want to replace with new_text(optional)."};
        paramTypes = new String[]{"text", "text", "text", "number"};
        paramCount = paramNames.length;
        category = "Text";
    }

    @Override
    Object[] evaluate(final DataSourceNode topNode, final DataSourceNode[] nodeStack, Locale locale) throws EquationException {
        int numberOfParameters = childCount();
        // paramCount is 4 here, so three arguments are enough and the fourth, the occurrence
        // number, is optional.
        if (numberOfParameters < paramCount - 1)
            throw new EquationException("Missing parameter for " + name + "()", 1);

        ArrayList<Object> values = new ArrayList<>(numberOfParameters);
        for (int i = 0; i < numberOfParameters; i++) {
            Object[] parameter = getChild(i).evaluateNonEmpty(topNode, nodeStack, locale);
            // A null result from any argument gives #N/A before any text is built.
            if ((parameter == null) || (parameter[0] == null))
                return new Object[]{"#N/A"};
            values.add(i, parameter[0]);
        }

        String sourceParameter = values.get(0).toString();
        String patternParameter = values.get(1).toString();
        String replacementParameter = values.get(2).toString();
        int index = 0;
        if (children.size() > 3) { // the index parameter is ONEBASED(first occurrence is index 1)
            index = ((Number) values.get(3)).intValue();
        }
        String result = "";
        if (index == 0)
            result = Pattern.compile(Pattern.quote(patternParameter)).matcher(sourceParameter).replaceAll(
                    Matcher.quoteReplacement(replacementParameter));
        else {
            // Finds the literal occurrence number index; the text is returned unchanged when there
            // are fewer occurrences than that.
            int nth = indexOfNth(sourceParameter, patternParameter, index);
            if (nth == -1)
                return new Object[]{sourceParameter};

            // The text before the match is kept as is, and replaceFirst on the rest hits the match
            // itself because the rest starts with it.
            result += sourceParameter.substring(0, nth);
            sourceParameter = sourceParameter.substring(nth);
            result += Pattern.compile(Pattern.quote(patternParameter)).matcher(sourceParameter).replaceFirst(
                    Matcher.quoteReplacement(replacementParameter));
        }

        return new Object[]{result};
    }

    public static int indexOfNth(String text, String target, int occurrence) {
        int pos = text.indexOf(target, 0);
        // Each search starts one character past the previous match, so matches may overlap: in
        // "aaa" the second "aa" starts at 1, giving "a" plus the replacement. An occurrence below
        // 1 skips the loop and returns the first match.
        while (occurrence-- > 1 && pos != -1)
            pos = text.indexOf(target, pos + 1);
        return pos;
    }

}
