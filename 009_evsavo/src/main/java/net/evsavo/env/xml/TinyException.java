package net.evsavo.env.xml;

import net.evsavo.env.EvsavoException;

/**
 * An exception occured parsing or processing a XML document.
 *
 */
public class TinyException extends EvsavoException {
    
    public TinyException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public TinyException(Throwable cause) {
		// The message is the cause's toString(); a null cause gives a null message and a null
		// cause.
		super(cause == null ? null : cause.toString(), cause);
	}
}
