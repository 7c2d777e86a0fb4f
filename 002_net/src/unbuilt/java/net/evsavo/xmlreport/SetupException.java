/*
 * Builds a setup exception whose message is chosen by a numeric code that indexes the messages
 * table.
 */
package net.evsavo.xmlreport;

import net.evsavo.env.EvsavoException;

/**
 * <p>Exception for the setup of the report engine. </p>
 */
public class SetupException
	extends EvsavoException
{
	public static final int IMPORTING_CLASS_MISSING = 0;
	public static final int SHUTDOWN_CALLED = 1;
	private static String[] messages = {"Could not create ImportFileClass",
		"You may not call Quillmark Engine after calling Shutdown()"};

	/**
	 * Initializes an instance of the <code>SetupException</code> class.
	 *
	 * @param num Numeric constant identifying the type of exception.
	 */
	public SetupException(int num)
	{
		// num must be one of the two constants; any other value throws
		// ArrayIndexOutOfBoundsException before the superclass is built.
		super(messages[num]);
	}
}
