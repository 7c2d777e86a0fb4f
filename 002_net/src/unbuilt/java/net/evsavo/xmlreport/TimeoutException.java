package net.evsavo.xmlreport;

/**
 * <p>Exception for a timeout.</p>
 */
public class TimeoutException
	extends RuntimeException
{
}
