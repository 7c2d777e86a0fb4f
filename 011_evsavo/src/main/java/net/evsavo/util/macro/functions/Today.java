package net.evsavo.util.macro.functions;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.DateTimeValue;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Current date.
 */
public class Today extends BaseFunction {

    /**
     * Constructor.
     */
    public Today() {
        super(1);

        name = "TODAY";
        syntax = "TODAY()";
        description = "Returns the current date in the UTC timezone.";

        paramCount = 0;
        paramNames = new String[0];
        paramDescriptions = new String[0];
        paramTypes = new String[0];
        category = "Date & Time";
    }

    /**
     * This function takes a fixed number of parameters.
     *
     * @return false
     */
    @Override
    public boolean isVariadic() {
        return false;
    }

    /**
     * Returns the start of the current day, placed in the UTC zone.
     *
     * @return the current date.
     */
    @Override
    Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        // The date is taken in the UTC zone, and midnight of that date is labelled UTC, so it
        // matches the current UTC date.
        return new Object[]{new DateTimeValue(LocalDate.now(ZoneId.of("UTC")).atStartOfDay().atZone(ZoneId.of("UTC")))};
    }
}
