package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.macro.function.ArrayValue;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Returns a timespan based on inputed parameters of hours, minutes, seconds.
 */
public class TimeSpan extends BaseFunction {

    /**
     * Constructor.
     */
    public TimeSpan() {
        super(1);

        name = "TIMESPAN";
        syntax = "TIMESPAN(hours,minutes,seconds)";
        description = "Can be added to a time to offset it.";

        paramCount = 3;
        paramNames = new String[]{"Hours", "Minutes", "Seconds"};
        paramDescriptions = new String[]{"is the number of hours to offset.", "is the number of minutes to offset.",
                "is the number of seconds to offset."};
        paramTypes = new String[]{"number", "number", "number"};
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
     * Builds the timespan from the hours, minutes and seconds parameters.
     *
     * @return the timespan, or "#N/A" if a parameter is not a number.
     * @throws EquationException if the number of parameters is wrong
     */
    @Override
    Object[] computeValues(DataSourceNode topNode, DataSourceNode[] ancestors, Locale locale, ReportProperties properties) throws EquationException {
        // Any count other than three throws instead of returning "#N/A".
        if (tokens.size() != 3)
            throw new EquationException("Invalid number of parameters for TIMESPAN() (need 3; found " + tokens.size() + ")", 1);

        Object[] objectHourArray = this.getToken(0).evaluate(topNode, ancestors, locale, properties);
        // Each part must evaluate to a Number. The first part that does not gives "#N/A", and the
        // later parts are not evaluated.
        if (objectHourArray == null || objectHourArray[0] == null ||
                !(objectHourArray[0] instanceof Number)) {
            return new Object[]{"#N/A"};
        }
        Number hours = (Number) objectHourArray[0];

        Object[] objectMinuteArray = this.getToken(1).evaluate(topNode, ancestors, locale, properties);
        if (objectMinuteArray == null || objectMinuteArray[0] == null ||
                !(objectMinuteArray[0] instanceof Number)) {
            return new Object[]{"#N/A"};
        }
        Number minutes = (Number) objectMinuteArray[0];

        Object[] objectSecondArray = this.getToken(2).evaluate(topNode, ancestors, locale, properties);
        if (objectSecondArray == null || objectSecondArray[0] == null ||
                !(objectSecondArray[0] instanceof Number)) {
            return new Object[]{"#N/A"};
        }
        Number seconds = (Number) objectSecondArray[0];

        // The first three span fields are passed as zero. Hours, minutes and seconds go in as
        // given, with no range check or truncation here, so 90 minutes stays 90 minutes.
        ArrayValue span = new ArrayValue(0, 0, 0, hours, minutes, seconds);
        return new Object[]{span};
    }
}
