/*
 * Implements TOUTCTIME. The single argument is converted to an OffsetDateTime by
 * JavaTimeConverter, and the same instant is expressed at offset zero as a DateTimeValue. The
 * input's offset is whatever JavaTimeConverter attaches; the local zone is not applied here. A
 * null first value gives "#N/A", and any failure is wrapped in an EquationException.
 */
package net.evsavo.util.macro.function;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.JavaTimeConverter;
import net.evsavo.util.datetime.DateTimeValue;

/**
 * ToUtcTime
 *
 * Converts a local DateTime to a UTC DateTime.
 */

public class ToUtcTimeFunction extends BaseFunction {

    public ToUtcTimeFunction() {
        super(1);
        name = "TOUTCTIME";
        syntax = "ToUtcTime(date)";
        description = "Converts a local DateTimeToken to a UTC DateTimeToken.";
        paramNames = new String[]{"date"};
        paramDescriptions = new String[]{
                "A datetime that is in the local timezone."
        };
        paramTypes = new String[]{"date"};
        paramCount = paramNames.length;
        category = "Date & Time";
    }

    @Override
    public boolean isConstant() {
        return false;
    }

    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {

        if (children.size() != 1) {
            throw new EquationException("Invalid number of parameters for ToUtcTime() (need 1; found " + children.size() + ")", 1);
        }

        try {
            Object[] param = getChild(0).evaluateNonEmpty(topNode, nodeStack, locale);

            // As in TOLOCALTIME, param[0] is safe to read first because evaluateNonEmpty returns
            // at least one element.
            if ((param == null) || (param[0] == null) || (param.length < 1)) {
                return new Object[]{"#N/A"};
            }

            OffsetDateTime utcDatetime = JavaTimeConverter.toOffsetDateTime(param[0]);
            // The instant is unchanged; only its presentation moves to UTC. For example,
            // 14:00+02:00 becomes 12:00Z.
            ZonedDateTime zdt = utcDatetime.atZoneSameInstant(ZoneOffset.UTC);
            return new Object[]{new DateTimeValue(zdt)};
        } catch (Exception ex) {
            // Every failure, including an EquationException from the child, is rethrown with the
            // child's text and code 0.
            throw new EquationException("Problem evaluating ToUtcTime function for expression: " + children.get(0), ex, 0);
        }
    }

}
