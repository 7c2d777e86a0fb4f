package net.evsavo.util;

import net.evsavo.env.DebugTrace;

public class AssertException extends RuntimeException  {

	/** test if condition has failed */
	public static void _assert(boolean condition)	// throw an assert exception
	{
		// When debugging is disabled the condition is ignored and nothing is thrown.
		if(!DebugTrace.isDebugEnabled())
			return;

		if(!condition)
		{
			DebugTrace.trace();
			throw new AssertException();
		}
	}

	public AssertException()
	{
		super("Evsavo AssertException");
	}

}
