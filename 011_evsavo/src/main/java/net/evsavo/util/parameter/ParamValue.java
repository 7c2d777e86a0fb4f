/*
 * Gives macro functions one place to read an evaluated parameter. of() reduces an array result to
 * its first element. getObject, getString and getNumber then return null for both a missing value
 * and an error string, so a function can test for null and return getErrorResult(). That result
 * passes the parameter's own error on, or falls back to "#VALUE!".
 */
package net.evsavo.util.parameter;

import net.evsavo.util.macro.MacroEvaluator;

/**
 * The value of one macro function parameter, read as the type the function needs. A parameter
 * that evaluated to an error string (see MacroEvaluator.isErrorString) or that is not of the type
 * asked for gives null, and the function then returns getErrorResult().
 */
public class ParamValue {

    private final Object value;

    private ParamValue(Object value) {
        this.value = value;
    }

    /**
     * @param param the result of evaluating the parameter: an array whose first value is used, or a
     *              single value
     * @return the parameter value
     */
    public static ParamValue of(Object param) {
        if (param instanceof Object[]) {
            Object[] values = (Object[]) param;
            // An empty array counts as a missing value.
            return new ParamValue(values.length == 0 ? null : values[0]);
        }
        return new ParamValue(param);
    }

    private boolean isError() {
        return value instanceof String && MacroEvaluator.isErrorString((String) value);
    }

    /**
     * @return the value, or null if it is missing or an error
     */
    public Object getObject() {
        return isError() ? null : value;
    }

    /**
     * @return the value as text, or null if it is missing or an error
     */
    public String getString() {
        return isError() || value == null ? null : value.toString();
    }

    /**
     * @return the value if it is a number, or text that parses as a number; else null
     */
    public Number getNumber() {
        // A Number is returned as it is; error strings are never Numbers, so no error check is
        // needed on this path.
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof String && !isError()) {
            try {
                // Surrounding blanks are trimmed first, so " 2.5 " gives 2.5, while "abc" gives
                // null.
                return Double.valueOf(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * @return the error to return for this parameter: its own error string, or #VALUE!
     */
    public Object getError() {
        return isError() ? value : "#VALUE!";
    }

    /**
     * @return getError() as the result of a function
     */
    public Object[] getErrorResult() {
        return new Object[]{getError()};
    }
}
