package net.evsavo.bean;

import net.evsavo.env.EvsavoException;

/**
 * This is Exception class that is thrown for any sort of error relating to BeanProvider.
 */
public class BeanProviderException extends EvsavoException {
    private static final long serialVersionUID = 1L;

    /**
     * A standard base exception.
     *
     * @param message the text to add on (if any).
     */
    public BeanProviderException(String message) {
        // Prefixes the class name onto the message; the constructor taking a cause passes its
        // message through without the prefix.
        super("BeanProviderException: " + message);
    }

    /**
     * A standard base exception.
     *
     * @param e       the exception to extend / add data to.
     * @param message the text to add on (if any).
     */
    public BeanProviderException(String message, Throwable e) {
        super(message, e);
    }

}
