/*
 * Implements TOLOCALTIME. It evaluates its single argument, converts it to an OffsetDateTime
 * through JavaTimeConverter, and re-expresses the same instant in the JVM's default time zone as a
 * DateTimeValue. A null first value gives "#N/A". Any exception during evaluation or conversion is
 * wrapped in an EquationException that names the child expression.
 */
package net.evsavo.util.macro.function;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.JavaTimeConverter;
import net.evsavo.util.datetime.DateTimeValue;

/**
 * ToLocalTime
 *
 * Converts a DateTime to a local DateTime in the current timezone.
 */

public class ToLocalTimeFunction extends BaseFunction {

    public ToLocalTimeFunction() {
        super(1);
        name = "TOLOCALTIME";
        syntax = "ToLocalTime(date)";
        description = "Converts a UTC DateTimeToken to the DateTimeToken in the local timezone.";
        paramNames = new String[]{"date"};
        paramDescriptions = new String[]{
                "A datetime that is in the UTC timezone."
        };
        paramTypes = new String[]{"date"};
        paramCount = paramNames.length;
        category = "Date & Time";
    }

    @Override
    public boolean isConstant() {
        // The result depends on the evaluated argument and on the JVM default zone, so it is not
        // constant.
        return false;
    }

    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {

        if (children.size() != 1) {
            throw new EquationException("Invalid number of parameters for ToLocalTime() (need 1; found " + children.size() + ")", 1);
        }

        try {
            Object[] param = getChild(0).evaluateNonEmpty(topNode, nodeStack, locale);

            // param.length is tested after param[0]. This works because evaluateNonEmpty, as
            // written in Token, returns at least one element.
            if ((param == null) || (param[0] == null) || (param.length < 1)) {
                return new Object[]{"#N/A"};
            }

            OffsetDateTime utcDatetime = JavaTimeConverter.toOffsetDateTime(param[0]);
            // atZoneSameInstant keeps the moment and changes only the wall-clock fields and the
            // zone. For example, 12:00Z becomes 14:00 in a zone that is at +02:00 on that date.
            ZonedDateTime zdt = utcDatetime.atZoneSameInstant(ZoneId.systemDefault());
            return new Object[]{new DateTimeValue(zdt)};
        } catch (Exception ex) {
            // The catch also takes an EquationException thrown by the child's own evaluation,
            // which then becomes the cause of a new one with code 0.
            throw new EquationException("Problem evaluating ToLocalTime function for expression: " + children.get(0), ex, 0);
        }
    }

}
