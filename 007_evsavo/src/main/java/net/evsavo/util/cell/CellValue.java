/*
 * Wraps the Object[] result of an expression so that callers can read its first element as a given
 * type, or get a spreadsheet-style error code when it doesn't fit. Each typed getter runs a
 * private check on values[0]; the check either lets the getter cast and return that element, or
 * stores an error array in the shared error field and makes the getter return null. Callers
 * therefore call a getter first and read getError only once that getter has returned null.
 */
package net.evsavo.util.cell;

import java.math.BigDecimal;
import java.util.Date;

import net.evsavo.util.datetime.DateTimeValue;

/**
 * A class to deal with various cell values.
 */
public class CellValue {
    /**
     * Only the first element is ever read; a null or empty array counts as missing.
     */
    private Object[] values;
    /**
     * Set by the most recent failed check; a later successful check leaves it as it was, and it
     * stays null until some check fails.
     */
    private Object[] error;

    private CellValue(Object[] value) {
        this.values = value;
    }

    public static CellValue of(Object[] value) {
        return new CellValue(value);
    }

    public Object[] getError() {
        return this.error;
    }

    /**
     * Any Number subclass passes, so an Integer or BigDecimal in values[0] is returned here too; a
     * non-number gives #N/A, not #VALUE!.
     */
    public Number getNumber() {
        if (!isNumber()) {
            return null;
        }
        return (Number)values[0];
    }

    public Integer getInteger() {
        if (!isInteger()) {
            return null;
        }
        return (Integer) values[0];
    }

    public BigDecimal getBigDecimal() {
        if (!isBigDecimal()) {
            return null;
        }
        return (BigDecimal) values[0];
    }

    public String getString() {
        if (!isString()) {
            return null;
        }
        return (String) values[0];
    }

    public Object getValue() {
        if (!isDisplayable()) {
            return null;
        }
        return values[0];
    }

    private boolean isNumber() {
        if ((values == null) || values.length < 1 || (values[0] == null) || !(values[0] instanceof Number)) {
            error = new Object[]{"#N/A"};
            return false;
        }
        return true;
    }

    private boolean isInteger() {
        if ((values == null) || values.length < 1 || (values[0] == null) || !(values[0] instanceof Integer)) {
            error = new Object[]{"#N/A"};
            return false;
        }
        return true;
    }

    private boolean isBigDecimal() {
        if ((values == null) || values.length < 1 || (values[0] == null) || !(values[0] instanceof BigDecimal)) {
            error = new Object[]{"#N/A"};
            return false;
        }
        return true;
    }

    /**
     * Unlike the numeric checks, this one separates a missing value (#N/A) from a present value of
     * the wrong type (#VALUE!).
     */
    private boolean isString() {
        if ((values == null) || values.length < 1 || (values[0] == null)) {
            error = new Object[]{"#N/A"};
            return false;
        }
        if (!(values[0] instanceof String)) {
            error = new Object[]{"#VALUE!"};
            return false;
        }
        return true;
    }

    /**
     * Numbers, Date and DateTimeValue count as displayable; a String present in values[0] fails
     * with #VALUE!.
     */
    private boolean isDisplayable() {
        if ((values == null) || values.length < 1 || (values[0] == null)) {
            error = new Object[]{"#N/A"};
            return false;
        }
        if ((!(values[0] instanceof Number)) && (!(values[0] instanceof Date)) && (!(values[0] instanceof DateTimeValue))) {
            error = new Object[]{"#VALUE!"};
            return false;
        }
        return true;
    }
}
