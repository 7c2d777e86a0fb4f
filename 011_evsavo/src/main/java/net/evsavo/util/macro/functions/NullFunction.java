/*
 * Implements NULL(), a zero-argument function whose single result value is null.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

public class NullFunction extends BaseFunction {

    public NullFunction() {
        super(1);
        category = "Database";
        name = "NULL";
        syntax = "NULL()";
        description = "Returns a null value.  Primarily used to compare against the value of DATA.";
        paramCount = 0;
        paramNames = new String[]{};
        paramDescriptions = new String[]{};
        paramTypes = new String[]{};
    }

    @Override
    public boolean isVariadic() {
        return false;
    }

    @Override
    Object[] computeValues(final DataSourceNode topNode, final DataSourceNode[] nodeStack,
                           final Locale locale, final ReportProperties properties)
            throws EquationException {
        // The array holds one null element rather than being empty, so callers that read element 0
        // get null; NotEqualOperator makes NULL() != x false only when x is null too.
        return new Object[]{null};
    }
}
