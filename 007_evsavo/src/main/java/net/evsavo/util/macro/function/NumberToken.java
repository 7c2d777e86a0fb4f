/*
 * NumberToken holds a numeric constant as a BigDecimal and returns it unchanged when evaluated.
 * Only the String constructor records the source text, which Concatenate uses.
 */
package net.evsavo.util.macro.function;

import java.math.BigDecimal;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;

public class NumberToken extends ValueToken {
    public String text;
    BigDecimal value;

    public NumberToken(BigDecimal val) {
        value = val;
        value = new BigDecimal(val.toString());
    }

    /**
     * Only this constructor sets text. The BigDecimal constructor leaves it null.
     */
    public NumberToken(String val) {
        text = val;
        value = new BigDecimal(val);
    }

    /**
     * The stored value is negated in place, so a second call restores the original sign.
     */
    @Override
    public void asNumber() {
        value = value.negate();
    }

    @Override
    public boolean isVariable() {
        return true;
    }

    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) {
        return new Object[]{value};
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
