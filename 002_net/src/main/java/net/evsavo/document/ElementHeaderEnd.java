package net.evsavo.document;

/** 
 * Holds the end of a header.
 * Not intended for developer use.
 */

public class ElementHeaderEnd extends Element {
    private static final long serialVersionUID = 1L;

    /**
     * The element carries no state, so any two instances are equal.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof ElementHeaderEnd))
            return false;
        return true;
    }

    /** Creates a copy of this element. */
    public Element copy(boolean childrenOnly) {
        // There is no state to copy, so a new instance is enough.
        return new ElementHeaderEnd();
    }


    public int getTypeCode() {
        return 22;
    }


    public String toString() {
        StringBuffer buf = new StringBuffer("ElementHeaderEnd");

        return buf.toString();
    }
}
