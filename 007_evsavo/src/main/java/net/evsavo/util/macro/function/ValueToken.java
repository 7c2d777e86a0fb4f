package net.evsavo.util.macro.function;

/**
 * Any token that has a value (like a string, number or variable).
 *
 */
public abstract class ValueToken extends Token {
    ValueToken() {
        // Literals and variables all take priority 0.
        super(0);
    }

    /**
     * Convert the value of this node to a number. This
     * only applies to certain types, and will throw
     * an exception when applied to others.
     */
    public void asNumber() {
        // This base version always throws. Only subtypes that support numeric conversion override
        // it.
        throw new IllegalArgumentException("EvsavoMacroEvaluatoruator:ValueToken - Cannot call this for types other than long or double");
    }

    @Override
    public void setChild(int index, Token left) {
        // A value token cannot take children, so trying to attach one means two operands appeared
        // side by side.
        throw new IllegalArgumentException("EvsavoMacroEvaluatoruator:ValueToken - Cannot have two literals in a row");
    }

    public void setRight(int index, Token right) {
        throw new IllegalArgumentException("EvsavoMacroEvaluatoruator:ValueToken - Cannot have two literals in a row");
    }
}
