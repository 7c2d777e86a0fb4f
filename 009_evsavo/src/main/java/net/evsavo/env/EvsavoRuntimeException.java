package net.evsavo.env;

/**
 * same as a EvsavoException but a runtime exception.
 */
public class EvsavoRuntimeException extends RuntimeException {
    /**
     * Basic constructor - just exists so it can be extended by other exception classes.
     */
    public EvsavoRuntimeException() {
    }

    /**
     * constructor that simple stubs to the inherited exception constructor - just exists so it can be extended by other exception classes.
     *
     * @param title the exception message
     */
    public EvsavoRuntimeException(String title) {
        // Unchecked, so callers need not declare it; unlike EvsavoException it carries no full
        // tag or document position.
        super(title);
    }

    /**
     * constructor that simple stubs to the inherited exception constructor - just exists so it can be extended by other exception classes.
     *
     * @param title the exception message
     */
    public EvsavoRuntimeException(String title, Throwable ex) {
        super(title, ex);
    }
}
