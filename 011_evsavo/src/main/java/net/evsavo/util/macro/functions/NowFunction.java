/*
 * Returns the current date and time, read from the system clock in the default time zone and
 * wrapped as a DateTimeValue.
 */
package net.evsavo.util.macro.functions;

import java.time.ZonedDateTime;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.DateTimeValue;
import net.evsavo.xmlreport.ReportProperties;

public class NowFunction extends BaseFunction {

    public NowFunction() {
        super(1);
        category = "Date & Time";
        name = "NOW";
        syntax = "NOW()";
        description = "Returns the current local date and time.";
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
        // The clock is read on every call, so two NOW() calls in one evaluation can return
        // slightly different instants; the zone comes from ZonedDateTime.now(), not from the
        // locale argument.
        return new Object[]{new DateTimeValue(ZonedDateTime.now())};
    }
}
