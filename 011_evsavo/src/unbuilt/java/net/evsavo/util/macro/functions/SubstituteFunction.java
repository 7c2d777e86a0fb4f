package net.evsavo.util.macro.functions;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * A Substitute function instance for the classes of expressions that have functions.
 */
public class SubstituteFunction extends BaseFunction {
	public SubstituteFunction() {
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

	/**
	 * Execute the token and return the value(s) returned.
	 *
	 * @param topNode       The top level data source node.
	 * @param nodeStack     The current node in the data source.
	 * @param locale        the locale to use when outputting this token.
	 * @param properties    the report properties.
	 * @return  the value of this report token.
	 * @throws  EquationException   on any error with the equation.
	 */
	@Override
	Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
		int numberOfParameters = getTokenCount();
		// paramCount is 4, so three arguments are required and instance_num is optional.
		if (numberOfParameters < paramCount - 1)
			throw new EquationException("Missing parameter for " + name + "()", 1);

		ArrayList<Object> values = new ArrayList<>(numberOfParameters);
		for (int i = 0; i < numberOfParameters; i++) {
			Object[] parameter = getToken2(i).evaluate(topNode, nodeStack, locale, properties);
			// Any null argument yields #N/A.
			if ((parameter == null) || (parameter[0] == null))
				return new Object[] {"#N/A"};
			values.add(i, parameter[0]);
		}

		// All three text arguments go through toString, so a number is matched or inserted as its
		// string form.
		String sourceParameter = values.get(0).toString();
		String patternParameter = values.get(1).toString();
		String replacementParameter = values.get(2).toString();
		// Missing or 0 means every occurrence is replaced.
		int index = 0;
		if (tokens.size() > 3)
			index = ((Number)values.get(3)).intValue();

		String result = "";
		// Pattern.quote and quoteReplacement make old_text and new_text literal, so regex
		// characters and $ or \ have no special meaning.
		if (index == 0)
			result = Pattern.compile(Pattern.quote(patternParameter)).matcher(sourceParameter).replaceAll(Matcher.quoteReplacement(replacementParameter));
		else {
			// A missing nth occurrence leaves the text unchanged.
			int nth = findNthIndex(sourceParameter, patternParameter, index);
			if (nth == -1)
				return new Object[] {sourceParameter};

			// The text is split at the nth match and only the first match in the tail is replaced.
			// Example: "a-b-c", "-", "+", 2 gives "a-b+c".
			result = result + sourceParameter.substring(0, nth);
			sourceParameter = sourceParameter.substring(nth);
			result = result + Pattern.compile(Pattern.quote(patternParameter)).matcher(sourceParameter).replaceFirst(Matcher.quoteReplacement(replacementParameter));
		}

		return new Object[] { result };
	}

	/**
	 * Each search restarts one past the previous match, so overlapping matches count: "aaa", "aa",
	 * 2 gives 1. An occurrence of 1 or less returns the first match, and -1 means not found.
	 */
	public static int findNthIndex(String text, String target, int occurrence) {
		int pos = text.indexOf(target, 0);
		while (occurrence-- > 1 && pos != -1)
			pos = text.indexOf(target, pos + 1);
		return pos;
	}
}
