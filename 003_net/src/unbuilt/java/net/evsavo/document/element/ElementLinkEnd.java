package net.evsavo.document.element;

/**
 * The end of a hyperlink.</p>
 */
public class ElementLinkEnd extends Element {

    /**
     * Constructs a link end element.
     */
    public ElementLinkEnd() {
    }

    /**
     * copy constructor.
     */
    public ElementLinkEnd(Element eLink) {
        // Accepts any Element, not only another link end.
        super(eLink);
    }

    /**
     * Makes a duplicate of this node, with the start and end values set.
     *
     * @param start The starting character in the node we are building (ignored for link).
     * @param end   The after end character in the node.
     */
    public ElementLinkEnd duplicate(int start, int end) {
        // Both arguments are ignored.
        return new ElementLinkEnd(this);
    }

    /**
     * Standard compare function.
     *
     * @param o The object to compare this to.
     * @return true if and only if the two objects are equivalent (not necessarily same object).
     */
    public boolean equals(Object o) {
        // All link-end elements compare equal to each other.
        if (!(o instanceof ElementLinkEnd)) return false;

        return true;
    }

    /**
     * Standard hashcode function.
     *
     * @return A hashcode for this object.
     */
    public int hashCode() {
        // A constant hash is consistent with every link end being equal.
        return 101;
    }


    /**
     * Returns the element type (ElementType.TEXT, ElementType.BITMAP, etc).
     *
     * @return The element's type.
     */
    public int getType() {
        return 13;
    }

    /**
     * A description of this node in english.
     */
    public String toString() {
        return "{link-end}";
    }

}
