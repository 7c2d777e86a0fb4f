package net.evsavo.env;

import net.evsavo.format.DocumentPosition;

/**
 * An exception that can also point to a position within the source document.
 */
public class EvsavoException extends Exception {

    /**
     * Null until setDocPos is called; getMessage then leaves the position out.
     */
    private DocumentPosition docPos;

    /**
     * The tag that was being processed when this was thrown, set by the code that rethrows it.
     * Null if none.
     */
    private String fullTag;

    /** Make one with no message. */
    public EvsavoException() {

    }

    /**
     * Make one with a message.
     *
     * @param s error message.
     */
    public EvsavoException(String s) {
        super(s);
    }

    /**
     * Make one with a message and chained causing exception.
     *
     * @param message Message.
     * @param cause   Chained causing exception.
     */
    public EvsavoException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Get error message. Same as getMessage().
     *
     * @return Error message.
     */
    public String get_Message() {
        // Goes through the overridden getMessage, so the position is included too.
        return getMessage();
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
     * Gets the position of the error in the source doc.
     * @return The position of the bug within the template doc, or null.
     */
    public DocumentPosition getDocPos() {
        return docPos;
    }

    /**
     * Sets the position of the error in the source doc.
     * @param docPos The position of the bug within the template doc, or null.
     */
    public void setDocPos(DocumentPosition docPos) {
        this.docPos = docPos;
    }

    /**
     * Gets the detailed message including position (if set).
     * @return A detailed error message.
     */
    public String getMessage() {
        // Builds "message; position". With a message but no position the result ends in "; ", and
        // with neither it is "" rather than null.
        StringBuffer msg = new StringBuffer();
        String s = super.getMessage();
        if (s != null)
            msg.append(s).append("; ");

        if (docPos != null)
            msg.append(docPos.toString());

        return msg.toString();
    }
}
