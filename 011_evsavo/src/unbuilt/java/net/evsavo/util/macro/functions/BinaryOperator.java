package net.evsavo.util.macro.functions;

/**
 * Binary operators should extend this class.
 */
public abstract class BinaryOperator extends Token
{
	/**
	 * A null operand becomes FALSE; any other value is returned unchanged.
	 */
	protected static Object nullToFalse(Object value)
	{
		if (value == null)
			return Boolean.FALSE;
		return value;
	}

	/**
	 * Creates a new binary operator with the given priority.
	 */
	public BinaryOperator(int priority)
	{
		super(priority);
	}

}
