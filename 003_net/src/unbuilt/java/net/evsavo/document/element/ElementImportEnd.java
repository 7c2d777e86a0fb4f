package net.evsavo.document.element;

/**
 * The end of an imported block.</p>
 */
public class ElementImportEnd extends Element {

    /**
     * Marker only, with no fields of its own.
     */
    public ElementImportEnd() {
    }

    public ElementImportEnd(ElementImportEnd eIf) {
        super(eIf);
    }

    /**
     * Makes a new chunk that is a duplicate of this one, but with its own text.
     *
     * @param start The starting character in this chunk.
     * @param end   The after end character in this chunk.
     * @return The new chunk.
     */
    public ElementImportEnd duplicate(int start, int end) {
        // Both arguments are ignored.
        return new ElementImportEnd(this);
    }

    /**
     * Returns the type of this chunk (TYPE_TEXT, TYPE_PICTURE, etc).
     *
     * @return The type of this chunk.
     */
    public int getType() {
        return 37;
    }

    /**
     * Standard compare function.
     *
     * @param oe The object to compare this to.
     * @return true if and only if the two objects are equivalent (not necessarily same object).
     */
    public boolean equals(Object oe) {
        // All import-end elements compare equal to each other.
        if (!(oe instanceof ElementImportEnd))
            return false;
        return true;
    }

    /**
     * A human readable name of this object.
     */
    public String toString() {
        return "{import-end}";
    }
}
