package net.evsavo.document.element;

/**
 * The start of an imported block.</p>
 */
public class ElementImportStart extends Element {
    /**
     * Equality and hashCode depend only on this name, so it must be non-null.
     */
    private String filename;

    public ElementImportStart(String filename) {
        this.filename = filename;
    }

    public ElementImportStart(ElementImportStart eIf) {
        super(eIf);
        // The copy shares the same file name string.
        filename = eIf.filename;
    }

    /**
     * Makes a new chunk that is a duplicate of this one, but with its own text.
     *
     * @param start The starting character in this chunk.
     * @param end   The after end character in this chunk.
     * @return The new chunk.
     */
    public ElementImportStart duplicate(int start, int end) {
        return new ElementImportStart(this);
    }

    /**
     * Returns the type of this chunk (TYPE_TEXT, TYPE_PICTURE, etc).
     *
     * @return The type of this chunk.
     */
    public int getType() {
        return 36;
    }

    /**
     * The filename of the import.
     */
    public String getFilename() {
        return filename;
    }

    /**
     * A human readable name of this object.
     */
    public String toString() {
        return "{import:" + filename + "}";
    }

    /**
     * Standard compare function.
     *
     * @param oe The object to compare this to.
     * @return true if and only if the two objects are equivalent (not necessarily same object).
     */
    public boolean equals(Object oe) {
        if (!(oe instanceof ElementImportStart))
            return false;
        // Two import starts are equal when their file names match, whatever their base data.
        return filename.equals(((ElementImportStart) oe).filename);
    }

    /**
     * Standard hashcode function.
     *
     * @return A hashcode for this object.
     */
    public int hashCode() {
        // Equal file names give equal hashes, matching equals.
        return filename.hashCode();
    }

}
