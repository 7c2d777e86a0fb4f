/*
 * Implements ISNUMBER. It evaluates the first argument through getToken2 and returns Boolean.TRUE
 * only when that value is a java.lang.Number, otherwise Boolean.FALSE.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * The ISNUMBER() function
 *
 */
public class IsNumberFunction extends BaseFunction {
    public IsNumberFunction() {
        super(1);
        this.name = "ISNUMBER";
        this.syntax = "ISNUMBER(ANY)";
        this.description = "Returns the logical value TRUE if value is a number; otherwise, it returns FALSE.";
        this.paramCount = 1;
        this.paramNames = new String[]{"Number"};
        this.paramDescriptions = new String[]{"is a value number or string."};
        this.paramTypes = new String[]{"number"};
        this.category = "Logical";
    }

    @Override
    public boolean isVariadic() {
        return true;
    }

    @Override
    Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        // A call with no argument throws rather than returning FALSE.
        if (tokens.size() < 1)
            throw new EquationException("Missing parameter for ISNUMBER()", 1);

        // There is no checkError step, so an error string such as "#VALUE!" yields FALSE. So does
        // numeric-looking text such as "12", because only the runtime type is tested.
        Object x = getToken2(0).evaluate(topNode, nodeStack, locale, properties)[0];
        if (x instanceof Number)
            return new Object[]{Boolean.TRUE};

        return new Object[]{Boolean.FALSE};
    }
}
