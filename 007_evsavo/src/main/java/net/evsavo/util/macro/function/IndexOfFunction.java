package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * Implements the INDEXOF function.
 */
public class IndexOfFunction extends BaseFunction {
    public IndexOfFunction() {
        super(1);
        name = "INDEXOF";
        syntax = "INDEXOF(within_text,find_text)";
        description = "Returns the first index of one text string within another text string.";
        paramCount = 2;
        paramNames = new String[] {
                "Within_text", "Find_text"
        };
        paramDescriptions = new String[] {
                "is the text containing the text you want to find.", "is the text you want to find the index of."
        };
        paramTypes =  new String[] {
                "text", "text"
        };
        category = "Text";
    }

    /**
     * Returns true if this object is a constant, false if the results will vary depending on the database.
     *
     * @return true if this object is a constant, false if the results will vary depending on the database.
     */
    @Override
    public boolean isConstant()  {
        return false;
    }

    /**
     * Evaluates the operator and returns the result(s).
     *
     * @param topNode   The top node in the hierarchical node list (e.g., the database node).
     * @param nodeStack The stack of current nodes in the hierarchical node list.
     * @param locale    The locale to use.
     * @return The calculated value(s).
     */
    @Override
    Object[] evaluate(final DataSourceNode topNode, final DataSourceNode[] nodeStack, final Locale locale) throws EquationException {
        // Only an empty argument list is rejected here; the second argument is read by getChild(1)
        // further down.
        if (children.size() == 0)
            throw new EquationException("Missing parameter for indexof()", 1);

        String targetStr;
        Object[] result = getChild(0).evaluateNonEmpty(topNode, nodeStack, locale);
        // A null result, or a null first value, gives "#N/A" instead of an exception. Only the
        // first value of each argument is used.
        if (result == null || result[0] == null)
            return new Object[] {"#N/A"};
        targetStr = result[0].toString();
        String indexStr;
        result = getChild(1).evaluateNonEmpty(topNode, nodeStack, locale);
        if (result == null || result[0] == null)
            return new Object[] {"#N/A"};
        indexStr = result[0].toString();
        // The search is case-sensitive and starts at index 0. A missing find_text gives -1 and an
        // empty one gives 0, e.g. INDEXOF("banana","na") = 2. The int index is widened to long.
        return new Object[] {(long) targetStr.indexOf(indexStr)};
    }
}
