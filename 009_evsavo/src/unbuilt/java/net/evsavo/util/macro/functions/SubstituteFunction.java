/*
 * Implements SUBSTITUTE. It evaluates up to four arguments, then replaces either every occurrence
 * of the old text or only the Nth one. Both the search text and the replacement are used
 * literally, and findNthIndex supplies the start position for the Nth-occurrence case.
 */
package net.evsavo.util.macro.functions;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

public class SubstituteFunction extends MacroFunction
{
    public SubstituteFunction() {
        super(1);
        this.name = "SUBSTITUTE";
        this.syntax = this.name + "(text, old_text, new_text, instance_num)";
        this.description = "Replaces each substring of the text with the replacement.";
        this.paramNames = new String[] {"Text", "old_text", "new_text", "instance_num"};
        this.paramDescriptions = new String[] {"the text to search within", "the text to search for", "the text to replace with", "which occurrence of old_text you want to replace with new_text(optional)."};
        this.paramTypes = new String[] {"text", "text", "text", "number"};
        this.paramCount2 = Integer.valueOf(this.paramNames.length);
        this.category = "Text";
    }
	
	Object[] compute(DataSourceNode focus, DataSourceNode[] allNodes, Locale locale) throws EquationException
	{
		int len = getArgumentCount();
		// paramCount2 is 4, so at least 3 arguments are required and instance_num is optional.
		if (len < paramCount2.intValue()-1)
			throw new EquationException("Missing parameter for " + name + "()", 1);

		ArrayList<Object> parameters = new ArrayList<Object>(len);
		for (int ii = 0; ii < len; ii++)
		{
			Object[] val = getArgument(ii).evaluate(focus, allNodes, locale);
			// Any argument that evaluates to null yields "#N/A" at once, and the arguments after
			// it are not evaluated.
			if (val == null || val[0] == null)
				return new Object[]{"#N/A"};
			parameters.add(ii, val[0]);
		}

		String value = parameters.get(0).toString();
		String old_text = parameters.get(1).toString();
		String new_text = parameters.get(2).toString();


		int instance_num = 0;
		if (this.arguments.size() > 3)
		{
			// The fourth argument is cast to Number, and intValue truncates any fraction.
			instance_num = ((Number)parameters.get(3)).intValue();
		}

			String result = "";
			// Zero, which is also the default when the fourth argument is absent, means every
			// occurrence is replaced.
			if (instance_num == 0)
			{
				// Quoting makes old_text match literally and stops "$" or "\" in new_text from
				// being read as group references.
				Pattern p = Pattern.compile(Pattern.quote(old_text));
				Matcher m = p.matcher(value);
				result = m.replaceAll(Matcher.quoteReplacement(new_text));
			} else
			{
				// Example: SUBSTITUTE("a-b-c","-","+",2) finds index 3, keeps the prefix "a-b",
				// and replaceFirst on "-c" gives "a-b+c".
				int num = findNthIndex(value, old_text, instance_num);
				if (num == -1)
					return new Object[]{value};
				else
				{
					result += value.substring(0, num);
					value = value.substring(num);
					Pattern p = Pattern.compile(Pattern.quote(old_text));
					Matcher m = p.matcher(value);
					result += m.replaceFirst(Matcher.quoteReplacement(new_text));
				}
			}

		return new Object[] {result};
	}


	/**
	 * Returns the index of the occur-th (1 based) occurrence of find in str, or -1 if there is none.
	 */
	public static int findNthIndex(String str, String find, int occur)
	{
		// Each search resumes one character past the previous match, so matches may overlap: the
		// 2nd "aa" in "aaa" is at index 1. An occur of 1 or less returns the first match.
		int from = str.indexOf(find, 0);
		while (occur-- > 1 && from != -1)
			from = str.indexOf(find, from + 1);
		return from;
	}
}
