/*
 * Replaces occurrences of one text inside another, either every occurrence or only the n-th,
 * treating both the search text and the replacement as plain characters. calculate evaluates the
 * supplied arguments in order and returns "#N/A" as soon as one is null. It then takes the
 * replace-all path or the n-th path, and the static indexOfNth helper finds where the chosen
 * occurrence starts.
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
 * SUBSTITUTE macro function.
 */
public class Substitute extends MacroFunction {

    public Substitute() {
        super(1);
        name = "SUBSTITUTE";
        syntax = name + "(text, old_text, new_text, instance_num)";
        description = "Replaces each substring of the text with the replacement.";
        paramNames = new String[]{"Text", "old_text", "new_text", "instance_num"};
        paramDescriptions = new String[]{"the text to search within", "the text to search for", "the text to replace with", "which occurrence of old_text you want to replace with new_text(optional)."};
        paramTypes = new String[]{"text", "text", "text", "number"};
        paramCount = paramNames.length;
        category = "Text";
    }


    @Override
    Object calculate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        int numberOfParameters = getParameterCount();
        // paramCount is 4 here, so at least three arguments are required and the occurrence number
        // may be left out.
        if (numberOfParameters < paramCount - 1)
            throw new EquationException("Missing parameter for " + name + "()", 1);

        ArrayList<Object> values = new ArrayList<Object>(numberOfParameters);
        for (int i = 0; i < numberOfParameters; i++) {
            Object parameter = getParameter(i).evaluate(topNode, nodeStack, locale, properties);
            if (parameter == null)
                return "#N/A";
            values.add(i, parameter);
        }

        String sourceParameter = values.get(0).toString();
        String patternParameter = values.get(1).toString();
        String replacementParameter = values.get(2).toString();

        int index = 0;
        if (parameters.size() > 3) {
            // A fourth argument must evaluate to a Number; intValue drops any fractional part.
            index = ((Number) values.get(3)).intValue();
        }


        String result = "";
        if (index == 0) {

            // LITERAL and quoteReplacement make regex symbols in old_text, and $ or \ in new_text,
            // count as ordinary characters.
            result = Pattern.compile(patternParameter, Pattern.LITERAL).matcher(sourceParameter).replaceAll(Matcher.quoteReplacement(replacementParameter));
        } else {

            int nth = indexOfNth(sourceParameter, patternParameter, index);
            if (nth == -1) {
                return sourceParameter;
            }
            // For "a-b-c" with "-" to "+" and occurrence 2, nth is 3, so "a-b" is kept and "-c"
            // becomes "+c", giving "a-b+c".
            result += sourceParameter.substring(0, nth);
            sourceParameter = sourceParameter.substring(nth);
            result += Pattern.compile(patternParameter, Pattern.LITERAL).matcher(sourceParameter).replaceFirst(Matcher.quoteReplacement(replacementParameter));
        }
        return result;

    }

    public static int indexOfNth(String text, String searchText, int occurrence) {
        // Each further search starts one character after the last match, so overlapping matches
        // count: "aa" in "aaa" is found at 0 and then at 1. An occurrence of 1 or less returns the
        // first match.
        int pos = text.indexOf(searchText, 0);
        while (occurrence-- > 1 && pos != -1) pos = text.indexOf(searchText, pos + 1);
        return pos;
    }

}
