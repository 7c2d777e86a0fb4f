package net.evsavo.env;

import net.evsavo.format.DocumentPosition;

/**
 * Base class for all Evsavo exceptions. Can extend it or use it as is.
 */
public class EvsavoException extends Exception {

    // set by the code that rethrows the exception: the tag being processed and its position in the document.
    private String fullTag;
    private DocumentPosition docPos;

    /**
     * No message returned.
     */
    public EvsavoException() {
        super();
    }

    /**
     * The specified detailed message.
     *
     * @param msg the detailed message
     */
    public EvsavoException(String msg) {
        super(msg);
    }

    /**
     * The specified detailed message and cause.
     *
     * @param msg   the detailed message
     * @param cause the cause
     */
    public EvsavoException(String msg, Throwable cause) {
        super(msg, cause);
    }

    /**
     * Create our own copy of this exception. Copies the message, cause, stack trace and document position.
     *
     * @param src base exception
     */
    public EvsavoException(EvsavoException src) {
        // The message and cause come from the source. fullTag is not copied and starts null.
        super(src.getMessage(), src.getCause());
        DebugTrace.trace();
        // This keeps the source's throw site in the trace instead of this constructor's.
        setStackTrace(src.getStackTrace());

        // The new exception gets its own DocumentPosition built from the source's, instead of
        // sharing the source's object. A null position stays null.
        if ( src.docPos != null )
            docPos = new DocumentPosition(src.docPos);
    }

    /**
     * So when an exception is thrown, the code can set the tag that was being processed.
     * Null if none, or if no engine tag.
     */
    public String getFullTag() {
        return fullTag;
    }

    public void setFullTag(String fullTag) {
        this.fullTag = fullTag;
    }

    /**
     * So when an exception is thrown, the code can set the document position in XML of the problem tag.
     * Null if none.
     */
    public DocumentPosition getDocPos() {
        return docPos;
    }

    public void setDocPos(DocumentPosition docPos) {
        this.docPos = docPos;
    }
}
