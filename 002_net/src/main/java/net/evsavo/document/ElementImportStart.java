package net.evsavo.document;

/** 
 * Holds markup info to mark the start of an external file import.
 * Not intended for developer use.
 */

public class ElementImportStart extends Element {
    private String filename;

    public ElementImportStart(String filename) {
        this.filename = filename;
    }

    /** Creates a copy of this element. */
    public Element copy(boolean childrenOnly) {
        return new ElementImportStart(filename);
    }


    public int getTypeCode() {
        return 36;
    }


    public String getFilename() {
        return filename;
    }


    public String toString() {
        StringBuffer buf = new StringBuffer("{import:");

        buf.append(filename);
        buf.append("}");
        return buf.toString();
    }

    /**
     * Two import starts are equal when their filenames are equal.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof ElementImportStart))
            return false;
        return filename.equals(((ElementImportStart) obj).filename);
    }

    /**
     * Hashes only the filename, consistent with equals.
     */
    public int hashCode() {
        return filename.hashCode();
    }
}
