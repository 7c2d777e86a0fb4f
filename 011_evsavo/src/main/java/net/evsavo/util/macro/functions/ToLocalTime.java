package net.evsavo.util.macro.functions;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.DateTimeValue;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Converts a UTC DateTimeToken to the DateTimeToken in the local timezone.
 */
public class ToLocalTime extends BaseFunction {

    /**
     * Constructor.
     */
    public ToLocalTime() {
        super(1);

        name = "TOLOCALTIME";
        syntax = "ToLocalTime(date)";
        description = "Converts a UTC DateTimeToken to the DateTimeToken in the local timezone.";

        paramNames = new String[]{"date"};
        paramDescriptions = new String[]{"A datetime that is in the UTC timezone."};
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
     * Converts the datetime parameter to the system default time zone.
     *
     * @return the converted datetime, or "#N/A" if the parameter is missing.
     * @throws EquationException if the number of parameters is wrong or the conversion fails
     */
    @Override
    Object[] computeValues(DataSourceNode topNode, DataSourceNode[] ancestors, Locale locale, ReportProperties properties) throws EquationException {
        if (tokens.size() != 1)
            throw new EquationException("Invalid number of parameters for ToLocalTime() (need 1; found " + tokens.size() + ")", 1);

        try {
            Object[] param = this.getToken(0).evaluate(topNode, ancestors, locale, properties);
            // evaluate never returns an empty array, so reading param[0] before the length check
            // does not throw.
            if (param == null || param[0] == null || param.length < 1)
                return new Object[]{"#N/A"};

            // The value's own offset is used as given, and UTC is not required. A value that is
            // not a datetime fails here and is rethrown as EquationException.
            OffsetDateTime utcDatetime = ((DateTimeValue) DateTimeValue.coerce(param[0])).toOffsetDateTime();
            // The same instant is moved to the JVM default zone, so the result depends on the
            // server's time zone setting.
            ZonedDateTime zdt = utcDatetime.atZoneSameInstant(ZoneId.systemDefault());
            return new Object[]{new DateTimeValue(zdt)};
        }
        catch (Exception ex) {
            throw new EquationException("Problem evaluating ToLocalTime function for expression: " + tokens.get(0), ex, 0);
        }
    }
}
