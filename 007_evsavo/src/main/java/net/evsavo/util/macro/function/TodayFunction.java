package net.evsavo.util.macro.function;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.DateTimeValue;

/**
 * today function.
 * <p>
 * &nbsp;&nbsp; returns the start of the current date in the UTC timezone.
 *
 */
public class TodayFunction extends BaseFunction {

    public TodayFunction() {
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
     * {@inheritDoc}
     */
    @Override
    public boolean isConstant() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {
        // The calendar date is taken in the UTC zone, and midnight of that date is
        // labelled UTC, so it matches the UTC date.
        return new Object[]{new DateTimeValue(LocalDate.now(ZoneId.of("UTC")).atStartOfDay().atZone(ZoneId.of("UTC")))};
    }
}
