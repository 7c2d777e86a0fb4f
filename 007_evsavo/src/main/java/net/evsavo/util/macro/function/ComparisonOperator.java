/*
 * Abstract base for comparison tokens, passing their priority on to Token.
 */
package net.evsavo.util.macro.function;

/**
 * All comparison operators.
 */
public abstract class ComparisonOperator extends Token {
    public ComparisonOperator(int priority) {
        super(priority);
    }
}
