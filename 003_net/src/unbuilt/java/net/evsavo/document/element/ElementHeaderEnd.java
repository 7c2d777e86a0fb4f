package net.evsavo.document.element;

/**
 * The end of a block of header.
 */
public class ElementHeaderEnd extends Element {

    /**
     * Constructs a header end element.
     */
    public ElementHeaderEnd() {
    }

    /**
     * copy constructor.
     */
    public ElementHeaderEnd(ElementHeaderEnd eHeader) {
        // Holds no data of its own beyond the base element.
        super(eHeader);
    }


    /**
     * Standard compare function.
     *
     * @param o The object to compare this to.
     * @return true if and only if the two objects are equivalent (not necessarily same object).
     */
    public boolean equals(Object o) {
        // All header-end elements compare equal to each other.
        return (o instanceof ElementHeaderEnd);
    }


    /**
     * Makes a duplicate of this node, with the start and end values set.
     *
     * @param start The starting character in the node we are building (ignored for header).
     * @param end   The after end character in the node.
     */
    public ElementHeaderEnd duplicate(int start, int end) {
        // Both arguments are ignored.
        return new ElementHeaderEnd(this);
    }


    /**
     * Returns the element type (ElementType.TEXT, ElementType.BITMAP, etc).
     *
     * @return The element's type.
     */
    public int getType() {
        return 22;
    }


    /**
     * Returns a printable version of this Element, for debugging.
     *
     * @return A string representing this node which is useful for debugging.
     */
    public String toString() {
        return "ElementHeaderEnd";
    }

}
