/*
 * A checked exception that can also carry a full tag and a DocumentPosition, both attached after
 * construction through setters; the copy constructor rebuilds one exception from another.
 */
package net.evsavo.env;

import net.evsavo.format.DocumentPosition;

public class EvsavoException extends Exception {

    private String fullTag;
    private DocumentPosition docPos;

    public EvsavoException() {
    }

    public EvsavoException(String message) {
        super(message);
    }

    public EvsavoException(String message, Throwable cause) {
        super(message, cause);
    }

    public EvsavoException(EvsavoException src) {
        super(src.getMessage(), src.getCause());
        Assertions.trap();
        // The copy takes the source's stack trace, so it reports where the original was thrown.
        // The position is rebuilt as a new DocumentPosition, and fullTag is not carried over.
        setStackTrace(src.getStackTrace());
        if (src.docPos != null)
            this.docPos = new DocumentPosition(src.docPos);
    }

    public String getFullTag() {
        return fullTag;
    }

    public void setFullTag(String tag) {
        this.fullTag = tag;
    }

    public DocumentPosition getDocPos() {
        return docPos;
    }

    public void setDocPos(DocumentPosition docPos) {
        this.docPos = docPos;
    }
}
