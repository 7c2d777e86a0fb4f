/*
 * Implements UTCNOW, a zero-argument function that reads the system clock on each evaluation and
 * returns the current instant at offset zero, wrapped in a DateTimeValue.
 */
package net.evsavo.util.macro.function;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.DateTimeValue;

/**
 * utcnow function.
 * <p>
 * &nbsp;&nbsp;   returns the current UTC date and time.
 *
 */
public class UtcNowFunction extends BaseFunction {
    public UtcNowFunction() {
        super(1);
        name = "UTCNOW";
        syntax = "UTCNOW()";
        description = "Returns the current UTC date and time.";
        paramCount = 0;
        paramNames   = new String[] {};
        paramDescriptions = new String[] {};
        paramTypes = new String[] {};
        category = "Date & Time";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isConstant() {
        // The clock is read on every call, so two evaluations of the same expression can return
        // different times.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {
        // The sub-second precision is whatever the system clock supplies.
        return new Object[] {new DateTimeValue(OffsetDateTime.now(ZoneOffset.UTC))};
    }
}
