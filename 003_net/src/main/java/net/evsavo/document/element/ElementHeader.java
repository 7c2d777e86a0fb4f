package net.evsavo.document.element;

import net.evsavo.document.PageHeader;

/**
 * The start of the page header. All the following nodes apply until it is turned off.
 */
public class ElementHeader extends Element {

    /**
     * The header data for this header and subsequent ones.
     */
    private PageHeader header;


    /**
     * The index of this header in DocHeader, set once at construction.
     */
    private int headerInd;

    /**
     * Constructs a header element.
     *
     * @param hdr The header.
     */
    public ElementHeader(int documentIndex, PageHeader hdr) {
        // Keeps the given header itself; it is not duplicated here.
        header = hdr;
        headerInd = documentIndex;
    }

    /**
     * copy constructor.
     */
    public ElementHeader(ElementHeader eHeader) {
        super(eHeader);
        // The copy shares the same PageHeader until duplicate replaces it.
        header = eHeader.header;
        headerInd = eHeader.headerInd;
    }

    /**
     * Header for this and all succeeding nodes.
     */
    public PageHeader getHeader() {
        return header;
    }

    /**
     * Index (in DocHeader) of header for this and all succeeding nodes.
     */
    public int getHeaderInd() {
        return headerInd;
    }


    /**
     * Standard compare function.
     *
     * @param o The object to compare this to.
     * @return true if and only if the two objects are equivalent (not necessarily same object).
     */
    public boolean equals(Object o) {
        // All header elements compare equal; the header and the index are not compared.
        if (!(o instanceof ElementHeader)) return false;
        return true;
    }


    /**
     * Makes a duplicate of this node, with the start and end values set.
     *
     * @param start The starting character in the node we are building (ignored for header).
     * @param end   The after end character in the node.
     */
    public ElementHeader duplicate(int start, int end) {
        ElementHeader eh = new ElementHeader(this);
        // Gives the new element the result of header.duplicate(end) instead of the shared header.
        // The header must be non-null.
        eh.header = eh.header.duplicate(end);
        return eh;
    }


    /**
     * Returns the element type (ElementType.TEXT, ElementType.BITMAP, etc).
     *
     * @return The element's type.
     */
    public int getType() {
        return TYPE_HEADER;
    }


    /**
     * Returns a printable version of this Element, for debugging.
     *
     * @return A string representing this node which is useful for debugging.
     */
    public String toString() {
        return "ElementHeader";
    }


}
