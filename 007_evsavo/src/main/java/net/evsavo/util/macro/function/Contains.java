/*
 * CONTAINS reports, as a Boolean, whether the first argument's text includes the second's. Both
 * are converted with toString, and a missing or null value in either gives #N/A.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * Determines whether one text string contains another text string
 */
public class Contains extends BaseFunction {

    public Contains() {
        super(1);
        name = "CONTAINS";
        syntax = "CONTAINS(within_text,find_text)";
        description = "Returns whether one text string contains another text string.";
        paramCount = 2;
        paramNames = new String[]{"Within_text", "Find_text"};
        paramDescriptions = new String[]{"is the text containing the text you want to find.", "is the text you want to find."};
        paramTypes = new String[]{"text", "text"};
        category = "Text";
    }

    /** {@inheritDoc} */
    @Override
    public boolean isConstant() {
        return false;
    }

    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {
        // Only the zero-argument case is checked here, and the second argument is read with
        // getChild(1).
        if (children.size() == 0)
            throw new EquationException("Missing parameter for contains()", 1);

        Object[] objectStringArray = getChild(0).evaluateNonEmpty(topNode, nodeStack, locale);
        if ((objectStringArray == null) || (objectStringArray[0] == null))
            return new Object[]{"#N/A"};
        String targetString = objectStringArray[0].toString();

        Object[] objectStartIndexArray = getChild(1).evaluateNonEmpty(topNode, nodeStack, locale);
        if ((objectStartIndexArray == null) || (objectStartIndexArray[0] == null))
            return new Object[]{"#N/A"};
        String secondaryString = objectStartIndexArray[0].toString();
        // The match is a case-sensitive indexOf. CONTAINS("Report","port") is TRUE and
        // CONTAINS("Report","PORT") is FALSE. An empty search text always gives TRUE, since
        // indexOf("") is 0.
        return new Object[]{targetString.indexOf(secondaryString) != -1 ? Boolean.TRUE : Boolean.FALSE};
    }

}
