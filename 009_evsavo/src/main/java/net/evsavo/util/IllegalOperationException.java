package net.evsavo.util;

/**
 * This is an exception noting an attempt to use the code for an illegal or unallowed operation with the current
 * setup or settings.
 *
 */
public class IllegalOperationException extends Exception
{
	/**
	 * This is a checked exception, so callers must catch or declare it; this form carries no
	 * message.
	 */
	public IllegalOperationException()
	{
		super();
	}

	public IllegalOperationException(String msg)
	{
		super(msg);
	}
}
