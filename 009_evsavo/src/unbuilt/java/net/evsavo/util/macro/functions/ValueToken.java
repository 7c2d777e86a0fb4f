package net.evsavo.util.macro.functions;

/**
 * <p>
 * A ValueToken is literal value, such as a constant or variable.
 * This is an abstract class.
 * </p>
 *
 * @.safety unsafe Partially implemented, does not implement basic operations such as
 * Object.clone().
 */
public abstract class ValueToken extends Expression {

    /**
     * A literal has no argument slots, so attaching or prepending an expression always throws.
     */
    ValueToken() {
        super(0);
    }


    /**
     * Numeric conversion is not supported by this token.
     *
     * @throws IllegalArgumentException always.
     */
    public void numericValue() {
        // Always throws for this token type.
        throw new IllegalArgumentException("EvsavoMacroEvaluatoruator:ValueToken - Cannot call this for types other than long or double");
    }


    /**
     * Adds an argument.
     *
     * @param num  the argument number to set (0 based).
     * @param expr the expression to add.
     * @throws IllegalArgumentException always.
     */
    @Override
    public void setArgument(int num, Expression expr) {
        // Giving a literal an argument is rejected, because two literals cannot stand next to each
        // other in an equation.
        throw new IllegalArgumentException("EvsavoMacroEvaluatoruator:ValueToken - Cannot have two literals in a row");
    }


    /**
     * Add a token right before the current token.
     *
     * @param pos  the position in the list of parameters to place the new value (0 based).
     * @param expr the token to be added
     * @throws IllegalArgumentException always.
     */
    public void prependToken(int pos, Expression expr) {
        throw new IllegalArgumentException("EvsavoMacroEvaluatoruator:ValueToken - Cannot have two literals in a row");
    }


}
