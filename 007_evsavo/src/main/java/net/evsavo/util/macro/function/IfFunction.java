package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * Returns one value if a condition you specify evaluates to TRUE and another value if it evaluates to FALSE.
 */
public class IfFunction extends BaseFunction {
    public IfFunction() {
        super(1);
        name = "IF";
        syntax = "IF(logical_test,value_if_true,value_if_false)";
        description = "Checks whether a condition is met, and returns one value if TRUE, and another value if FALSE.";
        paramCount = 3;
        paramNames = new String[]{"Logical_test", "Value_if_true", "Value_if_false"};
        paramDescriptions = new String[]{"is any value or expression that can be evaluated to TRUE or FALSE.", "is the value that is returned if Logical_test is TRUE.", "is the value that is returned if Logical_test is FALSE."};
        paramTypes = new String[]{"logical", "any", "any"};
        category = "Logical";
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
        // The branch parameters are checked only when they are needed, so IF(test, a) throws only
        // when the test is FALSE.
        if (children.size() == 0) {
            throw new EquationException("Missing parameter for if()", 1);
        }

        // Check the result of the if condition
        Boolean ifResult;
        {
            Object[] objectStringArray = getChild(0).evaluateNonEmpty(topNode, nodeStack, locale);
            // The test must yield exactly one Boolean. Numbers or the text "TRUE" give "#N/A" and
            // are not coerced.
            if ((objectStringArray == null) || (objectStringArray.length != 1) || (objectStringArray[0] == null) || !(objectStringArray[0] instanceof Boolean)) {
                return new Object[]{"#N/A"};
            }
            ifResult = (Boolean) objectStringArray[0];
        }

        // Only the chosen branch is evaluated, so errors or exceptions in the other branch never
        // surface.
        if (ifResult) {
            if (children.size() < 2) {
                throw new EquationException("Missing parameter for if()", 1);
            }
            Object[] objectTrueResultArray = getChild(1).evaluateNonEmpty(topNode, nodeStack, locale);
            // A null branch result gives "#N/A". Otherwise only its first value is returned, and
            // any extra values are dropped.
            if ((objectTrueResultArray == null) || (objectTrueResultArray[0] == null)) {
                return new Object[]{"#N/A"};
            }
            return new Object[]{objectTrueResultArray[0]};
        } else {
            if (children.size() < 3) {
                throw new EquationException("Missing parameter for if()", 1);
            }
            Object[] objectFalseResultArray = getChild(2).evaluateNonEmpty(topNode, nodeStack, locale);
            // This branch follows the same rule as the TRUE branch: null gives "#N/A", and only
            // the first value is kept.
            if ((objectFalseResultArray == null) || (objectFalseResultArray[0] == null)) {
                return new Object[]{"#N/A"};
            }
            return new Object[]{objectFalseResultArray[0]};
        }
    }
}
