/*
 * LASTINDEXOF macro function: compute evaluates the text and then the search string, converts each
 * with toString, and returns the zero-based position of the last match as a long. A null result
 * array or null first element from either argument yields the string #N/A instead, and in that
 * case the search string is never evaluated if the text was null.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * LastIndexOf function.
 */
public class LastIndexOf extends MacroFunction {

    public LastIndexOf() {
        super(1);
        name = "LASTINDEXOF";
        syntax = "LASTINDEXOF(within_text,find_text)";
        description = "Returns the last index of one text string within another text string.";

        paramCount2 = 2;
        paramNames = new String[]{"Within_text", "Find_text"};
        paramDescriptions = new String[]{"is the text containing the text you want to find.",
                "is the text you want to find the index of."};
        paramTypes = new String[]{"text", "text"};
        category = "Text";
    }

    @Override
    public boolean isVolatile() {
        return false;
    }

    @Override
    Object[] compute(DataSourceNode n, DataSourceNode[] tables, Locale defLocale) throws EquationException {
        if (arguments.size() == 0) {
            throw new EquationException("Missing parameter for indexof()", 1);
        }

        Object[] textObj = getArgument(0).evaluate(n, tables, defLocale);
        if (textObj == null || textObj[0] == null)
            return new Object[]{"#N/A"};
        String text = textObj[0].toString();

        Object[] findObj = getArgument(1).evaluate(n, tables, defLocale);
        if (findObj == null || findObj[0] == null)
            return new Object[]{"#N/A"};
        String find = findObj[0].toString();

        // String.lastIndexOf gives -1 when find does not occur. LASTINDEXOF("banana","an") traces
        // to 3, and an empty find returns the text length, for example 3 for "abc".
        long answer = text.lastIndexOf(find);
        return new Object[]{answer};
    }

}
