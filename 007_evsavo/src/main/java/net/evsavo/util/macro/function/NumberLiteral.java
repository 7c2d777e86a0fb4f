package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;

/**
 * <P>
 * A number literal is a string of digits that are to be seen as a non-negative number. For example 1 and 42 are
 * number literals, while adwf and -1 equations are not.
 * </P>
 */
public class NumberLiteral extends ValueToken {
    /**
     * Only the String constructor sets this; it stays null when the literal is built from a
     * Double.
     */
    public String text;
    double value;

    public NumberLiteral(Double val) {
        // Unboxing a null Double here throws NullPointerException.
        this.value = val;
    }

    public NumberLiteral(String val) {
        this.text = val;
        // Double.parseDouble throws NumberFormatException on text that is not a number.
        this.value = Double.parseDouble(val);
    }

    // Negates the value.
    @Override
    public void asNumber() {
        // The sign flips in place on every call, so two calls restore the original value.
        value = -value;
    }

    /**
     * Is the isVariable the same for every subclass type? If so, then we should cache that data. Note that the database
     * value variables will be ignored.
     * <p/>
     * If false then no child can return isVariable as true, and we can cache the value returned from evaluate.
     */
    @Override
    public boolean isVariable() {
        return true;
    }

    /**
     * Evaluate the function and return the result.
     *
     * @param topNode   the node in the data source we are currently "pointing" to at the top-most level (-1).
     * @param nodeStack the node in the data source we are currently "pointing" to, for each level.
     * @param locale    the local for the translated text.
     * @return the value. A Object[] is returned as some return sets (i.e. for a database).
     */
    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) {
        return new Object[]{value};
    }

    @Override
    public String toString() {
        // This prints the double form, so a literal built from "42" shows as "42.0", not as the
        // original text.
        return Double.toString(value);
    }
}
