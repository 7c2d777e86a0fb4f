package net.evsavo.util.macro.functions;

import java.time.ZonedDateTime;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.DateTimeValue;
import net.evsavo.xmlreport.ReportProperties;

/**
 * The ZoneId for a ZonedDateTime.
 */
public class TimeZone extends BaseFunction {

    /**
     * Constructor.
     */
    public TimeZone() {
        super(1);

        name = "TIMEZONE";
        syntax = "TimeZone(datetime)";
        description = "Returns the time zone of a datetime.";

        paramNames = new String[]{"date"};
        paramDescriptions = new String[]{"A datetime"};
        paramTypes = new String[]{"date"};
        paramCount = paramNames.length;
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
     * Returns the zone id of the datetime parameter.
     *
     * @return the zone id, or the parameter itself if it is not a datetime.
     * @throws EquationException if the number of parameters is wrong
     */
    @Override
    Object[] computeValues(DataSourceNode topNode, DataSourceNode[] ancestors, Locale locale, ReportProperties properties) throws EquationException {
        if (tokens.size() != 1)
            throw new EquationException("Invalid number of parameters for TimeZone() (need 1; found " + tokens.size() + ")", 1);

        Object data = evaluateParam(topNode, ancestors, locale, 0, properties);
        // Anything that is not a DateTimeValue, including an error string or null, is passed back
        // unchanged.
        if (!(data instanceof DateTimeValue))
            return new Object[]{data};

        ZonedDateTime zdt = ((DateTimeValue) data).toZonedDateTime();
        // The id of the value's zone, e.g. "UTC" for the zone named UTC; a fixed offset gives an
        // offset id such as "+02:00".
        return new Object[]{zdt.getZone().getId()};
    }
}
