package net.evsavo.env;

import net.evsavo.format.DocumentPosition;

/**
 * an exception that can carry the full tag and the document position of the error.
 *
 * @see net.evsavo.env.EvsavoRuntimeException
 */
public class EvsavoException extends Exception {
    /**
     * the full tag this exception relates to. Do not set this - use setFullTag.
     */
    private String fullTag;
    /**
     * the document position this exception relates to. Do not set this - use setDocPos.
     */
    private DocumentPosition docPos;

    /**
     * Basic constructor - just exists so it can be extended by other exception classes.
     */
    public EvsavoException() {
    }

    /**
     * constructor that simple stubs to the inherited exception constructor - just exists so it can be extended by other exception classes.
     *
     * @param title the exception message
     */
    public EvsavoException(String title) {
        super(title);
    }

    /**
     * constructor that simple stubs to the inherited exception constructor - just exists so it can be extended by other exception classes.
     *
     * @param title the exception message
     */
    public EvsavoException(String title, Throwable ex) {
        super(title, ex);
    }

    public EvsavoException(EvsavoException ex) {
        // Copies ex's message, cause and stack trace instead of wrapping it, so ex itself is not
        // in the cause chain. docPos is copied into a new object and fullTag stays null. ex must
        // not be null.
        super(ex.getMessage(), ex.getCause());
        Diagnostics.report();
        this.setStackTrace(ex.getStackTrace());
        if (ex.docPos != null)
        this.docPos = new DocumentPosition(ex.docPos);
    }

    /**
     * the full tag this exception relates to.
     */
    public String getFullTag() {
        return fullTag;
    }

    /**
     * set the full tag this exception relates to.
     */
    public void setFullTag(String fullTag) {
        this.fullTag = fullTag;
    }

    /**
     * the document position this exception relates to.
     */
    public DocumentPosition getDocPos() {
        return docPos;
    }

    /**
     * set the document position this exception relates to.
     */
    public void setDocPos(DocumentPosition docPos) {
        // The object is stored as given, not copied as in the copy constructor.
        this.docPos = docPos;
    }
}
