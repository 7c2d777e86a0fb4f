package net.evsavo.bean;

/**
 * This is thrown by BeanProvider's when the bean cannot do the requested operation
 * (such as the property is invalid).
 */
public class BeanProviderException extends Exception
{
	private static final long serialVersionUID = 1L;

	public BeanProviderException(String msg)
    {
        // Only this constructor adds the "BeanProviderException: " prefix. The cause-taking
        // constructor passes msg through unchanged.
        super("BeanProviderException: " + msg);
    }

    public BeanProviderException(String msg, Throwable cause)
    {
        super(msg, cause);
    }

    public String get_Message()
    {
        return getMessage();
    }
}
