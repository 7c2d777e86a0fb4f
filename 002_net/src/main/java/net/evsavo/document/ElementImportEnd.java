package net.evsavo.document;

/** 
 * Holds markup info to mark the end of an external document imported into the output document.
 * Not intended for developer use.
 */

public class ElementImportEnd extends Element {


    /** Creates a copy of this element. */
    public Element copy(boolean childrenOnly) {
        // A new instance is a full copy.
        return new ElementImportEnd();
    }


    /**
     * The element carries no state, so any two instances are equal.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof ElementImportEnd))
            return false;
        return true;
    }


    public int getTypeCode() {
        return 37;
    }


    public String toString() {
        return "{import-end}";
    }
}
