package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.ExcelNumberFormat;

/**
 * Implements the VALUE() function.
 */
public class ValueFunction extends MacroFunction {

    public ValueFunction() {
        super(1);
        name = "VALUE";
        syntax = "VALUE(text)";
        description = "Converts a text string to a number.";
        paramCount2 = 1;
        paramNames = new String[]{"Text"};
        paramDescriptions = new String[]{"is the text you want to convert to a number."};
        paramTypes = new String[]{"text"};
        category = "Text";
    }

    /**
     * Override to specify this function can be cached.
     *
     * @return true if this function is volitile (ie: the output can change with no parameter changes) which
     * means it cannot be cached.
     */
    @Override
    public boolean isVolatile() {
        // The result depends only on the argument, so calls can be cached.
        return false;
    }


    /**
     * Bottleneck routine to do the work of a function call.
     *
     * @throws EquationException if there is a problem.
     */
    @Override
    Object[] compute(DataSourceNode xmlNode, DataSourceNode[] listXmlNode,
                     Locale locale)
            throws EquationException {
        // need a parameter
        if (arguments.size() == 0)
            throw new EquationException("Missing parameter for VALUE()", 1);

        // Only the first value of the evaluated argument is used.
        Object[] val = getArgument(0).evaluate(xmlNode, listXmlNode, locale);
        if (val == null || val[0] == null)
            return new Object[]{"#N/A"};

        // Numbers are passed through unchanged, with no reformatting.
        if (val[0] instanceof Number)
            return new Object[]{val[0]};

        String s = val[0].toString();
        if (s == null)
            return new Object[]{"#VALUE!"};

        // Any parse failure maps to #VALUE! instead of an exception, so bad text yields an error
        // value rather than aborting the equation.
        try {
            Number n = ExcelNumberFormat.parseNumber(s);
            return new Object[]{n};
        } catch (Exception e) {
            return new Object[]{"#VALUE!"};
        }
    }

}
