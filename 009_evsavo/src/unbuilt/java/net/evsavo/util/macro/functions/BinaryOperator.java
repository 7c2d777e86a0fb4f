/*
 * Abstract base for operator nodes; its constructor passes the given integer unchanged to
 * Expression.
 */
package net.evsavo.util.macro.functions;

public abstract class BinaryOperator extends Expression {
    public BinaryOperator(int p) { super(p); }
}
