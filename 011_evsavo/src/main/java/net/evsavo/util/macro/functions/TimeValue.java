package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Returns a number representing the time based on inputed parameters of hours, minutes, seconds.
 */
public class TimeValue extends BaseFunction {

    /**
     * Constructor.
     */
    public TimeValue() {
        super(1);

        name = "TIMEVALUE";
        syntax = "TIMEVALUE(hour,minute,second)";
        description = "Returns the decimal number of the time.";

        paramCount = 3;
        paramNames = new String[]{"Hour", "Minute", "Second"};
        paramDescriptions = new String[]{"is the number for the hour.", "is the number for the minute.",
                "is the number for the second."};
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
     * Computes the given time as a fraction of a day.
     *
     * @return the fraction of the day, or "#N/A" if a parameter is not a number.
     * @throws EquationException if the number of parameters is wrong
     */
    @Override
    Object[] computeValues(DataSourceNode topNode, DataSourceNode[] ancestors, Locale locale, ReportProperties properties) throws EquationException {
        if (tokens.size() != 3)
            throw new EquationException("Invalid number of parameters for TimeValue() (need 3; found " + tokens.size() + ")", 1);

        Object[] objectHourArray = this.getToken(0).evaluate(topNode, ancestors, locale, properties);
        // Each part must be a Number. The first part that is not gives "#N/A", and the later parts
        // are not evaluated.
        if (objectHourArray == null || objectHourArray[0] == null ||
                !(objectHourArray[0] instanceof Number)) {
            return new Object[]{"#N/A"};
        }
        Number hour = (Number) objectHourArray[0];

        Object[] objectMinuteArray = this.getToken(1).evaluate(topNode, ancestors, locale, properties);
        if (objectMinuteArray == null || objectMinuteArray[0] == null ||
                !(objectMinuteArray[0] instanceof Number)) {
            return new Object[]{"#N/A"};
        }
        Number minute = (Number) objectMinuteArray[0];

        Object[] objectSecondArray = this.getToken(2).evaluate(topNode, ancestors, locale, properties);
        if (objectSecondArray == null || objectSecondArray[0] == null ||
                !(objectSecondArray[0] instanceof Number)) {
            return new Object[]{"#N/A"};
        }
        Number second = (Number) objectSecondArray[0];

        // Seconds since midnight, with fractions dropped by longValue. There is no range check:
        // hour 25 gives a result above 1, and negative parts give a negative result.
        double actualTime = (hour.longValue() * 60 * 60) + (minute.longValue() * 60) + (second.longValue());
        double totalTime = 24 * 60 * 60;
        // Fraction of a day: 6:00:00 is 21600 / 86400 = 0.25, and 18:30:00 is 66600 / 86400 =
        // 0.771875.
        return new Object[]{(actualTime / totalTime)};
    }
}
