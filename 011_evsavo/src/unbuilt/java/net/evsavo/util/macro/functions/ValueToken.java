package net.evsavo.util.macro.functions;

/**
 * Represents a token, within an equation, that is terminal - it is an operand that is at the far right
 * in a parse tree. i.e. a value - either a string or number.
 *
 */
public abstract class ValueToken extends Token{

	/**
	 * A literal has priority 0 and takes no operands.
	 */
	ValueToken() {
		super(0);
	}

	/**
	 * The base version always throws; only an override can make this pass.
	 */
	public void checkNumeric() {
		throw new IllegalArgumentException("EvsavoMacroEvaluatoruator:ValueToken - Cannot call this for types other than long or double");
	}

	@Override
	public void setToken(int n, Token left) {
		// Every operand setter throws, so attaching an operand to a literal is reported as two
		// literals in a row.
		throw new IllegalArgumentException("EvsavoMacroEvaluatoruator:ValueToken - Cannot have two literals in a row");
	}
	public void setRightOperand(int n, Token right) {
		throw new IllegalArgumentException("EvsavoMacroEvaluatoruator:ValueToken - Cannot have two literals in a row");
	}
 }
