/*
 * Replaces every literal occurrence of a search string in a text, optionally ignoring case.
 * Exactly four arguments are required. They are evaluated in order into a list, and the first null
 * stops evaluation with "#N/A". The pattern is then compiled with literal matching, so no
 * character in it has regex meaning.
 */
package net.evsavo.util.macro.functions;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

public class Replace extends MacroFunction {
    public Replace() {
        super(1);
        name = "REPLACE";
        syntax = name + "(text, pattern, replacement, ignoreCase)";
        description = "Replaces each substring of the text with the replacement.";
        paramNames = new String [] {"Text", "Pattern", "Replacement", "IgnoreCase"};
        paramDescriptions = new String [] {"the text to search within", "the text to search for", "the text to replace with", "ignore pattern case while searching"};
        paramTypes = new String [] {"text", "text", "text", "boolean"};
        paramCount = paramNames.length;
        category = "Text";
    }

    @Override
    Object[] compute(DataSourceNode start, DataSourceNode[] currentNodeList, Locale locale) throws EquationException {
        int argCount = getArgumentCount();
        // Too many arguments raise the same exception as too few.
        if (argCount != paramCount) {
            throw new EquationException("Missing parameter for " + name + "()", 1);
        }

    	// get the parameters
    	ArrayList parameterList = new ArrayList(argCount);
    	for (int i = 0; i < argCount; ++i) {
            Object [] _operand = getArgument(i).evaluate(start, currentNodeList, locale);
            if (_operand == null || _operand[0] == null)
        	    return new Object[]{"#N/A"};
            parameterList.add(i, _operand[0]);
    	} //for parameters

    	// do the replace
    	String text = parameterList.get(0).toString();
    	String pattern = parameterList.get(1).toString();
    	String replacement = parameterList.get(2).toString();
    	int flags = Pattern.LITERAL;
        // Boolean.valueOf is true only for the text "true" in any case, so a numeric 1 for
        // IgnoreCase counts as false.
        if (Boolean.valueOf(parameterList.get(3).toString()).booleanValue())
        	flags |= Pattern.CASE_INSENSITIVE;
        // quoteReplacement makes "$" and backslash in the replacement literal; "Aba" with "a", "x"
        // and ignore case true gives "xbx".
        String value = Pattern.compile(pattern, flags).matcher(text).replaceAll(Matcher.quoteReplacement(replacement));
        return new Object[]{value};
    }
}
