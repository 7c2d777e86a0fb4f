package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * Returns whether one text string ends with another text string.
 */
public class EndsWithFunction extends BaseFunction {
    public EndsWithFunction() {
        super(1);
        name = "EndsWith";
        syntax = "EndsWith(within_text,final_text)";
        description = "Returns whether one text string ends with another text string.";
        paramCount = 2;
        paramNames = new String[]{"Within_text", "Final_text"};
        paramDescriptions = new String[]{"is the full text that is checked.", "is the text you verify is at the end."};
        paramTypes = new String[]{"text", "text"};
        category = "Text";
    }

    /**
     * Is the isVariable the same for every subclass type? If so, then we should cache that data. Note that the database
     * value variables will be ignored.
     * <p/>
     * If false then no child can return isVariable as true, and we can cache the value returned from evaluate.
     */
    @Override
    public boolean isConstant() {
        return false;
    }

    /**
     * Evaluate the function and return the result.
     *
     * @param topNode   the node in the data source we are currently "pointing" to at the top-most level (-1).
     * @param nodeStack the node in the data source we are currently "pointing" to, for each level.
     * @param locale    the local for the translated text.
     * @return the value. A Object[] is returned as some return sets (i.e. for a database).
     * @throws EquationException
     */
    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {
        // Only a call with no parameters is rejected here; the second child is fetched without
        // another count check.
        if (children.size() == 0)
            throw new EquationException("Missing parameter for contains()", 1);

        String targetString;
        {
            // Only the first value of the parameter is used. A null result or null first value
            // gives "#N/A" rather than an exception.
            Object[] objectStringArray = getChild(0).evaluateNonEmpty(topNode, nodeStack, locale);
            if ((objectStringArray == null) || (objectStringArray[0] == null)) {
                return new Object[]{"#N/A"};
            }
            // Non-text values are compared through toString(). For example, the number 12.5 ends
            // with "5".
            targetString = objectStringArray[0].toString();
        }

        String secondaryString;
        {
            Object[] objectStartIndexArray = getChild(1).evaluateNonEmpty(topNode, nodeStack, locale);
            if ((objectStartIndexArray == null) || (objectStartIndexArray[0] == null)) {
                return new Object[]{"#N/A"};
            }
            secondaryString = objectStartIndexArray[0].toString();
        }

        // The comparison is case-sensitive. An empty final_text always matches, because
        // String.endsWith("") is true.
        return new Object[]{(targetString.endsWith(secondaryString) ? Boolean.TRUE : Boolean.FALSE)};
    }
}
