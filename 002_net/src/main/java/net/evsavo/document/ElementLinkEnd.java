package net.evsavo.document;

/** 
 * Holds markup info to mark a link at the end.
 * Not intended for developer use.
 */

public class ElementLinkEnd extends Element {
    private static final long serialVersionUID = 1L;

    /** Creates a copy of this element. */
    public Element copy(boolean clone) {
        return new ElementLinkEnd();
    }

    /**
     * The element carries no state, so any two instances are equal.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof ElementLinkEnd))
            return false;
        return true;
    }

    public int hashCode() {
        // A constant hash, consistent with equality by class alone.
        return 101;
    }

    public int getTypeCode() {
        return 13;
    }


    public String toString() {
        return "{link-end}";
    }
}
