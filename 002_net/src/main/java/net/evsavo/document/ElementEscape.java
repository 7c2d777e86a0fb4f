package net.evsavo.document;

/**
 * An escape sequence in a document.
 */
public class ElementEscape extends Element {
    /**
     * required.
     */
    private static final long serialVersionUID = 1L;

    private StringBuffer buf;

    /**
     * Construct an item to contain an escape ("<code>\c</code>") item.
     *
     * @param escape the text after the initial backslash
     */
    public ElementEscape(String escape) {
        // Holds the text after the backslash in its own buffer; "\c" is stored as "c".
        buf = new StringBuffer(escape);
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof ElementEscape))
            return false;
        // Equal when the escape texts match; hashCode uses the same text, so the two agree.
        return ((ElementEscape) obj).buf.toString().equals(buf.toString());
    }

    public int hashCode() {
        return buf.toString().hashCode();
    }

    /**
     * Return a copy of this escape item
     *
     * @param copyChildren
     * @return a copy of this escape item
     */
    public Element copy(boolean copyChildren) {
        // The copy gets a new buffer, so later changes to one do not reach the other.
        return new ElementEscape(buf.toString());
    }

    /**
     * Gets what sort of element this is, in this case a text escape.
     *
     * @return the text escape element type
     * @see Element#getType
     */
    public int getTypeCode() {
        return 14;
    }


    /**
     * Gets the whole escape (except initial backslash).
     *
     * @return full escape
     */
    public String getEscape() {
        return buf.toString();
    }


    /**
     * Format element into something viewable (most classes will simply call super.toString, ElementContainer
     * will add all children text, and ElementText will return the text).
     *
     * @return string view of element.
     */
    public String toString() {
        return "{esc:" + buf.toString() + "}";
    }

}
